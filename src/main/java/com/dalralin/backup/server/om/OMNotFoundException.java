/*
 * A ServerException for a lookup that finds no record. The no-argument form uses the message "Not
 * found". Callers such as Incremental catch it to treat a missing record as an answer.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.ServerException;

/**
 * No record of the object model matched a lookup.
 */
public class OMNotFoundException extends ServerException {
	private static final long serialVersionUID = 1L;

	public OMNotFoundException() {
		super("Not found");
	}

	public OMNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
