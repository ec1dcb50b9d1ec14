/*
 * Wraps one RandomAccessFile and its FileChannel. Reads and writes use positional channel calls,
 * which neither use nor move the channel's position, so seek and position matter only to callers
 * that use them directly. size and length, truncate and setLength, and sync and flush (through
 * force) are plain aliases of each other.
 */
package com.dalralin.backup.server.filelayer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A storage file opened for positioned reads and writes (a RandomAccessFile and its channel).
 */
public class BackingFile implements Closeable {
	private final File file;
	private final boolean readOnly;
	private RandomAccessFile randomAccessFile;
	private FileChannel channel;

	public BackingFile(File file, String mode, boolean readOnly) throws FileLayerException {
		this.file = file;
		this.readOnly = readOnly;
		try {
			// The mode goes to RandomAccessFile unchanged; a file that cannot be opened is
			// reported as FileLayerException with the IOException kept as its cause.
			this.randomAccessFile = new RandomAccessFile(file, mode);
		} catch (IOException e) {
			throw new FileLayerException("Cannot open " + file, e);
		}
		this.channel = randomAccessFile.getChannel();
	}

	public File getFile() {
		return file;
	}

	public boolean isOpen() {
		return channel != null && channel.isOpen();
	}

	public boolean isWritable() {
		// readOnly only feeds this answer; the actual access comes from the mode.
		return !readOnly;
	}

	public void seek(long position) throws IOException {
		channel.position(position);
	}

	public long position() throws IOException {
		return channel.position();
	}

	public long length() throws IOException {
		return channel.size();
	}

	public long size() throws IOException {
		return channel.size();
	}

	/** Reads from the file at position into buffer's remaining space; -1 at the end of the file. */
	public int read(ByteBuffer buffer, long position) throws IOException {
		// clear sets the position to 0 and the limit to the capacity, so the read always fills
		// from the buffer's start, whatever the caller left there; a single read may stop short.
		buffer.clear();
		return channel.read(buffer, position);
	}

	public void readFully(ByteBuffer buffer, long position) throws IOException {
		buffer.clear();
		while (buffer.hasRemaining()) {
			// Each pass continues at the file offset that matches how much of the buffer is
			// already filled.
			int count = channel.read(buffer, position + buffer.position());
			if (count < 0) {
				throw new IOException("End of " + file + " at " + (position + buffer.position()));
			}
		}
	}

	/** Writes all of buffer (from its start to its limit) at position. */
	public int write(ByteBuffer buffer, long position) throws IOException {
		// rewind keeps the limit, so exactly limit bytes are written; the loop repeats until the
		// channel has taken them all.
		buffer.rewind();
		int total = 0;
		while (buffer.hasRemaining()) {
			total += channel.write(buffer, position + total);
		}
		return total;
	}

	public void setLength(long length) throws IOException {
		// Like RandomAccessFile.setLength, this can also grow the file, so truncate with a larger
		// length extends it.
		randomAccessFile.setLength(length);
	}

	public void truncate(long length) throws IOException {
		setLength(length);
	}

	public long getLength() throws IOException {
		return length();
	}

	public long getPosition() throws IOException {
		return position();
	}

	public void force() throws IOException {
		// Passing true also forces the file's metadata to the device.
		channel.force(true);
	}

	public void sync() throws IOException {
		force();
	}

	public void flush() throws IOException {
		force();
	}

	/** Closes the file. What was written is in the file already, so a failing close is not reported. */
	@Override
	public void close() {
		// A second close does nothing, and clearing channel makes isOpen report false afterwards.
		if (randomAccessFile != null) {
			try {
				randomAccessFile.close();
			} catch (IOException e) {
				// the writes went through the channel already
			}
			randomAccessFile = null;
			channel = null;
		}
	}
}
