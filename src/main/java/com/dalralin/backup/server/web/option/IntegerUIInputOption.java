/*
 * Turns posted text into an Integer within fixed bounds, after the inherited blank check has run.
 */
package com.dalralin.backup.server.web.option;

/**
 * A number input between a lowest and a highest value.
 */
public class IntegerUIInputOption extends UIInputOption {
	protected final int min;
	protected final int max;

	public IntegerUIInputOption(String paramName, String description, int min, int max, boolean required) {
		super(paramName, description, required);
		this.min = min;
		this.max = max;
	}

	@Override
	public Object validate(String rawValue) throws UIInputValidationException {
		// The inherited check trims the text, and for an optional input it turns blank text into
		// null, which passes through here as no value.
		String text = (String) super.validate(rawValue);
		if (text == null)
			return null;
		int value;
		try {
			value = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new UIInputValidationException(description + " must be a number");
		}
		// Both bounds are inclusive. With min 1 and max 10, " 12 " is trimmed to 12 and refused
		// with "must be from 1 to 10", while 10 is accepted.
		if (value < min || value > max)
			throw new UIInputValidationException(description + " must be from " + min + " to " + max);
		return Integer.valueOf(value);
	}
}
