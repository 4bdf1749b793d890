/*
 * Fetches the manifest at location, picks the product's object, narrows it by the manifest
 * properties and turns each entry of its patches array into a PatchInfo.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the product's patch manifest of the resource site.
 */
public class DefaultPatchInfoProvider
{
	/**
	 * The patches of the manifest node that the product name and the properties lead to, each
	 * with the url of its ppm in the manifest's folder; empty when location is null.
	 */
	public static List<PatchInfo> getPatches(String resourceUrl, Map<String,String> agentManifestProps, String location, String productName, ProxyProperties proxy) throws Exception {
		List<PatchInfo> patches = new ArrayList<>();
		if(location == null){
			return patches;
		}
		JSONObject root = ResourceUtil.getJSON(resourceUrl + "/" + location, proxy).optJSONObject(productName);
		JSONArray array = ResourceUtil.walk(root == null ? new JSONObject() : root, agentManifestProps).optJSONArray("patches");
		// Patch files sit beside the manifest: for location "sample/patches.manifest" the folder
		// is resourceUrl + "/sample/". A location with no slash gives lastIndexOf -1, hence
		// resourceUrl + "/".
		String folder = resourceUrl + "/" + location.substring(0, location.lastIndexOf('/') + 1);
		for(int i = 0; array != null && i < array.length(); i++){
			JSONObject patch = array.getJSONObject(i);
			// put adds url to the manifest entry itself and returns it, so PatchInfo reads the url
			// together with the other keys.
			patches.add(new PatchInfo(patch.put("url", folder + patch.optString("file"))));
		}
		return patches;
	}
}
