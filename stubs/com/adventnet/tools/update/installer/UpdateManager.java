// Stand-in for the update manager: a ppm counts as applied when its file name is a line of
// <server.home>/conf/applied_patches.txt.
package com.adventnet.tools.update.installer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateManager
{
	public static boolean isPatchAppliedSuccessfully(Path ppm){
		Path applied = Paths.get(System.getProperty("server.home"), "conf", "applied_patches.txt");
		try {
			return Files.exists(applied) && Files.readAllLines(applied).contains(ppm.getFileName().toString());
		} catch (IOException e) {
			return false;
		}
	}
}
