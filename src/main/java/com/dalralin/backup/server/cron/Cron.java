package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.ScheduledTaskPeer;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.util.TimeUtils;
import com.dalralin.util.om.Records;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class Cron extends Thread {
	private static Logger log = Logger.getLogger(Cron.class.getName());

	private static boolean running = true;

	private static final int NO_TASK = -99;

	private TaskScheduler dispatcher;

	private int intervalSeconds;
	private static CronEntry[] entries;
	/**
	 * The time of the end-of-schedule entry most recently created
	 */
	private long lastTimeMillis = -1;

	private class CronShutdownException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public CronShutdownException(String msg) {
			super(msg);
		}
	}

	/** Cleared by wakeUp() to cut the current wait short and reload the schedule. */
	private boolean notified;

	/**
	 * Creates a new <code>Cron</code> object.
	 * 
	 * @param dispatcher
	 *            the <code>TaskScheduler</code> to dispatch scheduled tasks to
	 * @param intervalMinutes
	 *            the length, in minutes, of each schedule period
	 */
	public Cron(TaskScheduler dispatcher, int intervalMinutes) {
		super();
		this.dispatcher = dispatcher;
		this.intervalSeconds = intervalMinutes * 60;
	}

	@Override
	public void run() {
		log.info(strings[8]);

		try {
			notified = true;

			CronEntry entry = null;
			int idx = 0;
			try {
				reloadTasks();
			} catch (Throwable t1) {
				log.error(strings[2], t1);
				resetSchedule();
			}

			long millis = 0;
			while (running) {
				try {
					entry = entries[idx];
					if (log.isDebugEnabled()) {
						log.debug(strings[3] + idx
								+ strings[7]
								+ (entry.getTask() != null
										? entry.getTask().getTaskName()
										: strings[6]));
					}

					millis = entry.getTimeMillis() - System.currentTimeMillis();
					if (millis > 0) {
						// Wait until this occurs. Work's accurate (within a
						// second of
						// the appropriate time).
						//
						try {
							// wakeUp() clears notified to indicate that the
							// schedule was reloaded
							// and the current wait can be preempted. In that
							// case notified is reset to true and the
							// schedule is reloaded.
							//
							synchronized (this) {
								if (notified) {
									checkRunning();

									if (log.isDebugEnabled()) {
										log
												.debug(strings[0]
														+ millis);
									}
									wait(millis);
									// check if we were told to wake up
									if (!notified) {
										notified = true; // reset notified
										throw new InterruptedException();
									}
								} else {
									notified = true; // woken while not waiting: reload too
									throw new InterruptedException();
								}
								notified = true; // reset notified
							}
						} catch (InterruptedException e) {
							if (log.isDebugEnabled()) {
								log
										.debug(strings[5]);
							}
							reloadTasks();
							idx = 0;
							continue;
						}
					}

					idx++;
					if (entry.getIndex() == NO_TASK) {
						reloadTasks();
						idx = 0;
						continue;
					}
					processTask(entry.getTask());
				} catch (CronShutdownException e) {
					continue;
				} catch (Throwable t) {
					log.fatal(strings[2], t);
					resetSchedule();
					idx = 0;
				}
			}
		} finally {
			if (running) {
				log.fatal(strings[4]);
			} else {
				log.info(strings[1]);
			}
		}

	}

	private void reloadTasks() {
		checkRunning();
		ScheduledTask[] tasks = loadEnabledTasks();
		if (ArrayUtils.isEmpty(tasks)) {
			resetSchedule();
			return;
		}
		buildSchedule(tasks);
	}

	/**
	 * Dispatches a scheduled task, or disables it if its volume does not
	 * allow its schedule.
	 * 
	 * @param task
	 *            the task to process
	 */
	private void processTask(ScheduledTask task) throws CronException {
		if (task.getHost() != null
				&& task.getHost().getVolume().isScheduleAllowed(task) == false) {
			try {
				Task runTask = task.getClonedTask();
				TaskRun taskRun = new TaskRun(task.getHost(), runTask,
						runTask.getTaskDescription(), 2,
						strings[18], task);
				taskRun.setRunBy(task.getLastEditedBy());
				if (BUServer.isClustered() == true) {
					taskRun.setClusterNodeID(ClusterProperties.getInstance()
							.getNodeID());
				}

				taskRun.save();
				taskRun.setRunState(-1);
				runTask.doCriticalCleanup();
				taskRun.setTimeEnded();
				taskRun.setProgress(100);

				PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
						.appendLogMessage(
								taskRun.getTaskRunID(),
								40000,
								System.currentTimeMillis(),
								strings[21]
										+ task.getRecurrenceTypeAsString()
										+ strings[24]
										+ task.getHost().getVolume()
												.getVolumeName() + "");
				taskRun.save();
			} catch (OMException e) {
				log.error(strings[17]
						+ task.getRecurrenceTypeAsString()
						+ strings[19]
						+ task.getHost().getVolume()
								.getVolumeName() + "",
						e);
			}
			try {
				task.setEnabled(false);
				task.save();
				log.warn(strings[22]
						+ task.getScheduledTaskName()
						+ strings[23]
						+ task.getRecurrenceTypeAsString()
						+ strings[19]
						+ task.getHost().getVolume()
								.getVolumeName() + "");
			} catch (OMException e) {
				log.error(strings[25]
						+ task.getScheduledTaskName()
						+ strings[23]
						+ task.getRecurrenceTypeAsString()
						+ strings[19]
						+ task.getHost().getVolume()
								.getVolumeName() + "",
						e);
			}
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug(strings[20] + task.getTaskName());
		}
		dispatcher.runScheduledTask(task);
		if (log.isDebugEnabled()) {
			log.debug(strings[16] + task.getTaskName());
		}
	}

	public synchronized void wakeUp() {
		// interrupts the current wait in run() so the schedule is reloaded
		notified = false;
		notifyAll();
	}

	/** Notifies the cron that it should shutdown. */
	public static void shutdown() {
		running = false;
	}

	private void checkRunning() throws CronShutdownException {
		if (running == false)
			throw new CronShutdownException(strings[26]);
	}

	private void resetSchedule() {
		Calendar c = Calendar.getInstance();
		TimeUtils.CalendarUtils.normalize(c);
		c.add(Calendar.SECOND, intervalSeconds);
		Cron.entries = new CronEntry[] { createEntryAt(c) };
	}

	private CronEntry createEntryAt(Calendar c) {
		if (log.isDebugEnabled()) {
			log.debug(strings[15] + DateFormat.getDateTimeInstance().format(c.getTime()));
		}
		lastTimeMillis = c.getTimeInMillis();
		return createEntry(c, null, NO_TASK);
	}

	private CronEntry createEntry(Calendar c, ScheduledTask task, int index) {
		CronEntry entry = new CronEntry();
		entry.setIndex(index);
		entry.setTimeMillis(c.getTime().getTime());
		entry.setTask(task);
		return entry;
	}

	private ScheduledTask[] loadEnabledTasks() {
		ScheduledTask tasks[] = null;
		try {
			Records orecs = ScheduledTaskPeer.doGetAllEnabled(0,
					Integer.MAX_VALUE);
			tasks = new ScheduledTask[orecs.getTotalRecordsAvailable()];
			int i = 0;
			for (Iterator it = orecs.iterator(); it.hasNext(); i++) {
				tasks[i] = (ScheduledTask) it.next();
			}
			if (log.isDebugEnabled()) {
				log.debug("" + tasks.length + strings[33]);
			}
		} catch (OMNotFoundException e) {
			if (log.isDebugEnabled()) {
				log.debug(strings[32]);
			}
		} catch (OMException e) {
			log.fatal(strings[31], e);
		}
		return tasks;
	}

	private int computeElapsedSeconds(Calendar calendar) {
		long millis = 0L;
		int elapsedSeconds = 0;

		if (log.isDebugEnabled()) {
			log.debug(strings[28] + new Date(lastTimeMillis) + strings[27] + calendar.getTime() + "");
		}
		
		if (lastTimeMillis > 0) {
			millis = calendar.getTimeInMillis() - lastTimeMillis;
		}
		if (Math.abs(millis) > (intervalSeconds * 1000)) {
			log.warn(strings[29]);
			elapsedSeconds = 0;
		} else if (millis > 0) {
			// Move the calendar back to the end of the previous schedule
			// and cover the seconds elapsed since then
				calendar.setTimeInMillis(lastTimeMillis);
				elapsedSeconds = (int) Math.ceil(millis / 1000.0);
		
		}

		if (log.isDebugEnabled()) {
			log.debug(strings[30] + elapsedSeconds);
		}
		return elapsedSeconds;
	}

	private void buildSchedule(ScheduledTask[] tasks) {
		List<CronEntry> entryList = new Vector<CronEntry>();
		ScheduledTask task;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		/*
		 * If now - last > (number of seconds in growth), the missed time is
		 * skipped. If I start in the past, and I'm trying to go to the
		 * future - I need to backtrack and grow the schedule. lastMillis is
		 * set to the calendar date, in millis -- when I create the new
		 * calendar, I want to set it time = lastMillis. After the creation
		 * process, I want to leave the time at the last second (so that I'm
		 * picking up from where I left off).
		 */

		// if the calendar's now is in the past (by seconds > growth interval),
		// then go back and pick up those times.
		int elapsedSeconds = computeElapsedSeconds(calendar);

		CronEntry entry = null;

		for (int second = 0; second < (intervalSeconds + elapsedSeconds); second++) {
			for (int idx = 0; idx < tasks.length; idx++) {
				checkRunning();
				task = tasks[idx];
				try {
					if (task.getHost() == null
							|| ((task.getHost().isDeleted() == false && task
									.getHost().isEnabled()))) {
						if (task.getRecurrence().isInRecurrence(calendar)) {
							entryList.add(createEntry(calendar, tasks[idx],
									idx));
							if (log.isDebugEnabled()) {
								log
										.debug(strings[14]
												+ task.getTaskName()
												+ strings[12]
												+ task.getRecurrence()
														.getFrequencyString()
												+ strings[11]);
							}

						}
					}
				} catch (Exception ex) {
					log.error(strings[9]
							+ task.getScheduledTaskName()
							+ strings[13]
							+ task.getScheduledTaskID()
							+ strings[10], ex);
				}
			}

			calendar.add(Calendar.SECOND, 1);
		}

		entry = createEntryAt(calendar);
		entryList.add(entry);

		Cron.entries = new CronEntry[entryList.size()];
		for (int i = 0; i < entryList.size(); i++) {
			checkRunning();
			Cron.entries[i] = entryList.get(i);
		}
	}

	// The number of strings: 34
	private static final String[] strings;
	static {
		// encoded message texts, decoded by XOR with a five-character key
		String[] encStrings = new String[] { "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" };
		String[] decStrings = new String[34];
		for (int n = 0; n < decStrings.length; n++) {
			char[] chars = encStrings[n].toCharArray();
			int i = 0;
			while (i < chars.length) {
				char char1 = chars[i];
				switch (i % 5) {
				case 0:
					chars[i] = (char) (char1 ^ 'g');
					break;
				case 1:
					chars[i] = (char) (char1 ^ 't');
					break;
				case 2:
					chars[i] = (char) (char1 ^ '\021');
					break;
				case 3:
					chars[i] = (char) (char1 ^ 'p');
					break;
				default:
					chars[i] = (char) (char1 ^ 'r');
					break;
				}
				i++;
			}
			decStrings[n] = (new String(chars)).intern();
		}
		strings = decStrings;
	}

}
