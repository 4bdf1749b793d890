// Stand-in for the host's versioning service: components by product name.
package com.zoho.versioning;

public class VersioningService
{
	private static final VersioningService INSTANCE = new VersioningService();

	public static VersioningService getInstance(){
		return INSTANCE;
	}

	public Component getComponent(String name){
		return new Component(name);
	}
}
