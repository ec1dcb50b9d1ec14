/*
 * Gathers big-endian values in a byte array and writes it to the backing file at bufferStart when
 * the next value will not fit, and on seek and close. getOffset gives the file offset where the
 * next value will land, so callers can record it and later seek back to patch a placeholder. Each
 * flush compares the end of the written run with the file length taken before the write, and
 * charges any growth to the quota tracker.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Sequential big-endian writer to a backing file through a buffer of the given size. Bytes that grow the
 * file are added to the quota tracker, if one is given.
 */
public class BufferedFileWriter {
	private final BackingFile file;
	private final QuotaTracker quotaTracker;
	private final byte[] bytes;
	private final ByteBuffer buffer;
	private int used;
	/**
	 * File offset of bytes[0]; the pending bytes bytes[0..used) belong at
	 * bufferStart..bufferStart+used.
	 */
	private long bufferStart;

	public BufferedFileWriter(BackingFile file, int bufferSize, QuotaTracker quotaTracker) {
		this.file = file;
		this.quotaTracker = quotaTracker;
		this.bytes = new byte[bufferSize];
		this.buffer = ByteBuffer.wrap(bytes);
		try {
			this.bufferStart = file.position();
		} catch (IOException e) {
			// a file that cannot tell its position fails at the first write
		}
	}

	public void seek(long offset) throws FileLayerException {
		// Pending bytes must go out at their old offset before the base moves, or they would be
		// written at the new one.
		flush();
		bufferStart = offset;
	}

	public long getOffset() {
		return bufferStart + used;
	}

	private int reserve(int size) throws FileLayerException {
		// Flushes rather than splits, so each value is written whole and contiguous; callers keep
		// size at most the buffer length, which write ensures by chunking.
		if (used + size > bytes.length) {
			flush();
		}
		int index = used;
		used += size;
		return index;
	}

	public void writeByte(byte value) throws UtilException, FileLayerException {
		ByteCodec.encodeByte(bytes, reserve(1), value);
	}

	public void writeUnsignedByte(int value) throws UtilException, FileLayerException {
		ByteCodec.encodeByte(bytes, reserve(1), value);
	}

	public void writeUnsignedShort(int value) throws UtilException, FileLayerException {
		ByteCodec.putUnsignedShort(bytes, reserve(2), value);
	}

	public void writeInt(long value) throws UtilException, FileLayerException {
		ByteCodec.putInt(bytes, reserve(4), value);
	}

	public void writeUnsignedInt(long value) throws UtilException, FileLayerException {
		ByteCodec.putUnsignedInt(bytes, reserve(4), value);
	}

	public void writeLong(long value) throws UtilException, FileLayerException {
		ByteCodec.putLong(bytes, reserve(8), value);
	}

	public void write(byte[] data, int start, int length) throws FileLayerException {
		for (int done = 0; done < length;) {
			// Example with a 4096-byte buffer and 10000 bytes: chunks of 4096, 4096 and 1808,
			// where each later chunk first flushes what came before.
			int chunk = Math.min(length - done, bytes.length);
			System.arraycopy(data, start + done, bytes, reserve(chunk), chunk);
			done += chunk;
		}
	}

	public void writeString(String text, String charset) throws UtilException, FileLayerException, UnsupportedEncodingException {
		byte[] data = text.getBytes(charset);
		write(data, 0, data.length);
	}

	public void flush() throws FileLayerException {
		if (used == 0) {
			return;
		}
		try {
			// The length is taken before the write so that growth can be measured; rewriting bytes
			// inside the file adds nothing.
			long oldLength = file.length();
			buffer.limit(used);
			file.write(buffer, bufferStart);
			buffer.clear();
			bufferStart += used;
			used = 0;
			// Example: file length 1000 and 200 bytes flushed at 900 give bufferStart 1100, so 100
			// bytes are charged.
			if (quotaTracker != null && bufferStart > oldLength) {
				quotaTracker.addBytes(bufferStart - oldLength);
			}
		} catch (IOException e) {
			throw new FileLayerException("Cannot write " + file.getFile() + " at " + bufferStart, e);
		}
	}

	public void close() throws FileLayerException {
		flush();
	}
}
