/*
 * Maps field name to message; addError stores a null message as the empty string, since Hashtable
 * rejects null values.
 */
package com.dalralin.util.web.util;

import java.util.Hashtable;

/**
 * The errors of a form: the message of each field, by field name.
 */
public class Errortable extends Hashtable<String, String> {
	private static final long serialVersionUID = 1L;

	public void addError(String field, String message) {
		put(field, message == null ? "" : message);
	}
}
