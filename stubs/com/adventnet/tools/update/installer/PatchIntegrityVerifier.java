// Stand-in for the update manager's integrity check: every entry of the ppm signed and intact,
// its signer in the keystore and not blacklisted.
package com.adventnet.tools.update.installer;

import com.zoho.tools.CertificateUtil;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class PatchIntegrityVerifier
{
	public static PatchIntegrityState verifyPatch(String ppm, String keyStoreDir, String password) throws Exception {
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
				}else if(CertificateUtil.isBlackListed(signer, keyStoreDir, password)){
					return PatchIntegrityState.BLACKLISTED_SIGNER;
				}else if(!CertificateUtil.getCertificates(keyStoreDir, password).contains(signer)){
					return PatchIntegrityState.UNKNOWN_SIGNER;
				}
			}
			return PatchIntegrityState.SUCCESS;
		}
	}
}
