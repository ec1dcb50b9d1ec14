/*
 * Hands out FastDateFormat instances, which can be shared between threads. All three no-argument
 * getters return the one "yyyy-MM-dd HH:mm:ss" format in the default time zone and locale.
 * getFormat with arguments builds a format for the caller's own pattern, zone and locale.
 */
package com.dalralin.util;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * The date formats that pages, reports and the RPC API show times in.
 */
public class DateFormats
{
	private static final FastDateFormat DATE_TIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	private DateFormats()
	{
	}

	public static FastDateFormat getDateTimeFormat()
	{
		return DATE_TIME_FORMAT;
	}

	public static FastDateFormat getDateFormat()
	{
		return DATE_TIME_FORMAT;
	}

	public static FastDateFormat getFormat()
	{
		return DATE_TIME_FORMAT;
	}

	public static FastDateFormat getFormat(String pattern, TimeZone timeZone, Locale locale)
	{
		return FastDateFormat.getInstance(pattern, timeZone, locale);
	}
}
