/*
 * Holds one named configuration setting: its value, default, description, category, numeric bounds
 * and type code. Setting the type picks a validator from ConfigOptionValidator. That validator
 * then checks values and converts between stored and displayed forms. With no validator, values
 * pass through unchanged and count as valid. Each setter marks the option as modified, and save
 * writes a new or modified option to the ConfigOptionProperties singleton and to the system
 * properties, then clears both flags. Options sort by name.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.properties.validation.ConfigOptionValidator;
import com.dalralin.util.InvalidArgumentException;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ConfigOption implements Serializable, Comparable<ConfigOption> {

	private static final long serialVersionUID = 1L;

	/**
	 * Type codes that setConfigOptionType passes to ConfigOptionValidator.getValidator; the
	 * is...Type checks below compare against them.
	 */
	public final static int BOOLEAN_TYPE = 0;
	public final static int STRING_TYPE = 1;
	public final static int NUMBER_TYPE = 2;
	public final static int DOUBLE_TYPE = 3;
	public final static int OPTIONAL_NUMBER_TYPE = 4;
	public final static int OPTIONAL_STRING_TYPE = 5;
	public final static int MEMORY_TYPE = 6;
	public final static int SYSLOG_FACILITY_TYPE = 7;
	public final static int LOGGER_LEVEL_TYPE = 8;
	public final static int PRIVATE_KEY_TYPE = 9;
	public final static int CERTIFICATE_TYPE = 10;
	public final static int IP_ADDRESS_TYPE = 11;
	public final static int HOST_NAME_TYPE = 12;
	public final static int DEFAULT_RESULTS_PER_PAGE_TYPE = 13;
	public final static int LOGO_TYPE = 14;
	public final static int LOG_MSG_FILTER_LEVEL = 15;
	public final static int MULTIPLE_IP_ADDRESS_TYPE = 16;

	private final static Logger logger = Logger
			.getLogger(ConfigOption.class.getName());

	private String name;

	private String value;

	private String description;

	private String category;

	private String defaultValue;

	// store a min and max for some option types
	private long min = Long.MIN_VALUE;

	/**
	 * With the defaults of Long.MIN_VALUE and Long.MAX_VALUE, the range passed to the validator
	 * sets no limit until the constructor or a setter narrows it.
	 */
	private long max = Long.MAX_VALUE;

	private int type;

	/**
	 * Every setter of a setting sets this to true; the constructors assign fields directly, so a
	 * newly built option starts neither modified nor new.
	 */
	private boolean isModified;

	private boolean isNew;

	/**
	 * Stays null until setConfigOptionType is called, and every method that uses it has a fallback
	 * for null.
	 */
	private ConfigOptionValidator validator;

	public ConfigOption() {
	}

	public ConfigOption(String name) {
		this();
		this.name = name;
	}

	public ConfigOption(String name, String value) {
		this(name);
		this.value = value;
	}

	public ConfigOption(String name, String value, String description,
			String category) {
		this(name, value);
		this.description = description;
		this.category = category;
	}

	public ConfigOption(String name, String value, String description,
			String category, long min, long max) {
		this(name, value, description, category);
		this.min = min;
		this.max = max;
	}

	@Override
	public String toString() {
		// A null value prints as the text "null" after the separator.
		return name + separator + value;
	}

	private static final String separator = decode("");

	// strings are stored XOR-obfuscated with a repeating five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 87;
				break;
			case 1:
				key = 97;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 43;
				break;
			default:
				key = 11;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public final String getName() {
		return name;
	}

	public final void setName(final String name) {
		this.name = name;
		setModified(true);
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(final String value) {
		this.value = value;
		setModified(true);
	}

	public long getMax() {
		return max;
	}

	public void setMax(long max) {
		this.max = max;
		setModified(true);
	}

	public long getMin() {
		return min;
	}

	public void setMin(long min) {
		this.min = min;
		setModified(true);
	}

	public final boolean matchesCategory(final String category) {
		// The argument's equals is called, so a null argument throws NullPointerException, while a
		// null category on this option only gives false.
		return category.equals(getCategory());
	}

	public final String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		setModified(true);
	}

	public void setCategory(final String category) {
		this.category = category;
		setModified(true);
	}

	public final String getErrorMessage() {
		if (validator != null) {
			return validator.getErrorMessage();
		}
		return null;
	}

	public boolean isValidValue(final String msg) {
		if (validator != null) {
			// The bounds given here are this option's min and max, so narrowing them changes what
			// the validator accepts.
			return validator.isValidValue(msg, min, max);
		}

		return true;
	}

	public int getConfigOptionType() {
		return type;
	}

	public void setConfigOptionType(final int type)
			throws InvalidArgumentException {
		// The type is assigned before getValidator runs; if getValidator throws, the new type
		// stays but the old validator and modified flag are kept.
		this.type = type;
		validator = ConfigOptionValidator.getValidator(type);
		setModified(true);
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		setModified(true);
	}

	/**
	 * returns the values that will be displayed to the user
	 */
	public String getDisplayValue() {
		if (validator != null) {
			return validator.storedValueToDisplayValue(value);
		}
		return value;
	}

	/**
	 * Sets the values that will be displayed to the user
	 */
	public void setDisplayValue(String val) {

		// With a validator, the value is converted to its stored form before being kept; with
		// none, the displayed text is stored as given.
		if (validator != null) {
			// force the value to be stored to be a value we approve of
			final String tmp = validator.displayValueToStoredValue(val);

			if (PropertyConfig.flowCounter == 0) {
				this.value = tmp;
			} else {
				this.value = tmp;
			}
		} else {
			this.value = val;
		}

		setModified(true);
	}

	/**
	 * Returns the display value so that it can be safely represented in
	 * javascript
	 */
	public final String getJSFriendlyDisplayValue() {
		// escapeJavaScript returns null for null input, so an option with no value gives null
		// here.
		return StringEscapeUtils.escapeJavaScript(getDisplayValue());
	}

	/**
	 * Given a display value try to convert it to a stored value and determine
	 * if it is valid
	 * 
	 * @param val
	 * @return
	 */
	public boolean isValidDisplayValue(final String val) {
		if (validator != null) {
			return validator.isValidDisplayValue(val, min, max);
		}

		// Without a validator this falls through to isValidValue, which then returns true for any
		// input.
		return isValidValue(val);
	}

	/**
	 * Returns the default display value so that it can be safely represented in
	 * javascript
	 */
	public final String getJSFriendlyDefaultDisplayValue() {
		return StringEscapeUtils
				.escapeJavaScript(getDefaultDisplayValue());
	}

	public String getDefaultDisplayValue() {
		if (validator != null) {
			return validator.storedValueToDisplayValue(defaultValue);
		}
		return defaultValue;
	}

	public String[] getPossibleDisplayValues() {
		if (validator != null) {
			return validator.getPossibleDisplayValues();
		}
		// Null means the option has no fixed list of choices to offer.
		return null;
	}

	/**
	 * Stores the value in the config option properties file and in the system
	 * properties under this option's name
	 */
	public synchronized void save() {
		if (isNew() || isModified()) {
			// Each setProperty call on ConfigOptionProperties rewrites its file, and it stores a
			// null value as an empty string.
			ConfigOptionProperties.getInstance().setProperty(name, value);
			if (value == null) {
				// A null value removes the system property rather than setting it.
				System.getProperties().remove(name);
				if (PropertyConfig.flowCounter != 0) {
					System.setProperty(name, value);
				}
			} else {
				System.setProperty(name, value);
			}
		}

		// Both flags are cleared even when nothing was written, so a second save without changes
		// writes nothing.
		setNew(false);
		setModified(false);
	}

	public final boolean isBooleanType() {
		return type == ConfigOption.BOOLEAN_TYPE;
	}

	public final boolean isSyslogFacilityType() {
		return type == ConfigOption.SYSLOG_FACILITY_TYPE;
	}

	public final boolean isLoggerLevelType() {
		return type == ConfigOption.LOGGER_LEVEL_TYPE
				|| type == ConfigOption.LOG_MSG_FILTER_LEVEL;
	}

	public final boolean isPrivateKeyType() {
		return type == ConfigOption.PRIVATE_KEY_TYPE;
	}

	public final boolean isCertificateType() {
		return type == ConfigOption.CERTIFICATE_TYPE;
	}

	public final boolean isPredefinedNumberType() {
		return type == ConfigOption.DEFAULT_RESULTS_PER_PAGE_TYPE
				|| type == ConfigOption.LOGO_TYPE;
	}

	public synchronized boolean isModified() {
		return isModified;
	}

	/**
	 * Synchronized on the same lock as save, so a flag change cannot interleave with a save in
	 * progress.
	 */
	public synchronized void setModified(boolean isModified) {
		this.isModified = isModified;
	}

	public synchronized boolean isNew() {
		return isNew;
	}

	public synchronized void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public int compareTo(final ConfigOption ins) {
		// Orders by name alone, so "alpha" sorts before "beta"; a null name on either option
		// throws NullPointerException.
		return name.compareTo(ins.getName());
	}
}
