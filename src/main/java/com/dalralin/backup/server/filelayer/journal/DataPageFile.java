/*
 * Manages a paged data file: a fixed header at the start, then a region sized by
 * SetFileLayer.memoryEstimate, then equal-sized pages addressed by index. createFile, reached from
 * initNew or initFromDataFile, truncates the file and writes a fresh header, while open and reload
 * read and check an existing header through readHeader. Both paths set totalPages and blockSize,
 * from which BlockLayout derives page size, page capacity and the page type map. The stored
 * version decides where page zero begins, and the page count is rewritten to its header slot
 * whenever it changes. Which pages are in use is tracked by a SetFileLayer tree created lazily,
 * and most public methods synchronize on the instance.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer2;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileVersion;
import com.dalralin.backup.server.filelayer.PageType;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.net.ProtocolConstants;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.util.BitVector;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Fields such as fileAccess, pageSize, pageCount, lastCheckpoint, context and the small and long
 * scratch buffers are used here but come from FileLayer2; this class supplies the header layout
 * and page addressing on top of them.
 */
public class DataPageFile extends FileLayer2 {
	private static Logger logger = Logger.getLogger(DataPageFile.class.getName());

	public static final String typeName;

	/**
	 * The first two magic values are written at offsets 0 and 4 of every header; magicNumberV3 is
	 * written at dataStart only when version is at least dataLimitCopy.
	 */
	private static final long magicNumber = 3874284788L;
	/**
	 * dataLimit is handed to verifyVersion on read, while dataLimitCopy is both the version given
	 * to files built by initFromDataFile and the threshold that selects the extended page layout.
	 */
	private static final long dataLimit = 262400L;
	private static final long dataLimitCopy = 262400L;
	private static final long magicNumberV2 = 3874284776L;
	private static final long magicNumberV3 = 4041733346L;

	/**
	 * Stored at offset 8 by writeHeader and compared against 50 by readHeader.
	 */
	private static final int headerSize = 50;
	/**
	 * What each slot holds is fixed by writeHeader and readHeader rather than by the names: 8
	 * header size, 10 version, 14 dirty value, 16 last checkpoint, 20 data file id, 22 total
	 * pages, 24 block size, 26 buffer size, 28 reserved bytes, 48 page size, 52 page count.
	 */
	protected static final long offsetMagic = 0L;
	protected static final long offsetVersion = 4L;
	protected static final long offsetBlockSize = 8L;
	protected static final long offsetDirtyFlag = 10L;
	private static final long offsetDirtyField = 14L;
	private static final long offsetRecordCount = 16L;
	private static final long offsetPageTotal = 20L;
	private static final long offsetFreePages = 22L;
	private static final long offsetRootPage = 24L;
	private static final long offsetFirstPage = 26L;
	private static final long offsetSetId = 28L;
	private static final long offsetCheckpoint = 48L;
	private static final long offsetLastPage = 52L;
	private static final long offsetReserved = 56L;
	protected static final long offsetDataStart = 60L;

	/**
	 * extendedStart skips the four bytes at dataStart that hold magicNumberV3; legacyStart begins
	 * pages directly at dataStart.
	 */
	protected static final long dataStart = offsetDataStart + SetFileLayer.memoryEstimate;
	protected static final long extendedStart = dataStart + 4L;
	protected static final long legacyStart = dataStart;

	/**
	 * Recomputed by setBlockSize from totalPages and blockSize, so totalPages must be set first.
	 */
	private int pageCapacity;
	/**
	 * Null until createFile or ensureTreeObject builds it.
	 */
	private SetFileLayer pageTree;
	private Map pageTypeMap;
	/**
	 * When true, readHeader accepts a header whose dirty flag is set instead of throwing
	 * DirtyException.
	 */
	private boolean ignoreDirty = false;
	/**
	 * Set from the stored dirty flag in readHeader and cleared by createFile; save consults it to
	 * choose the dirty state it writes.
	 */
	private boolean flushOnSave = true;
	/**
	 * Set only by markRollback; save then writes a clear dirty state before anything else.
	 */
	private boolean pendingRollback = false;
	/**
	 * resetFields sets this to Long.MAX_VALUE, which is above dataLimitCopy, so offsets use the
	 * extended layout until a header is read or created.
	 */
	private long version;
	private int dataFileId;
	private int blockSize;
	private int bufferSize;
	private byte[] reserved;
	private int totalPages;
	/**
	 * Shared by all instances; the looping methods copy it into a local once, so a change made
	 * during a call does not affect that call.
	 */
	public static boolean singleStep;
	private static final String[] strings;

	public DataPageFile(PartitionFileLayer parent) throws FileLayerException {
		super(parent);
		resetFields();
	}

	@Override
	public synchronized void checkPageIndex(long index) throws FileLayerException {
		// Only the upper bound is checked: with a page count of 3, index 3 throws and index 2
		// passes.
		if (index >= getPageCount()) {
			throw new FileLayerException(strings[7] + new Long(index).toString() + strings[10] + dataFileId + strings[8]
					+ context.getStorageDisk().getDevicePath() + strings[11]
					+ context.getBackupSet().getSetID() + strings[9]);
		}
	}

	public synchronized int getBlockSize() {
		return blockSize;
	}

	public synchronized int getBufferSize() {
		return bufferSize;
	}

	public synchronized byte[] getReserved() {
		return reserved;
	}

	public synchronized int getDataPageSize() {
		return totalPages;
	}

	public synchronized int getPageCapacity() {
		return pageCapacity;
	}

	@Override
	public synchronized int getPageSize() {
		return pageSize;
	}

	public synchronized long getVersion() {
		return version;
	}

	/**
	 * The tree is created and loaded only when the field is null; an existing but unloaded tree is
	 * queried as is.
	 */
	public synchronized boolean isAllocated(long index)
			throws FileLayerException, DirtyException, InvalidArgumentException {
		if (pageTree == null) {
			ensurePageTree();
		}
		return pageTree.contains2(index);
	}

	public synchronized int getDataFileId() {
		return dataFileId;
	}

	public synchronized String describeTree()
			throws FileLayerException, DirtyException, InvalidArgumentException {
		if (pageTree == null) {
			ensurePageTree();
		}
		return pageTree.toString();
	}

	public synchronized long getAllocatedCount()
			throws FileLayerException, DirtyException, InvalidArgumentException {
		if (pageTree == null) {
			ensurePageTree();
		}
		return pageTree.getTotalSize();
	}

	/**
	 * With no pages this is the base offset; otherwise it equals getPageOffset(pageCount), e.g. 3
	 * pages of 4096 bytes end at base + 12288.
	 */
	public synchronized long getFileEnd() {
		if (getPageCount() == 0) {
			return getPageOffset(0L);
		}
		return getPageOffset(getPageCount() - 1) + getPageSize();
	}

	public synchronized long getUsedPages()
			throws FileLayerException, DirtyException, InvalidArgumentException {
		if (pageTree == null) {
			ensurePageTree();
		}
		return pageTree.getTotalLength();
	}

	/**
	 * Capacity per page comes from BlockLayout using totalPages and blockSize, multiplied by the
	 * page count in long arithmetic to avoid int overflow.
	 */
	public synchronized long getTotalCapacity() throws FileLayerException, InvalidArgumentException {
		int capacityPerPage = BlockLayout.computeBlockCapacity(getDataPageSize(), getBlockSize());
		return (long) capacityPerPage * getPageCount();
	}

	public synchronized double getUsageRatio()
			throws FileLayerException, DirtyException, InvalidArgumentException {
		long usedPages = getUsedPages();
		long totalCapacity = getTotalCapacity();
		// Returning zero here avoids a division by zero when the file has no capacity.
		if ((usedPages == 0L) || (totalCapacity == 0L)) {
			return 0.0D;
		}
		return (double) usedPages / totalCapacity;
	}

	public synchronized boolean isFull() {
		// True only at exactly this page count; larger counts return false.
		if (pageCount == 1000000) {
			return true;
		}
		return false;
	}

	@Override
	public synchronized String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(strings[26]).append(dataFileId).append(strings[23]);
		buf.append(super.toString());

		buf.append(strings[28]).append(pageSize).append("\n");
		buf.append(strings[25]).append(pageCount).append("\n");
		buf.append(strings[27]).append(blockSize).append("\n");
		buf.append(strings[22]).append(bufferSize).append("\n");
		buf.append(strings[24]).append(ByteCodec.toHex(reserved)).append("\n");
		buf.append(strings[21]).append(totalPages).append("\n");
		return buf.toString();
	}

	@Override
	public synchronized void flushAndClose() throws FileLayerException {
		try {
			save();
			if (this.pageTree != null) {
				this.pageTree.close();
			}
		} finally {
			if (fileAccess != null) {
				fileAccess.close();
			}

			if (logger.isDebugEnabled()) {
				logger.debug(strings[19]);
			}
			if ((pageTree != null) && (pageTree.getSession() != null)) {
				pageTree.getSession().close();
			}
			resetFields();
		}
	}

	public synchronized void initFromDataFile(long size, OMDataFile dataFile, File journalFile, int blockSize,
			int bufferSize, byte[] reserved, int totalPages, boolean sync, QuotaTracker quotaTracker)
			throws InvalidArgumentException, FileLayerException {
		prepareLoad();
		// The version must be set before createFile, because writeHeader and getPageOffset both
		// branch on it to place magicNumberV3 and page zero.
		this.version = dataLimitCopy;
		setDataFileId((int) dataFile.getDataFileID());
		open(journalFile, false);
		createFile(size, blockSize, bufferSize, reserved, totalPages, sync);
		// The quota is set to the end of the empty file, i.e. the base offset.
		if (quotaTracker != null) {
			quotaTracker.setUsage(getFileEnd());
		}
	}

	/**
	 * Opens with the second argument true, unlike initFromDataFile, then reads and validates the
	 * header; a dirty header throws DirtyException unless ignoreDirty is set.
	 */
	public synchronized void open(File file) throws FileLayerException, DirtyException {
		prepareLoad();
		open(file, true);
		reloadHeader();
	}

	public synchronized void reload() throws FileLayerException, DirtyException {
		prepareLoad();
		reloadHeader();
	}

	/**
	 * Drops tree entries above findLastAllocatedPage, truncates the file after that page and
	 * stores the new count. Example: 5 pages with the scan stopping at 2 removes entries 4 and 3
	 * and leaves a count of 3.
	 */
	public synchronized int removeTrailingPages() throws FileLayerException {
		boolean singleStep = this.singleStep;
		int removed = 0;
		long last = findLastAllocatedPage();
		// Nothing trails the last page, so the file and count stay unchanged.
		if (last == getPageCount() - 1) {
			return removed;
		}
		// With singleStep only one entry is removed, yet truncation and the new count below still
		// use last.
		for (long scan = getPageCount() - 1; (scan >= 0L) && (scan > last); scan -= 1L) {
			this.pageTree.removeEntry(scan);
			removed++;
			if (singleStep) {
				break;
			}
		}

		setFileEnd(last);
		setPageCount((int) last + 1);
		writePageCount();
		return removed;
	}

	@Override
	public synchronized void save() throws FileLayerException {
		boolean singleStep = this.singleStep;
		if (isDirty()) {
			writePageCount();
			if (this.syncOnSave) {
				try {
					this.fileAccess.flush();
				} catch (IOException e) {
					throw new FileLayerException(strings[20], e);
				}
			}
			if (this.flushOnSave) {
				if (this.pendingRollback) {
					applyDirtyState(false);
					if (!singleStep) {
						return;
					}
				}
				applyDirtyState(true);
				if (!singleStep) {
					return;
				}
			}
			applyDirtyState(false);
		}
	}

	public synchronized SetFileLayer getPageTree() throws FileLayerException {
		checkOpen();
		return this.pageTree;
	}

	/**
	 * The new page takes the current page count as its index and the offset that index maps to;
	 * the count is incremented and written to the header before returning.
	 */
	protected synchronized IndexedFileLayer addPage(IndexedFileLayer page, int pageType, QuotaTracker quotaTracker)
			throws FileLayerException {
		IndexedFileLayer result = null;
		FileVersion nextVersion = createVersion(context.getKey(), getPageCount());
		// pageType must be a key in pageTypeMap, otherwise the unboxing fails.
		int typeId = ((Integer) this.pageTypeMap.get(new Integer(pageType))).intValue();
		page.initFrom(nextVersion, this, getPageOffset(nextVersion.getIndex()), pageType, typeId);
		this.pageCount += 1;
		writePageCount();
		if (quotaTracker != null) {
			// Quota usage is set to one page size, not to the file end.
			quotaTracker.setUsage(getPageSize());
		}
		return page;
	}

	protected synchronized long getBaseOffset() {
		return version >= dataLimitCopy ? extendedStart : legacyStart;
	}

	/**
	 * Example: base offset B, pageSize 4096, index 2 gives B + 8192.
	 */
	public synchronized long getPageOffset(long index) {
		long baseOffset = getBaseOffset();
		long headerSize = pageSize * index;
		return baseOffset + headerSize;
	}

	protected synchronized void initNew(long size, int dataFileId, int blockSize, int bufferSize, byte[] reserved,
			int totalPages, boolean sync) throws InvalidArgumentException, FileLayerException {
		prepareLoad();
		setDataFileId(dataFileId);
		createFile(size, blockSize, bufferSize, reserved, totalPages, sync);
	}

	/**
	 * Walks down from the last page while its bit in the tree snapshot is set, returning the first
	 * index whose bit is clear, or -1. Example: 5 pages with bits 4 and 3 set and 2 clear returns
	 * 2. With singleStep the walk moves at most one step.
	 */
	protected synchronized long findLastAllocatedPage() {
		boolean singleStep = this.singleStep;
		BitVector snapshot = this.pageTree.snapshot();
		long scan = getPageCount() - 1;
		while ((scan >= 0L) && (snapshot.get((int) scan))) {
			scan -= 1L;
			if (singleStep) {
				break;
			}
		}

		return scan;
	}

	protected synchronized void setFileEnd(long newEnd) throws FileLayerException {
		// The file keeps pages 0 through newEnd; newEnd of -1 truncates to the base offset.
		long size = getPageOffset(newEnd + 1L);
		try {
			this.fileAccess.truncate(size);
		} catch (IOException e) {
			throw new FileLayerException(strings[34], e);
		}
	}

	protected synchronized Map getPageTypeMap() {
		return this.pageTypeMap;
	}

	/**
	 * Puts every header value back to its unset marker, -1 for sizes and counts, 20 zero reserved
	 * bytes and the maximum version, and marks the layer unloaded.
	 */
	private void resetFields() {
		lastCheckpoint = -1L;
		blockSize = -1;
		bufferSize = -1;
		this.reserved = new byte[20];
		Arrays.fill(this.reserved, (byte) 0);
		totalPages = -1;
		pageSize = -1;
		pageCount = -1;
		version = 9223372036854775807L;
		setLoaded(false);
	}

	/**
	 * Builds a new header on an emptied file; any leftover length or position after truncation is
	 * treated as an error before anything is written.
	 */
	private void createFile(long size, int blockSize, int bufferSize, byte[] reserved, int totalPages, boolean sync)
			throws InvalidArgumentException, FileLayerException {
		try {
			this.fileAccess.truncate(0L);
			if ((this.fileAccess.getLength() != 0L) || (this.fileAccess.getPosition() != 0L)) {
				throw new FileLayerException(strings[3]);
			}
		} catch (IOException e) {
			throw new FileLayerException(strings[4], e);
		}
		// The file is marked dirty while the header is laid down, and flushOnSave is turned off so
		// the next save clears it.
		applyDirtyState(true);
		this.flushOnSave = false;

		setLastCheckpoint(size);
		setBufferSize(bufferSize);
		setReserved(reserved);
		// Total pages must precede block size, since setBlockSize computes pageCapacity from both.
		setTotalPages(totalPages);
		setBlockSize(blockSize);
		this.pageSize = BlockLayout.computePageSize(this.totalPages, this.blockSize);
		this.pageTypeMap = BlockLayout.createPageTypeMap(this.totalPages, this.blockSize);
		setPageCount(0);
		// The header is written with a page count of zero, so the page count slot starts at zero.
		writeHeader();
		this.pageTree = new SetFileLayer(this);

		setLoaded(true);
	}

	/**
	 * Writes each header value through a shared scratch buffer at its fixed offset, so the offsets
	 * here must match readHeader and writePageCount.
	 */
	private void writeHeader() throws FileLayerException {
		ByteBuffer reservedData = ByteBuffer.wrap(this.reserved);
		try {
			writeMagic(magicNumber, offsetMagic);
			writeMagic(magicNumberV2, offsetVersion);
			ByteCodec.writeInt(this.intBuffer, 0, headerSize);
			writeBuffer(this.smallField, offsetBlockSize);
			ByteCodec.writeLong(this.longBuffer, 0, this.version);
			writeBuffer(this.longField, offsetDirtyFlag);
			ByteCodec.writeInt(this.intBuffer, 0, getDirtyValue());
			writeBuffer(this.smallField, offsetDirtyField);
			ByteCodec.writeLong(this.longBuffer, 0, this.lastCheckpoint);
			writeBuffer(this.longField, offsetRecordCount);
			ByteCodec.writeInt(this.intBuffer, 0, this.dataFileId);
			writeBuffer(this.smallField, offsetPageTotal);
			ByteCodec.writeInt(this.intBuffer, 0, this.totalPages);
			writeBuffer(this.smallField, offsetFreePages);
			ByteCodec.writeInt(this.intBuffer, 0, this.blockSize);
			writeBuffer(this.smallField, offsetRootPage);
			ByteCodec.writeInt(this.intBuffer, 0, this.bufferSize);
			writeBuffer(this.smallField, offsetFirstPage);
			writeBuffer(reservedData, 28L);
			ByteCodec.writeLong(this.longBuffer, 0, this.pageSize);
			writeBuffer(this.longField, offsetCheckpoint);
			ByteCodec.writeLong(this.longBuffer, 0, this.pageCount);
			writeBuffer(this.longField, 52L);
		} catch (IOException e) {
			throw new FileLayerException(strings[5], e);
		} catch (UtilException e) {
			throw new FileLayerException(strings[6], e);
		}
		// Only files at or above dataLimitCopy get the third magic, matching the extended base
		// offset used for their pages.
		if (this.version >= dataLimitCopy) {
			writeMagic(magicNumberV3, dataStart);
		}
	}

	/**
	 * Reads the slots in the same order writeHeader wrote them, validating both magic values, the
	 * version and the header size before trusting any other field.
	 */
	private void readHeader() throws FileLayerException, DirtyException {
		ByteBuffer reservedData = ByteBuffer.wrap(this.reserved);
		try {
			verifyMagic(magicNumber, offsetMagic);
			verifyMagic(magicNumberV2, offsetVersion);

			readBuffer(this.smallField, offsetBlockSize);
			int headerSize = ByteCodec.readInt(this.intBuffer, 0);
			readBuffer(this.longField, offsetDirtyFlag);
			this.version = ByteCodec.readLong(this.longBuffer, 0);
			verifyVersion(dataLimit, this.version);
			checkHeaderSize(50, headerSize);

			readBuffer(this.smallField, offsetDirtyField);
			writeDirtyValue(ByteCodec.readInt(this.intBuffer, 0));
			// A header found dirty leaves flushOnSave on, so a later save marks it dirty again.
			this.flushOnSave = isDirtyFlagSet();
			readBuffer(this.longField, offsetRecordCount);
			setLastCheckpoint(ByteCodec.readLong(this.longBuffer, 0));

			readBuffer(this.smallField, offsetPageTotal);
			setDataFileId(ByteCodec.readInt(this.intBuffer, 0));

			readBuffer(this.smallField, offsetFreePages);
			setTotalPages(ByteCodec.readInt(this.intBuffer, 0));
			readBuffer(this.smallField, offsetRootPage);
			try {
				// Block size is read after total pages, as setBlockSize needs both for
				// pageCapacity.
				setBlockSize(ByteCodec.readInt(this.intBuffer, 0));
			} catch (InvalidArgumentException e) {
				throw new FileLayerException(strings[14], e);
			}
			readBuffer(this.smallField, offsetFirstPage);
			try {
				setBufferSize(ByteCodec.readInt(this.intBuffer, 0));
			} catch (InvalidArgumentException e) {
				throw new FileLayerException(strings[16], e);
			}
			readBuffer(reservedData, 28L);

			readBuffer(this.longField, offsetCheckpoint);
			this.pageSize = (int) ByteCodec.readLong(this.longBuffer, 0);
			readBuffer(this.longField, 52L);
			setPageCount((int) ByteCodec.readLong(this.longBuffer, 0));

			// Dirty headers are refused unless ignoreDirty is set; the message names the device
			// and set only when the context has both.
			if ((isDirtyFlagSet()) && (!this.ignoreDirty)) {
				if ((context.getStorageDisk() != null) && (context.getBackupSet() != null)) {
					throw new DirtyException(strings[18] + this.dataFileId + strings[8]
							+ context.getStorageDisk().getDevicePath() + strings[17]
							+ context.getBackupSet().getSetID() + strings[13], context.getKey());
				}
				throw new DirtyException(strings[18] + this.dataFileId + strings[13], context.getKey());
			}
		} catch (IOException e) {
			throw new FileLayerException(strings[15]);
		} catch (UtilException e) {
			throw new FileLayerException(strings[12]);
		}
		// The third magic is checked after the version is known, since only extended files carry
		// it.
		if (this.version >= dataLimitCopy) {
			verifyMagic(magicNumberV3, dataStart);
		}
	}

	/**
	 * Builds the tree object if missing and loads it once; later calls leave a loaded tree alone.
	 */
	public synchronized void ensurePageTree()
			throws FileLayerException, DirtyException, InvalidArgumentException {
		ensureTreeObject();
		if (!this.pageTree.isLoaded()) {
			this.pageTree.load();
		}
	}

	public synchronized void ensureTreeObject() throws FileLayerException, InvalidArgumentException {
		if (this.pageTree == null) {
			this.pageTree = new SetFileLayer(this);
		}
	}

	/**
	 * The page count is zeroed before reading so a failed read leaves no stale count; the page
	 * type map is rebuilt from the values just read.
	 */
	private void reloadHeader() throws FileLayerException, DirtyException {
		setPageCount(0);
		readHeader();
		try {
			this.pageTypeMap = BlockLayout.createPageTypeMap(this.totalPages, this.blockSize);
		} catch (InvalidArgumentException e) {
			throw new FileLayerException(
					strings[32] + this.dataFileId + strings[33] + this.blockSize, e);
		}
		setLoaded(true);
	}

	@Override
	protected int readDirtyField() throws FileLayerException {
		return readDirtyAt(offsetDirtyField);
	}

	@Override
	protected void updateDirtyField() throws FileLayerException {
		writeDirtyAt(offsetDirtyField);
	}

	/**
	 * Writes to the same slot writeHeader fills at offset 52, so the stored count tracks pageCount
	 * between full header writes.
	 */
	private void writePageCount() throws FileLayerException {
		try {
			ByteCodec.writeLong(this.longBuffer, 0, this.pageCount);
			writeBuffer(this.longField, offsetLastPage);
		} catch (IOException e) {
			throw new FileLayerException(strings[29]);
		} catch (UtilException e) {
			throw new FileLayerException(strings[30]);
		}
	}

	private void setBlockSize(int size) throws InvalidArgumentException {
		this.blockSize = size;
		this.pageCapacity = BlockLayout.computePageCapacity(this.totalPages, this.blockSize);
	}

	private void setBufferSize(int size) throws InvalidArgumentException {
		ProtocolConstants.checkFlag(size);
		this.bufferSize = size;
	}

	/**
	 * A null value becomes 20 zero bytes; any other length than 20 is rejected because the header
	 * slot at offset 28 holds exactly that many.
	 */
	private void setReserved(byte[] value) throws FileLayerException {
		if (value != null) {
			if (value.length != 20) {
				throw new FileLayerException(strings[31]);
			}
		} else {
			value = new byte[20];
			Arrays.fill(value, (byte) 0);
		}
		this.reserved = value;
	}

	private void setDataFileId(int id) throws FileLayerException {
		BlockData.requireValidIndex(id);
		this.dataFileId = id;
	}

	private void setTotalPages(int count) {
		this.totalPages = count;
	}

	private void setPageCount(int count) {
		this.pageCount = count;
	}

	@Override
	public FileVersion createVersion(DiskSafeIdentity key, long index) {
		return new FileVersion(key, index, PageType.DATA_PAGE_TYPE, this.dataFileId);
	}

	public boolean isIgnoreDirty() {
		return this.ignoreDirty;
	}

	public void setIgnoreDirty(boolean ignoreDirty) {
		this.ignoreDirty = ignoreDirty;
	}

	public void markRollback() {
		this.pendingRollback = true;
	}

	/**
	 * Recomputes the page count from the current file length and stores it when it differs.
	 */
	public synchronized boolean refreshPageCount() throws FileLayerException {
		// Rounds the byte length after extendedStart up to whole pages: with pageSize 4096 and
		// 10000 bytes past extendedStart, (10000 + 4095) / 4096 gives 3. Returns false when
		// nothing lies past extendedStart or the count is unchanged.
		try {
			long poolLength = this.fileAccess.getLength();
			if (poolLength <= extendedStart) {
				return false;
			}
			long newCount = (poolLength - extendedStart + (pageSize - 1)) / pageSize;
			if (this.pageCount == newCount) {
				return false;
			}
			logger.info(strings[1] + this.pageCount + strings[0]
					+ newCount + "");

			this.pageCount = (int) newCount;
			writePageCount();
			return true;
		} catch (IOException e) {
			throw new FileLayerException(strings[2]);
		}
	}

	@Override
	protected void applyDirtyState(boolean state) throws FileLayerException {
		super.applyDirtyState(state);
	}

	@Override
	protected void writeDirtyValue(int value) throws FileLayerException {
		super.writeDirtyValue(value);
	}

	// XOR-decodes an obfuscated string literal.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0 :
					key = 75;
					break;
				case 1 :
					key = 83;
					break;
				case 2 :
					key = 75;
					break;
				case 3 :
					key = 113;
					break;
				default :
					key = 29;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		typeName = decode("");
		// Messages are picked by index, so entries must keep their positions.
		strings = new String[] {
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode("") };
	}
}
