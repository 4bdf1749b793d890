/*
 * Drives scheduling through the queued answers in Harness.TIMES and then waits in real time for
 * the installer and reminder tasks, so two of the tests take seconds or over a minute. Other tests
 * check what later passes report while an install is pending, and what the pause marker does after
 * a restart.
 */
package com.zoho.delta.agent;

import org.junit.Test;

import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.List;

import static com.zoho.delta.agent.DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED;
import static com.zoho.delta.agent.DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SKIPPED;
import static com.zoho.delta.agent.DeltaAgentStatusCode.PATCH_REMINDER_TASK_SCHEDULED;
import static com.zoho.delta.agent.DeltaAgentStatusCode.PENDING_HOTSWAP_PATCH_INSTALLATION;
import static com.zoho.delta.agent.DeltaAgentStatusCode.PENDING_PATCH_INSTALLATION;
import static com.zoho.delta.agent.DeltaAgentStatusCode.SCHEDULE_DATE_AHEAD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScheduleTest
{
	@Test
	public void remindsThenInstalls() throws Exception {
		Harness h = new Harness();
		// The first answer, the year 2100, is turned down as too far ahead, so the time is asked
		// again and the second answer is taken: 63 seconds from now, which leaves room for a
		// reminder.
		Harness.TIMES.add(LocalDateTime.of(2100, 1, 1, 0, 0));
		Harness.TIMES.add(LocalDateTime.now().plusSeconds(63));
		h.pass(new DeltaAgent());
		assertTrue(Harness.codes().containsAll(List.of(SCHEDULE_DATE_AHEAD, PATCH_INSTALLER_TASK_SCHEDULED, PATCH_REMINDER_TASK_SCHEDULED)));
		assertEquals(2, Harness.CALLS.stream().filter("time"::equals).count());
		Harness.await(() -> Harness.CALLS.contains("remind"), 10);
		assertTrue(Harness.CALLS.contains("remind"));
		// The install comes last, after the reminder, within 70 seconds to cover its 63-second
		// delay.
		Harness.await(() -> Harness.CALLS.contains("install [sample-1.1.ppm, sample-1.2.ppm]"), 70);
		assertEquals("install [sample-1.1.ppm, sample-1.2.ppm]", Harness.CALLS.get(Harness.CALLS.size() - 1));
	}

	@Test
	public void installsAloneWhenTooNearForReminder() throws Exception {
		Harness h = new Harness();
		// Three seconds leaves no room for a reminder, so only the installer task is scheduled.
		Harness.TIMES.add(LocalDateTime.now().plusSeconds(3));
		h.pass(new DeltaAgent());
		assertEquals(PATCH_INSTALLER_TASK_SCHEDULED, Harness.lastCode());
		Harness.await(() -> Harness.CALLS.contains("install [sample-1.1.ppm, sample-1.2.ppm]"), 10);
		assertTrue(Harness.CALLS.contains("install [sample-1.1.ppm, sample-1.2.ppm]"));
		assertFalse(Harness.CALLS.contains("remind"));
	}

	@Test
	public void reportsPendingInstalls() throws Exception {
		Harness h = new Harness();
		DeltaAgent agent = new DeltaAgent();
		h.pass(agent);
		h.pass(agent);
		assertEquals(PENDING_PATCH_INSTALLATION, Harness.lastCode());

		List<PatchInfo> patches = h.patchesProps();
		// Entry 0 is 1.1; marking it as hot-swapped turns the pending report into the hot-swap
		// kind, and skip.pending.hotswap then hides that again.
		patches.get(0).setHotSwappedClasses(List.of("example.ExampleHost$StatusPrinter"));
		DeltaAgentUtil.storePatchMetaInfo(h.home.resolve("patches/patches.props").toFile(), patches);
		h.pass(agent);
		assertEquals(PENDING_HOTSWAP_PATCH_INSTALLATION, Harness.lastCode());
		h.set("skip.pending.hotswap", "true");
		// Each settings change is followed by a new agent before the next pass.
		agent = new DeltaAgent();
		h.pass(agent);
		assertEquals(PENDING_PATCH_INSTALLATION, Harness.lastCode());

		// The hot-swapped 1.1 is installed: its entry goes with its ppm.
		h.set("skip.pending.hotswap", "false");
		agent = new DeltaAgent();
		// The host now lists 1.1 as applied and reports version 1.1.
		Files.writeString(h.home.resolve("conf/applied_patches.txt"), "sample-1.1.ppm\n");
		Files.writeString(h.home.resolve("conf/versions.props"), "Sample=1.1\n");
		h.pass(agent);
		assertEquals(PATCH_INSTALLER_TASK_SKIPPED, Harness.lastCode());
		assertFalse(Files.exists(h.home.resolve("patches/sample-1.1.ppm")));
		assertEquals("[sample-1.2.ppm]", h.patchesProps().toString());

		// Even with a newer patch listed, the pass skips the installer.
		h.listNewerPatch();
		h.pass(agent);
		assertEquals(PATCH_INSTALLER_TASK_SKIPPED, Harness.lastCode());
	}

	@Test
	public void pausesOnRestart() throws Exception {
		Harness h = new Harness();
		// This setting leaves a pause_agent_patching marker in the patches folder.
		h.set("on.restart.pause.agent.patching", "true");
		h.pass(new DeltaAgent());
		assertTrue(Files.exists(h.home.resolve("patches/pause_agent_patching")));
		// A restart: a new agent, and no install pending.
		TaskScheduler.getInstance().shutDownTimer();
		h.requests.clear();
		Harness.EVENTS.clear();
		h.pass(new DeltaAgent());
		// No ppm is downloaded again; the stored 1.1 and 1.2 are scheduled as they were.
		assertFalse(h.requests.stream().anyMatch(path -> path.endsWith(".ppm")));
		assertEquals("[sample-1.1.ppm, sample-1.2.ppm]", Harness.last(PATCH_INSTALLER_TASK_SCHEDULED).getPatchInfoList().toString());
	}
}
