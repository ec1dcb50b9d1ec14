package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the record layers that live at an offset inside another storage file. The scratch buffers
 * are views of the fields' width on the low-order bytes of the values that ByteCodec writes: dirty
 * fields are 1 byte, revisions and magic numbers 4 bytes, counts 2 bytes.
 */
public abstract class AbstractFileLayer {
	protected FileVersion version;
	protected BackingFile file;
	protected long baseOffset;
	protected boolean skipChecks;
	protected boolean forceSync;

	protected byte[] dirtyBytes = new byte[4];
	protected ByteBuffer dirtyBuf = ByteBuffer.wrap(dirtyBytes, 3, 1).slice();
	protected byte[] revBytes = new byte[8];
	protected ByteBuffer revBuf = ByteBuffer.wrap(revBytes, 4, 4).slice();
	protected byte[] countBytes = new byte[4];
	protected ByteBuffer countBuf = ByteBuffer.wrap(countBytes, 2, 2).slice();

	private final byte[] magicBytes = new byte[4];
	private final ByteBuffer magicBuf = ByteBuffer.wrap(magicBytes);
	private boolean loaded;
	private boolean dirty;

	public AbstractFileLayer() throws FileLayerException {
	}

	public abstract void open(FileLayer source, FileVersion version) throws FileLayerException, DirtyException;

	public abstract void save() throws FileLayerException;

	/** Moves the buffer's bytes between the layer's file and the buffer, at offset. */
	protected abstract int readBuffer(ByteBuffer buffer, long offset) throws IOException;

	protected abstract int readDirtyField() throws FileLayerException;

	protected abstract void updateDirtyField() throws FileLayerException;

	public abstract boolean hasValidMagic();

	public abstract boolean isRevisionCurrent();

	public boolean isLoaded() {
		return loaded;
	}

	protected void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isOpen() {
		return loaded && file != null && file.isOpen();
	}

	protected void ensureOpen() throws FileLayerException {
		if (!isOpen()) {
			throw new FileLayerException("The layer is not open");
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	/** Marks the layer changed or saved, and writes the dirty field when that changes. */
	protected void setDirty(boolean dirty) throws FileLayerException {
		if (this.dirty != dirty) {
			this.dirty = dirty;
			updateDirtyField();
		}
	}

	/** Takes the state of a dirty field read from the file: 1 means not saved. */
	protected void setStatus(int status) throws FileLayerException {
		dirty = (status == 1);
	}

	protected int dirtyValue() {
		return dirty ? 1 : 0;
	}

	public String getPath() {
		return file == null ? null : file.getFile().getPath();
	}

	/** Reads a 4-byte magic number or revision at offset. */
	protected long readLong(long offset) throws IOException, UtilException {
		file.readFully(magicBuf, offset);
		return ByteCodec.readUInt(magicBytes, 0);
	}

	protected void writeLong(long value, long offset) throws IOException, UtilException {
		ByteCodec.putUnsignedInt(magicBytes, 0, value);
		file.write(magicBuf, offset);
	}

	protected void verifyLong(long expected, long found) throws FileLayerException {
		FileLayer.checkMagic(expected, found);
	}

	@Override
	public String toString() {
		return getClass().getName() + " " + getPath() + " at " + baseOffset + " " + version + (dirty ? " dirty" : "") + "\n";
	}
}
