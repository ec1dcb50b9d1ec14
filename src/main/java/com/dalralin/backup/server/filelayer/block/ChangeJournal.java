/*
 * Tracks which blocks of a block file carry entries, as a sorted in-memory set of offset/length
 * entries plus a per-block bitmap, and persists them to a journal file in the block file's
 * directory. load opens or creates the file, then either reads and validates the header and
 * entries or, when the file is empty, rebuilds the set by scanning every block through the block
 * cache. save runs only when the journal is dirty: it rewrites the header, then the entries,
 * optionally syncs, and charges any change in file size to the set's quota. close saves and then,
 * even on failure, closes the file and resets the in-memory state.
 */
package com.dalralin.backup.server.filelayer.block;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.OffsetKey;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Util;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.BitVector;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Journal of changed block ranges. Entries are kept in memory in a sorted set
 * and written to the journal file on save.
 * 
 * get/remove/add are all synchronized.<br>
 * <br>
 * Journal binary file layout (decimal offsets)
 * 
 * <pre>
 * 
 * offset 0:  signature
 * offset 4:  signature
 * offset 8:  header length (15)
 * offset 10: format version (65792)
 * offset 14: dirty field
 * offset 16: flags
 * offset 17: set id
 * offset 21: entry count
 * offset 25: signature
 * offset 29: entries, 6 bytes each
 * </pre>
 */ 
public class ChangeJournal extends FileLayer {

	@SuppressWarnings("unused")
	private static Logger log = Logger.getLogger(ChangeJournal.class.getName());
	public static final String journalFileName;

	/**
	 * Written at offsets 0, 4 and 25 by writeHeader and verified at the same offsets on read, so
	 * changing any value makes existing journals unreadable.
	 */
	private static final long SIGNATURE_A = 3925403878L;
	private static final long SIGNATURE_B = 3925403880L;
	private static final long SIGNATURE_C = 3924354547L;

	/**
	 * Stored as a short at offset 8 and checked on read.
	 */
	private static final int HEADER_LENGTH = 15;

	@SuppressWarnings("unused")
	private static final long FORMAT_VERSION = 65792L;

	@SuppressWarnings("unused")
	private static final long OFFSET_SIGNATURE_A = 0;
	@SuppressWarnings("unused")
	private static final long OFFSET_SIGNATURE_B = 4;
	@SuppressWarnings("unused")
	private static final long OFFSET_VERSION = 8;
	@SuppressWarnings("unused")
	private static final long OFFSET_COUNT = 10;
	@SuppressWarnings("unused")
	private static final long OFFSET_LENGTH_FIELD = 14;

	@SuppressWarnings("unused")
	private static final long OFFSET_FLAGS = 16;
	@SuppressWarnings("unused")
	private static final long OFFSET_FIRST_ENTRY = 17;
	@SuppressWarnings("unused")
	private static final long OFFSET_DIRTY_DATA = 21;
	@SuppressWarnings("unused")
	private static final long OFFSET_BODY = 25;
	@SuppressWarnings("unused")
	private static final long OFFSET_BODY_ALT = 25;
	@SuppressWarnings("unused")
	private static final long OFFSET_CHECKSUM = 29;

	@SuppressWarnings("unused")
	private static final int FLAG_DIRTY = 0x01;

	/**
	 * Set by checkInterrupt once the global task signal is seen; from then on checkInterrupt stops
	 * polling the signal and calls checkGlobalInterrupt only after INTERRUPT_CHECK_INTERVAL_MS has
	 * passed since lastInterruptCheck.
	 */
	@SuppressWarnings("unused")
	private boolean interruptPending = false;
	private long lastInterruptCheck = 0;
	private static final long INTERRUPT_CHECK_INTERVAL_MS = 30000; // 30 seconds

	/**
	 * Supplies the directory, block count and context (set info, block cache, state) used
	 * throughout.
	 */
	private BlockFile owner;
	/**
	 * Holds JournalEntry objects but is read back through OffsetKey casts, so removal and
	 * first-element order follow the ordering those types define.
	 */
	private TreeSet entries;
	/**
	 * One bit per block index: readEntries presets every bit, and addRange sets the bit for a
	 * non-empty range and clears it for an empty one.
	 */
	private BitVector dirtyBitmap;
	/**
	 * File size already charged to the quota; updateQuota charges only the difference, e.g.
	 * baseline 29 and a file now 89 bytes long adds 60, then the baseline becomes 89.
	 */
	private long quotaBaseline = 0;
	/**
	 * Value read from offset 10 and checked against FORMAT_VERSION; clearState resets it to
	 * FORMAT_VERSION.
	 */
	private long dirtyField;
	private int flags;

	private static final long MAX_DATA_SIZE = 12884901882L;
	private static final long MAX_FILE_SIZE = 268435464L;
	@SuppressWarnings("unused")
	private static final long FILE_SIZE_LIMIT = 44739244L;
	static final boolean assertionsDisabled = !ChangeJournal.class.desiredAssertionStatus();

	/**
	 * Only records the set id and clears state; no file is opened until load, truncate or save
	 * reaches ensureFileOpen.
	 */
	protected ChangeJournal(BlockFile session) throws FileLayerException {

		owner = session;
		setId = owner.getContext().getSetInfo().getSetID();
		init();
	}

	private void init() {

		clearState();
	}

	/**
	 * Reopens whenever the backing file is absent or closed; createNewFile leaves an existing file
	 * intact, and the baseline is taken from its current length so only later growth or shrinkage
	 * reaches the quota.
	 */
	private void ensureFileOpen() throws FileLayerException {

		if (backingFile == null || !backingFile.isOpen()) {
			File file = new File(owner.getLocation().getDirectory().getAbsolutePath() + journalFileName);
			// Open / create as needed but DO NOT truncate the file
			try {
				file.createNewFile();
			} catch (IOException exception) {
				throw new FileLayerException(strings[41], exception);
			}

			quotaBaseline = file.length();
			backingFile = new BackingFile(file, strings[40], false);
		}

	}

	/**
	 * Returns at once if already loaded; clearState runs before reading so the set holds only what
	 * the file or the rebuild supplies.
	 */
	public synchronized void load() throws FileLayerException, DirtyException {

		if (isLoaded()) {
			return;
		}

		ensureFileOpen();
		clearState();

		// A zero-length file holds no journal yet, so the entries are recreated from the blocks
		// themselves.
		if (!backingFile.getFile().exists() || backingFile.getFile().length() <= 0) {
			rebuild();
		} else {
			readHeader();
			readEntries();

			if (log.isDebugEnabled()) {
				log.debug(strings[8] + toString());
				if (BlockData.debugFlag != 0) {
					rebuild();
				}
			}
		}
		// Marks the journal dirty so the next save rewrites the file even when nothing was added
		// after loading.
		setDirty(true);
		setLoaded(true);
	}

	/**
	 * Leaves the journal loaded, dirty and empty; the quota is updated after shrinking so the
	 * freed bytes are credited before the header grows the file again.
	 */
	public synchronized void truncate() throws FileLayerException {

		ensureFileOpen();

		try {
			backingFile.setLength(0);
		} catch (IOException exception) {
			throw new FileLayerException(strings[7], exception);
		}

		updateQuota();
		writeHeader();
		clearState();

		setDirty(true);
		setLoaded(true);
	}

	/**
	 * Truncates first, so rebuilding always starts from an empty set and a fresh header.
	 */
	public synchronized void rebuild() throws FileLayerException, DirtyException {

		boolean debugExit = BlockData.debugFlag != 0;
		if (log.isDebugEnabled()) {
			log.debug(strings[19] + toString());
		}
		truncate();

		BlockCache cache = owner.getContext().getBlockCache();

		for (int i = 0; i < owner.getBlockCount(); i++) {

			// Checked once per block so a long scan can be cancelled by the task signal.
			TaskSignal.checkGlobalInterrupt();

			RecordLayer record = (RecordLayer) cache.loadBlock(owner, i);

			// The block is released in finally so a failing addRange does not keep it held in the
			// cache.
			try {
				addRange(i, record.getUsedCount());
			} finally {
				cache.releaseBlock(record);
			}

			if (debugExit) {
				break;
			}

		}
	}

	private void writeFlags() throws FileLayerException {

		try {
			ByteCodec.putInt(flagsBuf, 0, flags);
			writeSlot(flagsSlot, OFFSET_FLAGS);
		} catch (IOException exception) {
			throw new FileLayerException(strings[17], exception);
		} catch (UtilException exception) {
			throw new FileLayerException(strings[18], exception);
		}
	}

	/**
	 * Writes the count at offset 21, the same slot readEntries takes its entry count from.
	 */
	private void writeEntryCount(int value) throws FileLayerException {

		try {
			ByteCodec.putLong(countBuf, 0, value);
			writeSlot(ioSlot, OFFSET_DIRTY_DATA);
		} catch (IOException exception) {
			throw new FileLayerException(strings[28], exception);
		} catch (UtilException exception) {
			throw new FileLayerException(strings[18], exception);
		}
	}

	/**
	 * Writes the journal header and zeroes the entry count. The file should be
	 * truncated prior to this call if all data is to be zapped.
	 */
	private void writeHeader() throws FileLayerException {

		// Marks the journal dirty before writing so a half-written header is rewritten by a later
		// save.
		setDirty(true);

		try {

			writeLongAt(SIGNATURE_A, 0);
			writeLongAt(SIGNATURE_B, 4);

			ByteCodec.writeShort(signatureBuf, 0, HEADER_LENGTH);
			writeSlot(headerSlot, 8);

			ByteCodec.putLong(countBuf, 0, FORMAT_VERSION);
			writeSlot(ioSlot, 10);

			updateDirtyField();

			writeFlags();

			ByteCodec.putLong(countBuf, 0, setId);
			writeSlot(ioSlot, 17);

			// Zeroing the count means a file holding only this header reads back as an empty
			// journal.
			writeEntryCount(0);

			writeLongAt(SIGNATURE_C, 25);

			updateQuota();

		} catch (IOException exception) {
			throw new FileLayerException(strings[29], exception);
		} catch (UtilException exception) {
			throw new FileLayerException(strings[30], exception);
		}

	}

	/**
	 * Validates and reads the header of the journal file.
	 */
	private void readHeader() throws FileLayerException, DirtyException {

		try {
			verifyLongAt(SIGNATURE_A, 0);
			verifyLongAt(SIGNATURE_B, 4);

			readSlot(headerSlot, 8);
			verifyIntValue(HEADER_LENGTH, ByteCodec.readShort(signatureBuf, 0));

			readSlot(ioSlot, 10);
			dirtyField = ByteCodec.getLong(countBuf, 0);
			verifyValue(FORMAT_VERSION, dirtyField);
			// Reads the dirty value stored at offset 14 and applies it.
			applyDirtyField(readDirtyField());

			readSlot(flagsSlot, 16);
			flags = ByteCodec.readInt(flagsBuf, 0);

			// Reads back the value writeHeader stores as the set id at offset 17.
			readSlot(ioSlot, OFFSET_FIRST_ENTRY);
			long dataOffset = ByteCodec.getLong(countBuf, 0);
			applyOffset(dataOffset);

			// A journal needing recovery is not used; DirtyException carries the context state so
			// load fails instead of returning partial entries.
			if (needsRecovery()) {
				throw new DirtyException(strings[11], owner.getContext().getState());
			}

		} catch (IOException exception) {
			throw new FileLayerException(strings[9], exception);
		} catch (UtilException exception) {
			throw new FileLayerException(strings[10], exception);
		}
	}

	private void readEntries() throws FileLayerException {

		boolean debug = false;
		if (BlockData.debugFlag != 0) {
			debug = true;
		}

		if (log.isDebugEnabled()) {
			log.debug(strings[3]);
		}

		int numEntries = 0;
		long currentOffset = OFFSET_CHECKSUM;
		int bufferPosition = 0;
		// The buffer holds 170 six-byte entries; reads start at offset 29, just after the header.
		byte data[] = new byte[1020];
		ByteBuffer buffer = ByteBuffer.wrap(data);

		/* Pre-set all blocks dirty */
		dirtyBitmap.setRange(0, owner.getBlockCount() - 1);

		try {
			if (assertionsDisabled || !Util.getBits(flags, FLAG_DIRTY)) {
				verifyLongAt(SIGNATURE_C, 25);

				readSlot(ioSlot, OFFSET_DIRTY_DATA);
				numEntries = (int) ByteCodec.getLong(countBuf, 0);

				currentOffset = OFFSET_CHECKSUM;
				// Starting at the buffer length forces a read before the first entry is decoded.
				bufferPosition = data.length;
				JournalEntry entry = new JournalEntry();

				for (int i = 0; i < numEntries; i++) {

					// Polls the task signal every 100 entries so a large journal can be cancelled.
					if (i % 100 == 0)
						TaskSignal.checkGlobalInterrupt();

					// Refills when fewer than 6 bytes remain, so 170 entries are decoded per
					// 1020-byte read.
					if (bufferPosition > data.length - 6) {
						// End of file before the stored count is reached means the file is shorter
						// than its header claims.
						if (readBuffer(buffer, currentOffset) == -1) {
							throw new FileLayerException(strings[1] + numEntries + strings[0]);
						}
						bufferPosition = 0;
					}

					entry.reset();
					entry.readFrom(data, bufferPosition);
					if (log.isDebugEnabled())
						log.debug(strings[2] + entry);

					addRange(entry.getOffset(), entry.getLength());

					bufferPosition += 6;
					currentOffset += 6;
					if (debug) {
						break;
					}

				}
			} else {
				throw new AssertionError(strings[4]);
			}

		} catch (UtilException exception) {
			throw new FileLayerException(strings[6], exception);
		} catch (IOException exception) {
			throw new FileLayerException(strings[5], exception);
		}
	}

	private void writeEntries() throws FileLayerException {

		boolean debug = false;
		if (BlockData.debugFlag != 0) {
			debug = true;
		}

		if (log.isDebugEnabled()) {
			log.debug(strings[36]);
		}

		setDirty(true);

		// The dirty flag and the entry count are written before the entries themselves.
		flags = Util.setBits(flags, false, FLAG_DIRTY);
		writeFlags();

		writeEntryCount(entries.size());

		byte data[] = new byte[1020];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		int bufferPosition = 0;
		long bufferOffset = OFFSET_CHECKSUM;

		try {

			for (Iterator i = entries.iterator(); i.hasNext();) {

				checkInterrupt();

				JournalEntry entry = (JournalEntry) i.next();
				entry.writeTo(data, bufferPosition);

				if (log.isDebugEnabled()) {
					log.debug(strings[35] + entry);
				}

				bufferPosition += 6;

				// Flushes once position exceeds 1013, so chunks of 169 entries (1014 bytes) are
				// written and the file offset advances by the bytes written.
				if (bufferPosition > data.length - 6 - 1) {
					buffer.limit(bufferPosition);
					bufferOffset += writeBuffer(buffer, bufferOffset);
					bufferPosition = 0;
				}

				if (debug) {
					break;
				}

			}

			// Writes the final partial chunk, if any.
			if (bufferPosition > 0) {
				buffer.limit(bufferPosition);
				bufferOffset += writeBuffer(buffer, bufferOffset);
			}

			// Cuts off stale entries left by an earlier, longer journal; with 3 entries the file
			// ends at 29 + 18 = 47.
			backingFile.setLength(bufferOffset);
			updateQuota();

		} catch (IOException exception) {
			throw new FileLayerException(strings[34], exception);
		}
	}

	@Override
	protected synchronized void updateDirtyField() throws FileLayerException {

		writeDirtyAt(14);
	}

	@Override
	protected synchronized int readDirtyField() throws FileLayerException {

		return readDirtyAt(OFFSET_LENGTH_FIELD);
	}

	@Override
	public synchronized void save() throws FileLayerException {

		// A clean journal is not rewritten, so repeated saves cost nothing.
		if (!isDirty()) {
			return;
		}

		setDirty(true);
		writeHeader();

		if (log.isDebugEnabled()) {
			log.debug(strings[38] + toString());
		}

		writeEntries();

		if (syncOnSave) {
			try {
				backingFile.sync();
			} catch (IOException e) {
				throw new FileLayerException(strings[37], e);
			}
		}

		// Cleared only after header, entries and sync all succeeded, so a failed save stays dirty
		// and is retried.
		setDirty(false);
		updateQuota();
	}

	/**
	 * Saves pending changes, then closes the backing file and resets the
	 * in-memory state.
	 */
	public synchronized void close() throws FileLayerException {

		try {
			// The file is closed and state reset in finally, even when save throws.
			save();
		} finally {
			if (backingFile != null) {
				backingFile.close();
			}
			init();
		}
	}

	/**
	 * The offset is used as a block index into the bitmap; addRange(5, 0) only clears bit 5, while
	 * addRange(5, 12) sets bit 5 and stores the entry (5, 12).
	 */
	public synchronized void addRange(long offset, int length) throws FileLayerException {

		if (length == 0) {

			/* Empty range: clear its bit and record no entry */
			dirtyBitmap.clearBit((int) offset);

			if (!log.isDebugEnabled()) {
				return;
			}

			log.debug(strings[26] + offset + strings[27] + length + strings[24]);

			if (BlockData.debugFlag == 0) {
				return;
			}
		}

		// Non-empty range: mark the block and record the entry
		dirtyBitmap.setBit((int) offset);

		if (log.isDebugEnabled()) {
			log.debug(strings[23] + offset + strings[27] + length + strings[24]);
		}

		entries.add(new JournalEntry(offset, length));

		if (log.isDebugEnabled()) {
			log.debug(strings[25] + offset + strings[27] + length + strings[24]);
		}

	}

	protected synchronized void addBlock(RecordLayer block) throws FileLayerException {

		// The revision of the block's version serves as the entry offset.
		addRange(block.getVersion().getRevision(), block.getUsedCount());

	}

	/**
	 * Drops the stored entry for the block's revision and adds it again with the current used
	 * count; if that count is zero the bit is cleared and no entry is re-added.
	 */
	protected synchronized void removeBlock(RecordLayer block) throws FileLayerException {

		entries.remove(new OffsetKey(block.getVersion().getRevision()));
		addBlock(block);
	}

	/**
	 * Requires a loaded journal and sums entry lengths, e.g. (2, 10) and (7, 4) give 14; a
	 * zero-length entry is rejected because addRange normally never stores one.
	 */
	protected synchronized long getDirtyLength() throws FileLayerException {

		checkLoaded();

		long sum = 0;

		if (entries.isEmpty()) {
			if (log.isDebugEnabled()) {
				log.debug(strings[31]);
			}
			return sum;
		}

		boolean debug = false;
		if (BlockData.debugFlag != 0) {
			debug = true;
		}

		for (Iterator i = entries.iterator(); i.hasNext();) {
			JournalEntry entry = (JournalEntry) i.next();
			if (entry.getLength() == 0) {
				throw new FileLayerException(strings[33] + entry.offset + strings[32]);
			}
			sum += entry.getLength();

			if (debug) {
				break;
			}
		}

		return sum;
	}

	protected synchronized long pollFirstOffset() throws FileLayerException {

		return takeFirstOffset(true);
	}

	/**
	 * Returns the offset of the first element in the set's order, or -1 when empty; when removing,
	 * failure to remove that same element is reported as an error.
	 */
	private synchronized long takeFirstOffset(boolean remove) throws FileLayerException {

		long result = -1;

		if (log.isDebugEnabled()) {
			log.debug(strings[21] + entries);
		}

		if (!entries.isEmpty()) {
			OffsetKey offsetKey = (OffsetKey) entries.first();
			result = offsetKey.offset;

			if (log.isDebugEnabled()) {
				log.debug(strings[20] + offsetKey);
			}
			if (remove) {
				if (!entries.remove(offsetKey)) {
					throw new FileLayerException(strings[22]);
				}
			}
		}

		return result;
	}

	/**
	 * If non-empty returns offset at top
	 * 
	 * @return offset or -1 If empty
	 */
	protected synchronized long peekFirstOffset() throws FileLayerException {

		return takeFirstOffset(false);
	}

	/**
	 * Resets only memory: the file and the loaded and dirty flags are left as they are; a freshly
	 * created bitmap is not cleared unless the debug flag is set.
	 */
	protected synchronized void clearState() {

		boolean debugExit = BlockData.debugFlag != 0;

		dirtyField = FORMAT_VERSION;
		flags = 0;
		if (entries == null) {
			entries = new TreeSet();
			if (debugExit) {
				entries.clear();
			}
		} else {
			entries.clear();
		}

		if (dirtyBitmap == null) {
			dirtyBitmap = new BitVector();
			if (!debugExit) {
				return;
			}
		}

		dirtyBitmap.clearAll();
	}

	@Override
	public synchronized String toString() {

		// The separator is read from a system property and placed between the block count, entry
		// count and formatted bitmap.
		String separator = System.getProperty(strings[16]);

		StringBuffer buffer = new StringBuffer();

		buffer.append(strings[13]).append(separator);
		buffer.append(strings[15]).append(owner.getBlockCount()).append(separator);
		buffer.append(strings[14]).append(entries.size()).append(separator);
		buffer.append(strings[12]).append(separator);
		buffer.append(dirtyBitmap.format(separator)).append(separator);

		return buffer.toString();
	}

	/**
	 * The delta is negative when the file shrank; the baseline moves only after addUsage succeeds,
	 * so a failed charge is retried in full on the next call.
	 */
	private void updateQuota() throws FileLayerException {

		long delta = 0;
		long currentSize;

		try {
			currentSize = backingFile.size();
		} catch (IOException exception) {
			throw new FileLayerException(strings[39], exception);
		}

		delta = currentSize - quotaBaseline;

		QuotaTracker tracker = null;
		try {
			// A new tracker is opened per update and closed in finally.
			tracker = new QuotaTracker(null, owner.getContext().getSetInfo(), true);
			tracker.addUsage(delta);
			quotaBaseline = currentSize;
		} finally {
			if (tracker != null) {
				tracker.close();
			}
		}

	}

	private void checkInterrupt() {

		if (interruptPending) {
			if (System.currentTimeMillis() > lastInterruptCheck + INTERRUPT_CHECK_INTERVAL_MS) {
				TaskSignal.checkGlobalInterrupt();
				if (BlockData.debugFlag == 0) {
					return;
				}

			} else {
				return;
			}
		}

		interruptPending = TaskSignal.getGlobalTaskSignal().isSignalSet();
		if (interruptPending) {
			lastInterruptCheck = System.currentTimeMillis();
		}

	}

	/**
	 * Message table indexed by position throughout the class for log and exception text.
	 */
	private static final String[] strings;
	static {
		journalFileName = decode("");

		String[] encoded = new String[] {
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		// Each entry is passed through decode in order, so indexes in the decoded table match the
		// table above.
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		strings = decoded;
	}

	// XORs each character with a five-value repeating key
	private static String decode(String encoded) {

		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 46;
				break;
			case 1:
				key = 40;
				break;
			case 2:
				key = 58;
				break;
			case 3:
				key = 116;
				break;
			default:
				key = 29;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Returns the interned instance, so equal results share one string.
		return new String(chars).intern();
	}
}
