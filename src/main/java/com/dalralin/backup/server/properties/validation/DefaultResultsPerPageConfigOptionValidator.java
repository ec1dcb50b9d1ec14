/*
 * Limits the default page size option to a fixed list of counts. The display values are the
 * decimal strings of VALID_RESULTS_PER_PAGE_VALUES, so "25" passes and "30" fails.
 */
package com.dalralin.backup.server.properties.validation;

/**
 * The number of results a page shows by default: one of VALID_RESULTS_PER_PAGE_VALUES.
 */
public class DefaultResultsPerPageConfigOptionValidator extends PredefinedStringConfigOptionValidator {
	private static final long serialVersionUID = 1L;

	public static final int[] VALID_RESULTS_PER_PAGE_VALUES = { 10, 25, 50, 100, 250 };

	@Override
	public String[] getPossibleDisplayValues() {
		// Builds a new array on every call, in the same order as the int array.
		String[] values = new String[VALID_RESULTS_PER_PAGE_VALUES.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.toString(VALID_RESULTS_PER_PAGE_VALUES[i]);
		}
		return values;
	}
}
