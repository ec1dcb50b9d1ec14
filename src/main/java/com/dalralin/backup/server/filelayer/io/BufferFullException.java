/*
 * Thrown when a block ring has no free slot; the message is fixed, so callers cannot add detail.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.FileLayerException;

/**
 * Every slot of a block ring is taken.
 */
public class BufferFullException extends FileLayerException {
	private static final long serialVersionUID = 1L;

	public BufferFullException() {
		super("Block buffer full");
	}
}
