/*
 * Holds the shared state of a paged storage file and its header dirty field. open attaches one
 * BackingFile, prepareLoad clears the loaded and dirty state, and subclasses supply the page
 * checks, page size and file end. The dirty state lives in dirtyValue: applyDirtyState changes it
 * and then calls updateDirtyField, while writeDirtyValue and onStateChange change only memory.
 * readDirtyAt and writeDirtyAt move the field through the one shared intBuffer, so calls that use
 * the scratch fields share that buffer.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base of the paged storage files of a partition file layer: a header of fixed fields, then pages of one
 * size. The scratch fields are views of the field's width on the low-order bytes of the values that
 * ByteCodec writes: smallField 2 bytes of an int, longField 4 bytes of a long. The dirty field holds 1 while
 * the file has changes that were not saved.
 */
public abstract class FileLayer2 extends FileLayer {
	protected PartitionFileLayer context;
	protected BackingFile fileAccess;
	protected int pageSize;
	protected int pageCount;
	protected long lastCheckpoint;

	/**
	 * Backing array of smallField. readDirtyAt decodes all four bytes, so bytes 0 and 1 must be
	 * zero when a field is read into bytes 2 and 3.
	 */
	protected byte[] intBuffer = new byte[4];
	protected ByteBuffer smallField = ByteBuffer.wrap(intBuffer, 2, 2).slice();
	/**
	 * Backing array of longField, which covers bytes 4 to 7, the low half of an 8-byte value.
	 */
	protected byte[] longBuffer = new byte[8];
	protected ByteBuffer longField = ByteBuffer.wrap(longBuffer, 4, 4).slice();

	private int dirtyValue;

	public FileLayer2(PartitionFileLayer context) throws FileLayerException {
		this.context = context;
	}

	/**
	 * Must throw for an index that is not a page of the file, because readVersion calls it before
	 * createVersion to reject bad indexes.
	 */
	public abstract void checkPageIndex(long index) throws FileLayerException;

	public abstract FileVersion createVersion(DiskSafeIdentity key, long index);

	public abstract int getPageSize();

	public abstract long getFileEnd();

	public abstract void flushAndClose() throws FileLayerException;

	/** Opens the file for reading and writing; a file that must exist and does not is refused. */
	protected void open(File file, boolean mustExist) throws FileLayerException {
		if (mustExist && !file.isFile()) {
			throw new FileLayerException("No data file " + file.getAbsolutePath());
		}
		// The inherited backingFile is set to the same object, so both fields name one open file.
		fileAccess = new BackingFile(file, "rw", false);
		backingFile = fileAccess;
	}

	/** Forgets the header state before a file is created or read. */
	protected void prepareLoad() {
		setLoaded(false);
		dirtyValue = 0;
	}

	protected void checkOpen() throws FileLayerException {
		// All three must hold: a file object, an open handle and a header that was loaded.
		if (fileAccess == null || !fileAccess.isOpen() || !isLoaded()) {
			throw new FileLayerException("The data file is not open");
		}
	}

	/** True when the file is open and its header was read or written. */
	public boolean isValid() {
		return isLoaded() && fileAccess != null && fileAccess.isOpen();
	}

	/** The file itself, while it is open. */
	public FileLayer2 getFileRef() {
		// Null until open has attached a file, so callers can test whether the layer has one.
		return fileAccess == null ? null : this;
	}

	/** True when the file holds every page that its header counts. */
	public boolean isComplete() {
		try {
			// A length that cannot be read counts as incomplete instead of failing.
			return fileAccess.getLength() >= getFileEnd();
		} catch (IOException e) {
			return false;
		}
	}

	public File toFile() {
		return fileAccess.getFile();
	}

	public BackingFile getDataFile() {
		return fileAccess;
	}

	public BackingFile getDirectory() {
		return fileAccess;
	}

	public PartitionFileLayer getContext() {
		return context;
	}

	public int getPageCount() {
		return pageCount;
	}

	/** The version of page index, after checking that the file has that page. */
	public FileVersion readVersion(DiskSafeIdentity key, long index) throws FileLayerException {
		// Fails before a FileVersion is built for an index outside the file.
		checkPageIndex(index);
		return createVersion(key, index);
	}

	@Override
	public boolean isDirty() {
		return dirtyValue != 0;
	}

	protected boolean isDirtyFlagSet() {
		return dirtyValue != 0;
	}

	@Override
	protected int getDirtyValue() {
		return dirtyValue;
	}

	/** Takes the value of the dirty field that was read from the header. */
	protected void writeDirtyValue(int value) throws FileLayerException {
		// Only memory changes here; the header keeps its old value until the field is written
		// again.
		dirtyValue = value;
	}

	/** Marks the file changed (true) or saved (false), and writes its dirty field. */
	protected void applyDirtyState(boolean state) throws FileLayerException {
		// Any true state is stored as 1, replacing a larger value taken from a page.
		// updateDirtyField runs after the change, so it sees the new value.
		dirtyValue = state ? 1 : 0;
		updateDirtyField();
	}

	/** A page of the file was found dirty: the file is dirty too. */
	public void onStateChange(int value) throws FileLayerException {
		// Zero is ignored, so a clean page never clears the file's state; only applyDirtyState,
		// writeDirtyValue and prepareLoad reset it. Nothing is written to the header here.
		if (value != 0) {
			dirtyValue = value;
		}
	}

	protected void setLastCheckpoint(long lastCheckpoint) {
		this.lastCheckpoint = lastCheckpoint;
	}

	protected int readDirtyAt(long offset) throws FileLayerException {
		try {
			// readBuffer zeroes the whole intBuffer first and then fills bytes 2 and 3. So stored
			// 00 01 is decoded from 00 00 00 01 as 1 when ByteCodec reads the high byte first.
			readBuffer(smallField, offset);
			return ByteCodec.readInt(intBuffer, 0);
		} catch (IOException e) {
			throw new FileLayerException("Cannot read the dirty field", e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read the dirty field", e);
		}
	}

	protected void writeDirtyAt(long offset) throws FileLayerException {
		try {
			// All four bytes go into intBuffer, but only bytes 2 and 3 reach the file, so a value
			// above 65535 loses its high bytes.
			ByteCodec.writeInt(intBuffer, 0, dirtyValue);
			writeBuffer(smallField, offset);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write the dirty field", e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write the dirty field", e);
		}
	}

	protected void verifyVersion(long expected, long found) throws FileLayerException {
		// For example, expected 3 and found 2 fails with "Format version 2, expected 3".
		if (expected != found) {
			throw new FileLayerException("Format version " + found + ", expected " + expected);
		}
	}

	/** Reads a field at offset; the scratch array behind a field view is zeroed first. */
	@Override
	protected int readBuffer(ByteBuffer buffer, long offset) throws IOException {
		// For the slice views, array() is the whole backing array, so the bytes outside the view
		// are zeroed too. A direct buffer has no array and is read as it is.
		if (buffer.hasArray()) {
			Arrays.fill(buffer.array(), (byte) 0);
		}
		return super.readBuffer(buffer, offset);
	}

	@Override
	public String toString() {
		// The path, then " dirty" when the state is set, then a newline; "(no file)" stands in for
		// the path before open.
		return (fileAccess == null ? "(no file)" : fileAccess.getFile().getPath()) + (isDirty() ? " dirty" : "") + "\n";
	}
}
