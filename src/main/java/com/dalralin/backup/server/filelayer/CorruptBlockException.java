/*
 * Has only a message constructor, so any detail about the corrupt record travels in the message
 * text.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ServerException;

/**
 * A stored block record is marked corrupt.
 */
public class CorruptBlockException extends ServerException {
	private static final long serialVersionUID = 1L;

	public CorruptBlockException(String message) {
		super(message);
	}
}
