package com.zoho.delta.agent;

import com.zoho.versioning.VersioningService;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class ShortestPathTest
{
	private static PatchInfo patch(String file, String from, String version){
		return new PatchInfo(new JSONObject().put("file", file).put("from", from).put("version", version));
	}

	@Test
	public void takesFewestPatchesThatRaiseTheVersion(){
		List<PatchInfo> patches = List.of(patch("a", "1.0", "1.1"), patch("b", "1.1", "1.2"), patch("c", "1.2", "1.3"), patch("f", "1.3", "1.10"),
				patch("same", "1.0", "1.0.0"), patch("skip", "1.0.0", "1.10"), patch("d", "1.1", "1.9"), patch("e", "1.9", "1.10"));
		ShortestPath path = new ShortestPath(patches, "1.0", "1.10", VersioningService.getInstance().getComponent("Sample"));
		// a, d, e reaches 1.10 in three steps, while a, b, c, f needs four. "same" goes from 1.0
		// to 1.0.0, which does not raise the version, so same then skip is not taken even though
		// it has only two steps. 1.10 counts above 1.9 as a version, not as text.
		assertEquals("[a, d, e]", path.getShortestPath().toString());
		// No patch reaches 2.0, so the route is empty.
		assertEquals("[]", new ShortestPath(patches, "1.0", "2.0", VersioningService.getInstance().getComponent("Sample")).getShortestPath().toString());
	}
}
