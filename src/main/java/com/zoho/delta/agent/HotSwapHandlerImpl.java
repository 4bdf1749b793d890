/*
 * Hot-swap hooks whose pre and post steps do nothing; the version check below is their only
 * decision.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.installer.HotSwapHandler;

import java.util.Properties;

/**
 * The default hot-swap handler, used when a ppm brings none of its own.
 */
public class HotSwapHandlerImpl implements HotSwapHandler
{
	/**
	 * Only a patch that raises the running product's version may be swapped in.
	 */
	@Override
	public boolean allowPatchUpgrade(Properties infXmlData) {
		// Allowed only when component.compare ranks the ppm's inf "version" above
		// component.version(); an equal version returns 0 and is refused.
		return DeltaAgent.component.compare(infXmlData.getProperty("version"), DeltaAgent.component.version()) > 0;
	}

	@Override
	public void preInvoke() {
	}

	@Override
	public void revertPreInvoke(Throwable cause) {
	}

	@Override
	public void postInvoke() {
	}

	@Override
	public void revertPostInvoke(Throwable cause) {
	}
}
