// Stand-in for the update manager's EULA lookup: extracts a ppm's eula.txt next to the ppm and
// compares it with <server home>/EULA.txt.
package com.adventnet.tools.update.installer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class EULAUtils
{
	public static EULA getEULA(String serverHome, String ppm) throws Exception {
		try (JarFile jar = new JarFile(ppm)) {
			JarEntry entry = jar.getJarEntry("eula.txt");
			if(entry == null){
				return null;
			}
			Path text = Paths.get(ppm.replaceFirst("\\.ppm$", "") + "-eula.txt");
			try (InputStream in = jar.getInputStream(entry)) {
				Files.copy(in, text, StandardCopyOption.REPLACE_EXISTING);
			}
			Path installed = Paths.get(serverHome, "EULA.txt");
			if(!Files.exists(installed)){
				return new EULA(EULA.Constant.EULA01, text);
			}
			return new EULA(Arrays.equals(Files.readAllBytes(installed), Files.readAllBytes(text)) ? EULA.Constant.EULA02 : EULA.Constant.EULA03, text);
		}
	}
}
