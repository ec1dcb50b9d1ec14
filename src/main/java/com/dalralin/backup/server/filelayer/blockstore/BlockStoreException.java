/*
 * Signals that a block store operation failed; the optional cause carries the underlying error.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.util.ServerException;

/**
 * A block store cannot be opened, read or written.
 */
public class BlockStoreException extends ServerException {
	private static final long serialVersionUID = 1L;

	public BlockStoreException(String message) {
		super(message);
	}

	public BlockStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
