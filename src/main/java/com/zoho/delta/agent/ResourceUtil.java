/*
 * Fetches resources over HTTP and reads JSON manifests. openStream opens every request, optionally
 * through an HTTP proxy with Basic credentials. getJSON parses a whole response,
 * getProductLocation looks the product up in product.manifest, and walk narrows a parsed manifest
 * by the ordered manifest properties.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the resource site: every request of the agent goes through openStream.
 */
public class ResourceUtil
{
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();

	public static boolean isURLAccessible(String url, ProxyProperties proxy){
		// Only a 200 answer counts as accessible; the stream is closed unread.
		try (InputStream in = openStream(url, proxy)) {
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Resource {0} is not accessible : {1}", new Object[]{url, e});
			return false;
		}
	}

	/**
	 * The path of the product's patch manifest from product.manifest, or null when the product is
	 * not listed.
	 */
	public static String getProductLocation(String resourceUrl, String productName, ProxyProperties proxy) throws IOException {
		// With product.manifest {"P": "p/patches.manifest"} and product P this returns
		// "p/patches.manifest".
		return getJSON(resourceUrl + "/product.manifest", proxy).optString(productName, null);
	}

	static JSONObject getJSON(String url, ProxyProperties proxy) throws IOException {
		try (InputStream in = openStream(url, proxy)) {
			// The body must be a JSON object; an array or invalid text throws JSONException, which
			// is unchecked.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * From node, takes node[key][value] for each manifest property in order; a missing member
	 * gives an empty node.
	 */
	static JSONObject walk(JSONObject node, Map<String,String> agentManifestProps){
		if(agentManifestProps != null){
			for(Map.Entry<String,String> property : agentManifestProps.entrySet()){
				// With edition=standard, {"edition":{"standard":{...}}} yields the inner object.
				// If either level is missing or not an object, the result is an empty object,
				// never null.
				JSONObject child = node.optJSONObject(property.getKey());
				node = child == null ? null : child.optJSONObject(property.getValue());
				if(node == null){
					LOGGER.log(Level.INFO, "Manifest has no entry for {0}={1}", new Object[]{property.getKey(), property.getValue()});
					return new JSONObject();
				}
			}
		}
		// A null or empty property map returns node unchanged.
		return node;
	}

	/**
	 * Opens url through the proxy when one is given; any answer but 200 is an IOException.
	 */
	static InputStream openStream(String url, ProxyProperties proxy) throws IOException {
		HttpURLConnection connection;
		if(proxy == null){
			connection = (HttpURLConnection) new URL(url).openConnection();
		}else{
			connection = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
			// A null or empty user sends no Proxy-Authorization. A null password is sent as empty,
			// so user u gives Basic plus the Base64 of "u:".
			if(proxy.getUser() != null && !proxy.getUser().isEmpty()){
				String credentials = proxy.getUser() + ":" + (proxy.getPassword() == null ? "" : proxy.getPassword());
				connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
		}
		// 10 s to connect and 30 s per read; getResponseCode below is what actually connects and
		// sends the request.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		// Anything but 200, including other 2xx codes, becomes an IOException naming the code and
		// the url.
		if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
			connection.disconnect();
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
		}
		return connection.getInputStream();
	}
}
