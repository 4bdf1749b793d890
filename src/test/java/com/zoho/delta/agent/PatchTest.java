/*
 * Runs single passes of the agent against edited copies of the sample site and checks the route it
 * picks, the downloads, the checksum and integrity checks, and the consents it asks for. Each case
 * starts from a new Harness, so manifest edits and settings never carry over. Expected routes are
 * read from the last SHORTEST_PATH event.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.installer.EULA;
import org.junit.Test;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.zoho.delta.agent.DeltaAgentStatusCode.CHECKSUM_VALIDATED;
import static com.zoho.delta.agent.DeltaAgentStatusCode.EULA_CONSENT;
import static com.zoho.delta.agent.DeltaAgentStatusCode.NO_PATCH_ROUTE_TO_LATEST;
import static com.zoho.delta.agent.DeltaAgentStatusCode.PATCH_INTEGRITY_VERIFIED;
import static com.zoho.delta.agent.DeltaAgentStatusCode.SELF_SIGNED_PATCH_CONSENT;
import static com.zoho.delta.agent.DeltaAgentStatusCode.SELF_SIGNED_PATCH_DELETED;
import static com.zoho.delta.agent.DeltaAgentStatusCode.SHORTEST_PATH;
import static com.zoho.delta.agent.DeltaAgentStatusCode.UP_TO_DATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PatchTest
{
	/**
	 * The route under default settings: 1.1, then 1.2.
	 */
	private static final String PATH = "[sample-1.1.ppm, sample-1.2.ppm]";

	private static String path(){
		return Harness.last(SHORTEST_PATH).getPatchInfoList().toString();
	}

	private static long count(DeltaAgentStatusCode code){
		return Harness.codes().stream().filter(code::equals).count();
	}

	@Test
	public void downloadsChecksAndAsksConsents() throws Exception {
		Harness h = new Harness();
		DeltaAgent agent = new DeltaAgent();
		h.pass(agent);
		assertEquals(PATH, path());
		assertTrue(Files.exists(h.home.resolve("patches/sample-1.2.ppm")));
		// One checksum per ppm on the route; the self-signed consent is asked only for 1.2, and
		// the EULA consent only for 1.1.
		assertEquals(2, count(CHECKSUM_VALIDATED));
		assertEquals("sample-1.2.ppm", Harness.last(SELF_SIGNED_PATCH_CONSENT).getPatchInfoList().get(0).getFileName());
		assertEquals(2, count(PATCH_INTEGRITY_VERIFIED));
		assertEquals(1, count(EULA_CONSENT));
		// The EULA text is extracted next to the ppms; resolving this absolute string against home
		// returns it unchanged.
		String eulaFile = h.home.resolve("patches/sample-1.1-eula.txt").toString();
		assertTrue(Harness.CALLS.contains("eula sample-1.1.ppm " + eulaFile));
		assertTrue(Files.readString(h.home.resolve(eulaFile)).startsWith("Sample EULA"));
		// EULA01 in the audit log marks the EULA as new to this installation.
		assertTrue(h.read(h.home.resolve("logs/audit.log")).contains(EULA.Constant.EULA01.getMessage()));
		assertTrue(h.patchesProps().get(0).isEULAConsentObtained());

		// A newer patch makes the next pass download again; the EULA consent is not asked again.
		h.listNewerPatch();
		// CALLS is not cleared, so the eula count below covers both passes.
		Harness.EVENTS.clear();
		h.pass(agent);
		// The route now has three ppms, so there are three checksums.
		assertEquals("[sample-1.1.ppm, sample-1.2.ppm, sample-1.0-1.2.ppm]", path());
		assertEquals(3, count(CHECKSUM_VALIDATED));
		assertEquals(1, Harness.CALLS.stream().filter(call -> call.startsWith("eula")).count());
	}

	@Test
	public void filtersPatchesBySettings() throws Exception {
		Harness h = new Harness();
		// With all, the single 1.0-to-1.2 ppm becomes the route, so the default setting leaves
		// that ppm out.
		h.set("sync.patches", "all");
		h.pass(new DeltaAgent());
		assertEquals("[sample-1.0-1.2.ppm]", path());

		h = new Harness();
		h.set("sync.patches", "none");
		h.pass(new DeltaAgent());
		assertEquals(UP_TO_DATE, Harness.lastCode());

		h = new Harness();
		// The validator keeps only the first listed patch, so the route stops at 1.1.
		h.set("patchinfo.validator.class", Harness.Validator.class.getName());
		h.pass(new DeltaAgent());
		assertEquals("[sample-1.1.ppm]", path());

		h = new Harness();
		String checksum = DeltaAgentUtil.getSHA512Checksum(h.site.resolve("sample/sample-1.2.ppm").toFile());
		// Prefixing the checksum matches the 1.2 entry alone; moving its validity into the past
		// drops it, and the route ends at 1.1.
		h.editManifest(checksum + "\", \"validity\": \"2099-12-31 23:59", checksum + "\", \"validity\": \"2000-01-01 00:00");
		h.pass(new DeltaAgent());
		assertEquals("[sample-1.1.ppm]", path());

		h = new Harness();
		// Renaming the key leaves every entry without a checksum, and the pass logs error 10002
		// before any route is reported.
		h.editManifest("\"checksum\"", "\"sum\"");
		h.pass(new DeltaAgent());
		assertEquals(10002, Harness.failureCode());
		assertFalse(Harness.codes().contains(SHORTEST_PATH));
	}

	@Test
	public void endsWithoutRoute() throws Exception {
		Harness h = new Harness();
		// 1.1 now starts at 0.9, which removes the only default step out of 1.0; nothing is
		// downloaded, so the patches folder is never made.
		h.editManifest("\"from\": \"1.0\", \"version\": \"1.1\"", "\"from\": \"0.9\", \"version\": \"1.1\"");
		h.pass(new DeltaAgent());
		assertEquals(NO_PATCH_ROUTE_TO_LATEST, Harness.lastCode());
		assertFalse(Files.exists(h.home.resolve("patches")));
	}

	@Test
	public void downloadsAgainOnWrongChecksum() throws Exception {
		Harness h = new Harness();
		String checksum = DeltaAgentUtil.getSHA512Checksum(h.site.resolve("sample/sample-1.1.ppm").toFile());
		// 128 zeros have the length of a SHA-512 hex digest but cannot match the file.
		h.editManifest(checksum, String.join("", Collections.nCopies(128, "0")));
		// One download plus three retries gives the four requests counted below, before error
		// 10005.
		h.set("patch.retry.validate.count", "3");
		h.pass(new DeltaAgent());
		assertEquals(10005, Harness.failureCode());
		assertEquals(4, h.requests.stream().filter("/sample/sample-1.1.ppm"::equals).count());
	}

	@Test
	public void deletesRejectedPatches() throws Exception {
		Harness h = new Harness();
		// Refusing the self-signed consent deletes the 1.2 ppm and leaves no route.
		Harness.REJECT.add("patch");
		h.pass(new DeltaAgent());
		List<DeltaAgentStatusCode> codes = Harness.codes();
		assertEquals(List.of(SELF_SIGNED_PATCH_CONSENT, SELF_SIGNED_PATCH_DELETED, NO_PATCH_ROUTE_TO_LATEST), codes.subList(codes.size() - 3, codes.size()));
		assertFalse(Files.exists(h.home.resolve("patches/sample-1.2.ppm")));

		h = new Harness();
		// Refusing the EULA deletes the 1.1 ppm, so the route fails at its first step.
		Harness.REJECT.add("eula");
		h.pass(new DeltaAgent());
		codes = Harness.codes();
		assertEquals(List.of(EULA_CONSENT, NO_PATCH_ROUTE_TO_LATEST), codes.subList(codes.size() - 2, codes.size()));
		assertFalse(Files.exists(h.home.resolve("patches/sample-1.1.ppm")));
	}

	@Test
	public void refusesChangedPatch() throws Exception {
		Harness h = new Harness();
		java.nio.file.Path changed = h.site.resolveSibling("changed.ppm");
		Files.copy(h.site.resolve("sample/sample-1.2.ppm"), changed);
		// The ppm is a zip, opened as a file system to rewrite inf.xml; closing it writes the
		// change before replacePpm copies the file.
		try (FileSystem ppm = FileSystems.newFileSystem(changed)) {
			Files.writeString(ppm.getPath("inf.xml"), "<patch version=\"1.2\" hotswap=\"false\"/>");
		}
		// The manifest gets the new checksum, so the download passes the checksum check and only
		// the integrity check, with error 10006, catches the change.
		h.replacePpm("sample-1.2.ppm", changed);
		h.pass(new DeltaAgent());
		assertEquals(10006, Harness.failureCode());
		assertEquals(List.of("sample-1.1.ppm"), Harness.EVENTS.stream().filter(ps -> ps.getStatusCode() == PATCH_INTEGRITY_VERIFIED)
				.map(ps -> ps.getPatchInfoList().get(0).getFileName()).collect(Collectors.toList()));
	}
}
