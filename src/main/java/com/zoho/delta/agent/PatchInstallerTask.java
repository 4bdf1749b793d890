/*
 * TaskScheduler calls remind from its timer before the install time, then install at that time
 * with the list from patches.props.
 */
package com.zoho.delta.agent;

import java.time.LocalDateTime;
import java.util.List;

/**
 * The host's installer: reminded before the install time, then asked to install the patches.
 */
public interface PatchInstallerTask
{
	void remind(LocalDateTime installTime);

	void install(List<PatchInfo> patchInfoList);
}
