/*
 * Shared steps for API handlers of scheduled tasks. loadScheduledTask fetches a task, refuses
 * types the handler does not support, and sets host and volume; checkFrequency then asks that
 * volume whether a frequency is allowed. createRecurrence turns the API arguments into a
 * Recurrence, and storeScheduledTask records who created and edited a task before saving it.
 * runNow loads a task, checks rights and starts a run. So loadScheduledTask or loadHost must come
 * before checkFrequency, and user must be set before storing or running.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import edu.columbia.cpl.DayAndPosition;
import edu.columbia.cpl.Recurrence;

import org.apache.commons.lang.ArrayUtils;

/**
 * An API handler for scheduled tasks of the given task types: loads, checks, schedules and runs them.
 * Frequencies are those of Recurrence: 1 minutely, 2 hourly, 3 daily, 4 weekly, 5 monthly.
 */
public abstract class BaseScheduledTaskApi extends BaseApi {
	protected ScheduledTask scheduledTask;
	/**
	 * The task type strings this handler accepts, given by the subclass and compared with each
	 * loaded task's type.
	 */
	private final String[] supportedTaskTypes;

	protected BaseScheduledTaskApi(String[] supportedTaskTypes) {
		this.supportedTaskTypes = supportedTaskTypes;
	}

	/**
	 * Names the handler in the refusal message of loadScheduledTask.
	 */
	protected abstract String getHandlerName();

	/** The scheduled task with its host and volume; one of another task type is refused. */
	protected void loadScheduledTask(String scheduledTaskID) throws ServerException {
		try {
			scheduledTask = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByPK(new UUID(scheduledTaskID));
		} catch (OMException e) {
			throw new ServerException("Could not load scheduled task " + scheduledTaskID + ": " + getMessage(e), e);
		} catch (OMNotFoundException e) {
			throw new ServerException("No scheduled task " + scheduledTaskID);
		}
		// The type check comes after the load, so an unknown id fails as not found before its type
		// is asked.
		if (!ArrayUtils.contains(supportedTaskTypes, scheduledTask.getTaskType())) {
			throw new ServerException("Scheduled task " + scheduledTaskID + " is not handled by " + getHandlerName());
		}
		// Host and volume come from the task, replacing anything loaded before.
		host = scheduledTask.getHost();
		volume = host.getVolume();
	}

	/** Refuses a frequency that the host's volume does not allow for the task type. */
	protected void checkFrequency(String taskType, int frequency) throws ServerException {
		// Reads the volume field, so it needs an earlier loadScheduledTask or loadHost.
		if (!volume.isScheduleAllowed(taskType, frequency)) {
			throw new ServerException("The volume " + volume.getVolumeName() + " does not allow the schedule frequency "
					+ ScheduledTask.frequencyToString(frequency));
		}
	}

	/**
	 * A schedule at midnight (hourly: on the hour) of the given frequency; weekly on weekDay (Calendar.SUNDAY
	 * = 1 ... SATURDAY = 7), monthly on the given days of the given months (1 ... 12).
	 */
	protected Recurrence createRecurrence(int frequency, int weekDay, Object[] monthDays, Object[] months) throws ServerException {
		// Minutely ignores every other argument and runs each minute.
		if (frequency == 1) {
			return ApiRecurrenceUtil.createMinutelyRecurrence(1);
		}
		// Anything outside 1 to 5, such as 0 or 6, is refused.
		if (frequency < 2 || frequency > 5) {
			throw new ServerException("Not a schedule frequency: " + frequency);
		}
		Recurrence recurrence = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
		recurrence.setFrequency(frequency);
		recurrence.setInterval(1);
		// Every frequency fixes minute 0, and from daily up hour 0 as well. So 2 runs at every
		// full hour, 3 every day at 00:00, and 4 and 5 at 00:00 on their chosen days.
		recurrence.setByMinute(new int[] { 0 });
		if (frequency > 2) {
			recurrence.setByHour(new int[] { 0 });
		}
		if (frequency == 4) {
			// weekDay is checked and used only for weekly, so 8 is refused there, while daily
			// ignores it.
			if (weekDay < 1 || weekDay > 7) {
				throw new ServerException("Not a day of the week: " + weekDay);
			}
			recurrence.setByDay(new DayAndPosition[] { new DayAndPosition(weekDay, 0) });
		}
		if (frequency == 5) {
			// Monthly with monthDays {1, "15"} and no months gives days 1 and 15, and an empty or
			// null list passes null for that rule.
			recurrence.setByMonthDay(toIntArray(monthDays, 1, 31));
			recurrence.setByMonth(toIntArray(months, 1, 12));
		}
		return recurrence;
	}

	protected void storeScheduledTask(ScheduledTask scheduledTask) throws ServerException {
		// An existing creator is kept, and only a task without one gets the calling user, while
		// the editor is always overwritten.
		if (scheduledTask.getCreatedBy() == null) {
			scheduledTask.setCreatedBy(user.getUsername());
		}
		scheduledTask.setLastEditedBy(user.getUsername());
		try {
			scheduledTask.save();
		} catch (OMException e) {
			throw new ServerException("Could not save scheduled task " + scheduledTask.getScheduledTaskName() + ": " + getMessage(e), e);
		}
	}

	/** Runs the scheduled task at once, if the user has the rights its task needs; the id of the run. */
	protected double runNow(String scheduledTaskID, String passphrase) throws ServerException {
		// Loading also checks the type and sets host for the permission check below.
		loadScheduledTask(scheduledTaskID);
		try {
			Task task = scheduledTask.getClonedTask();
			// The user needs any one of the permissions that the task itself requires on that
			// host.
			if (!user.hasAnyOfThesePermissionsOnHost(host, task.getRequiredPermissions())) {
				throw new ServerException(user.getUsername() + " may not run " + scheduledTask.getScheduledTaskName());
			}
			// The long run id from the crontab client is widened to double for the reply.
			return CrontabClientFactory.getCrontabClient().newTask(host, task, scheduledTask, user.getUsername(), passphrase);
		} catch (OMException e) {
			throw new ServerException("Could not load the task of " + scheduledTask.getScheduledTaskName() + ": " + getMessage(e), e);
		} catch (CronException e) {
			throw new ServerException("Could not run " + scheduledTask.getScheduledTaskName() + ": " + getMessage(e), e);
		}
	}

	/** Whole numbers from lo to hi, given as XML-RPC ints or strings; none when the list is empty. */
	private static int[] toIntArray(Object[] values, int lo, int hi) throws ServerException {
		// Null or empty means no rule, so the result is null rather than an empty array.
		if (values == null || values.length == 0) {
			return null;
		}
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			try {
				// String.valueOf handles an Integer and a String alike, so 7 and " 7 " both give
				// 7.
				result[i] = Integer.parseInt(String.valueOf(values[i]).trim());
			} catch (NumberFormatException e) {
				throw new ServerException("Not a number: " + values[i]);
			}
			// Bounds are inclusive, so with 1 to 31 a 0 fails with "0 is not between 1 and 31".
			if (result[i] < lo || result[i] > hi) {
				throw new ServerException(result[i] + " is not between " + lo + " and " + hi);
			}
		}
		return result;
	}
}
