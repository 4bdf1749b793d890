// Stand-in for the host's keystore tools, on <dir>/manageengine.keystore. A blacklisted
// certificate stays in the keystore under an alias marked as blacklisted.
package com.zoho.tools;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CertificateUtil
{
	private static final String BLACKLISTED = "blacklisted-";

	public static boolean isKeyStoreExists(String dir){
		return file(dir).exists();
	}

	public static boolean isSelfSigned(X509Certificate certificate){
		if(!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())){
			return false;
		}
		try {
			certificate.verify(certificate.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isCertificateExists(X509Certificate certificate, String dir, String password) throws Exception {
		return getAlias(certificate, dir, password) != null;
	}

	public static String getAlias(X509Certificate certificate, String dir, String password) throws Exception {
		return isKeyStoreExists(dir) ? load(dir, password).getCertificateAlias(certificate) : null;
	}

	public static boolean isBlackListed(X509Certificate certificate, String dir, String password) throws Exception {
		String alias = getAlias(certificate, dir, password);
		return alias != null && alias.startsWith(BLACKLISTED);
	}

	public static void importCertificate(X509Certificate certificate, String dir, String password) throws Exception {
		KeyStore keyStore = load(dir, password);
		keyStore.setCertificateEntry("agent-" + Integer.toHexString(certificate.hashCode()), certificate);
		store(keyStore, dir, password);
	}

	public static void blackListCertificate(X509Certificate certificate, String dir, String password) throws Exception {
		KeyStore keyStore = load(dir, password);
		String alias = keyStore.getCertificateAlias(certificate);
		if(alias != null){
			keyStore.deleteEntry(alias);
		}
		keyStore.setCertificateEntry(BLACKLISTED + Integer.toHexString(certificate.hashCode()), certificate);
		store(keyStore, dir, password);
	}

	/**
	 * The trusted certificates that are not blacklisted.
	 */
	public static List<X509Certificate> getCertificates(String dir, String password) throws Exception {
		List<X509Certificate> certificates = new ArrayList<>();
		KeyStore keyStore = load(dir, password);
		for(String alias : Collections.list(keyStore.aliases())){
			if(keyStore.isCertificateEntry(alias) && !alias.startsWith(BLACKLISTED)){
				certificates.add((X509Certificate) keyStore.getCertificate(alias));
			}
		}
		return certificates;
	}

	private static File file(String dir){
		return new File(dir, "manageengine.keystore");
	}

	private static KeyStore load(String dir, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		if(!isKeyStoreExists(dir)){
			keyStore.load(null, password.toCharArray());
			return keyStore;
		}
		try (InputStream in = Files.newInputStream(file(dir).toPath())) {
			keyStore.load(in, password.toCharArray());
		}
		return keyStore;
	}

	private static void store(KeyStore keyStore, String dir, String password) throws Exception {
		try (OutputStream out = Files.newOutputStream(file(dir).toPath())) {
			keyStore.store(out, password.toCharArray());
		}
	}
}
