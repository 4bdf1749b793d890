// Stand-in for the update manager's integrity check: every entry of the ppm signed and intact,
// its signer in the keystore and not blacklisted.
package com.adventnet.tools.update.installer;

import com.zoho.tools.CertificateUtil;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class PatchIntegrityVerifier
{
	public static PatchIntegrityState verifyPatch(String ppm, String keyStoreDir, String password) throws Exception {
		List<X509Certificate> trusted = CertificateUtil.getCertificates(keyStoreDir, password);
		try (JarFile jar = new JarFile(ppm, true)) {
			for(JarEntry entry : Collections.list(jar.entries())){
				X509Certificate signer;
				try {
					signer = JarSignerUtils.getSigner(jar, entry);
				} catch (SecurityException e) {
					return PatchIntegrityState.TAMPERED_ENTRY;
				}
				if(signer == null){
					if(!JarSignerUtils.isSignatureFile(entry)){
						return PatchIntegrityState.UNSIGNED_ENTRY;
					}
				}else if(!trusted.contains(signer)){
					// Trusted entries are never blacklisted ones, so the keystore is read again only here.
					return CertificateUtil.isBlackListed(signer, keyStoreDir, password) ? PatchIntegrityState.BLACKLISTED_SIGNER : PatchIntegrityState.UNKNOWN_SIGNER;
				}
			}
			return PatchIntegrityState.SUCCESS;
		}
	}
}
