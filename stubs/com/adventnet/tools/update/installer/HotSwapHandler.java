// Stand-in for the update manager's hot-swap hooks, which a ppm may implement.
package com.adventnet.tools.update.installer;

import java.util.Properties;

public interface HotSwapHandler
{
	boolean allowPatchUpgrade(Properties infXmlData);

	void preInvoke() throws Exception;

	void revertPreInvoke(Throwable cause);

	void postInvoke() throws Exception;

	void revertPostInvoke(Throwable cause);
}
