/*
 * Wraps a stored scheduled task with views derived from it: the last finished run, fetched through
 * the peer client and cached in lastTaskRun; a label for the recurrence frequency; the next run
 * time; and default weekly recurrences. getLastTaskRun fills the cache and refresh clears it, so a
 * caller that needs a newer run must call refresh first. The task also acts as an Option, using
 * its ID as the value and its name as the label, and it can be flattened into an array or a map
 * for the API.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import edu.columbia.cpl.DayAndPosition;
import edu.columbia.cpl.Recurrence;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScheduledTask extends BaseScheduledTask implements Option {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(ScheduledTask.class.getName());
	/**
	 * Cache of the last ended run. Null means either not loaded yet or no run found, so a task
	 * with no runs queries the peer again on every call.
	 */
	TaskRun	lastTaskRun = null;

	private static final String lookupStrings[] = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	// Strings are kept XOR-masked in the class file and unmasked at class load.
	private static String decode(String encoded) {
		// Each char is XORed with a mask chosen by its index mod 5; for example index 7 falls in
		// case 2 and uses 67. XOR reverses itself, so applying the same masks again gives back the
		// input. The result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 9;
				break;
			case 1:
				mask = 22;
				break;
			case 2:
				mask = 67;
				break;
			case 3:
				mask = 20;
				break;
			default:
				mask = 104;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Only this ID constructor runs init, and init does nothing; the public constructors skip it.
	 */
	protected ScheduledTask(UUID id) {
		super(id);
		init();
	}

	public ScheduledTask(String scheduledTaskName, Host host, Task task, Recurrence recurrence, int recurrenceType) {
		super(scheduledTaskName, host, task, recurrence, recurrenceType);

	}

	public ScheduledTask(String scheduledTaskName, Host host, Task task, Recurrence recurrence, boolean isEnabled) {
		super(scheduledTaskName, host, task, recurrence, isEnabled);
	}

	private void init() {

	}

	public TaskRun getLastTaskRun() throws OMException {
		if (lastTaskRun == null) {
			try {
				// OMException is rewrapped with a fixed message. Not-found is not an error: it
				// leaves the cache null and the method returns null.
				lastTaskRun = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetLastEndedByScheduledTask(this);
			} catch (OMException e) {
				throw new OMException(lookupStrings[15],e);
			} catch (OMNotFoundException e) {
				lastTaskRun = null;
			}
		}
		return lastTaskRun;
	}

	public static String frequencyToString(int frequency) {
		// Codes 0 to 7 each map to a fixed entry. Any other code gets a prefix entry followed by
		// the number; for example 9 gives lookupStrings[11] + "9". Frequency 4, which
		// createDefaultWeeklyRecurrence sets, maps to lookupStrings[6].
		switch (frequency) {
		case 0:
			return lookupStrings[7];
		case 1:
			return lookupStrings[9];
		case 2:
			return lookupStrings[10];
		case 3:
			return lookupStrings[14];
		case 4:
			return lookupStrings[6];
		case 5:
			return lookupStrings[12];
		case 6:
			return lookupStrings[8];
		case 7:
			return lookupStrings[13];
		default:
			return lookupStrings[11]+frequency;
		}
	}

	public String getRecurrenceTypeAsString() {
		// A stored type of -1 means unset. It is filled once from the recurrence's frequency, so
		// later calls skip this step.
		if (getRecurrenceType() ==  -1) {
			setRecurrenceType(getRecurrence().getFrequency());
		}
		return frequencyToString(getRecurrenceType());
	}

	public String getTaskName() {
		// This default is returned when fetching the task throws OMException. Otherwise the task
		// name is cached as the task type on first use.
		String taskName = lookupStrings[16];
		try {
			if(getTaskType() == null){
				setTaskType(getTask().getTaskName());
			}
			taskName = getTaskType();
		} catch (OMException e) {
		}
		return taskName;
	}


	public Date getNextRunTime() {
		Date nextRunTime = null;
		if(recurrence !=null){
			try {
	
				// Searches from the current time. Any NullPointerException is caught and leaves
				// the result null, including when getCandidateStartTime returns null and getTime
				// is then called on it.
				nextRunTime = recurrence.getCandidateStartTime(Calendar.getInstance(), true, false).getTime();
			} catch (NullPointerException e) {
			}
		}
		return nextRunTime;
	}

	public void refresh() {
		// Forces the next getLastTaskRun to query the peer client again.
		lastTaskRun = null;
	}

	public static Recurrence createDefaultWeeklyRecurrence(int dow) {
		// Every week (frequency 4, interval 1) on the given day, at hour 0 minute 0, anchored at
		// RecurrenceUtil.EPOCH.
		Recurrence r = new Recurrence(RecurrenceUtil.EPOCH,RecurrenceUtil.DURATION);
		r.setFrequency(4);
		r.setInterval(1);
		DayAndPosition[] byDay = {new DayAndPosition(dow,0)};
		r.setByDay(byDay);
		int[] byHour = {0};
		r.setByHour(byHour);
		int[] byMinute = {0};
		r.setByMinute(byMinute);
		return r;
	}
	public static Recurrence createDefaultWeeklyRecurrence() {
		return createDefaultWeeklyRecurrence(1);
	}

	/***********   Option    ****************/

	public String getValue() {
	    return getScheduledTaskID().toString();
	}

	public String getLabel() {
	    return getScheduledTaskName();
	}

	public Task getClonedTask() throws OMException {
		Task _task = getTask();
		try {
			// Any CloneNotSupportedException becomes an OMException whose message ends with the
			// task's class name.
			Task clone = (Task) _task.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new OMException(lookupStrings[17] + _task.getClass().getName());
		}
	}

	public Object[] toArray()
	{
		// Reads recurrenceType and taskType fields directly, so a value of -1 or null stays as it
		// is; getRecurrenceTypeAsString and getTaskName would fill these. A task without a host
		// gives an empty host ID.
		return new Object[] {
			getScheduledTaskID().toString(),
			isEnabled(),
		    getScheduledTaskName(),
		    getHost()!=null?getHost().getHostID().toString():"",
		    recurrenceType,
		    taskType
		};
	}

	public Map toMapForApi() {
		Map data = new HashMap();
		// Holds the same six values as toArray, keyed by lookup entries.
		data.put(lookupStrings[2], getScheduledTaskID().toString());
		data.put(lookupStrings[5], isEnabled());
		data.put(lookupStrings[0], getScheduledTaskName());
		data.put(lookupStrings[4], getHost()!=null?getHost().getHostID().toString():"");
		data.put(lookupStrings[3], recurrenceType);
		data.put(lookupStrings[1], taskType);
		return data;
	}
}
