// Stand-in for the host's versioned component: orders version strings by their dot-separated
// parts as numbers; version() is the installed version in <server.home>/conf/versions.props.
package com.zoho.versioning;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;

public class Component implements Comparator<String>
{
	private final String name;

	Component(String name)
	{
		this.name = name;
	}

	public String version(){
		Properties versions = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("server.home"), "conf", "versions.props"))) {
			versions.load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return versions.getProperty(name);
	}

	@Override
	public int compare(String first, String second) {
		String[] a = first.split("\\."), b = second.split("\\.");
		for(int i = 0; i < Math.max(a.length, b.length); i++){
			int result = Long.compare(i < a.length ? Long.parseLong(a[i]) : 0, i < b.length ? Long.parseLong(b[i]) : 0);
			if(result != 0){
				return result;
			}
		}
		return 0;
	}
}
