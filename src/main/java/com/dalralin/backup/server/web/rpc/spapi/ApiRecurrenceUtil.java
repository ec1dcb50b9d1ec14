/*
 * Builds minute-based Recurrence objects over RecurrenceUtil's common start and duration.
 * Frequency 1 is minutely, and the interval is the step in minutes.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;

import edu.columbia.cpl.Recurrence;

/**
 * Schedules that the API builds from a number of minutes.
 */
public class ApiRecurrenceUtil {
	/**
	 * Holds static helpers only, so it is never instantiated.
	 */
	private ApiRecurrenceUtil() {
	}

	/** Every given number of minutes, counted from the schedules' common start. */
	public static Recurrence createMinutelyRecurrence(int minutes) {
		Recurrence recurrence = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
		recurrence.setFrequency(1);
		// For example, 15 minutes gives a run every 15 minutes, and BaseScheduledTaskApi passes 1
		// for a minutely schedule.
		recurrence.setInterval(minutes);
		return recurrence;
	}
}
