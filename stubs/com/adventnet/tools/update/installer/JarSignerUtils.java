// Stand-in for the update manager's signature checks: a ppm is trusted when every entry is
// signed, by a certificate that is not self-signed.
package com.adventnet.tools.update.installer;

import com.zoho.tools.CertificateUtil;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarSignerUtils
{
	public static boolean isTrustedArchive(String path) throws Exception {
		try (JarFile jar = new JarFile(path, true)) {
			for(JarEntry entry : Collections.list(jar.entries())){
				X509Certificate signer = getSigner(jar, entry);
				if(signer == null ? !isSignatureFile(entry) : CertificateUtil.isSelfSigned(signer)){
					return false;
				}
			}
			return true;
		} catch (SecurityException e) {
			return false;
		}
	}

	/**
	 * Reads the entry, which verifies it, and returns its first signer's certificate.
	 */
	static X509Certificate getSigner(JarFile jar, JarEntry entry) throws Exception {
		try (InputStream in = jar.getInputStream(entry)) {
			in.readAllBytes();
		}
		CodeSigner[] signers = entry.getCodeSigners();
		return signers == null ? null : (X509Certificate) signers[0].getSignerCertPath().getCertificates().get(0);
	}

	static boolean isSignatureFile(JarEntry entry){
		return entry.isDirectory() || entry.getName().toUpperCase().startsWith("META-INF/");
	}
}
