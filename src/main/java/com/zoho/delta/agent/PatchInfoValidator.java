/*
 * A host hook that receives the incoming patches and returns the ones to keep.
 */
package com.zoho.delta.agent;

import java.util.List;

/**
 * The host's optional filter of the incoming patches.
 */
public interface PatchInfoValidator
{
	List<PatchInfo> getValidPatches(List<PatchInfo> patchInfoList);
}
