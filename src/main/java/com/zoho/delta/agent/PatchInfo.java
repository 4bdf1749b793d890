/*
 * Holds one patch read from a JSON object, either a manifest entry or a patches.props element.
 * toJSON writes it back under the same keys, so a stored list reads back with its consents, EULA
 * path and hot-swapped classes intact. The manifest fields are final; only the consent, EULA and
 * hot-swap state change after construction.
 */
package com.zoho.delta.agent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One patch, as the patch manifest lists it and patches.props keeps it.
 */
public class PatchInfo
{
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern(DeltaAgentUtil.simpleDateFormat);
	private final String fileName;
	private final String fromVersion;
	private final String patchVersion;
	private final String patchType;
	private final String checkSum;
	private final LocalDateTime validity;
	private final String url;
	private boolean patchConsent;
	private boolean eulaConsent;
	private String eulaFilePath;
	private List<String> hotSwappedClasses = new ArrayList<>();

	public PatchInfo(JSONObject json)
	{
		// optString yields "" for an absent key, so these string fields are never null, which
		// equals and validatePatches rely on.
		fileName = json.optString("file");
		fromVersion = json.optString("from");
		patchVersion = json.optString("version");
		patchType = json.optString("type");
		checkSum = json.optString("checksum");
		String date = json.optString("validity");
		// A validity that doesn't match the yyyy-MM-dd HH:mm pattern throws from the constructor;
		// an absent one stays null, which getMinPatchValidity skips and which never counts as
		// expired.
		validity = date.isEmpty() ? null : LocalDateTime.parse(date, FORMATTER);
		url = json.optString("url");
		patchConsent = json.optBoolean("patchConsent");
		eulaConsent = json.optBoolean("eulaConsent");
		// Unlike the other strings, this one defaults to null when absent.
		eulaFilePath = json.optString("eulaFile", null);
		JSONArray classes = json.optJSONArray("hotSwappedClasses");
		if(classes != null){
			// Elements are stored through toString, so non-string entries are kept as their text.
			classes.forEach(name -> hotSwappedClasses.add(name.toString()));
		}
	}

	public JSONObject toJSON(){
		// org.json's put with a null value removes the key, so a null validity or EULA path is
		// left out and reads back as null.
		return new JSONObject().put("file", fileName).put("from", fromVersion).put("version", patchVersion).put("type", patchType)
				.put("checksum", checkSum).put("validity", validity == null ? null : validity.format(FORMATTER)).put("url", url)
				.put("patchConsent", patchConsent).put("eulaConsent", eulaConsent).put("eulaFile", eulaFilePath)
				.put("hotSwappedClasses", hotSwappedClasses);
	}

	public String getFileName(){
		return fileName;
	}

	public String getFromVersion(){
		return fromVersion;
	}

	public String getPatchVersion(){
		return patchVersion;
	}

	public String getPatchType(){
		return patchType;
	}

	public String getCheckSum(){
		return checkSum;
	}

	public LocalDateTime getValidity(){
		return validity;
	}

	public String getUrl(){
		return url;
	}

	public boolean isPatchConsentObtained(){
		return patchConsent;
	}

	/**
	 * This setter can only grant patch consent; it has no way to withdraw it.
	 */
	public void setPatchConsent(){
		patchConsent = true;
	}

	public boolean isEULAConsentObtained(){
		return eulaConsent;
	}

	public void setEULAConsent(boolean eulaConsent){
		this.eulaConsent = eulaConsent;
	}

	public String getEulaFilePath(){
		return eulaFilePath;
	}

	public void setEulaFilePath(String eulaFilePath){
		this.eulaFilePath = eulaFilePath;
	}

	/**
	 * The default empty list means not hot-swapped; any recorded class name counts as swapped.
	 */
	public boolean isHotSwapped(){
		return !hotSwappedClasses.isEmpty();
	}

	/**
	 * Stores the given list itself, not a copy.
	 */
	public void setHotSwappedClasses(List<String> hotSwappedClasses){
		this.hotSwappedClasses = hotSwappedClasses;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof PatchInfo)){
			return false;
		}
		PatchInfo other = (PatchInfo) o;
		// Consent and hot-swap state are ignored, so one patch before and after consent is equal;
		// hashCode uses the same three fields.
		return fileName.equals(other.fileName) && patchVersion.equals(other.patchVersion) && checkSum.equals(other.checkSum);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fileName, patchVersion, checkSum);
	}

	@Override
	public String toString() {
		return fileName;
	}
}
