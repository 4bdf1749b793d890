/*
 * DeltaAgentUtil.getProxy treats a null provider the same as one that returns null.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

/**
 * Gives the proxy the agent's requests go through, or null for none.
 */
public interface ProxyProvider
{
	ProxyProperties getProxyProperties();
}
