/*
 * Drops patches whose validity has passed and reads a ppm's hotswap flag from its inf data.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;

import java.io.File;
import java.time.LocalDateTime;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks on the patches before and after download.
 */
public class PatchUpdaterUtil
{
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();

	/**
	 * Drops the patches whose validity date has passed, since no install time could be chosen for
	 * them.
	 */
	public static void validatePatchReliability(List<PatchInfo> patchInfoList){
		LocalDateTime now = LocalDateTime.now();
		// Edits the caller's list in place, so that list must be mutable; patches with no validity
		// always stay.
		patchInfoList.removeIf(patch -> {
			boolean expired = patch.getValidity() != null && patch.getValidity().isBefore(now);
			if(expired){
				LOGGER.log(Level.INFO, "Skipping the patch {0} as its validity {1} has passed.", new Object[]{patch.getFileName(), patch.getValidity()});
			}
			return expired;
		});
	}

	public static boolean isHotSwappable(File ppmFile) throws Exception {
		// Only the exact lowercase string "true" counts; an absent value or "TRUE" means not
		// hot-swappable.
		return "true".equals(UpdateManagerUtil.getInfXmlData(ppmFile.getPath()).getProperty("hotswap"));
	}
}
