/*
 * A HashMap whose values may be a String, a String[] or any object, read through one consistent
 * view: getString takes the first array element and getStrings wraps a single value in a
 * one-element array. The boolean and number getters all go through getString, so they read only
 * the first value, and the number setters store decimal text, so setInt(name, 5) reads back as
 * "5".
 */
package com.dalralin.util.web.util;

import java.util.HashMap;

/**
 * Named parameters of a request or a session. A value is a String, a String[] (several values of one
 * name) or any object set with setObject; the typed getters read the first String value.
 */
public class Parameters extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public Object getObject(String name) {
		return get(name);
	}

	public void setObject(String name, Object value) {
		put(name, value);
	}

	public String getString(String name) {
		return getString(name, null);
	}

	public String getString(String name, String defaultValue) {
		Object value = get(name);
		if (value instanceof String[]) {
			String[] values = (String[]) value;
			// An empty array counts as unset, so the default is returned.
			value = values.length > 0 ? values[0] : null;
		}
		// Any other object set with setObject comes back through its toString.
		return value == null ? defaultValue : value.toString();
	}

	public void setString(String name, String value) {
		put(name, value);
	}

	public String[] getStrings(String name) {
		return getStrings(name, null);
	}

	public String[] getStrings(String name, String[] defaultValue) {
		Object value = get(name);
		if (value instanceof String[]) {
			return (String[]) value;
		}
		// A lone value comes back as a new one-element array, but a stored array is returned
		// itself, so changing it changes the stored value.
		return value == null ? defaultValue : new String[] { value.toString() };
	}

	public void setStrings(String name, String[] values) {
		put(name, values);
	}

	/** True for "true", "on", "yes" or "1". */
	public boolean getBoolean(String name) {
		String value = getString(name);
		// Case is ignored except for "1", and nothing is trimmed, so " on" reads as false.
		return value != null && ("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)
				|| "1".equals(value));
	}

	/** Null when the parameter is not set. */
	public Boolean getBool(String name) {
		return getString(name) == null ? null : Boolean.valueOf(getBoolean(name));
	}

	public int getInt(String name, int defaultValue) {
		Integer value = getInteger(name);
		return value == null ? defaultValue : value.intValue();
	}

	public void setInt(String name, int value) {
		put(name, Integer.toString(value));
	}

	/** Null when the parameter is not set or not a number. */
	public Integer getInteger(String name) {
		try {
			String value = getString(name);
			// Trimmed first, so " 42 " gives 42; "4.2" or a value past the int range throws and
			// yields null.
			return value == null ? null : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void setInteger(String name, Integer value) {
		put(name, value == null ? null : value.toString());
	}

	/** The values that are numbers. */
	public int[] getInts(String name) {
		String[] values = getStrings(name, new String[0]);
		int[] numbers = new int[values.length];
		int count = 0;
		for (int i = 0; i < values.length; i++) {
			try {
				// Failures leave no gap, e.g. {"3", "x", "5"} fills {3, 5} here, and the copy
				// below cuts the array to that count.
				numbers[count] = Integer.parseInt(values[i].trim());
				count++;
			} catch (NumberFormatException e) {
				// not a number: left out
			}
		}
		int[] result = new int[count];
		System.arraycopy(numbers, 0, result, 0, count);
		return result;
	}

	public void setInts(String name, int[] values) {
		String[] texts = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			texts[i] = Integer.toString(values[i]);
		}
		put(name, texts);
	}

	public long getLong(String name) {
		return getLong(name, 0L);
	}

	public long getLong(String name, long defaultValue) {
		// The cast picks the Long overload; with a null default, both an absent value and bad text
		// come back null there and become the primitive default here.
		Long value = getLong(name, (Long) null);
		return value == null ? defaultValue : value.longValue();
	}

	public Long getLong(String name, Long defaultValue) {
		try {
			String value = getString(name);
			return value == null ? defaultValue : Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setLong(String name, long value) {
		put(name, Long.toString(value));
	}
}
