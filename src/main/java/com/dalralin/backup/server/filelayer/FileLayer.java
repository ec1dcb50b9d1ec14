package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the storage files that live in one backing file: positioned reads and writes of big-endian
 * fields, signature checks, and a dirty field that is set while the file has unsaved changes.
 */
public abstract class FileLayer {
	protected BackingFile file;
	protected long entryCount;
	protected boolean syncRequired;

	/** Scratch for 2-byte header fields. */
	protected byte[] headerBytes = new byte[2];
	protected ByteBuffer headerBuffer = ByteBuffer.wrap(headerBytes);

	/** Scratch for 4-byte fields. */
	protected byte[] valueBytes = new byte[4];
	protected ByteBuffer valueBuffer = ByteBuffer.wrap(valueBytes);

	private boolean dirty;
	private boolean loaded;

	public FileLayer() {
	}

	public FileLayer(BackingFile file) {
		this.file = file;
	}

	public static void checkMagic(long expected, long found) throws FileLayerException {
		if (expected != found) {
			throw new FileLayerException("Bad signature " + Long.toHexString(found) + ", expected " + Long.toHexString(expected));
		}
	}

	/** Reads the dirty field from the file. */
	protected abstract int readDirtyField() throws FileLayerException;

	/** Writes the current dirty value into the file's dirty field. */
	protected abstract void updateDirtyField() throws FileLayerException;

	public abstract void save() throws FileLayerException;

	protected void ensureOpen() throws FileLayerException {
		if (file == null || !file.isOpen()) {
			throw new FileLayerException("The file is not open");
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	protected void setDirty(boolean dirty) throws FileLayerException {
		if (this.dirty != dirty) {
			this.dirty = dirty;
			updateDirtyField();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	protected void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/** The value that the dirty field holds now: 1 while there are unsaved changes, else 0. */
	protected int getBlockSize() {
		return dirty ? 1 : 0;
	}

	protected int writeBuffer(ByteBuffer buffer, long offset) throws IOException {
		return file.write(buffer, offset);
	}

	protected void readBuffer(ByteBuffer buffer, long offset) throws IOException {
		file.readFully(buffer, offset);
	}

	protected void writeSignature(long signature, long offset) throws IOException, UtilException {
		ByteCodec.putUnsignedInt(valueBytes, 0, signature);
		writeBuffer(valueBuffer, offset);
	}

	protected long readSignature(long offset) throws IOException, UtilException {
		readBuffer(valueBuffer, offset);
		return ByteCodec.getUnsignedInt(valueBytes, 0);
	}

	protected void verify(long expected, long found) throws FileLayerException {
		checkMagic(expected, found);
	}

	protected void verifyValue(long expected, long found) throws FileLayerException {
		if (expected != found) {
			throw new FileLayerException("Bad value " + found + ", expected " + expected);
		}
	}

	protected void verify(int expected, int found) throws FileLayerException {
		verifyValue(expected, found);
	}

	/** Refuses a dirty field that says the file was not saved. */
	protected void verify(int dirtyField) throws FileLayerException {
		if (dirtyField != 0) {
			throw new FileLayerException("The file was not saved cleanly (dirty field " + dirtyField + ")");
		}
	}

	/** Refuses a count that was never written (all ones). */
	protected void verify(long count) throws FileLayerException {
		if (count == 0xFFFFFFFFL) {
			throw new FileLayerException("Count not set");
		}
	}

	protected int readField(long offset) throws FileLayerException {
		try {
			readBuffer(headerBuffer, offset);
			return ByteCodec.getUnsignedShort(headerBytes, 0);
		} catch (IOException e) {
			throw new FileLayerException("Cannot read the dirty field", e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read the dirty field", e);
		}
	}

	protected void writeField(long offset) throws FileLayerException {
		try {
			ByteCodec.putUnsignedShort(headerBytes, 0, getBlockSize());
			writeBuffer(headerBuffer, offset);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write the dirty field", e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write the dirty field", e);
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + " " + (file == null ? "(no file)" : file.getFile().getPath()) + (dirty ? " dirty" : "")
				+ (loaded ? " loaded" : "") + "\n";
	}
}
