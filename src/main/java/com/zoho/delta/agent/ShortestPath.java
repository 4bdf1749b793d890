/*
 * Runs a breadth-first search from baseVersion in which each patch is an edge from its
 * from-version to its version, and the comparator decides whether that edge moves forward.
 */
package com.zoho.delta.agent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * The fewest patches that lead from the base version to the latest, each applied at its
 * from-version.
 */
public class ShortestPath
{
	private final List<PatchInfo> patchInfoList;
	private final String baseVersion;
	private final String latestVersion;
	private final Comparator<String> component;

	public ShortestPath(List<PatchInfo> patchInfoList, String baseVersion, String latestVersion, Comparator<String> component)
	{
		this.patchInfoList = patchInfoList;
		this.baseVersion = baseVersion;
		this.latestVersion = latestVersion;
		this.component = component;
	}

	/**
	 * A breadth-first walk over the versions; patches that do not raise the version are ignored.
	 * Returns a new list in apply order, empty when the latest version cannot be reached.
	 */
	public List<PatchInfo> getShortestPath(){
		Map<String,PatchInfo> reachedBy = new HashMap<>();
		Queue<String> versions = new ArrayDeque<>(Collections.singleton(baseVersion));
		// Stops as soon as latestVersion is reached; the first patch that reaches a version wins
		// it, so ties go to list order.
		while(!versions.isEmpty() && !reachedBy.containsKey(latestVersion)){
			String version = versions.poll();
			for(PatchInfo patch : patchInfoList){
				String next = patch.getPatchVersion();
				// Backward or equal edges are dropped, and a version already reached is never
				// queued again, so the walk ends.
				if(patch.getFromVersion().equals(version) && component.compare(next, version) > 0 && !reachedBy.containsKey(next)){
					reachedBy.put(next, patch);
					versions.add(next);
				}
			}
		}
		List<PatchInfo> path = new ArrayList<>();
		// Walks back from latestVersion to baseVersion, which has no entry. With patches 1->2,
		// 2->3 and 1->3, base 1 and latest 3, the result is just [1->3]. When latest equals base,
		// the path is empty.
		for(PatchInfo patch = reachedBy.get(latestVersion); patch != null; patch = reachedBy.get(patch.getFromVersion())){
			path.add(0, patch);
		}
		return path;
	}
}
