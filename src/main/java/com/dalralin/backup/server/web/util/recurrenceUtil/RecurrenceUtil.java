package com.dalralin.backup.server.web.util.recurrenceUtil;

import edu.columbia.cpl.Duration;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * What the server's schedules share: they all count from one start and last no time of their own.
 */
public class RecurrenceUtil {

	/** The start of every schedule: midnight, 1 January 1970, local time. */
	public static final Calendar EPOCH = new GregorianCalendar(1970, Calendar.JANUARY, 1);

	/** Scheduled tasks start at their time; the occurrence itself lasts no time. */
	public static final Duration DURATION = new Duration(0, 0, 0);
}
