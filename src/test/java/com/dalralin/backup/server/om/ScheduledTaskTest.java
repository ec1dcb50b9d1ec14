/*
 * Checks that ScheduledTask derives its next run time from its recurrence. A default weekly
 * recurrence for a weekday gives a future local midnight on that weekday, no more than a week
 * ahead. A task with no recurrence has no next run, and its recurrence type is -1.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class ScheduledTaskTest {

	@Test
	public void weeklyScheduleRunsNextOnItsDayAtMidnight() {
		ScheduledTask task = new ScheduledTask("weekly", null, null,
				ScheduledTask.createDefaultWeeklyRecurrence(Calendar.WEDNESDAY), true);
		Date before = new Date();
		Date next = task.getNextRunTime();
		assertNotNull(next);
		assertTrue(next.after(before));
		// 7 × 24 × 3600 × 1000 = 604,800,000 ms, which is one week.
		assertTrue(next.getTime() - before.getTime() <= 7L * 24 * 3600 * 1000);
		Calendar c = Calendar.getInstance();
		c.setTime(next);
		assertEquals(Calendar.WEDNESDAY, c.get(Calendar.DAY_OF_WEEK));
		// Calendar.getInstance uses the default time zone, so the midnight checked here is local
		// midnight.
		assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, c.get(Calendar.MINUTE));
		assertTrue(task.isEnabled());
		assertEquals(4, task.getRecurrenceType());
	}

	@Test
	public void scheduleWithoutRecurrenceHasNoNextRun() {
		ScheduledTask task = new ScheduledTask("none", null, null, null, false);
		assertNull(task.getNextRunTime());
		assertEquals(-1, task.getRecurrenceType());
	}
}
