/*
 * Picks, by option type number, the validator that checks and converts option values, and keeps
 * the message of the last failed check. isValidDisplayValue converts a display value to its stored
 * form before checking it. So a subclass that overrides displayValueToStoredValue or isValidValue
 * changes what both checks accept.
 */
package com.dalralin.backup.server.properties.validation;

import com.dalralin.util.InvalidArgumentException;

import java.io.Serializable;

/**
 * Checks and converts the value of a ConfigOption of one type. The base accepts any value that is set
 * and shows it as it is stored; the subclasses narrow that.
 */
public abstract class ConfigOptionValidator implements Serializable {
	private static final long serialVersionUID = 1L;

	private int type;

	/**
	 * Set by a failing check and never cleared here, so it describes the latest value only right
	 * after a check has returned false.
	 */
	private String errorMessage;

	/**
	 * The validator of an option type (see the type constants of ConfigOption), or null for a type whose
	 * values need no check.
	 */
	public static ConfigOptionValidator getValidator(int type) throws InvalidArgumentException {
		ConfigOptionValidator validator;
		// Types 7, 9, 10 and 13 get a new validator with its type recorded. Any other type from 0
		// to 16 returns null, and a type outside that range throws. Example: getValidator(9) gives
		// a MultiLineConfigOptionValidator whose getConfigOptionType() is 9, getValidator(3) gives
		// null, and getValidator(17) throws.
		switch (type) {
		case 7:
			validator = new SyslogFacilityConfigOptionValidator();
			break;
		case 9:
			validator = new MultiLineConfigOptionValidator();
			break;
		case 10:
			validator = new X509CertificateConfigOptionValidator();
			break;
		case 13:
			validator = new DefaultResultsPerPageConfigOptionValidator();
			break;
		default:
			if (type < 0 || type > 16) {
				throw new InvalidArgumentException("Unknown option type " + type);
			}
			return null;
		}
		// The type is set here rather than in a constructor, so a validator created directly with
		// new reports type 0.
		validator.type = type;
		return validator;
	}

	/**
	 * min and max are not used in this base check; only a null value fails, with the message "No
	 * value".
	 */
	public boolean isValidValue(String value, long min, long max) {
		if (value == null) {
			setErrorMessage("No value");
			return false;
		}
		return true;
	}

	public boolean isValidDisplayValue(String value, long min, long max) {
		return isValidValue(displayValueToStoredValue(value), min, max);
	}

	public String storedValueToDisplayValue(String value) {
		return value;
	}

	public String displayValueToStoredValue(String value) {
		return value;
	}

	public String[] getPossibleDisplayValues() {
		return null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	protected void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getConfigOptionType() {
		return type;
	}
}
