/*
 * Callbacks through which the host decides for the agent: each boolean method grants or refuses a
 * halt or a consent, and getScheduleTime picks the install time from the earliest patch validity.
 */
package com.zoho.delta.agent;

import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * The host's answers to the agent: halt, consents and the install time.
 */
public interface AgentInputProvider
{
	boolean haltAgent();

	boolean getConsentForImportCertificate(X509Certificate certificate);

	boolean getSelfSignedPatchConsent(PatchInfo patchInfo);

	boolean getEULAConsentForPatch(PatchInfo patchInfo);

	boolean getHotswapConsent(List<PatchInfo> patchInfoList);

	LocalDateTime getScheduleTime(LocalDateTime minPatchValidity, String dateFormat);
}
