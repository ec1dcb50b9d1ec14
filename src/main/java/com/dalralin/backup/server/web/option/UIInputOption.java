/*
 * Base text input: it trims the posted text and handles blank text according to the required flag.
 */
package com.dalralin.backup.server.web.option;

/**
 * A text input; its value is the posted text. A required input refuses an empty one, an optional one gives null.
 */
public class UIInputOption extends UIOption {
	protected final boolean required;

	public UIInputOption(String paramName, String description) {
		// Inputs are required unless the caller says otherwise.
		this(paramName, description, true);
	}

	public UIInputOption(String paramName, String description, boolean required) {
		super(paramName, description);
		this.required = required;
	}

	@Override
	public Object validate(String rawValue) throws UIInputValidationException {
		// Whitespace counts as empty, so "  " is refused when the input is required and gives null
		// when it is optional.
		if (rawValue == null || rawValue.trim().length() == 0) {
			if (required)
				throw new UIInputValidationException(description + " is required");
			return null;
		}
		// Inner spaces stay and outer ones go, so " a b " becomes "a b".
		return rawValue.trim();
	}
}
