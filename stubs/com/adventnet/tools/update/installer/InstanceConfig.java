// Stand-in for the update manager's instance config (conf/um_instance.config).
package com.adventnet.tools.update.installer;

import java.util.Properties;

public class InstanceConfig
{
	private final Properties properties;

	public InstanceConfig(Properties properties)
	{
		this.properties = properties;
	}

	public String getKeyStorePassword(){
		return properties.getProperty("keystore.password");
	}
}
