/*
 * Fills SelectBox objects with SelectOption entries: one box from a collection of Option objects,
 * and fixed hour and minute ranges whose values are zero-padded to two digits.
 */
package com.dalralin.backup.server.web.util;

import com.dalralin.util.web.util.Option;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Collection;
import java.util.Iterator;

/**
 * Builds the select boxes of the web forms.
 */
public class FormUtil {

	/** A box with one option per object (hosts, cluster nodes ...), labelled by the objects themselves. */
	public static SelectBox makeSelectBox(Object resources, Collection options, String name) {
		SelectBox box = new SelectBox(name);
		if (options != null) {
			for (Iterator i = options.iterator(); i.hasNext();) {
				// Every element must be an Option, or the cast throws ClassCastException; a null
				// collection gives an empty box.
				Option option = (Option) i.next();
				box.add(new SelectOption(option.getValue(), option.getLabel()));
			}
		}
		return box;
	}

	public static SelectBox makeHourSelectBox(String name, boolean includeBlank) {
		SelectBox box = new SelectBox(name);
		if (includeBlank) {
			box.add(new SelectOption("", ""));
		}
		for (int hour = 0; hour < 24; hour++) {
			box.add(new SelectOption(twoDigits(hour), twoDigits(hour)));
		}
		return box;
	}

	public static SelectBox makeMinuteSelectBox(String name, int from, int to, String labelSuffix) {
		SelectBox box = new SelectBox(name);
		// Both ends are included, and from above to gives an empty box; e.g. 0, 59 and " min" give
		// values "00" to "59" with labels such as "05 min".
		for (int minute = from; minute <= to; minute++) {
			box.add(new SelectOption(twoDigits(minute), twoDigits(minute) + labelSuffix));
		}
		return box;
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : Integer.toString(value);
	}
}
