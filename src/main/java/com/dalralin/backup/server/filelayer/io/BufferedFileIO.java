/*
 * Wraps a backing file with positioned I/O. The byte-array read uses an internal cursor that seek
 * sets and each call advances. The ByteBuffer read and write methods take an explicit offset and
 * leave that cursor alone.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Positioned record reads and writes on a backing file, for records of up to a page.
 */
public class BufferedFileIO {
	private final BackingFile file;
	protected final int pageSize;
	/**
	 * Cursor used only by the byte-array read; close resets it to 0.
	 */
	private long position;

	public BufferedFileIO(BackingFile file, int pageSize) {
		this.file = file;
		this.pageSize = pageSize;
	}

	public void seek(long position) {
		this.position = position;
	}

	/** Reads length bytes at the current position into data, and moves past them. */
	public void read(byte[] data, int offset, int length) throws IOException {
		// wrap gives a buffer over data[offset..offset+length), and slice turns it into a buffer
		// of exactly length bytes, so readFully fills that range and cannot run past it.
		file.readFully((ByteBuffer) ByteBuffer.wrap(data, offset, length).slice(), position);
		position += length;
	}

	/** Writes the buffer (start to limit) to the file at offset; returns the bytes written. */
	public int transfer(ByteBuffer buffer, long offset) throws IOException {
		return write(buffer, offset);
	}

	public int write(ByteBuffer buffer, long offset) throws IOException {
		return file.write(buffer, offset);
	}

	/** Fills the buffer (start to limit) from the file at offset. */
	public void read(ByteBuffer buffer, long offset) throws FileLayerException {
		try {
			file.readFully(buffer, offset);
		} catch (IOException e) {
			// The IOException is rewrapped with the file and offset so that callers deal with a
			// single exception type.
			throw new FileLayerException("Cannot read " + file.getFile() + " at " + offset, e);
		}
	}

	public void close() {
		position = 0;
	}
}
