/*
 * Stores fixed-size records in a single backing file: a header at offset 0, then a packed array of
 * entries starting at offset 36, each made of a signature, an 8-byte value and a data block. Call
 * create on an empty file, or reload on an existing one, before reading or writing entries,
 * because both set the entry geometry that entryOffset relies on. The header fields and the
 * scratch buffers are shared state used by every read and write. Writes set the dirty flag and
 * charge a QuotaTracker, and save or clear flushes the file when syncing is required.
 */
package com.dalralin.backup.server.filelayer.part;

import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class FileLayerPart extends FileLayer {
	public FileLayerPart(BackingFile file) throws FileLayerException {
		super(file);
		resetFields();
	}

	public static final String DEFAULT_NAME;
	/**
	 * Written as a 4-byte unsigned value at offset 10, and readHeader rejects any file whose
	 * stored value differs.
	 */
	private static final long BLOCK_SIZE = 0x10000L;
	private static Logger log;
	private static final String[] messages;
	/**
	 * These four signatures are checked by verify on reload, so a file written with different
	 * values fails to load.
	 */
	private static final long HEADER_SIGNATURE = 4041339636L;
	private static final long SECOND_SIGNATURE = 4042582244L;
	private static final long TRAILER_SIGNATURE = 4042454004L;
	private static final long ENTRY_SIGNATURE = 4042519540L;
	private static final int HEADER_SIZE = 22;
	private static final int WORD_SIZE = 4;
	private static final int LONG_SIZE = 8;
	/**
	 * The writes in writeHeader give the actual layout: the signature at 0, the second signature
	 * at 4, a 2-byte header size at 8, a 4-byte block size at 10, a 2-byte field at 14, then
	 * entryCount at 16, blockCount at 20, entrySize at 24 and dataLength at 28. The trailer
	 * signature is at 32, and entries begin at 36.
	 */
	protected static final long OFFSET_SIGNATURE = 0L;
	protected static final long OFFSET_SECOND_SIGNATURE = 4L;
	protected static final long OFFSET_HEADER_SIZE = 8L;
	protected static final long OFFSET_BLOCK_SIZE = 10L;
	private static final long OFFSET_ENTRY_COUNT = 14L;
	protected static final long OFFSET_BLOCK_COUNT = 16L;
	protected static final long OFFSET_ENTRY_SIZE = 20L;
	protected static final long OFFSET_DATA_LENGTH = 24L;
	protected static final long OFFSET_FIELD_28 = 28L;
	protected static final long OFFSET_FIELD_32 = 32L;
	protected static final long OFFSET_FIELD_36 = 36L;
	/**
	 * Bytes per entry: a 4-byte signature plus an 8-byte value plus entrySize data bytes. It stays
	 * 0 until create or readHeader sets it.
	 */
	private long entryStride;
	/**
	 * Holds the 8-byte record value between ByteCodec and file I/O. Because it is shared,
	 * concurrent entry reads and writes would overwrite each other's value.
	 */
	protected byte scratchBytes[];
	protected ByteBuffer scratchBuffer;
	protected byte dataBytes[];
	protected ByteBuffer dataBuffer;
	private long blockCount;
	private long entrySize;
	private long dataLength;

	public void create(long numberOfEntries, long blocks, long size,
			long lenOfData, QuotaTracker quotaTracker) throws UtilException,
			FileLayerException {
		// The Record counter is copied before any checks, so it changes only if create reaches its
		// end without throwing.
		int counter = Record.counter;
		ensureOpen();
		long startOffset, endOffset;
		try {
			startOffset = file.length();
			// Appending a header to a file that already holds data or has a moved position would
			// misplace every offset, so only a fresh file is accepted.
			if (startOffset != 0L || file.position() != 0L)
				throw new FileLayerException(messages[9] + file.length()
						+ messages[12] + file.position() + messages[8]);
		} catch (IOException e) {
			throw new FileLayerException(messages[10], e);
		}
		// The dirty flag is set before any bytes are written, so a failure partway through still
		// leaves the layer marked for a later save.
		setDirty(true);
		entryCount = numberOfEntries;
		blockCount = blocks;
		entrySize = size;
		dataLength = lenOfData;
		// Example: with entrySize 100, the stride is 112 bytes.
		entryStride = 12L + entrySize;
		dataBytes = new byte[(int) entrySize];
		Arrays.fill(dataBytes, (byte) 0);
		dataBuffer = ByteBuffer.wrap(dataBytes);
		writeHeader();
		setLoaded(true);
		try {
			endOffset = file.length();
		} catch (IOException e) {
			throw new FileLayerException(messages[11], e);
		}
		// Usage is charged by how much the file grew, which covers the whole header.
		quotaTracker.addUsage(endOffset - startOffset);
		if (ScreenCounters.ScreenCounter.flag != 0) {
			counter++;
			Record.counter = counter;
		}
	}

	public void reload() throws FileLayerException {
		ensureOpen();
		readHeader();
		setLoaded(true);
	}

	public void clear() throws FileLayerException {
		// Pending changes are flushed while the fields are still valid, then everything is reset
		// to the unloaded sentinels.
		save();
		resetFields();
	}

	@Override
	public synchronized void save() throws FileLayerException {
		if (isDirty()) {
			// When syncing is not required, the dirty flag is still cleared without calling sync.
			if (syncRequired)
				try {
					file.sync();
				} catch (IOException e) {
					throw new FileLayerException(messages[13], e);
				}
			setDirty(false);
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.toString());
		buf.append(messages[4]).append(entryCount).append("\n");
		buf.append(messages[3]).append(blockCount).append("\n");
		buf.append(messages[5]).append(entrySize).append("\n");
		buf.append(messages[2]).append(dataLength).append("\n");
		return buf.toString();
	}

	public long getBlockCount() {
		return blockCount;
	}

	public long getEntrySize() {
		return entrySize;
	}

	public long getDataLength() {
		return dataLength;
	}

	public void writeEntry(long entryIndex, Record record,
			QuotaTracker quotaTracker) throws FileLayerException {
		try {
			long entryOffset = entryOffset(entryIndex);
			// Each call adds a full entryStride to the quota, whether or not the slot was written
			// before.
			writeSignature(ENTRY_SIGNATURE, entryOffset);
			ByteCodec.putLong(scratchBytes, 0, record.getValue());
			writeBuffer(scratchBuffer, entryOffset + WORD_SIZE);
			// This replaces the shared dataBuffer with one wrapped around the record's own array.
			dataBuffer = ByteBuffer.wrap(record.getData());
			writeBuffer(dataBuffer, entryOffset + WORD_SIZE + LONG_SIZE);
			quotaTracker.addUsage(entryStride);
		} catch (IOException e) {
			throw new FileLayerException(messages[6], e);
		} catch (UtilException ue) {
			throw new FileLayerException(messages[7], ue);
		}
	}

	public void readEntry(long entryIndex, Record record)
			throws FileLayerException {
		try {
			long entryOffset = entryOffset(entryIndex);
			// A slot that was never written, or a misaligned stride, fails here before its value
			// is decoded.
			verify(ENTRY_SIGNATURE, readSignature(entryOffset));
			readBuffer(scratchBuffer, entryOffset + WORD_SIZE);
			record.setValue(ByteCodec.getLong(scratchBytes, 0));
			readBuffer(record.getDataBuffer(), entryOffset + WORD_SIZE + LONG_SIZE);
		} catch (IOException e) {
			throw new FileLayerException(messages[1], e);
		} catch (UtilException e) {
			throw new FileLayerException(messages[0], e);
		}
	}

	private void resetFields() {
		entryStride = 0L;
		// A value of -1 marks a count or size as unknown until a header is created or read.
		entryCount = -1L;
		blockCount = -1L;
		entrySize = -1L;
		dataLength = -1L;
		scratchBytes = new byte[8];
		Arrays.fill(scratchBytes, (byte) 0);
		scratchBuffer = ByteBuffer.wrap(scratchBytes);
		setLoaded(false);
	}

	private void writeHeader() throws FileLayerException {
		try {
			writeSignature(HEADER_SIGNATURE, OFFSET_SIGNATURE);
			writeSignature(SECOND_SIGNATURE, OFFSET_SECOND_SIGNATURE);
			ByteCodec.putUnsignedShort(headerBytes, 0, HEADER_SIZE);
			writeBuffer(headerBuffer, OFFSET_HEADER_SIZE);
			ByteCodec.putUnsignedInt(valueBytes, 0, BLOCK_SIZE);
			writeBuffer(valueBuffer, OFFSET_BLOCK_SIZE);
			// The field at offset 14 holds getBlockSize(). It is the same slot that readDirtyField
			// and updateDirtyField access.
			ByteCodec.putUnsignedShort(headerBytes, 0, getBlockSize());
			writeBuffer(headerBuffer, OFFSET_ENTRY_COUNT);
			ByteCodec.putUnsignedInt(valueBytes, 0, entryCount);
			writeBuffer(valueBuffer, OFFSET_BLOCK_COUNT);
			ByteCodec.putUnsignedInt(valueBytes, 0, blockCount);
			writeBuffer(valueBuffer, OFFSET_ENTRY_SIZE);
			ByteCodec.putUnsignedInt(valueBytes, 0, entrySize);
			writeBuffer(valueBuffer, OFFSET_DATA_LENGTH);
			ByteCodec.putUnsignedInt(valueBytes, 0, dataLength);
			writeBuffer(valueBuffer, OFFSET_FIELD_28);
			writeSignature(TRAILER_SIGNATURE, OFFSET_FIELD_32);
		} catch (IOException e) {
			throw new FileLayerException(messages[6], e);
		} catch (UtilException ue) {
			throw new FileLayerException(messages[7], ue);
		}
	}

	private void readHeader() throws FileLayerException {
		try {
			verify(HEADER_SIGNATURE, readSignature(OFFSET_SIGNATURE));
			verify(SECOND_SIGNATURE, readSignature(OFFSET_SECOND_SIGNATURE));
			readBuffer(headerBuffer, OFFSET_HEADER_SIZE);
			int header_size = ByteCodec.getUnsignedShort(headerBytes, 0);
			readBuffer(valueBuffer, OFFSET_BLOCK_SIZE);
			long block_size = ByteCodec.getUnsignedInt(valueBytes, 0);
			verifyValue(BLOCK_SIZE, block_size);
			// The block size is checked before the header size, so a file with both fields wrong
			// reports the block size mismatch.
			verify(HEADER_SIZE, header_size);
			readBuffer(headerBuffer, OFFSET_ENTRY_COUNT);
			int n = ByteCodec.getUnsignedShort(headerBytes, 0);
			verify(n);
			readBuffer(valueBuffer, OFFSET_BLOCK_COUNT);
			// entryCount is assigned inside the call, so it keeps the value read from the file
			// even if verify throws.
			verify(entryCount = ByteCodec.getUnsignedInt(valueBytes, 0));
			readBuffer(valueBuffer, OFFSET_ENTRY_SIZE);
			blockCount = ByteCodec.getUnsignedInt(valueBytes, 0);
			readBuffer(valueBuffer, OFFSET_DATA_LENGTH);
			entrySize = ByteCodec.getUnsignedInt(valueBytes, 0);
			// The stride is recomputed from the stored entry size so that entryOffset matches the
			// layout create wrote.
			entryStride = 12L + entrySize;
			readBuffer(valueBuffer, OFFSET_FIELD_28);
			dataLength = ByteCodec.getUnsignedInt(valueBytes, 0);
			verify(TRAILER_SIGNATURE, readSignature(OFFSET_FIELD_32));
		} catch (IOException e) {
			throw new FileLayerException(messages[15]);
		} catch (UtilException e) {
			throw new FileLayerException(messages[14]);
		}
	}

	@Override
	protected int readDirtyField() throws FileLayerException {
		return readField(OFFSET_ENTRY_COUNT);
	}

	@Override
	protected void updateDirtyField() throws FileLayerException {
		writeField(OFFSET_ENTRY_COUNT);
	}

	private long entryOffset(long entryIndex) {
		// Example: with a stride of 112, entry 2 starts at 36 + 224 = 260. Its value is at 264 and
		// its data starts at 272.
		return OFFSET_FIELD_36 + entryIndex * entryStride;
	}

	// Decodes DEFAULT_NAME followed by the sixteen messages, each XORed with a five-value key
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		// Each string is decoded independently; character j is XORed with the key chosen by j
		// modulo 5.
		for (int n = 0; n < encoded.length; n++) {
			char[] ac = encoded[n].toCharArray();
			for (int j = 0; j < ac.length; j++) {
				int key;
				switch (j % 5) {
				case 0:
					key = 49;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 127;
					break;
				default:
					key = 79;
					break;
				}
				ac[j] = (char) (ac[j] ^ key);
			}
			decoded[n] = new String(ac).intern();
		}
		DEFAULT_NAME = decoded[0];
		String[] a = new String[16];
		// Slot 0 becomes DEFAULT_NAME, and the next sixteen decoded strings fill messages in
		// order.
		System.arraycopy(decoded, 1, a, 0, 16);
		messages = a;
		log = Logger.getLogger(FileLayerPart.class.getName());
	}
}
