/*
 * Decodes and encodes a block record's location as three big-endian 2-byte fields and compares
 * locations. storedId and blockCount mirror pageIndex and fileIndex after the three-argument
 * constructor and after load. store writes only the three fields, and matches ignores the mirrors.
 */
package com.dalralin.backup.server.filelayer.block;

import com.dalralin.backup.server.filelayer.FileLayerException;

/**
 * The 6-byte data of a block record: where the block's bytes lie (data file, page and slot, 2 bytes each).
 */
public class BlockData {
	public static int FLAG = 0;
	public static int debugFlag = 0;
	/** The largest data file index that a block record can name. */
	public static final int MAX_INDEX = 65534;

	public int fileIndex;
	public int pageIndex;
	public int index;
	/** The page (its stored id) and the data file (its id) that the record is checked against. */
	public long storedId;
	public int blockCount;

	public BlockData() {
	}

	public BlockData(int fileId, int page, int slot) {
		fileIndex = fileId;
		pageIndex = page;
		index = slot;
		storedId = page;
		blockCount = fileId;
	}

	/** Refuses a data file index that does not fit a block record. */
	public static void requireValidIndex(int index) throws FileLayerException {
		// Example: 65534 passes, while 65535 and -1 are refused.
		if (index < 0 || index > MAX_INDEX) {
			throw new FileLayerException("Data file index " + index + " out of range 0 to " + MAX_INDEX);
		}
	}

	public boolean matches(BlockData other) {
		// A null other never matches, and storedId and blockCount are not compared.
		return other != null && fileIndex == other.fileIndex && pageIndex == other.pageIndex && index == other.index;
	}

	public static BlockData create() {
		return new BlockData();
	}

	public void reset() {
		fileIndex = 0;
		pageIndex = 0;
		index = 0;
		storedId = 0L;
		blockCount = 0;
	}

	public void load(byte[] bytes) throws FileLayerException {
		// Arrays shorter than 6 bytes are refused; bytes after the sixth are ignored.
		if (bytes.length < 6) {
			throw new FileLayerException("Block data of " + bytes.length + " bytes");
		}
		// Bytes 00 03 00 10 00 02 load as file 3, page 16, slot 2.
		fileIndex = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
		pageIndex = ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
		index = ((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF);
		storedId = pageIndex;
		blockCount = fileIndex;
	}

	public void store(byte[] bytes) {
		// Only the low 16 bits of each field are written, and bytes must hold at least 6 entries.
		bytes[0] = (byte) (fileIndex >> 8);
		bytes[1] = (byte) fileIndex;
		bytes[2] = (byte) (pageIndex >> 8);
		bytes[3] = (byte) pageIndex;
		bytes[4] = (byte) (index >> 8);
		bytes[5] = (byte) index;
	}

	@Override
	public String toString() {
		return "file " + fileIndex + " page " + pageIndex + " slot " + index;
	}
}
