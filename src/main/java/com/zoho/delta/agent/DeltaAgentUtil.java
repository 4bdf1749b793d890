/*
 * Static helpers shared by the agent. loadProperties reads conf/delta_agent.properties under
 * server.home and can keep the result in the static field that the getters and
 * DefaultProxyProvider read. Patches pass through validatePatches and downloadPatches, and
 * storePatchMetaInfo writes them to patches.props as a JSON array that readPatchMetaInfo turns
 * back into PatchInfo objects. publish both logs an event and sends it on the DeltaAgentTopic.
 */
package com.zoho.delta.agent;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.zoho.tools.util.ProxyProperties;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings, events, files and patch bookkeeping shared by the agent's classes.
 */
public class DeltaAgentUtil
{
	public static String server_home = System.getProperty("server.home");
	/**
	 * Computed once at class load; if server.home is unset, string concatenation makes the path
	 * start with the text "null".
	 */
	public static String propFileLoc = server_home + File.separator + "conf" + File.separator + "delta_agent.properties";
	/**
	 * PatchInfo parses and writes validity strings with this same minute-precision pattern, so
	 * manifests and patches.props share one form.
	 */
	public static final String simpleDateFormat = "yyyy-MM-dd HH:mm";
	private static final Logger LOGGER = Logger.getLogger("com.zoho.delta.agent");
	/**
	 * The settings kept by loadProperties(true); getProductName, getResourceUrl and
	 * DefaultProxyProvider read them.
	 */
	static OrderedProperties properties;

	public static Logger getLogger(){
		return LOGGER;
	}

	/**
	 * Returns null instead of throwing when the file can't be read, so callers of loadProperties
	 * must cope with a null result.
	 */
	public static OrderedProperties getProps(Path path){
		try (Reader reader = Files.newBufferedReader(path)) {
			OrderedProperties props = new OrderedProperties();
			props.load(reader);
			return props;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
			return null;
		}
	}

	/**
	 * Without keep, the file is read afresh and the static settings used by the getters stay as
	 * they were.
	 */
	public static OrderedProperties loadProperties(boolean keep){
		OrderedProperties props = getProps(Paths.get(propFileLoc));
		if(keep){
			properties = props;
		}
		return props;
	}

	/**
	 * Both getters need an earlier loadProperties(true), and they return null for a missing key.
	 */
	public static String getProductName(){
		return properties.getProperty("product.name");
	}

	public static String getResourceUrl(){
		return properties.getProperty("resource.url");
	}

	/**
	 * The manifest.&lt;key&gt; settings in file order, without the prefix.
	 */
	public static Map<String,String> getAgentManifestProperties(OrderedProperties props){
		Map<String,String> manifestProperties = new LinkedHashMap<>();
		// Iterating the LinkedHashMap keeps file order, which matters because ResourceUtil.walk
		// descends the manifest one property at a time in this order; manifest.edition=standard
		// becomes edition -> standard.
		props.getProperties().forEach((key, value) -> {
			if(key.startsWith("manifest.")){
				manifestProperties.put(key.substring("manifest.".length()), value);
			}
		});
		return manifestProperties;
	}

	public static ProxyProperties getProxy(ProxyProvider proxyProvider){
		return proxyProvider == null ? null : proxyProvider.getProxyProperties();
	}

	public static void publish(PatchStatus ps){
		LOGGER.log(Level.INFO, "{0} : {1}", new Object[]{ps.getStatusCode(), ps.getMessage()});
		Messenger.publish("DeltaAgentTopic", ps);
	}

	public static void audit(String message){
		UpdateManagerUtil.audit(message);
	}

	/**
	 * Deletes a file or a whole folder; a missing one is no error.
	 */
	public static void delete(File file){
		// listFiles returns null for a plain file or a missing path, so recursion stops there and
		// only the exists/delete check below runs.
		File[] children = file.listFiles();
		if(children != null){
			for(File child : children){
				delete(child);
			}
		}
		if(file.exists() && !file.delete()){
			LOGGER.log(Level.WARNING, "Could not delete {0}", file);
		}
	}

	public static void validatePatches(List<PatchInfo> patchInfoList){
		for(PatchInfo patch : patchInfoList){
			// PatchInfo stores absent string keys as "", so isEmpty catches both missing and empty
			// values; the first incomplete patch throws and later ones go unchecked.
			if(patch.getFileName().isEmpty() || patch.getFromVersion().isEmpty() || patch.getPatchVersion().isEmpty() || patch.getCheckSum().isEmpty()){
				throw new DeltaAgentException(10002, "Patch information is incomplete for the patch : " + patch.getFileName());
			}
		}
	}

	public static LocalDateTime getMinPatchValidity(List<PatchInfo> patchInfoList){
		// The earliest validity among the patches that have one; null when none do or the list is
		// empty.
		return patchInfoList.stream().map(PatchInfo::getValidity).filter(Objects::nonNull).min(LocalDateTime::compareTo).orElse(null);
	}

	public static String getSHA512Checksum(File file) throws IOException {
		try {
			// Reads the whole file into memory; HexFormat.of() gives lowercase hex, 128 characters
			// for a SHA-512 digest.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file.toPath())));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Downloads each patch from its url into dir, trying each up to tries times.
	 */
	public static void downloadPatches(Path dir, List<PatchInfo> patchInfoList, int tries, ProxyProvider proxyProvider) throws IOException {
		Files.createDirectories(dir);
		ProxyProperties proxy = getProxy(proxyProvider);
		for(PatchInfo patch : patchInfoList){
			// attempt counts from 1, so tries=3 allows three downloads and tries of 0 or 1 both
			// allow one. Patches copied before a final failure stay in dir, and REPLACE_EXISTING
			// lets a retry overwrite a partial file.
			for(int attempt = 1; ; attempt++){
				try (InputStream in = ResourceUtil.openStream(patch.getUrl(), proxy)) {
					Files.copy(in, dir.resolve(patch.getFileName()), StandardCopyOption.REPLACE_EXISTING);
					break;
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Download attempt {0} failed for {1} : {2}", new Object[]{attempt, patch.getUrl(), e});
					if(attempt >= tries){
						throw e;
					}
				}
			}
		}
	}

	/**
	 * patches.props holds a JSON array of the patches in apply order.
	 */
	public static List<PatchInfo> readPatchMetaInfo(File file) throws IOException {
		List<PatchInfo> patches = new ArrayList<>();
		// Each element is cast to JSONObject, so the array must hold only objects.
		new JSONArray(Files.readString(file.toPath())).forEach(json -> patches.add(new PatchInfo((JSONObject) json)));
		return patches;
	}

	public static void storePatchMetaInfo(File file, List<PatchInfo> patchInfoList) throws IOException {
		JSONArray array = new JSONArray();
		patchInfoList.forEach(patch -> array.put(patch.toJSON()));
		// Creates the file's folder first; toString(2) indents the array two spaces per level.
		Files.createDirectories(file.toPath().getParent());
		Files.writeString(file.toPath(), array.toString(2), StandardCharsets.UTF_8);
	}
}
