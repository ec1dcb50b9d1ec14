/*
 * Base of the form options. Each one keeps the request parameter to read and a label, and each
 * subclass decides in validate how the raw text becomes a value or a UIInputValidationException.
 */
package com.dalralin.backup.server.web.option;

/**
 * An option shown on a form: its parameter name, its label, and the check that turns the posted text into its value.
 */
public abstract class UIOption {
	protected final String paramName;
	/**
	 * The label also begins every error message that the subclasses build.
	 */
	protected final String description;

	protected UIOption(String paramName, String description) {
		this.paramName = paramName;
		this.description = description;
	}

	public String getParamName() {
		return paramName;
	}

	public String getDescription() {
		return description;
	}

	public abstract Object validate(String rawValue) throws UIInputValidationException;
}
