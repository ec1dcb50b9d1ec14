/*
 * Carries storage failures up the server with a message, a cause such as the IOException or
 * UtilException that FileLayer2 and BlockFile wrap, or both.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ServerException;

/**
 * A storage file could not be read, written or trusted.
 */
public class FileLayerException extends ServerException {
	private static final long serialVersionUID = 1L;

	public FileLayerException(String message) {
		super(message);
	}

	public FileLayerException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileLayerException(Throwable cause) {
		super(cause);
	}
}
