/*
 * Extends IOException, so code that handles IOException also catches these read failures.
 */
package com.dalralin.backup.server.fs;

import java.io.IOException;

/**
 * A file system structure in a recovery point cannot be read.
 */
public class FsException extends IOException {
	private static final long serialVersionUID = 1L;

	public FsException(String message) {
		super(message);
	}
}
