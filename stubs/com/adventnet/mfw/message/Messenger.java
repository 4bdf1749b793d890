// Stand-in for the host's messaging framework: delivers each published message to the topic's
// listeners, in the calling thread.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Messenger
{
	private static final Map<String,List<MessageListener>> LISTENERS = new ConcurrentHashMap<>();

	public static void subscribe(String topic, MessageListener listener, boolean persistent, Object filter){
		LISTENERS.computeIfAbsent(topic, key -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public static void publish(String topic, Object message){
		LISTENERS.getOrDefault(topic, List.of()).forEach(listener -> listener.onMessage(message));
	}
}
