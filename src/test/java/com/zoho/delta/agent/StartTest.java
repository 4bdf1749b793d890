/*
 * Checks when a new DeltaAgent starts its timer. An instance built without settings starts it only
 * on a Properties-wrapped "Server Started" message. No timer starts when the install, the settings
 * or the halt flag forbid it. A new timer replaces the old one when the watched settings file
 * changes the schedule.
 */
package com.zoho.delta.agent;

import org.junit.Test;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static com.zoho.delta.agent.DeltaAgentStatusCode.DELTA_AGENT_PRE_START_EVENT;
import static com.zoho.delta.agent.DeltaAgentStatusCode.TIMERTASK_PRE_INIT_EVENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class StartTest
{
	@Test
	public void startsOnServerStartedMessage() throws Exception {
		Harness h = new Harness();
		h.set("init.delay", "3");
		h.set("schedule.periodicity", "90");
		// The settings file is moved away only while the agent is built, then put back so that
		// onMessage can read it.
		Path props = Path.of(DeltaAgentUtil.propFileLoc), away = props.resolveSibling("away");
		Files.move(props, away);
		// With no settings to read, the constructor returns at once: an instance that started nothing.
		DeltaAgent agent = new DeltaAgent();
		Files.move(away, props);
		// Neither a stop message nor a bare string starts anything; only the Properties form does.
		agent.onMessage(Harness.message("Server Stopped"));
		agent.onMessage("Server Started");
		assertTrue(Harness.EVENTS.isEmpty());
		assertNull(DeltaAgent.timer);
		agent.onMessage(Harness.message("Server Started"));
		assertEquals(List.of(DELTA_AGENT_PRE_START_EVENT, TIMERTASK_PRE_INIT_EVENT), Harness.codes());
		Properties settings = Harness.EVENTS.get(1).getProperties();
		// Delays are set in minutes and reported in milliseconds: 3 becomes 180000, and 90 becomes
		// 5400000.
		assertEquals("180000", settings.getProperty("init.delay"));
		assertEquals("5400000", settings.getProperty("schedule.periodicity"));
		assertNotNull(DeltaAgent.timer);
	}

	@Test
	public void refusesToStart() throws Exception {
		Harness h = new Harness();
		// An update manager jar whose manifest claims version 2045 keeps the agent from starting;
		// after the jar is deleted, a second agent still starts no timer.
		Path jar = h.home.resolve("lib/AdventNetUpdateManagerInstaller.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("UpdateManager-Version", "2045");
		new JarOutputStream(new FileOutputStream(jar.toFile()), manifest).close();
		new DeltaAgent();
		Files.delete(jar);
		new DeltaAgent();
		assertNull(DeltaAgent.timer);
		assertFalse(Harness.codes().contains(TIMERTASK_PRE_INIT_EVENT));

		h = new Harness();
		// An empty input provider class makes the constructor throw IllegalArgumentException.
		h.set("input.provider.class", "");
		assertThrows(IllegalArgumentException.class, DeltaAgent::new);

		h = new Harness();
		// A halt answer from the input provider stops the agent before any timer is made.
		Harness.halt = true;
		new DeltaAgent();
		assertNull(DeltaAgent.timer);
	}

	@Test
	public void appliesLiveSettings() throws Exception {
		Harness h = new Harness();
		new DeltaAgent();
		Timer timer = DeltaAgent.timer;
		// The watcher registers on the conf folder in its own thread.
		Thread.sleep(1000);
		// A new periodicity of 30 minutes, stored as 1800000 ms, makes the watcher replace the
		// timer.
		h.set("schedule.periodicity", "30");
		Harness.await(() -> DeltaAgent.timer != timer, 15);
		assertNotSame(timer, DeltaAgent.timer);
		assertEquals("1800000", DeltaAgentUtil.properties.getProperty("schedule.periodicity"));
		Timer rescheduled = DeltaAgent.timer;
		// A change that does not touch the schedule is loaded, but the same timer is kept.
		h.set("sync.patches", "all");
		Harness.await(() -> "all".equals(DeltaAgentUtil.properties.getProperty("sync.patches")), 15);
		assertEquals("all", DeltaAgentUtil.properties.getProperty("sync.patches"));
		assertSame(rescheduled, DeltaAgent.timer);
	}
}
