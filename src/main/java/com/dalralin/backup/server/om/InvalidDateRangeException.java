/*
 * A ServerException that carries only a message, thrown for a task run filter whose date range is
 * unusable.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.ServerException;

/**
 * A task run filter's date range is missing a date or ends before it starts.
 */
public class InvalidDateRangeException extends ServerException {
	private static final long serialVersionUID = 1L;

	public InvalidDateRangeException(String message) {
		super(message);
	}
}
