/*
 * Plain holder of a schedule slot's index, its due time in milliseconds and its task. The setters
 * accept any value unchecked, so until they are called the index and time read 0 and the task
 * reads null.
 */
package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.om.ScheduledTask;

/** One entry of the cron schedule: a scheduled task and the time it is due. */
public class CronEntry {
	private int index;
	private long timeMillis;
	private ScheduledTask task;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public long getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(long timeMillis) {
		this.timeMillis = timeMillis;
	}

	public ScheduledTask getTask() {
		return task;
	}

	public void setTask(ScheduledTask task) {
		this.task = task;
	}
}
