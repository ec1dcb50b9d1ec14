/*
 * Holds calendar helpers in a nested class; normalize changes the given Calendar in place, so
 * callers see the change without a return value.
 */
package com.dalralin.util;

import java.util.Calendar;

/**
 * Time helpers.
 */
public class TimeUtils
{
	private TimeUtils()
	{
	}

	public static class CalendarUtils
	{
		private CalendarUtils()
		{
		}

		/** Drops the milliseconds, so that the calendar falls on a whole second. */
		public static void normalize(Calendar calendar)
		{
			calendar.set(Calendar.MILLISECOND, 0);
		}
	}
}
