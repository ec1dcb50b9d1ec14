/*
 * Creates, opens, saves and closes a partition's block index file and maps page indexes to file
 * offsets. open(File, QuotaTracker) makes an empty index, and open(File) reads an existing one and
 * checks its dirty field; one of them must run before pages are used. setIgnoreDirty only matters
 * if it is called before open(File). save writes the header only while the file is dirty, and
 * commit saves the change journal before the header. reloadHeader trusts the file length over a
 * stale page count.
 */
package com.dalralin.backup.server.filelayer.block;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileVersion;
import com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;

/**
 * The block index file of a partition: a 16-byte header (magic at 0, page count at 4, records per page at 8,
 * dirty field at 14), then the record layers (pages), one after the other, each sized for its records.
 * Its change journal lists the pages that hold used records.
 */
public class BlockFile extends FileLayer {
	/**
	 * Page 0 starts right after these 16 bytes.
	 */
	private static final long HEADER_SIZE = 16L;
	private static final long MAGIC = 3924097265L;
	private static final long MAGIC_OFFSET = 0L;
	private static final long PAGE_COUNT_OFFSET = 4L;
	private static final long BLOCK_SIZE_OFFSET = 8L;
	private static final long DIRTY_OFFSET = 14L;

	private PartitionFileLayer layer;
	private int blockSize = RecordLayer.DEFAULT_CAPACITY;
	private int pageCount;
	private boolean ignoreDirty;
	private ChangeJournal changeJournal;

	public BlockFile(BackingFile file) {
		super(file);
	}

	public BlockFile(PartitionFileLayer layer) {
		this.layer = layer;
	}

	public BackingFile getFile() {
		return file;
	}

	public long baseOffsetFor(long revision) {
		// Each page takes RecordLayer.computeEndOffset(blockSize) bytes: if that is 1000, page 3
		// starts at 16 + 3000 = 3016.
		return HEADER_SIZE + revision * RecordLayer.computeEndOffset(blockSize);
	}

	/** Where the record layer of a page starts. */
	public long computeEndOffset(long revision) {
		return baseOffsetFor(revision);
	}

	/** Creates a new index file without pages. */
	public synchronized void open(File indexFile, QuotaTracker tracker) throws FileLayerException {
		openFile(indexFile);
		try {
			// Truncates any old content so the new index has no pages.
			file.setLength(0L);
			writeMagic(MAGIC, MAGIC_OFFSET);
			pageCount = 0;
			writeHeader();
			// save does nothing for a clean file, so the file is marked dirty first; save then
			// runs its header write and sync before clearing the state.
			setDirty(true);
			save();
			if (tracker != null) {
				// The tracker is charged with the length after the header is written.
				tracker.addUsage(file.length());
			}
		} catch (IOException e) {
			throw new FileLayerException("Cannot create the index " + indexFile, e);
		}
		// The index counts as loaded only after every step succeeded; a failure leaves it
		// unloaded.
		setLoaded(true);
	}

	/** Opens an existing index file; one that was left dirty is refused unless dirt is ignored. */
	public synchronized void open(File indexFile) throws FileLayerException, DirtyException {
		openFile(indexFile);
		reloadHeader();
		// A nonzero dirty field means the last save did not finish. The exception carries the
		// safe's key, which is null when no PartitionFileLayer was given, and the index stays
		// unloaded.
		if (readDirtyField() != 0 && !ignoreDirty) {
			throw new DirtyException("The index " + indexFile + " was not saved cleanly", getKey());
		}
		setLoaded(true);
	}

	private void openFile(File indexFile) throws FileLayerException {
		file = new BackingFile(indexFile, "rw", false);
	}

	/** Reads the header again; pages written after the last saved header are counted from the file length. */
	public synchronized void reloadHeader() throws FileLayerException {
		verifyMagic(MAGIC, MAGIC_OFFSET);
		pageCount = (int) readUnsignedInt(PAGE_COUNT_OFFSET);
		// blockSize must be read before the page size below is computed from it.
		blockSize = readUnsignedShort(BLOCK_SIZE_OFFSET);
		try {
			// Integer division drops a partly written last page. With a header count of 3 and a
			// file that holds 5 whole pages, pageCount becomes 5; a count is never lowered.
			long written = (file.length() - HEADER_SIZE) / RecordLayer.computeEndOffset(blockSize);
			if (written > pageCount) {
				pageCount = (int) written;
			}
		} catch (IOException e) {
			throw new FileLayerException("Cannot read the index " + file.getFile(), e);
		}
	}

	private void writeHeader() throws FileLayerException {
		writeMagic(pageCount, PAGE_COUNT_OFFSET);
		try {
			// The records per layer go into the header as an unsigned short at offset 8.
			ByteCodec.putUnsignedShort(headerBytes, 0, blockSize);
			writeBuffer(headerBuffer, BLOCK_SIZE_OFFSET);
		} catch (IOException e) {
			throw new FileLayerException("Cannot write the index header", e);
		} catch (UtilException e) {
			throw new FileLayerException("Cannot write the index header", e);
		}
	}

	public boolean isOpen() {
		return file != null && file.isOpen();
	}

	/** The index itself: its header is complete when the file holds every page it counts. */
	public BlockFile getHeader() {
		return isLoaded() ? this : null;
	}

	public boolean isComplete() {
		try {
			// The end of the last counted page is the start of page pageCount. A length that
			// cannot be read counts as incomplete.
			return file.length() >= baseOffsetFor(pageCount);
		} catch (IOException e) {
			return false;
		}
	}

	/** Bytes of one record layer. */
	public int getPageSize() {
		return RecordLayer.computeEndOffset(blockSize);
	}

	/** Records in one record layer. */
	@Override
	public int getBlockSize() {
		return blockSize;
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getBlockCount() {
		return pageCount;
	}

	public void setIgnoreDirty(boolean ignoreDirty) {
		this.ignoreDirty = ignoreDirty;
	}

	public FileVersion readVersion(DiskSafeIdentity key, long index) throws FileLayerException {
		// Valid indexes run from 0 to pageCount - 1.
		if (index < 0 || index >= pageCount) {
			throw new FileLayerException("No page " + index + " in the index of " + pageCount + " pages");
		}
		// Page type and file id are both 0, so versions of this index compare equal whenever their
		// page indexes do.
		return new FileVersion(key, index, 0, 0);
	}

	private DiskSafeIdentity getKey() {
		return layer == null ? null : layer.getKey();
	}

	public PartitionFileLayer getContext() {
		return layer;
	}

	public PartitionFileLayer getLocation() {
		return layer;
	}

	/** Marks the index changed while its pages are rebuilt. */
	public synchronized void prepareRebuild() throws FileLayerException {
		// With the state set, a later save writes the header and syncs before clearing it.
		setDirty(true);
	}

	public synchronized ChangeJournal getChangeJournal() throws FileLayerException {
		// Built on first use and kept until close drops it, so the first call after reopening
		// builds a new journal.
		if (changeJournal == null) {
			changeJournal = new ChangeJournal(this);
		}
		return changeJournal;
	}

	/** Saves the change journal and the header. */
	public synchronized void commit() throws FileLayerException {
		if (changeJournal != null) {
			// The journal is saved first. If that throws, the header save is skipped and the index
			// stays dirty.
			changeJournal.save();
		}
		save();
	}

	public synchronized void close() throws FileLayerException {
		try {
			if (isOpen()) {
				// Only an open file is committed.
				commit();
			}
			if (changeJournal != null) {
				changeJournal.close();
			}
		} finally {
			// Runs even when commit or the journal close throws, so the journal and the file are
			// always released and the index is unloaded.
			changeJournal = null;
			if (file != null) {
				file.close();
			}
			setLoaded(false);
		}
	}

	@Override
	public void setDirty(boolean dirty) throws FileLayerException {
		super.setDirty(dirty);
	}

	/** Takes the state of a layer's dirty field: a layer that was not saved (1) leaves the index dirty. */
	public void setStatus(int status) throws FileLayerException {
		// Only 1 marks the index dirty. 0 and other values leave its state as it is, and nothing
		// here clears it.
		if (status == 1) {
			setDirty(true);
		}
	}

	@Override
	protected int readDirtyField() throws FileLayerException {
		return readField(DIRTY_OFFSET);
	}

	@Override
	protected void updateDirtyField() throws FileLayerException {
		writeField(DIRTY_OFFSET);
	}

	@Override
	public synchronized void save() throws FileLayerException {
		if (isDirty()) {
			try {
				if (layer != null) {
					// The header is written only when a PartitionFileLayer was given; an index
					// built from a bare BackingFile only syncs.
					writeHeader();
				}
				if (syncRequired) {
					file.sync();
				}
			} catch (IOException e) {
				throw new FileLayerException("Cannot save " + file.getFile(), e);
			}
			// Cleared only after the writes succeeded; an IOException leaves the index dirty.
			setDirty(false);
		}
	}
}
