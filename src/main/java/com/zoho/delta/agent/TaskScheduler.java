/*
 * Each schedule call builds a new daemon Timer after cancelling the earlier one, then queues the
 * install task and, optionally, a reminder reminderPeriodicity milliseconds before it.
 * currentPatchApplyTime is set while an install is pending and cleared when the install starts or
 * the timer shuts down. State changes are synchronized on the scheduler.
 */
package com.zoho.delta.agent;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the host's installer task at the chosen install time, and its reminder before it. The last
 * scheduler created is the one the agent's passes look at.
 */
public class TaskScheduler
{
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();
	private static TaskScheduler instance;
	private final LocalDateTime minPatchValidity;
	private final PatchInstallerTask patchInstallerTask;
	private long reminderPeriodicity;
	private Timer timer;
	private TimerTask reminderTask;
	private LocalDateTime currentPatchApplyTime;

	public TaskScheduler(LocalDateTime minPatchValidity, long reminderPeriodicity, PatchInstallerTask patchInstallerTask)
	{
		this.minPatchValidity = minPatchValidity;
		this.reminderPeriodicity = reminderPeriodicity;
		this.patchInstallerTask = patchInstallerTask;
		instance = this;
	}

	public static TaskScheduler getInstance(){
		return instance;
	}

	/**
	 * Starts a fresh timer that installs at installTime, given patches.props as it is then, and
	 * reminds reminderPeriodicity before it when asked.
	 */
	public synchronized void schedule(LocalDateTime installTime, boolean withReminder){
		shutDownTimer();
		// A daemon timer does not keep the JVM alive, so a pending install is dropped if the
		// process exits first.
		timer = new Timer("DeltaAgentInstaller", true);
		currentPatchApplyTime = installTime;
		if(withReminder){
			scheduleReminder();
		}
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				synchronized (TaskScheduler.this) {
					// Cleared before installing, so getCurrentPatchApplyTime reports nothing
					// pending while the install runs.
					currentPatchApplyTime = null;
				}
				try {
					// patches.props is read when the task fires, not when it is scheduled, so the
					// list written last is the one installed.
					File patchesFile = new File(DeltaAgentUtil.server_home + File.separator + "patches" + File.separator + "patches.props");
					patchInstallerTask.install(DeltaAgentUtil.readPatchMetaInfo(patchesFile));
				} catch (Exception e) {
					// Catching everything keeps the Timer thread alive; an exception escaping a
					// TimerTask would end the timer.
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}, toDate(installTime));
	}

	private void scheduleReminder(){
		// Captured so that the reminder announces the time it was scheduled for, even after the
		// field is cleared.
		LocalDateTime installTime = currentPatchApplyTime;
		reminderTask = new TimerTask(){
			@Override
			public void run() {
				patchInstallerTask.remind(installTime);
			}
		};
		// A time already past fires at once, as java.util.Timer does with past times; an install
		// at 18:00 with 3600000 ms reminds at 17:00.
		timer.schedule(reminderTask, toDate(installTime.minus(reminderPeriodicity, ChronoUnit.MILLIS)));
	}

	/**
	 * Moves a pending reminder to the new period before the install time.
	 */
	public synchronized void updateReminderPeriodicity(long reminderPeriodicity){
		this.reminderPeriodicity = reminderPeriodicity;
		// cancel returns true only while the reminder has not yet run, so a reminder that already
		// fired is not repeated.
		if(reminderTask != null && reminderTask.cancel()){
			scheduleReminder();
		}
	}

	public synchronized void shutDownTimer(){
		if(timer != null){
			// A cancelled Timer takes no new tasks, which is why schedule always builds a new one.
			timer.cancel();
		}
		reminderTask = null;
		currentPatchApplyTime = null;
	}

	public synchronized LocalDateTime getCurrentPatchApplyTime(){
		return currentPatchApplyTime;
	}

	public LocalDateTime getMinPatchValidity(){
		return minPatchValidity;
	}

	public long getReminderPeriodicity(){
		return reminderPeriodicity;
	}

	private static Date toDate(LocalDateTime time){
		// Install times are read in the JVM's default time zone.
		return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
	}
}
