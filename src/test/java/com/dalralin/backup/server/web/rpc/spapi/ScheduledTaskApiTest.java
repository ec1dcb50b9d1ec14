/*
 * Tests the schedules that BackupTaskApi builds from a frequency code, a weekday and lists of
 * month days and months. It asks each resulting Recurrence for its next start after a given time.
 * Frequency 2 gives the next full hour, 4 a weekday at midnight and 5 chosen days of chosen
 * months, and values out of range are refused with ServerException. The volume can forbid some
 * frequencies, and a backup task needs devices unless its flags say otherwise.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.ServerException;

import edu.columbia.cpl.Recurrence;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The schedules that the backup task API builds, and what it accepts. */
public class ScheduledTaskApiTest {
	/**
	 * One new API object per test, as JUnit builds a fresh instance for each test method.
	 */
	private final BackupTaskApi api = new BackupTaskApi();

	/**
	 * month takes Calendar's zero-based constants, and seconds and milliseconds are zero, so
	 * results compare exactly with assertEquals.
	 */
	private static Calendar at(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month, day, hour, minute);
	}

	private static Calendar next(Recurrence recurrence, Calendar from) {
		return recurrence.getCandidateStartTime(from, false, false);
	}

	private void refusedRecurrence(int frequency, int weekDay, Object[] monthDays, Object[] months) {
		try {
			api.createRecurrence(frequency, weekDay, monthDays, months);
			fail("the schedule was accepted");
		} catch (ServerException e) {
			// refused
		}
	}

	@Test
	public void weeklyScheduleRunsAtMidnightOfItsDay() throws Exception {
		// 2 March 2026 is a Monday, so the next Wednesday at midnight is 4 March.
		Recurrence weekly = api.createRecurrence(4, Calendar.WEDNESDAY, null, null);
		assertEquals(at(2026, Calendar.MARCH, 4, 0, 0), next(weekly, at(2026, Calendar.MARCH, 2, 10, 0)));
		// Starting exactly at a run time yields the run a week later, not the start itself.
		assertEquals(at(2026, Calendar.MARCH, 11, 0, 0), next(weekly, at(2026, Calendar.MARCH, 4, 0, 0)));
	}

	@Test
	public void monthlyScheduleRunsOnItsDaysOfItsMonths() throws Exception {
		// Month days may be given as Integer or numeric String, as "15" shows. Months are
		// one-based: 2 and 3 are February and March.
		Recurrence monthly = api.createRecurrence(5, 0, new Object[] { Integer.valueOf(1), "15" },
				new Object[] { Integer.valueOf(2), Integer.valueOf(3) });
		assertEquals(at(2026, Calendar.FEBRUARY, 1, 0, 0), next(monthly, at(2026, Calendar.JANUARY, 20, 8, 0)));
		assertEquals(at(2026, Calendar.FEBRUARY, 15, 0, 0), next(monthly, at(2026, Calendar.FEBRUARY, 1, 0, 0)));
		// 16 March is past the last day of the last listed month, so the next run wraps to 1
		// February of the following year.
		assertEquals(at(2027, Calendar.FEBRUARY, 1, 0, 0), next(monthly, at(2026, Calendar.MARCH, 16, 0, 0)));
	}

	@Test
	public void hourlyAndMinutelySchedules() throws Exception {
		// Frequency 2, from 10:07, gives 11:00, the next full hour.
		assertEquals(at(2026, Calendar.MAY, 5, 11, 0), next(api.createRecurrence(2, 0, null, null), at(2026, Calendar.MAY, 5, 10, 7)));
		Recurrence everyQuarter = ApiRecurrenceUtil.createMinutelyRecurrence(15);
		// The run every 15 minutes is aligned to the quarter hour: from 10:07 it is 10:15, not
		// 10:22.
		assertEquals(at(2026, Calendar.MAY, 5, 10, 15), next(everyQuarter, at(2026, Calendar.MAY, 5, 10, 7)));
	}

	@Test
	public void schedulesOutsideTheirRangesAreRefused() {
		// Frequencies 0 and 6, weekday 8, month day 32 and month 13 are all outside their ranges.
		// A month day in words is refused, although the numeric text "15" was accepted above.
		refusedRecurrence(0, 0, null, null);
		refusedRecurrence(6, 0, null, null);
		refusedRecurrence(4, 8, null, null);
		refusedRecurrence(5, 0, new Object[] { Integer.valueOf(32) }, null);
		refusedRecurrence(5, 0, new Object[] { Integer.valueOf(1) }, new Object[] { Integer.valueOf(13) });
		refusedRecurrence(5, 0, new Object[] { "first" }, null);
	}

	@Test
	public void volumeDecidesWhichFrequenciesBackupsMayUse() throws Exception {
		api.volume = new Volume(null, "vol1");
		// With hourly runs off on the volume, frequency 2 is refused while 3 still passes.
		api.volume.setAllowHourlyFrequency(false);
		// the backup task type and the volume's restricted task types are both hidden (empty), so they match
		api.checkFrequency("", 3);
		try {
			api.checkFrequency("", 2);
			fail("hourly backups are not allowed on the volume");
		} catch (ServerException e) {
			// refused
		}
	}

	@Test
	public void backupNeedsDevicesUnlessAllActiveOnesAreTaken() throws Exception {
		try {
			// With all flags false and no devices listed, the task is refused. With the second and
			// fourth flags true, the same empty lists are accepted.
			api.createBackupTask(5, false, false, false, new Object[0], new Object[0]);
			fail("a backup of nothing was accepted");
		} catch (ServerException e) {
			// refused
		}
		assertNotNull(api.createBackupTask(5, true, false, true, new Object[0], new Object[0]));
	}
}
