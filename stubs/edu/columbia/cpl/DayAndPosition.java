package edu.columbia.cpl;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Stand-in for the weekday class of a recurrence library that no registry serves (own code written from
 * its callers): a day of the week (Calendar.SUNDAY = 1 ... SATURDAY = 7) and its position in the month
 * (0 = every such day, 1 = the first, 2 = the second, ..., -1 = the last).
 */
public class DayAndPosition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int dayOfWeek;
	private final int position;

	public DayAndPosition(int dayOfWeek, int position) {
		this.dayOfWeek = dayOfWeek;
		this.position = position;
	}

	boolean matches(Calendar c) {
		if (c.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
			return false;
		}
		if (position == 0) {
			return true;
		}
		int day = c.get(Calendar.DAY_OF_MONTH);
		if (position > 0) {
			return (day - 1) / 7 + 1 == position;
		}
		int fromEnd = (c.getActualMaximum(Calendar.DAY_OF_MONTH) - day) / 7 + 1;
		return fromEnd == -position;
	}

	public String toString() {
		return (position == 0 ? "" : String.valueOf(position)) + "day" + dayOfWeek;
	}
}
