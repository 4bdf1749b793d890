/*
 * Runs one pass against the sample with hot-swap consent refused and then allowed, checking the
 * events, what the status printer prints and what patches.props records. A second test feeds in a
 * 1.2 ppm whose hot swap fails and expects the old printer back.
 */
package com.zoho.delta.agent;

import org.junit.Test;

import static com.zoho.delta.agent.DeltaAgentStatusCode.PATCH_HOTSWAP_ATTEMPT_SKIPPED;
import static com.zoho.delta.agent.DeltaAgentStatusCode.PATCH_HOTSWAP_FAILED;
import static com.zoho.delta.agent.DeltaAgentStatusCode.PATCH_HOTSWAP_SUCCESS;
import static com.zoho.delta.agent.DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sample's 1.2 patch carries the example host's status printer with the prefix "[printer 1.2]".
 */
public class HotSwapTest
{
	@Test
	public void swapsClassesWithConsent() throws Exception {
		Harness h = new Harness();
		// Output before any pass, to compare against the output after a refused swap.
		String before = Harness.printed();
		h.pass(new DeltaAgent());
		assertTrue(Harness.codes().contains(PATCH_HOTSWAP_ATTEMPT_SKIPPED));
		assertEquals(before, Harness.printed());
		// Entry 1 is the 1.2 patch; entry 0 is 1.1, as PatchTest shows through its EULA flag.
		assertFalse(h.patchesProps().get(1).isHotSwapped());

		h = new Harness();
		Harness.REJECT.clear();
		h.pass(new DeltaAgent());
		assertTrue(Harness.codes().contains(PATCH_HOTSWAP_SUCCESS));
		assertTrue(Harness.printed().startsWith("[printer 1.2] UP_TO_DATE"));
		assertTrue(h.read(h.home.resolve("patches/patches.props")).contains("example.ExampleHost$StatusPrinter"));
	}

	@Test
	public void revertsFailedHotSwap() throws Exception {
		Harness h = new Harness();
		Harness.printed();
		// The replacement ppm from the sample's extra folder fails in its PostInvoke step, as the
		// message asserted below shows.
		h.replacePpm("sample-1.2.ppm", h.site.resolveSibling("extra/sample-1.2.ppm"));
		Harness.REJECT.clear();
		h.pass(new DeltaAgent());
		assertEquals("Error occurred when performing PostInvoke for the patch : sample-1.2.ppm", Harness.last(PATCH_HOTSWAP_FAILED).getMessage());
		// The 1.0 prefix shows the swap was undone, and the patches are scheduled for a normal
		// install instead.
		assertTrue(Harness.printed().startsWith("[printer 1.0]"));
		assertTrue(Harness.codes().contains(PATCH_INSTALLER_TASK_SCHEDULED));
		assertFalse(h.patchesProps().get(1).isHotSwapped());
	}
}
