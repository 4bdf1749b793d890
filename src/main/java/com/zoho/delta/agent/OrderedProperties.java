/*
 * Loads a properties file through java.util.Properties, whose parser calls put for each entry. The
 * override copies every entry into a LinkedHashMap, so keys come back in file order.
 */
package com.zoho.delta.agent;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings that keep the key order of the file they were loaded from.
 */
public class OrderedProperties
{
	private final Map<String,String> properties = new LinkedHashMap<>();

	public void load(Reader reader) throws IOException {
		new Properties(){
			@Override
			public synchronized Object put(Object key, Object value) {
				// A key repeated in the file keeps its first position in the map but takes the
				// last value.
				properties.put((String) key, (String) value);
				return super.put(key, value);
			}
		}.load(reader);
	}

	public String getProperty(String key){
		return properties.get(key);
	}

	public String getProperty(String key, String defaultValue){
		return properties.getOrDefault(key, defaultValue);
	}

	public void setProperty(String key, String value){
		properties.put(key, value);
	}

	/**
	 * Returns the live map, so changes made through it show in getProperty.
	 */
	public Map<String,String> getProperties(){
		return properties;
	}
}
