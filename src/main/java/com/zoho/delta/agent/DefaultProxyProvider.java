/*
 * Builds the agent's proxy from the static settings that DeltaAgentUtil keeps.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

/**
 * The proxy from the proxy.host, proxy.port, proxy.user and proxy.password settings; none when
 * proxy.host is empty.
 */
public class DefaultProxyProvider implements ProxyProvider
{
	@Override
	public ProxyProperties getProxyProperties() {
		// Reads the kept settings, so loadProperties(true) must have succeeded first; otherwise
		// this dereferences null.
		OrderedProperties properties = DeltaAgentUtil.properties;
		String host = properties.getProperty("proxy.host", "").trim();
		if(host.isEmpty()){
			return null;
		}
		// Once proxy.host is set, proxy.port must be present and numeric, or trim or parseInt
		// throws.
		return new ProxyProperties(host, Integer.parseInt(properties.getProperty("proxy.port").trim()), properties.getProperty("proxy.user"), properties.getProperty("proxy.password"));
	}
}
