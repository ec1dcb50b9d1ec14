/*
 * Accepts only a whole number from first to last, both inclusive, as the value of a select list.
 */
package com.dalralin.backup.server.web.option;

/**
 * A choice of the whole numbers from a lowest to a highest value.
 */
public class IntegerUISelectOption extends UIInputOption {
	protected final int first;
	protected final int last;

	public IntegerUISelectOption(String paramName, String description, int first, int last) {
		// Uses the two-argument constructor, so the choice is required and a blank post is refused
		// before any parsing.
		super(paramName, description);
		this.first = first;
		this.last = last;
	}

	@Override
	public Object validate(String rawValue) throws UIInputValidationException {
		String text = (String) super.validate(rawValue);
		// A non-number and a number out of range both fall through to the single error below. With
		// first 1 and last 12, both "x" and "13" fail.
		try {
			int value = Integer.parseInt(text);
			if (value >= first && value <= last)
				return Integer.valueOf(value);
		} catch (NumberFormatException e) {
		}
		throw new UIInputValidationException(description + " is not one of the choices");
	}
}
