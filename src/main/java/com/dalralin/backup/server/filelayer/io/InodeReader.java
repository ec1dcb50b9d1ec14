/*
 * Reads big-endian values sequentially from a backing file. It refills its buffer from the current
 * offset whenever the requested bytes are not all inside the window already loaded. seek only
 * moves the logical offset, so jumping around within the window costs no I/O. Each read advances
 * the offset by the size of the value.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Sequential big-endian reader over a backing file, through a buffer of the given size.
 */
public class InodeReader {
	private final BackingFile file;
	private final byte[] bytes;
	private final ByteBuffer buffer;
	private long bufferStart;
	private int bufferLength;
	private long offset;

	public InodeReader(BackingFile file, int bufferSize) {
		this.file = file;
		this.bytes = new byte[bufferSize];
		this.buffer = ByteBuffer.wrap(bytes);
	}

	public void seek(long offset) {
		this.offset = offset;
	}

	public long getOffset() {
		return offset;
	}

	private int position(int size) throws UtilException {
		// Refills when the value starts before the window or ends past it; example: with window
		// 0..4096, reading 4 bytes at 4094 reloads from 4094.
		if (offset < bufferStart || offset + size > bufferStart + bufferLength) {
			try {
				bufferStart = offset;
				// A negative count is treated as nothing loaded, so the check below reports end of
				// file.
				bufferLength = Math.max(file.read(buffer, offset), 0);
			} catch (IOException e) {
				throw new UtilException("Cannot read " + file.getFile() + " at " + offset, e);
			}
			// Fewer bytes loaded than the value needs means the file ends inside the value.
			if (size > bufferLength) {
				throw new UtilException("End of " + file.getFile() + " at " + offset);
			}
		}
		// The cast is safe because at this point offset lies inside the window, which is no larger
		// than the buffer.
		int index = (int) (offset - bufferStart);
		offset += size;
		return index;
	}

	public byte readByte() throws UtilException {
		return ByteCodec.readByte(bytes, position(1));
	}

	public int readUnsignedByte() throws UtilException {
		return readByte() & 0xFF;
	}

	public int readUnsignedShort() throws UtilException {
		return ByteCodec.getUnsignedShort(bytes, position(2));
	}

	/** The next 4 bytes, unsigned. */
	public long readInt() throws UtilException {
		return readUnsignedInt();
	}

	public long readUnsignedInt() throws UtilException {
		return ByteCodec.readUInt(bytes, position(4));
	}

	public long readLong() throws UtilException {
		return ByteCodec.readLong(bytes, position(8));
	}

	public void readFully(byte[] target, int start, int length) throws UtilException {
		for (int done = 0; done < length;) {
			// Chunks are no longer than the buffer, since position can only serve a run that fits
			// in one window.
			int chunk = Math.min(length - done, bytes.length);
			System.arraycopy(bytes, position(chunk), target, start + done, chunk);
			done += chunk;
		}
	}

	public String readString(int length, String charset) throws UtilException, UnsupportedEncodingException {
		byte[] text = new byte[length];
		readFully(text, 0, length);
		return new String(text, charset);
	}
}
