/*
 * Fetches a JSON certificate manifest and narrows it by the manifest properties through
 * ResourceUtil.walk. It then downloads each path listed under the three keys, relative to the
 * resource domain, and parses it as an X.509 certificate. The returned map always holds all three
 * keys, each mapped to a list in manifest order.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a certificate manifest of the resource site and downloads the certificates it lists.
 */
public class DefaultCertificateProvider
{
	/**
	 * The "active", "blacklisted" and "expired" certificates of the manifest node that the
	 * properties lead to; empty lists when location is null.
	 */
	public static Map<String,List<X509Certificate>> getCertificates(String resourceDomain, Map<String,String> agentManifestProps, String location, ProxyProperties proxy) throws Exception {
		// A null location skips the network entirely, so the loop below finds no arrays and every
		// list stays empty.
		JSONObject node = location == null ? new JSONObject() : ResourceUtil.walk(ResourceUtil.getJSON(resourceDomain + "/" + location, proxy), agentManifestProps);
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		Map<String,List<X509Certificate>> certificates = new HashMap<>();
		for(String key : new String[]{"active", "blacklisted", "expired"}){
			List<X509Certificate> list = new ArrayList<>();
			JSONArray paths = node.optJSONArray(key);
			for(int i = 0; paths != null && i < paths.length(); i++){
				// Any download or parse failure propagates and aborts the whole call, not just one
				// entry; try-with-resources closes the stream either way.
				try (InputStream in = ResourceUtil.openStream(resourceDomain + "/" + paths.getString(i), proxy)) {
					list.add((X509Certificate) factory.generateCertificate(in));
				}
			}
			certificates.put(key, list);
		}
		return certificates;
	}
}
