/*
 * Subclasses supply open, save and the two dirty-field hooks. This class keeps the loaded and
 * dirty flags and sends all I/O to dataFile when it is set, otherwise to file. setDirty calls
 * updateDirtyField each time the flag flips, while setStatus takes a value read from the file
 * without writing it back. Many protected methods only forward to another one (checkOpen to
 * ensureOpen, onStateChange to setStatus, writeLongAt to writeLong), so changing the target
 * changes all of them.
 */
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
	/** The data file of the layers that live in a data page file; the I/O helpers use it when it is set. */
	protected BackingFile dataFile;
	protected long baseOffset;
	protected long layerOffset;
	protected int blockCount;
	protected boolean skipChecks;
	protected boolean skipDirtyCheck;
	protected boolean forceSync;
	protected boolean flushOnSave;

	protected byte[] dirtyBytes = new byte[4];
	/**
	 * A 1-byte view on dirtyBytes[3]; dirtyBuffer below is the same object, so both names share
	 * one position and limit.
	 */
	protected ByteBuffer dirtyBuf = ByteBuffer.wrap(dirtyBytes, 3, 1).slice();
	protected ByteBuffer dirtyBuffer = dirtyBuf;
	protected byte[] intBytes = new byte[2];
	/**
	 * Covers both bytes of intBytes.
	 */
	protected ByteBuffer intWriter = ByteBuffer.wrap(intBytes);
	protected byte[] longBytes = new byte[8];
	/**
	 * A 4-byte view on bytes 4 to 7 of longBytes; revBuf has the same layout over revBytes.
	 */
	protected ByteBuffer longWriter = ByteBuffer.wrap(longBytes, 4, 4).slice();
	protected byte[] revBytes = new byte[8];
	protected ByteBuffer revBuf = ByteBuffer.wrap(revBytes, 4, 4).slice();
	protected byte[] countBytes = new byte[4];
	/**
	 * A 2-byte view on bytes 2 and 3 of countBytes.
	 */
	protected ByteBuffer countBuf = ByteBuffer.wrap(countBytes, 2, 2).slice();

	private final byte[] magicBytes = new byte[4];
	/**
	 * Used only by readLong and writeLong, which share its 4 bytes.
	 */
	private final ByteBuffer magicBuf = ByteBuffer.wrap(magicBytes);
	private boolean loaded;
	private boolean dirty;

	public AbstractFileLayer() throws FileLayerException {
	}

	public abstract void open(FileLayer source, FileVersion version) throws FileLayerException, DirtyException;

	public abstract void save() throws FileLayerException;

	/** Moves the buffer's bytes between the layer's file and the buffer, at offset. */
	protected int readBuffer(ByteBuffer buffer, long offset) throws IOException {
		// Returns the buffer's capacity rather than a byte count, and throws IOException when the
		// file ends first, because readRecord uses readFully.
		return readRecord(buffer, offset);
	}

	protected abstract int readDirtyField() throws FileLayerException;

	protected abstract void updateDirtyField() throws FileLayerException;

	/**
	 * isMagicValid and isStoredIdValid return false in this class, so these two report false
	 * unless a subclass overrides them.
	 */
	public boolean hasValidMagic() {
		return isMagicValid();
	}

	public boolean isRevisionCurrent() {
		return isStoredIdValid();
	}

	public boolean isMagicValid() {
		return false;
	}

	public boolean isStoredIdValid() {
		return false;
	}

	public FileVersion getVersion() {
		return version;
	}

	public FileVersion getHeader() {
		// Returns the same field as getVersion.
		return version;
	}

	/** Opens a layer that was left dirty without refusing it, to recover it. */
	public void setIgnoreDirty(boolean ignoreDirty) {
		// Both skip flags are always set together.
		skipChecks = ignoreDirty;
		skipDirtyCheck = ignoreDirty;
	}

	private BackingFile io() {
		// dataFile wins whenever it is non-null, so once it is set, every read, write, isOpen and
		// getPath goes to it.
		return dataFile != null ? dataFile : file;
	}

	protected int writeRecord(ByteBuffer buffer, long offset) throws IOException {
		return io().write(buffer, offset);
	}

	protected int readRecord(ByteBuffer buffer, long offset) throws IOException {
		io().readFully(buffer, offset);
		return buffer.capacity();
	}

	protected void setOpen(boolean open) {
		setLoaded(open);
	}

	protected void checkOpen() throws FileLayerException {
		ensureOpen();
	}

	protected boolean hasUnsavedChanges() {
		return isDirty();
	}

	protected boolean isDirtyHeader() {
		return isDirty();
	}

	protected int computeDirtyValue() {
		return dirtyValue();
	}

	protected void applyDirtyState(boolean dirty) throws FileLayerException {
		setDirty(dirty);
	}

	protected void onStateChange(int status) throws FileLayerException {
		setStatus(status);
	}

	protected void writeLongAt(long value, long offset) throws IOException, UtilException {
		writeLong(value, offset);
	}

	protected void checkMagic(long expected, long found) throws FileLayerException {
		FileLayer.checkMagic(expected, found);
	}

	/** Saves the layer's changes and marks it closed. */
	public void close() throws Exception {
		// Only a dirty layer is saved. The backing file is not closed here; clearing the loaded
		// flag is enough to make isOpen false.
		if (isDirty()) {
			save();
		}
		setLoaded(false);
	}

	public boolean isLoaded() {
		return loaded;
	}

	protected void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isOpen() {
		// Example: a layer that is loaded, with file open but dataFile set and closed, gives
		// false, because io() picks dataFile.
		return loaded && io() != null && io().isOpen();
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
		// Because the field is written only on a change, calling setDirty(true) twice writes the
		// dirty field once.
		if (this.dirty != dirty) {
			this.dirty = dirty;
			updateDirtyField();
		}
	}

	/** Takes the state of a dirty field read from the file: 1 means not saved. */
	protected void setStatus(int status) throws FileLayerException {
		// Only 1 counts as dirty; 0 or any other value leaves the layer clean, and nothing is
		// written back.
		dirty = (status == 1);
	}

	protected int dirtyValue() {
		return dirty ? 1 : 0;
	}

	public String getPath() {
		// Returns null when neither dataFile nor file is set.
		return io() == null ? null : io().getFile().getPath();
	}

	/** Reads a 4-byte magic number or revision at offset. */
	protected long readLong(long offset) throws IOException, UtilException {
		// Reads exactly 4 bytes into magicBytes; if the file ends first, IOException is thrown.
		io().readFully(magicBuf, offset);
		return ByteCodec.readUInt(magicBytes, 0);
	}

	protected void writeLong(long value, long offset) throws IOException, UtilException {
		ByteCodec.putUnsignedInt(magicBytes, 0, value);
		// Writes through the same magicBytes scratch that readLong fills.
		io().write(magicBuf, offset);
	}

	protected void verifyLong(long expected, long found) throws FileLayerException {
		FileLayer.checkMagic(expected, found);
	}

	@Override
	public String toString() {
		// Ends in a newline, so concatenated descriptions come out one per line.
		return getClass().getName() + " " + getPath() + " at " + baseOffset + " " + version + (dirty ? " dirty" : "") + "\n";
	}
}
