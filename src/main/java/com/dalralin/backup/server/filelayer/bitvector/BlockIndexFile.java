/*
 * Stores an on-disk index with one 6-byte record per present page. The file holds a header (two
 * magic numbers, header size, format version, dirty field, base offset, page count and entry
 * count), then a page bit map, then a root magic number, then the records. A record's slot is the
 * rank of its page in the bit map, so absent pages take no space. createWithData builds a new file
 * from a supplied bit map and writeHeader sizes it; loadFile reads the header and map of an
 * existing file and refuses one left dirty. Reads go through a window of records loaded from disk,
 * while queued writes collect in pending and are written out in runs of consecutive pages when the
 * queue fills or save runs.
 */
package com.dalralin.backup.server.filelayer.bitvector;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.BitVector;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * An index file made of a header, a ranked page bit map and fixed-size entry records. Entries are read through a
 * cache and written through a queue of pending entries.
 */
public class BlockIndexFile extends FileLayer {

private static Logger log;

	public static final String headerTag;
	public static final int CHUNK_SIZE = 512 * 1024; // 512 k


	/**
	 * Four-byte magic values are checked at fixed spots: the two header magics at offsets 0 and 4,
	 * and the root magic just after the page bit map.
	 */
	private final static long MAGIC_ONE = 0xE6ECEDF0L;
	private final static long VERSION_THRESHOLD = 0x20100L;
	private final static long MAGIC_TWO = 0xE6ECEDE8L;
	private final static long ROOT_POINTER = 0xEDE5F3F4L;

	/**
	 * Header layout: 0 and 4 hold the magics, 8 holds the header size as a short, 10 holds the
	 * version, 14 the dirty short, 16 the base offset and 20 the page count. In the newer layout
	 * the page count takes 8 bytes and the entry count follows at 28; otherwise they take 4 bytes
	 * each, at 20 and 24.
	 */
	protected static final long HEADER_START = 0x0L;
	protected static final long FIELD_OFFSET_4 = 0x4L;
	protected static final long ROOT_OFFSET = 0x8L;
	protected static final long VERSION_OFFSET = 0xaL;
	private final static long DIRTY_OFFSET = 0xeL;
	private final static long CHECKSUM_OFFSET = 0x10L;
	private final static long COUNT_OFFSET = 0x14L;

	/**
	 * Length of the root magic that sits between the page bit map and the first record, so record
	 * data starts this many bytes after the stored map.
	 */
	protected final static long PREFIX_LENGTH = 4L;

	// this is set when the page blocks are first added.
	private RankedBitVector pageMap;

	// a cache of entries, for large cursor movement.
	private int cacheCapacity;
	/**
	 * Shared byte store for both the read window and the batch being flushed, sized cacheCapacity
	 * * 6 so it holds exactly one window of records.
	 */
	private byte[] cacheBytes;
	/**
	 * Queued entries, one preallocated PageEntry per cache slot. pendingCount never exceeds
	 * cacheCapacity because flushIfFull drains the queue first, so a flushed run always fits in
	 * cacheBytes.
	 */
	private PageEntry[] pending;
	private int pendingCount;
	private ByteBuffer cacheBuffer;
	/**
	 * cacheStart is the record slot of cacheBytes[0] and cacheCount the number of valid records; a
	 * count of 0 means no slot is cached.
	 */
	private int cacheCount;
	private int cacheStart;

	// Attribute: owner
	private DiskSafeIdentity owner;

	// Attribute: position
	private long position;

	private boolean fileOpened;

	public AtomicInteger modCount;

	/**
	 * Total bytes returned by loadCache reads since the last resetState.
	 */
	private long bytesRead;

	/**
	 * Selects the header layout through getHeaderSize and getCounterOffset; it is fixed by
	 * readHeader on load or by writeHeader on create.
	 */
	private long formatVersion;

	private long pageCount;

	/**
	 * Number of records in the file; readCachedEntry and loadCache reject any slot at or beyond
	 * it.
	 */
	private long entryCount;


	private static final String[] strings;
	static {
		headerTag = decode("");
		final String[] _strings = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", ""
		};
		for (int _index = 0; _index < _strings.length; _index++) {
			_strings[_index] = decode(_strings[_index]);
		}
		strings = _strings;
		log = Logger.getLogger(BlockIndexFile.class.getName());
	}

	// XOR-decodes an embedded string with a five-value rolling key.
	private static String decode(String encoded) {
		final char[] _chars = encoded.toCharArray();
		char _mask;
		int _i = 0;
		// The do-while body runs at least once, so an empty input must return before it indexes
		// position 0.
		if (_chars.length == 0) return "";
		do {
			switch (_i % 5) {
			case 0:
				_mask = 0x01;
				break;
			case 1:
				_mask = 0x4d;
				break;
			case 2:
				_mask = 0x46;
				break;
			case 3:
				_mask = 0x2D;
				break;
			default:
				_mask = 0x60;
			}
			_chars[_i] = (char) (_chars[_i] ^ _mask);
			_i++;
		} while (_i < _chars.length);
		return new String(_chars).intern();
	}

	/**
	 * Construct a new index file with a given DiskSafeIdentity and position.
	 * 
	 * @param owner_
	 *            DiskSafeIdentity
	 * @param position_
	 *            long
	 */
	protected BlockIndexFile(DiskSafeIdentity owner_, long position_) throws FileLayerException {
		super();
		modCount = new AtomicInteger(0);
		owner = owner_;
		position = position_;

		fileOpened = false;
		// Allocates the cache and pending buffers now. No file is attached until createWithData or
		// loadFile runs.
		resetState();

	}

	public synchronized boolean hasPage(int page) throws FileLayerException {
		ensureOpen();
		return pageMap.get(page);
	}

	public synchronized RankedBitVector getPageMap() throws FileLayerException{
		ensureOpen();
		return pageMap;
	}
	
	public synchronized boolean readEntry(long entry_index, EntryVisitor visitor) throws FileLayerException {
		ensureOpen();

		if (log.isTraceEnabled()) {
			log.trace(strings[30] + entry_index + strings[7]);
		}

		if (entry_index < 0) {
			throw new FileLayerException(strings[31] + entry_index + strings[7]);
		}

		// A clear bit means the page has no record, so the caller gets false rather than an
		// exception.
		if (!pageMap.get(entry_index)) {
			return false;
		}

		// The page's rank in the bit map is used as the zero-based record slot.
		int i = pageMap.rank(entry_index);
		readCachedEntry(i, visitor);
		return true;
	}

	public synchronized void queueEntry(long entry_index, EntryVisitor visitor) throws FileLayerException {
		boolean flag = EntryVisitor.flag;
		ensureOpen();

		// Only pages below pageCount whose bit is already set can be queued, since the record slot
		// comes from the fixed page map.
		if (entry_index >= pageCount) {
			throw new FileLayerException(strings[9] + entry_index + strings[6] + pageCount + strings[7]);
		}

		if (!pageMap.get(entry_index)) {
			throw new FileLayerException(strings[5] + entry_index + strings[8]);
		}

		// Draining the queue when it is full keeps pending[pendingCount] inside the array.
		flushIfFull();

		// read the entry into our pending cache.
		visitor.fill(pending[pendingCount]); // fill the pending cache.
		pending[pendingCount].setIndex(entry_index);

		// entryCount grows by one for each queued entry, even before the entry reaches disk.
		entryCount++;
		pendingCount++;

		if (ScreenCounters.count != 0) {
			EntryVisitor.flag = !flag;
		}
	}

	public Cursor newCursor() {
		final Cursor _cursor = new Cursor();
		return _cursor;
	}

	public synchronized boolean readNext(Cursor c, EntryVisitor v) throws FileLayerException {
		
ensureOpen();

		// The cursor is advanced before the test, so each call moves to the next page. Iteration
		// stops at the first absent page, even if later pages are present.
		c.index++;
		if (!pageMap.get(c.index)) {
			return false;
		}

		int i = pageMap.rank(c.index);
		readCachedEntry(i, v);
		
		return true;
	}

	protected synchronized void createWithData(File file, long entry_offset, long page_count_param,
			byte[] bytevector, int bytesize, QuotaTracker quota_tracker) throws UtilException,FileLayerException  {
		boolean flag = EntryVisitor.flag;

		prepareForOpen();
		if (!fileOpened) {
			openBackingFile(file, false);
		}

		try {
			backingFile.seek(0);
			// A new index may only be written into an empty file: a non-zero length or position is
			// rejected before anything is written.
			if (backingFile.length() != 0x00L || backingFile.position() != 0x00L) {
				throw new FileLayerException(strings[16]);
			}
		} catch (IOException e) {
			throw new FileLayerException(strings[21], e);
		}

		try {
			if (backingFile.length() != 0x00L || backingFile.position() != 0x00L) {
				throw new FileLayerException(strings[16]);
			}
		} catch (IOException e) {
			throw new FileLayerException(strings[21], e);
		}

		// dirty bit, until we update the header.

		setModified(true);

		setBaseOffset(entry_offset);
		pageCount = page_count_param;
		// pageCount bits are allocated and then filled from bytevector. The returned count of set
		// bits becomes the number of record slots the file is sized for.
		pageMap = new RankedBitVector((int)pageCount);
		int e_count = pageMap.setBytes(bytevector, bytesize);

		if (log.isDebugEnabled()) {
			BitVector temp_v;

			String serial;

			serial = "\n";
			log.debug(strings[20]);
			temp_v = ((BitVector) pageMap.clone());
			temp_v.setWord(0, temp_v.size() - 1);
			log.debug(strings[19] + e_count);
			log.debug(strings[18] + temp_v.toString(serial));
			log.debug(strings[17] + pageMap.toString(serial));
			log.debug(strings[20]);
		}

		if (quota_tracker != null) {
			// The quota is told the expected size first: the offset just past e_count records.
			// After the header write it records the real length.
			quota_tracker.expectSize(getEntryOffset(e_count));
		}

		// Writes the header and extends the file so every record slot exists on disk.
		writeHeader(e_count);

		if (quota_tracker != null) {
			try {
				quota_tracker.recordSize(backingFile.length());
			} catch (IOException e) {
				throw new FileLayerException(strings[15],e);
			}
		}

		setLoaded(true);

		if (flag) {
			ScreenCounters.count++;
		}
	}

	protected synchronized void loadFile(File file) throws FileLayerException, DirtyException {
	prepareForOpen();
		if (!fileOpened) {
			openBackingFile(file, true);
		}
		readHeader();

		// When the named system property is true, the whole page map is copied into memory.
		// Otherwise the map is built over the backing file at the header end.
		if (Boolean.getBoolean(strings[13])) {

			// read the page map into memory.
			final byte _bytes[] = new byte[RankedBitVector.sizeForBits((int)pageCount)];
			Arrays.fill(_bytes, (byte) 0);
			final ByteBuffer _buffer = ByteBuffer.wrap(_bytes);

			try {
				backingFile.readFully(_buffer, getHeaderEnd());
			} catch (IOException e) {

				throw new FileLayerException(strings[14]);
			}

			// After the in-memory map is built, the root is checked and the first window is
			// preloaded, just as on the file-backed path.
			pageMap = new RankedBitVector(_bytes,  0);
			if (!EntryVisitor.flag) {
				writeRoot();
				setLoaded(true);
				return;
			}
		}
		pageMap = new RankedBitVector(backingFile, getHeaderEnd());

		writeRoot();
		setLoaded(true);
	}

	protected synchronized void closeFile() throws FileLayerException {
		try{
		save();
		} finally {
			// Runs in finally so the object is reset even if save throws.
			if (backingFile != null && !fileOpened) {
				backingFile.close();
			}
			resetState();
		}
	}
	
	@Override
	public synchronized void save() throws FileLayerException {

		if (!isModified()) {
			return;
		}

		// Order matters: pending records are written first, then the map and counts. The modified
		// flag is cleared only after every write succeeds, so an exception leaves the file marked
		// modified.
		flushPending();

		// The counts are rewritten as 8-byte values at COUNT_OFFSET and getCounterOffset, which
		// matches the newer header layout.
		pageMap.writeTo(backingFile, getHeaderEnd());
		writePageCount();
		writeEntryCount();

		if (forceOnSave) {
			try {
				backingFile.force();
			} catch (IOException e) {
				throw new FileLayerException(strings[12], e);
			}
		}

		setModified(false);
	}

	public long getPageCount() {
		return pageCount;
	}
	public long getEntryCount(){
		return entryCount;
	}
	public synchronized long getBytesRead() {
		return bytesRead;
	}
	
	@Override
	public synchronized String toString() {
		final StringBuffer _buf = new StringBuffer();
		_buf.append(super.toString());
		_buf.append(strings[27]).append(pageCount).append("\n");
		_buf.append(strings[26]).append(entryCount).append("\n");
		return _buf.toString();
	}
	
	private void resetState() throws FileLayerException {
		boolean flag = EntryVisitor.flag;

		// track the number of entries.
		pageCount = 0;
		bytesRead = 0;
		entryCount = 0;



		pageMap = null;

			// The window size comes from an integer system property and defaults to 682 records,
			// which gives 682 * 6 = 4092 bytes of cache.
			cacheCapacity = Integer.getInteger(strings[29], 682);
			cacheBytes = new byte[cacheCapacity * 6];
			Arrays.fill(cacheBytes, (byte) 0);
			cacheBuffer = ByteBuffer.wrap(cacheBytes);
			cacheCount = 0;
			cacheStart = 0;

			// The pending queue holds exactly one window of entries.
			pending = new PageEntry[cacheCapacity];
			for (int i = 0; i < cacheCapacity; i++) {
				pending[i] = new PageEntry();
				if (flag) {
					break;
				}
			}
			pendingCount = 0;
		

		// base offset field.
		baseOffset = -1;
	}

	// writes the header, then a single byte at the end so the file spans all entry records, if there are any.
	private void writeHeader(long offset_param) throws FileLayerException  {
 boolean flag = EntryVisitor.flag;
		final byte _bytes[] = new byte[8];
		final ByteBuffer _buffer = ByteBuffer.wrap(_bytes);

		// New files always use the newer layout: a 26-byte header size, a header end of 36 and the
		// entry count at 28.
		formatVersion = VERSION_THRESHOLD;
		try {

			if (log.isDebugEnabled()) {
				log.fatal(strings[41] + backingFile.position() + strings[7]);
			}

			writeMagic(MAGIC_ONE, HEADER_START);
			writeMagic(MAGIC_TWO, FIELD_OFFSET_4);
		
			if (log.isDebugEnabled()) {
				log.debug(strings[38] + backingFile.position() + strings[7]);
			}
			
			// Stores the header size (26 here), which readHeader compares against the layout
			// selected by the version.
			ByteCodec.putShort(shortBytes, 0, getHeaderSize());
			writeAt(shortBuffer, ROOT_OFFSET);

			if (log.isDebugEnabled()) {
				log.debug(strings[38] + backingFile.position() + strings[7]);
			}
			
			ByteCodec.putUnsignedInt(intBytes, 0, VERSION_THRESHOLD);
			writeAt(intBuffer, VERSION_OFFSET);

			if (log.isDebugEnabled()) {
				log.debug(strings[38] + backingFile.position() + strings[7]);
			}

			ByteCodec.putShort(shortBytes, 0, getDirtyValue());
			writeAt(shortBuffer, DIRTY_OFFSET);

			if (log.isDebugEnabled()) {
				log.debug(strings[38] + backingFile.position() + strings[7]);
			}

			// The base offset set by createWithData is written as an unsigned 4-byte value at
			// offset 16.
			ByteCodec.putUnsignedInt(intBytes, 0, baseOffset);
			writeAt(intBuffer, CHECKSUM_OFFSET);

			if (log.isDebugEnabled()) {
				log.debug(strings[38] + backingFile.position() + strings[7]);
			}

			// Newer versions store the page count as an 8-byte long at 20, filling bytes 20 to 27.
			if (formatVersion >= VERSION_THRESHOLD) {
				ByteCodec.putLong(_bytes, 0, pageCount);
				writeAt(_buffer, COUNT_OFFSET);
				if (flag) {
					ByteCodec.putUnsignedInt(intBytes, 0, pageCount);
					writeAt(intBuffer, COUNT_OFFSET);
				}
			} else {
				ByteCodec.putUnsignedInt(intBytes, 0, pageCount);
				writeAt(intBuffer, COUNT_OFFSET);
			}

			if (log.isDebugEnabled()) {
				log.debug(strings[38] + backingFile.position() + strings[7]);
			}

			if (formatVersion >= VERSION_THRESHOLD) {
				ByteCodec.putLong(_bytes, 0, entryCount);
				writeAt(_buffer, getCounterOffset());
				if (flag) {
					ByteCodec.putUnsignedInt(intBytes, 0, entryCount);
					writeAt(intBuffer, getCounterOffset());
				}
			} else {
				ByteCodec.putUnsignedInt(intBytes, 0, entryCount);
				writeAt(intBuffer, getCounterOffset());
			}

			if (log.isDebugEnabled()) {
				log.debug(strings[38] + backingFile.position() + strings[7]);
			}

			if (log.isDebugEnabled()) {
				log.debug(strings[40] + backingFile.position() + strings[7]);
			}

			// The root magic is written right after the stored page map. writeRoot checks it on
			// load, and record data begins just past it.
			writeMagic(ROOT_POINTER, (getHeaderEnd() + pageMap.getStoredSize()));

			// now, since the header is fixed size, we can see where the file
			// should end; without entries the root magic already ends it.
			if (offset_param > 0) {
				// Writing one zero byte at the last record byte extends the file. Example: with a
				// map of S stored bytes and 10 records, records start at 36+S+4 and the byte goes
				// to 36+S+4+60-1.
				backingFile.write(ByteBuffer.wrap(new byte[1]), getEntryOffset(offset_param) - 1);
			}
		} catch (IOException e) {
			throw new FileLayerException(strings[39], e);

		} catch (UtilException e) {
			throw new FileLayerException(strings[37], e);

		}

	}

	private void readHeader() throws FileLayerException, DirtyException {
boolean flag = EntryVisitor.flag;
		final byte[] _data = new byte[8];
		final ByteBuffer _buffer = ByteBuffer.wrap(_data);

		try {
			// read magic 1.
			checkMagic(MAGIC_ONE, readUnsignedInt(HEADER_START));

			// read magic 2.
			checkMagic(MAGIC_TWO, readUnsignedInt(FIELD_OFFSET_4));

			// header size.
			readAt(shortBuffer, ROOT_OFFSET);
			// Read first and checked only after the version has chosen the expected header size.
			int _header_size = ByteCodec.getUnsignedShort(shortBytes,  0);

			// format version.
			readAt(intBuffer, VERSION_OFFSET);
			formatVersion =ByteCodec.getUnsignedInt(intBytes, 0);
			// The version must be read before any layout-dependent offset is used, because
			// getHeaderSize and getCounterOffset depend on formatVersion.
			checkVersion(VERSION_THRESHOLD, formatVersion);
			log.debug(strings[32] + formatVersion + "");
			// header_size sanity check.
			checkHeaderSize(getHeaderSize(), _header_size);

			// dirty field.
			readAt(shortBuffer, DIRTY_OFFSET);
			setDirtyValue(ByteCodec.getUnsignedShort(shortBytes,  0));
			// A dirty field means the file was not saved cleanly. Loading stops here with
			// DirtyException before any counts are trusted.
			if (isDirty()) {
				throw new DirtyException(strings[35]);
			}

			// base offset.
			readAt(intBuffer, CHECKSUM_OFFSET);
			// Restores the base offset that createWithData stored at offset 16.
			setBaseOffset(ByteCodec.getUnsignedInt(intBytes, 0));

			if (formatVersion >= VERSION_THRESHOLD) {
				// page_count.
				readAt(_buffer, COUNT_OFFSET);
				pageCount = ByteCodec.getLong(_data, 0);
				if (flag) {
					// page_count.
					readAt(intBuffer, COUNT_OFFSET);
					pageCount = ByteCodec.getUnsignedInt(intBytes, 0);
				}
			} else {
				// page_count.
				readAt(intBuffer, COUNT_OFFSET);
				pageCount = ByteCodec.getUnsignedInt(intBytes, 0);
			}

			if (formatVersion >= VERSION_THRESHOLD) {
				// read the entry count, which is at the end of the new header.
				readAt(_buffer, getCounterOffset());
				entryCount = ByteCodec.getLong(_data, 0);
				if (flag) {
					readAt(intBuffer, getCounterOffset());
					entryCount = ByteCodec.getUnsignedInt(intBytes, 0);
				}

			} else {
				readAt(intBuffer, getCounterOffset());
				entryCount = ByteCodec.getUnsignedInt(intBytes, 0);
			}

		} catch (IOException e) {
			throw new FileLayerException(strings[34]);
		} catch (UtilException e) {
			throw new FileLayerException(strings[33]);
		}
	}

	private void loadCache(int start_pos) throws FileLayerException {
		// make sure we don't try to read the cache
		// the last of the entries to end of the file.
		if (start_pos >= entryCount) {
			throw new FileLayerException(strings[10] + (entryCount - 1) + strings[11] + start_pos + strings[7]);
		}

		// note: the cache usually reads cache_capacity elements, but if
		// this would exceed the length of the file, then we read
		// from the entry to the end of file.
		int _num_entries;
		// Near the end only the remaining records are read. Example: entryCount 1000, capacity
		// 682, start 500 gives 500 records, a limit of 3000 bytes.
		if (start_pos + cacheCapacity > entryCount) {
			_num_entries = (int) (entryCount - start_pos);
			if (EntryVisitor.flag) {
				_num_entries = cacheCapacity;
			}
		} else {
			_num_entries = cacheCapacity;
		}

		cacheBuffer.clear();
		// Limiting the buffer makes the read fetch at most that many records.
		cacheBuffer.limit(_num_entries * 6);

		int _bytes_read;
		try {
			// Record slot k lies at the data start plus k * 6.
			long _file_start = getHeaderEnd() + pageMap.getStoredSize() + PREFIX_LENGTH;

			_bytes_read = backingFile.read(cacheBuffer, _file_start + (start_pos * 6L));
		} catch (IOException e) {
			throw new FileLayerException(strings[28]);
		}
		// bytesRead counts the bytes the read actually returned, which can be fewer than the
		// limit.
		bytesRead += _bytes_read;
		cacheStart = start_pos;
		cacheCount = _num_entries;
		cacheBuffer.rewind();
	}

	// flush the pending entries once the pending queue is full.
	private void flushIfFull() throws FileLayerException {
		if (pendingCount < cacheCapacity) {
			return;
			}
		
		flushPending();
	}

	// write the in-memory cache to the file.
	private void flushCache() throws FileLayerException  {
		int _bytes_write;

		cacheBuffer.rewind();
		// Only the cacheCount records built by flushPending are written, starting at slot
		// cacheStart.
		cacheBuffer.limit(cacheCount * 6);
		try {
			long _file_start = getHeaderEnd() + pageMap.getStoredSize() + PREFIX_LENGTH;
			_bytes_write = backingFile.write(cacheBuffer, _file_start + (cacheStart * 6L));

		} catch (IOException e) {
			throw new FileLayerException(strings[4],e);

		}

		if (log.isDebugEnabled()) {
			log.debug(strings[2] + _bytes_write + strings[3]);
		}

		// Emptying the window also drops any read cache, so the next readCachedEntry reloads from
		// disk instead of reusing batch bytes.
		cacheCount = 0;
		cacheBuffer.clear();
	}

	private void flushPending() throws FileLayerException {
		boolean flag = EntryVisitor.flag;
		int _i;
		long _last_idx;

		if (pendingCount == 0) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug(strings[22] + pendingCount + strings[25]);
		}

		// cacheBytes is about to be reused as the write batch, so the read window is dropped
		// first.
		cacheCount = 0;
		// Starting one below the first index makes the first entry look continuous.
		_last_idx = pending[0].getIndex() - 1;
		for (_i = 0; _i < pendingCount; _i++) {
			// if this block is not continuous, then flush the file.
			if ((cacheCount > 0) && (pending[_i].getIndex() != _last_idx + 1)) {
				flushCache();
			}

			if (cacheCount == 0) {
				// Each run starts at the record slot of its first page.
				cacheStart = pageMap.rank(pending[_i].getIndex());
				if (log.isDebugEnabled()) {
					log.debug(strings[23] + cacheStart + strings[24] + pending[_i].getIndex() + strings[7]);
				}
			}

			// serialize the process into our cache.

			pending[_i].writeTo(cacheBytes, cacheCount * 6);
			// increment the cache for next block.
			cacheCount++;
			_last_idx = pending[_i].getIndex();

			if (flag) {
				break;
			}

		}

		// Writes the final run, which the loop itself never flushes.
		if (cacheCount > 0) {
			flushCache();
		}

		pendingCount = 0;
	}

	private void readCachedEntry(int index, EntryVisitor visitor) throws FileLayerException {

		// check against the entry size.
		if (index >= entryCount) {
			throw new FileLayerException(strings[10] + (entryCount - 1) + strings[11] + index + strings[7]);
		}

		// if this position is not chached.
		if ((index < cacheStart) || (index >= (cacheStart + cacheCount))) {
			loadCache(index);
		}

		// locate the entry within the cache.
		int _offset = (index - cacheStart) * 6;
		visitor.read(cacheBytes,  _offset);
	}

	private void writeRoot() throws FileLayerException {
		// Checks that the root magic sits right after the stored page map, which confirms the map
		// size matches the header.
		verifyMagic(ROOT_POINTER, getHeaderEnd() + pageMap.getStoredSize());
		// The first window is preloaded only when there are records, since loadCache rejects slot
		// 0 of an empty file.
		if (entryCount > 0) {
			loadCache(0);
		}

	}

	@Override
	protected synchronized int readDirtyField() throws FileLayerException {
		// The dirty field is the unsigned short at offset 14.
		return readUnsignedShort(DIRTY_OFFSET);
	}

	@Override
	protected synchronized void updateDirtyField() throws FileLayerException {
		writeDirtyValue(DIRTY_OFFSET);
	}

	private void writePageCount() throws FileLayerException {
		final byte _bytes[] = new byte[8];
		final ByteBuffer _buffer = ByteBuffer.wrap(_bytes);
		try {
			// The page count is always written as 8 bytes at offset 20, the newer layout.
			ByteCodec.putLong(_bytes,  0, pageCount);
			writeAt(_buffer, COUNT_OFFSET);

		} catch (IOException e) {
			throw new FileLayerException(strings[1]);
		} catch (UtilException e) {
			throw new FileLayerException(strings[0]);
		}

	}

	private void writeEntryCount() throws FileLayerException  {
		final byte[] _data = new byte[8];
		final ByteBuffer _buffer = ByteBuffer.wrap(_data);

		try {
			// The entry count goes to getCounterOffset, which is 28 in the newer layout.
			ByteCodec.putLong(_data, 0,  entryCount);
			writeAt(_buffer, getCounterOffset());

		} catch (IOException e) {
			throw new FileLayerException(strings[1]);
		} catch (UtilException e) {
			throw new FileLayerException(strings[0]);
		}
	}

	private void openBackingFile(File file, boolean readOnly) throws FileLayerException {
		
			// The mode string and readOnly flag are passed to BackingFile unchanged:
			// createWithData passes false, loadFile passes true.
			backingFile = new BackingFile(file,strings[36],readOnly);
	
	}

	private long getDataOffset() {
		// The data start is header end + stored map size + 4 for the root magic. Example: with the
		// newer header and a 100-byte map it is 36 + 100 + 4 = 140.
		return getHeaderEnd() + pageMap.getStoredSize() + PREFIX_LENGTH;
	}

	// calculate the file offset of an entry record.
	private long getEntryOffset(long index) {
		// The 6L keeps the product in long arithmetic, so large indices do not overflow int.
		return getDataOffset() + (index * 6L);
	}

	private long getCounterOffset() {
		if (formatVersion >= VERSION_THRESHOLD) {
			// In the newer layout the 8-byte page count at 20 pushes the entry count to 28. In the
			// older layout it sits at 24.
			return 28L;
		}
		return 24L;
	}

	private int getHeaderSize() {
		if (formatVersion >= VERSION_THRESHOLD) {
			return 26;
		}
		return 18;
	}

	// the start of the bitvector data.
	private long getHeaderEnd() {
		// The fixed 10 bytes cover the two magics and the header-size short. The header end is 36
		// in the newer layout and 28 in the older.
		return 10 + getHeaderSize();
	}

	public synchronized long getEndOffset() {
		// This is the offset just past the last record, which is also the expected file length
		// after createWithData.
		return getEntryOffset(entryCount);
	}
	
	public long getPosition() {
		return position;
	}

	public DiskSafeIdentity getOwner() {
		return owner;
	}

}
