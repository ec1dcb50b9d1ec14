/*
 * Checks how Cron builds its schedule of CronEntry items for the coming window. Private state is
 * reached by reflection: lastTimeMillis is set on a new Cron, buildSchedule is invoked, and the
 * static entries array is read back. The tasks' recurrences start in the past, so the window alone
 * decides which occurrences appear. Every schedule ends with a marker entry whose index is -99.
 */
package com.dalralin.backup.server.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.LogCleanupTask;

import edu.columbia.cpl.Duration;
import edu.columbia.cpl.Recurrence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.Test;

public class CronTest {
	/**
	 * Window length: 2 * 60 * 1000 = 120000 ms; the end marker must fall at least this far after
	 * now.
	 */
	private static final int WINDOW_MILLIS = 2 * 60 * 1000;

	/**
	 * Shuts LicenseManager down once after all tests of the class.
	 */
	@AfterClass
	public static void stopLicenseThread() {
		LicenseManager.shutdown();
	}

	/**
	 * Starts an hour ago at second 0, with frequency 1 and interval 1, which the tests expect to
	 * recur every minute on the whole minute.
	 */
	private static ScheduledTask everyMinute() {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, -1);
		start.set(Calendar.SECOND, 0);
		Recurrence recurrence = new Recurrence(start, new Duration(0, 0, 0));
		recurrence.setFrequency(1);
		recurrence.setInterval(1);
		return new ScheduledTask("every minute", null, new LogCleanupTask(), recurrence, true);
	}

	/**
	 * Starts half an hour ago (minus an hour, plus thirty minutes) with frequency 2; the tests
	 * expect no occurrence from it within a two-minute window.
	 */
	private static ScheduledTask hourlyOutsideTheWindow() {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, -1);
		start.add(Calendar.MINUTE, 30);
		Recurrence recurrence = new Recurrence(start, new Duration(0, 0, 0));
		recurrence.setFrequency(2);
		recurrence.setInterval(1);
		return new ScheduledTask("hourly", null, new LogCleanupTask(), recurrence, true);
	}

	/** Builds the schedule of a fresh Cron whose last schedule ended at lastTimeMillis. */
	private static CronEntry[] schedule(long lastTimeMillis, ScheduledTask... tasks) throws Exception {
		Cron cron = new Cron(TaskScheduler.getInstance(), 2);
		Field last = Cron.class.getDeclaredField("lastTimeMillis");
		last.setAccessible(true);
		// With -1 the first test expects the window to begin at now.
		last.setLong(cron, lastTimeMillis);
		Method build = Cron.class.getDeclaredMethod("buildSchedule", ScheduledTask[].class);
		build.setAccessible(true);
		// Cast to Object so the array goes in as the single varargs argument instead of being
		// spread over several.
		build.invoke(cron, (Object) tasks);
		Field entries = Cron.class.getDeclaredField("entries");
		entries.setAccessible(true);
		// entries is static, so get takes null; it holds whatever schedule was built last.
		return (CronEntry[]) entries.get(null);
	}

	/**
	 * Each occurrence must fall on second 0.
	 */
	private static void assertOnMinute(CronEntry entry) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(entry.getTimeMillis());
		assertEquals(0, c.get(Calendar.SECOND));
	}

	@Test
	public void scheduleHoldsTheOccurrencesInsideTheWindow() throws Exception {
		ScheduledTask minutely = everyMinute();
		long now = System.currentTimeMillis();
		// The hourly task is passed first yet yields no entry.
		CronEntry[] entries = schedule(-1, hourlyOutsideTheWindow(), minutely);
		// two minutes hold two minute starts; the hourly task is not due; the last entry ends the window
		assertEquals(3, entries.length);
		for (int i = 0; i < 2; i++) {
			assertSame(minutely, entries[i].getTask());
			// The index is the task's position in the array passed in: the minutely task is
			// second, so 1.
			assertEquals(1, entries[i].getIndex());
			assertOnMinute(entries[i]);
			assertTrue(entries[i].getTimeMillis() >= now);
		}
		assertTrue(entries[0].getTimeMillis() < entries[1].getTimeMillis());
		assertEquals(-99, entries[2].getIndex());
		assertTrue(entries[2].getTimeMillis() >= now + WINDOW_MILLIS);
		// The end marker lies less than two seconds past now plus the window, which allows for the
		// time spent building.
		assertTrue(entries[2].getTimeMillis() < now + WINDOW_MILLIS + 2000);
	}

	@Test
	public void scheduleCatchesUpFromTheEndOfTheLastWindow() throws Exception {
		long now = System.currentTimeMillis();
		// 90.5 seconds ago, shorter than the window, so the missed time is caught up.
		long last = now - 90500;
		CronEntry[] entries = schedule(last, everyMinute());
		// the window starts where the last one ended and still ends a full window from now
		assertTrue(entries[0].getTimeMillis() >= last);
		// The first entry is the next whole minute at or after last.
		assertTrue(entries[0].getTimeMillis() < last + 60000);
		CronEntry end = entries[entries.length - 1];
		assertEquals(-99, end.getIndex());
		assertTrue(end.getTimeMillis() >= now + WINDOW_MILLIS);
		// From last to now + 120 s spans 210.5 s, which holds three or four minute starts
		// depending on the current second, plus the end marker.
		assertTrue(entries.length == 4 || entries.length == 5);
	}

	@Test
	public void gapLongerThanTheWindowIsSkipped() throws Exception {
		long now = System.currentTimeMillis();
		// Ten minutes ago is longer than the window, so the missed minutes are dropped and the
		// schedule starts at now: two minute starts and the marker.
		CronEntry[] entries = schedule(now - 10 * 60000, everyMinute());
		assertEquals(3, entries.length);
		assertTrue(entries[0].getTimeMillis() >= now);
	}
}
