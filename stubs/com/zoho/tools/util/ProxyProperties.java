// Stand-in for the host's proxy settings holder.
package com.zoho.tools.util;

public class ProxyProperties
{
	private final String host;
	private final int port;
	private final String user;
	private final String password;

	public ProxyProperties(String host, int port, String user, String password)
	{
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public String getHost(){
		return host;
	}

	public int getPort(){
		return port;
	}

	public String getUser(){
		return user;
	}

	public String getPassword(){
		return password;
	}
}
