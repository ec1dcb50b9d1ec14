/*
 * Signals a block whose bytes do not match their stored checksum; it carries only a message and no
 * cause.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.FileLayerException;

/**
 * A block's data does not match the checksum stored with it.
 */
public class BlockFailedChecksumException extends FileLayerException {
	private static final long serialVersionUID = 1L;

	public BlockFailedChecksumException(String message) {
		super(message);
	}
}
