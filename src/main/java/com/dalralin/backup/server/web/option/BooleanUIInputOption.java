/*
 * Turns the posted text of a check box into a Boolean.
 */
package com.dalralin.backup.server.web.option;

/**
 * A check box: checked ("true" or "on") or not.
 */
public class BooleanUIInputOption extends UIInputOption {
	public BooleanUIInputOption(String paramName, String description) {
		super(paramName, description, false);
	}

	@Override
	public Object validate(String rawValue) throws UIInputValidationException {
		// Never fails and never calls the inherited check, so null, blank or any other text gives
		// false: "On" is true, but "yes" and "1" are false.
		return Boolean.valueOf("true".equalsIgnoreCase(rawValue) || "on".equalsIgnoreCase(rawValue));
	}
}
