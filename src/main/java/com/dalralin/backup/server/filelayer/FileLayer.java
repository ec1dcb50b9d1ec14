/*
 * Subclasses read and check their headers through these helpers and supply save and the two
 * dirty-field hooks. All I/O goes to backingFile when it is set, else to file, and the BackingFile
 * constructor sets both. Two dirty values are kept apart: dirty is the live flag that setDirty
 * writes through updateDirtyField, while storedDirtyField only remembers what was read from the
 * file and drives needsRecovery. The scratch buffers are shared fields aliased under several
 * names, so each helper reuses the bytes left by the last helper that touched the same array.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base of the storage files that live in one backing file: positioned reads and writes of big-endian
 * fields, signature checks, and a dirty field that is set while the file has unsaved changes.
 */
public abstract class FileLayer {
	protected BackingFile file;
	/** The backing file of the layers that open their own file; the I/O helpers use it when it is set. */
	protected BackingFile backingFile;
	protected long entryCount;
	protected long baseOffset;
	protected long setId;
	protected boolean syncRequired;
	protected boolean forceOnSave;
	protected boolean syncOnSave;
	protected boolean forceSync;

	/** Scratch for 2-byte header fields. */
	protected byte[] headerBytes = new byte[2];
	protected ByteBuffer headerBuffer = ByteBuffer.wrap(headerBytes);

	/**
	 * The same object as headerBuffer, so a read through either name overwrites the other's bytes.
	 */
	protected ByteBuffer sizeBytes = headerBuffer;

	/** Scratch for 4-byte fields: valueBuffer is its first 4 bytes, sectionChannel the low 4 bytes of a long. */
	protected byte[] valueBytes = new byte[8];
	protected ByteBuffer valueBuffer = ByteBuffer.wrap(valueBytes, 0, 4).slice();
	/**
	 * These are disjoint halves of valueBytes, but readAt and readSlot zero the whole array, so
	 * reading into either view through them also clears the other.
	 */
	protected ByteBuffer sectionChannel = ByteBuffer.wrap(valueBytes, 4, 4).slice();

	/** Scratch of the other field widths (the low bytes of the value that ByteCodec writes). */
	protected byte[] shortBytes = new byte[2];
	protected ByteBuffer shortBuffer = ByteBuffer.wrap(shortBytes);
	protected byte[] intBytes = new byte[4];
	protected ByteBuffer intBuffer = ByteBuffer.wrap(intBytes);
	protected byte[] countBytes = new byte[4];
	/**
	 * totalsChannel and flagsSlot are 1-byte views on byte 3 of their 4-byte arrays; ioSlot is a
	 * 4-byte view on bytes 4 to 7 of countBuf.
	 */
	protected ByteBuffer totalsChannel = ByteBuffer.wrap(countBytes, 3, 1).slice();
	protected byte[] countBuf = new byte[8];
	protected ByteBuffer ioSlot = ByteBuffer.wrap(countBuf, 4, 4).slice();
	protected byte[] flagsBuf = new byte[4];
	protected ByteBuffer flagsSlot = ByteBuffer.wrap(flagsBuf, 3, 1).slice();
	protected byte[] signatureBuf = new byte[2];
	protected ByteBuffer headerSlot = ByteBuffer.wrap(signatureBuf);

	/** The 2-byte and 4-byte scratch under the names of the list files. */
	protected ByteBuffer headerStream = headerBuffer;
	/**
	 * Both names refer to the buffer objects themselves, so they share position, limit and bytes
	 * with headerBuffer and valueBuffer.
	 */
	protected ByteBuffer valueStream = valueBuffer;
	/**
	 * Always set together with setId by setId(long).
	 */
	protected long fileSetId;

	/**
	 * Holds the dirty field last passed to applyDirtyField; setDirty never changes it.
	 */
	private int storedDirtyField;
	private boolean locked;
	/**
	 * Changed only through setLocked and setWriting; needsSave, checkOpen and checkClosed read
	 * them.
	 */
	private boolean writing;

	private boolean dirty;
	private boolean loaded;

	public FileLayer() {
	}

	public FileLayer(BackingFile file) {
		this.file = file;
		this.backingFile = file;
	}

	public static void checkMagic(long expected, long found) throws FileLayerException {
		if (expected != found) {
			// Example: expected 255 and found 254 give the message "Bad signature fe, expected
			// ff".
			throw new FileLayerException("Bad signature " + Long.toHexString(found) + ", expected " + Long.toHexString(expected));
		}
	}

	/** Reads the dirty field from the file. */
	protected abstract int readDirtyField() throws FileLayerException;

	/** Writes the current dirty value into the file's dirty field. */
	protected abstract void updateDirtyField() throws FileLayerException;

	public abstract void save() throws FileLayerException;

	protected void ensureOpen() throws FileLayerException {
		// Tests file only, not backingFile, so a layer made with the no-argument constructor fails
		// here until file is assigned.
		if (file == null || !file.isOpen()) {
			throw new FileLayerException("The file is not open");
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	protected void setDirty(boolean dirty) throws FileLayerException {
		// Example: setDirty(true) on a clean layer writes the field once, and a second
		// setDirty(true) writes nothing.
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
		return io().write(buffer, offset);
	}

	/** Reads buffer at offset: all of it, or what the file holds up to its end; -1 at the end of the file. */
	protected int readBuffer(ByteBuffer buffer, long offset) throws IOException {
		// BackingFile.read makes one positional read from the buffer's start. Example: a 4-byte
		// buffer at offset 8 of a 10-byte file reads 2 bytes, and since 8 + 2 is not below 10, 2
		// is returned and the last 2 bytes keep what they held. If the file went on, readFully
		// would read all 4 bytes again from the start and the capacity would be returned.
		int count = io().read(buffer, offset);
		if (count >= 0 && buffer.hasRemaining() && offset + count < io().length()) {
			io().readFully(buffer, offset);
			count = buffer.capacity();
		}
		return count;
	}

	protected void writeSignature(long signature, long offset) throws IOException, UtilException {
		// Fills bytes 0 to 3 of valueBytes, exactly what valueBuffer views, and writes those 4
		// bytes.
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
		// Unlike checkMagic, the message shows both values in decimal.
		if (expected != found) {
			throw new FileLayerException("Bad value " + found + ", expected " + expected);
		}
	}

	/**
	 * The overload is chosen by the static argument types: two ints land here, a single int
	 * selects the dirty-field check below, and a single long selects the count check.
	 */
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
		// The compared value is 4294967295, which is 4 bytes of ones as readUnsignedInt returns
		// them; a long of -1 does not match.
		if (count == 0xFFFFFFFFL) {
			throw new FileLayerException("Count not set");
		}
	}

	protected int readField(long offset) throws FileLayerException {
		try {
			// Reads 2 bytes at offset and decodes them as an unsigned short; both IOException and
			// UtilException become FileLayerException with the cause kept.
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
			// getDirtyValue gives 0 or 1, which is stored as a 2-byte field through headerBuffer.
			ByteCodec.putUnsignedShort(headerBytes, 0, getDirtyValue());
			writeBuffer(headerBuffer, offset);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write the dirty field", e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write the dirty field", e);
		}
	}

	private BackingFile io() {
		return backingFile != null ? backingFile : file;
	}

	/** Writes all of buffer at offset; returns the bytes written. */
	protected int writeAt(ByteBuffer buffer, long offset) throws IOException {
		return io().write(buffer, offset);
	}

	protected int writeSlot(ByteBuffer buffer, long offset) throws IOException {
		return writeAt(buffer, offset);
	}

	/** Reads a field into buffer at offset; a scratch array behind a field view is zeroed first. */
	protected int readAt(ByteBuffer buffer, long offset) throws IOException {
		// array() returns the whole backing array, not only the view, so zeroing ioSlot clears all
		// 8 bytes of countBuf. Since BackingFile.read may stop short, any bytes it does not read
		// stay 0 rather than holding old data.
		if (buffer.hasArray()) {
			Arrays.fill(buffer.array(), (byte) 0);
		}
		return io().read(buffer, offset);
	}

	protected int readSlot(ByteBuffer buffer, long offset) throws IOException {
		if (buffer.hasArray()) {
			Arrays.fill(buffer.array(), (byte) 0);
		}
		// Unlike readAt, a file that ends before the buffer is full throws IOException.
		io().readFully(buffer, offset);
		return buffer.capacity();
	}

	/** Writes a 4-byte magic number or value at offset. */
	protected void writeMagic(long value, long offset) throws FileLayerException {
		try {
			// Uses all 4 bytes of intBytes through intBuffer, apart from the valueBytes scratch
			// that writeSignature uses.
			ByteCodec.putUnsignedInt(intBytes, 0, value);
			writeAt(intBuffer, offset);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write at " + offset, e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write at " + offset, e);
		}
	}

	protected void writeLongAt(long value, long offset) throws FileLayerException {
		writeMagic(value, offset);
	}

	protected long readUnsignedInt(long offset) throws FileLayerException {
		try {
			// readSlot zeroes intBytes and requires all 4 bytes to be present.
			readSlot(intBuffer, offset);
			return ByteCodec.getUnsignedInt(intBytes, 0);
		} catch (IOException e) {
			throw new FileLayerException("Cannot read at " + offset, e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot read at " + offset, e);
		}
	}

	protected int readUnsignedShort(long offset) throws FileLayerException {
		return readField(offset);
	}

	/** Reads the 4-byte value at offset and refuses it unless it is the expected magic number. */
	protected void verifyMagic(long expected, long offset) throws FileLayerException {
		// A wrong value fails with checkMagic's hex message; a file too short to hold the 4 bytes
		// fails earlier in readUnsignedInt, with a "Cannot read at" message.
		checkMagic(expected, readUnsignedInt(offset));
	}

	protected void verifyLongAt(long expected, long offset) throws FileLayerException {
		verifyMagic(expected, offset);
	}

	protected void checkVersion(long expected, long found) throws FileLayerException {
		verifyValue(expected, found);
	}

	protected void checkSignature(long expected, long found) throws FileLayerException {
		verifyValue(expected, found);
	}

	protected void checkHeaderSize(int expected, int found) throws FileLayerException {
		verifyValue(expected, found);
	}

	protected void verifyIntValue(int expected, int found) throws FileLayerException {
		verifyValue(expected, found);
	}

	protected void checkInt(int expected, int found) throws FileLayerException {
		verifyValue(expected, found);
	}

	/** Refuses a header whose stored set id is not this layer's set. */
	protected void applyOffset(long storedSetId) throws FileLayerException {
		// Compares the stored value against setId, so setId must be called before the header is
		// checked.
		verifyValue(setId, storedSetId);
	}

	protected void checkLength(long storedSetId) throws FileLayerException {
		applyOffset(storedSetId);
	}

	/** Keeps the dirty field read from the file: a file left dirty needs recovery. */
	protected void applyDirtyField(int value) {
		// Only stores the value; the live dirty flag stays as it is.
		storedDirtyField = value;
	}

	/** Takes the dirty field read from the file as the layer's state, without writing it. */
	protected void setDirtyValue(int value) {
		// Example: applying 1 makes both isDirty and needsRecovery true without calling
		// updateDirtyField; a later setDirty(false) writes 0, but needsRecovery stays true until
		// another value is applied.
		applyDirtyField(value);
		dirty = value != 0;
	}

	protected void checkDirty(int value) {
		applyDirtyField(value);
	}

	protected boolean needsRecovery() {
		// Reflects the last applied value; setDirty does not change it.
		return storedDirtyField != 0;
	}

	protected boolean isCorrupted() {
		return needsRecovery();
	}

	protected int getDirtyValue() {
		return dirty ? 1 : 0;
	}

	protected int readDirtyAt(long offset) throws FileLayerException {
		return readField(offset);
	}

	protected int readDirtyFlag(long offset) throws FileLayerException {
		return readField(offset);
	}

	protected void writeDirtyAt(long offset) throws FileLayerException {
		writeField(offset);
	}

	protected void writeDirtyFlag(long offset) throws FileLayerException {
		writeField(offset);
	}

	protected void writeDirtyValue(long offset) throws FileLayerException {
		writeField(offset);
	}

	public boolean isModified() {
		return isDirty();
	}

	protected void setModified(boolean modified) throws FileLayerException {
		setDirty(modified);
	}

	protected void checkLoaded() throws FileLayerException {
		if (!isLoaded()) {
			throw new FileLayerException("The file is not loaded");
		}
	}

	/** Forgets the loaded state before a file is created or read again. */
	protected void prepareForOpen() {
		// Only the loaded flag is cleared; dirty, locked and writing keep their values.
		setLoaded(false);
	}

	protected void setBaseOffset(long baseOffset) {
		this.baseOffset = baseOffset;
	}

	/** Marks the file as in use by this layer (created and not yet saved). */
	protected void setLocked(boolean locked) {
		this.locked = locked;
	}

	protected void setWriting(boolean writing) {
		this.writing = writing;
	}

	/** Whether a file in use has written data that save must flush. */
	protected boolean needsSave() {
		// Example: setLocked(true) alone gives false; once setWriting(true) is also called, it
		// gives true.
		return locked && writing;
	}

	protected void checkOpen() throws FileLayerException {
		// Tests the locked flag, not the backing file, unlike ensureOpen.
		if (!locked) {
			throw new FileLayerException("The file is not open");
		}
	}

	protected void checkClosed() throws FileLayerException {
		if (locked) {
			throw new FileLayerException("The file is open already");
		}
	}

	public void setId(long setId) {
		// After this call both fields hold the same value.
		this.setId = setId;
		this.fileSetId = setId;
	}

	/** The value of the dirty field. */
	protected int recordSize() {
		return getDirtyValue();
	}

	protected void writeValue(long value, long offset) throws FileLayerException {
		writeMagic(value, offset);
	}

	protected long readLong(long offset) throws FileLayerException {
		return readUnsignedInt(offset);
	}

	protected void verifyLong(long expected, long found) throws FileLayerException {
		checkMagic(expected, found);
	}

	protected void verifyInt(int expected, int found) throws FileLayerException {
		verifyValue(expected, found);
	}

	/**
	 * The one-argument form only records the dirty field, unlike checkInt(int, int), which
	 * compares two values.
	 */
	protected void checkInt(int dirtyField) {
		checkDirty(dirtyField);
	}

	/** Writes buffer at offset and leaves the file's position after it. */
	protected int seekWrite(ByteBuffer buffer, long offset) throws IOException {
		// Positional writes leave the channel's position alone, so the seek is what moves it.
		// Example: writing 4 bytes at offset 100 leaves the position at 104.
		int count = writeAt(buffer, offset);
		io().seek(offset + count);
		return count;
	}

	protected int seekRead(ByteBuffer buffer, long offset) throws IOException {
		// Zeroes the array and fills the whole buffer; unlike seekWrite, it does not move the
		// channel's position.
		return readSlot(buffer, offset);
	}

	protected int readDirty(long offset) throws FileLayerException {
		return readField(offset);
	}

	protected void writeDirty(long offset) throws FileLayerException {
		writeField(offset);
	}

	@Override
	public String toString() {
		// Names the file in use, or "(no file)" when neither file is set, then the dirty and
		// loaded state, ending with a newline.
		return getClass().getName() + " " + (io() == null ? "(no file)" : io().getFile().getPath()) + (dirty ? " dirty" : "")
				+ (loaded ? " loaded" : "") + "\n";
	}
}
