package edu.columbia.cpl;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Stand-in for a recurrence library that no registry serves (own code written from its callers: Cron,
 * ScheduledTask, RetryingTask and the task APIs). A rule repeats from its start (dtStart) every
 * interval units of its frequency: 0 secondly, 1 minutely, 2 hourly, 3 daily, 4 weekly, 5 monthly,
 * 6 yearly; any other frequency (7 is used for a task run once by hand) never recurs. By-day, by-hour,
 * by-minute and (monthly) by-month-day and by-month lists narrow the occurrences; the parts they do not give
 * come from dtStart. Occurrences start on whole seconds and last the Duration.
 */
public class Recurrence implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String[] FREQUENCY_NAMES = { "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY" };

	/** How far ahead getCandidateStartTime looks, in seconds (a little over a year). */
	private static final long SEARCH_LIMIT_SECONDS = 400L * 24 * 3600;

	private Calendar dtStart;
	private Duration duration;
	private int frequency = 3;
	private int interval = 1;
	private DayAndPosition[] byDay;
	private int[] byHour;
	private int[] byMinute;
	private int[] byMonthDay;
	private int[] byMonth;

	/** A daily rule from now. */
	public Recurrence() {
		this(Calendar.getInstance(), new Duration(0, 0, 0));
	}

	public Recurrence(Calendar dtStart, Duration duration) {
		setDtStart(dtStart);
		this.duration = duration;
	}

	public void setDtStart(Calendar dtStart) {
		this.dtStart = (Calendar) dtStart.clone();
		this.dtStart.set(Calendar.MILLISECOND, 0);
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setByDay(DayAndPosition[] byDay) {
		this.byDay = byDay;
	}

	public void setByHour(int[] byHour) {
		this.byHour = byHour;
	}

	public void setByMinute(int[] byMinute) {
		this.byMinute = byMinute;
	}

	/** Days of the month, 1 to 31. */
	public void setByMonthDay(int[] byMonthDay) {
		this.byMonthDay = byMonthDay;
	}

	/** Months, 1 (January) to 12. */
	public void setByMonth(int[] byMonth) {
		this.byMonth = byMonth;
	}

	public String getFrequencyString() {
		return (frequency >= 0 && frequency < FREQUENCY_NAMES.length) ? FREQUENCY_NAMES[frequency] : "NONE";
	}

	private static boolean contains(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return true;
			}
		}
		return false;
	}

	/** Days since 1 January 1970 of the calendar's date (in its own time zone). */
	private static long dayNumber(Calendar c) {
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		y -= m <= 2 ? 1 : 0;
		long era = Math.floorDiv(y, 400);
		long yoe = y - era * 400;
		long doy = (153L * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
		long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
		return era * 146097 + doe - 719468;
	}

	private boolean timeMatches(Calendar c, boolean hour, boolean minute) {
		if (c.get(Calendar.SECOND) != dtStart.get(Calendar.SECOND)) {
			return false;
		}
		if (minute) {
			int m = c.get(Calendar.MINUTE);
			if (byMinute != null ? !contains(byMinute, m) : m != dtStart.get(Calendar.MINUTE)) {
				return false;
			}
		}
		if (hour) {
			int h = c.get(Calendar.HOUR_OF_DAY);
			if (byHour != null ? !contains(byHour, h) : h != dtStart.get(Calendar.HOUR_OF_DAY)) {
				return false;
			}
		}
		return true;
	}

	private boolean dayMatches(Calendar c) {
		if (byDay == null) {
			return c.get(Calendar.DAY_OF_WEEK) == dtStart.get(Calendar.DAY_OF_WEEK);
		}
		for (int i = 0; i < byDay.length; i++) {
			if (byDay[i].matches(c)) {
				return true;
			}
		}
		return false;
	}

	/** True when an occurrence starts at the given second. */
	public boolean isInRecurrence(Calendar c) {
		if (c.before(dtStart)) {
			return false;
		}
		int every = interval < 1 ? 1 : interval;
		long seconds = (c.getTimeInMillis() - dtStart.getTimeInMillis()) / 1000L;
		switch (frequency) {
		case 0:
			return seconds % every == 0;
		case 1:
			return timeMatches(c, false, false) && (seconds / 60) % every == 0
					&& (byHour == null || contains(byHour, c.get(Calendar.HOUR_OF_DAY)))
					&& (byMinute == null || contains(byMinute, c.get(Calendar.MINUTE)));
		case 2:
			return timeMatches(c, false, true) && (seconds / 3600) % every == 0
					&& (byHour == null || contains(byHour, c.get(Calendar.HOUR_OF_DAY)));
		case 3:
			return timeMatches(c, true, true) && (dayNumber(c) - dayNumber(dtStart)) % every == 0
					&& (byDay == null || dayMatches(c));
		case 4: {
			long startOfWeek = dayNumber(dtStart) - (dtStart.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
			long weeks = (dayNumber(c) - startOfWeek) / 7;
			return timeMatches(c, true, true) && dayMatches(c) && weeks % every == 0;
		}
		case 5: {
			long months = (c.get(Calendar.YEAR) - dtStart.get(Calendar.YEAR)) * 12L + c.get(Calendar.MONTH) - dtStart.get(Calendar.MONTH);
			boolean day = byMonthDay != null ? contains(byMonthDay, c.get(Calendar.DAY_OF_MONTH))
					: byDay != null ? dayMatches(c) : c.get(Calendar.DAY_OF_MONTH) == dtStart.get(Calendar.DAY_OF_MONTH);
			return timeMatches(c, true, true) && day && months % every == 0
					&& (byMonth == null || contains(byMonth, c.get(Calendar.MONTH) + 1));
		}
		case 6: {
			long years = c.get(Calendar.YEAR) - dtStart.get(Calendar.YEAR);
			boolean day = c.get(Calendar.MONTH) == dtStart.get(Calendar.MONTH)
					&& (byDay != null ? dayMatches(c) : c.get(Calendar.DAY_OF_MONTH) == dtStart.get(Calendar.DAY_OF_MONTH));
			return timeMatches(c, true, true) && day && years % every == 0;
		}
		default:
			return false;
		}
	}

	/**
	 * The start of the first occurrence at or after now (after now when includeNow is false); with
	 * includeOngoing, an occurrence that started before now and still lasts counts. Null when there is none
	 * within a year.
	 */
	public Calendar getCandidateStartTime(Calendar now, boolean includeNow, boolean includeOngoing) {
		if (frequency < 0 || frequency >= FREQUENCY_NAMES.length) {
			return null;
		}
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTimeInMillis() < now.getTimeInMillis() || !includeNow) {
			c.add(Calendar.SECOND, 1);
		}
		if (includeOngoing && duration != null && duration.getMillis() > 0) {
			c.add(Calendar.SECOND, (int) -(duration.getMillis() / 1000));
		}
		if (c.before(dtStart)) {
			c = (Calendar) dtStart.clone();
		}
		int step = 1;
		if (frequency > 0) {
			// every occurrence falls on dtStart's second of a minute
			int second = dtStart.get(Calendar.SECOND);
			if (c.get(Calendar.SECOND) > second) {
				c.add(Calendar.MINUTE, 1);
			}
			c.set(Calendar.SECOND, second);
			step = 60;
		}
		for (long tried = 0; tried < SEARCH_LIMIT_SECONDS; tried += step) {
			if (isInRecurrence(c)) {
				return c;
			}
			c.add(Calendar.SECOND, step);
		}
		return null;
	}

	public String toString() {
		return getFrequencyString() + " every " + interval + " from " + dtStart.getTime();
	}
}
