/*
 * Fills date and time fields into a filename template by running seven precompiled regular
 * expressions over it in turn. Each expression replaces all of its matches with one Calendar
 * field. The date defaults to the current time in the default time zone. Each replaceAll works on
 * the output of the previous one, so text inserted by one step can be matched by a later pattern.
 */
package com.dalralin.backup.server.util;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class FilenameTemplateUtil {

	// The pattern sources are stored XOR-encoded and decoded at class load.
	static {
		String[] encoded = { "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 118;
					break;
				case 1:
					key = 49;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 109;
					break;
				default:
					key = 93;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		monthPattern = Pattern.compile(decoded[0]);
		dayPattern = Pattern.compile(decoded[1]);
		year2Pattern = Pattern.compile(decoded[2]);
		year4Pattern = Pattern.compile(decoded[3]);
		hourPattern = Pattern.compile(decoded[4]);
		minPattern = Pattern.compile(decoded[5]);
		secPattern = Pattern.compile(decoded[6]);
	}

	private static final Pattern monthPattern;
	private static final Pattern dayPattern;
	private static final Pattern year2Pattern;
	private static final Pattern year4Pattern;
	private static final Pattern hourPattern;
	private static final Pattern minPattern;
	private static final Pattern secPattern;

	/**
	 * Produces the value's decimal digits, so the replacement text holds no group references for
	 * replaceAll to expand.
	 */
	private static String formatField(int arg) {
		StringBuilder sb = new StringBuilder("");
		if (arg < 10) {
			sb.append("");
		}
		sb.append(Integer.valueOf(arg).toString());
		return sb.toString();
	}

	public static String format(String template) {
		return format(template, null);
	}

	/**
	 * A null date keeps the current time that Calendar.getInstance set.
	 */
	public static String format(String template, Date date) {
		Calendar cal = Calendar.getInstance();
		if (date != null)
			cal.setTime(date);
		String filename = template;

		// Calendar.MONTH is zero-based, so one is added: January gives 1.
		filename = monthPattern.matcher(filename).replaceAll(
				FilenameTemplateUtil.formatField(cal.get(Calendar.MONTH) + 1));

		filename = dayPattern.matcher(filename).replaceAll(
				FilenameTemplateUtil.formatField(cal.get(Calendar.DAY_OF_MONTH)));
		// The four-digit year is replaced before the two-digit one, so text matched by
		// year4Pattern is gone before year2Pattern runs.
		filename = year4Pattern.matcher(filename).replaceAll(
				FilenameTemplateUtil.formatField(cal.get(Calendar.YEAR)));
		// Takes the characters at index 2 and 3 of the year's decimal text and parses them back to
		// an int, which drops the century. A year below 1000 has fewer than four characters, and
		// substring then throws StringIndexOutOfBoundsException.
		filename = year2Pattern.matcher(filename)
				.replaceAll(
						FilenameTemplateUtil.formatField(Integer.valueOf(
								Integer.valueOf(cal.get(Calendar.YEAR))
										.toString().substring(2, 4)).intValue()));
		// HOUR_OF_DAY gives the 24-hour value, from 0 to 23.
		filename = hourPattern.matcher(filename).replaceAll(
				FilenameTemplateUtil.formatField(cal.get(Calendar.HOUR_OF_DAY)));
		filename = minPattern.matcher(filename).replaceAll(
				FilenameTemplateUtil.formatField(cal.get(Calendar.MINUTE)));
		filename = secPattern.matcher(filename).replaceAll(
				FilenameTemplateUtil.formatField(cal.get(Calendar.SECOND)));
		return filename;
	}
}
