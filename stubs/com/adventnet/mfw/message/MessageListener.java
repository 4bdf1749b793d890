// Stand-in for the host's messaging framework: only what the agent calls.
package com.adventnet.mfw.message;

public interface MessageListener
{
	void onMessage(Object msg);
}
