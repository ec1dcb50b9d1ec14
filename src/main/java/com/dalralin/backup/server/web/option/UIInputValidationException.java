/*
 * A checked exception thrown by the validate methods. Its message is built from the option's
 * description, such as "Port must be a number".
 */
package com.dalralin.backup.server.web.option;

/**
 * The posted value of a form option is not valid.
 */
public class UIInputValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public UIInputValidationException(String message) {
		super(message);
	}
}
