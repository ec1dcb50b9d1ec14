/*
 * Accepts only a value exactly equal, including case, to one of getPossibleDisplayValues; min and
 * max play no part in the check.
 */
package com.dalralin.backup.server.properties.validation;

/**
 * A value that must be one of the possible display values.
 */
public abstract class PredefinedStringConfigOptionValidator extends ConfigOptionValidator {
	private static final long serialVersionUID = 1L;

	/**
	 * Redeclared abstract so that every subclass must supply a list; the base version returns
	 * null, which the loop below could not iterate.
	 */
	@Override
	public abstract String[] getPossibleDisplayValues();

	@Override
	public boolean isValidValue(String value, long min, long max) {
		// The base check runs first, so a null value fails with "No value" instead of the
		// not-allowed message.
		if (!super.isValidValue(value, min, max)) {
			return false;
		}
		String[] values = getPossibleDisplayValues();
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return true;
			}
		}
		setErrorMessage("Not one of the allowed values: " + value);
		return false;
	}
}
