// Stand-in for the update manager's result of a ppm integrity check.
package com.adventnet.tools.update.installer;

public enum PatchIntegrityState
{
	SUCCESS, UNSIGNED_ENTRY, TAMPERED_ENTRY, UNKNOWN_SIGNER, BLACKLISTED_SIGNER
}
