/*
 * The ServerException that object model reads and writes throw. It can be built from a message,
 * from a cause, or from both, which keeps the underlying failure attached.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.ServerException;

/**
 * A failure to read or write the object model.
 */
public class OMException extends ServerException {
	private static final long serialVersionUID = 1L;

	public OMException(String message) {
		super(message);
	}

	public OMException(String message, Throwable cause) {
		super(message, cause);
	}

	public OMException(Throwable cause) {
		super(cause);
	}
}
