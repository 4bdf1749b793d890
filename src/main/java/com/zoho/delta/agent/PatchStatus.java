/*
 * A mutable event object that DeltaAgentUtil.publish logs and sends on the messenger topic. Only
 * the status code is fixed. Message, properties, patch list, location and the scheduled and
 * reminder times start null and are set as each event needs them.
 */
package com.zoho.delta.agent;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Properties;

/**
 * One published event: its code and whatever the agent attached to it.
 */
public class PatchStatus
{
	private final DeltaAgentStatusCode statusCode;
	private String message;
	private Properties properties;
	private List<PatchInfo> patchInfoList;
	private String patchLocation;
	private LocalDateTime scheduledTime;
	private LocalDateTime reminderTime;

	public PatchStatus(DeltaAgentStatusCode statusCode)
	{
		this.statusCode = statusCode;
	}

	public DeltaAgentStatusCode getStatusCode(){
		return statusCode;
	}

	public String getMessage(){
		return message;
	}

	public void setMessage(String message){
		this.message = message;
	}

	public Properties getProperties(){
		return properties;
	}

	public void setProperties(Properties properties){
		this.properties = properties;
	}

	public List<PatchInfo> getPatchInfoList(){
		return patchInfoList;
	}

	/**
	 * Held by reference, so later changes to the list show in an already published event.
	 */
	public void setPatchInfoList(List<PatchInfo> patchInfoList){
		this.patchInfoList = patchInfoList;
	}

	public String getPatchLocation(){
		return patchLocation;
	}

	public void setPatchLocation(String patchLocation){
		this.patchLocation = patchLocation;
	}

	public LocalDateTime getScheduledTime(){
		return scheduledTime;
	}

	public void setScheduledTime(LocalDateTime scheduledTime){
		this.scheduledTime = scheduledTime;
	}

	public LocalDateTime getReminderTime(){
		return reminderTime;
	}

	public void setReminderTime(LocalDateTime reminderTime){
		this.reminderTime = reminderTime;
	}
}
