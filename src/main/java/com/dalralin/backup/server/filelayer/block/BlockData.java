package com.dalralin.backup.server.filelayer.block;

import com.dalralin.backup.server.filelayer.FileLayerException;

/**
 * The 6-byte data of a block record: where the block's bytes lie (data file, page and slot, 2 bytes each).
 */
public class BlockData {
	public static int FLAG = 0;

	public int fileIndex;
	public int pageIndex;
	public int index;

	public static BlockData create() {
		return new BlockData();
	}

	public void reset() {
		fileIndex = 0;
		pageIndex = 0;
		index = 0;
	}

	public void load(byte[] bytes) throws FileLayerException {
		if (bytes.length < 6) {
			throw new FileLayerException("Block data of " + bytes.length + " bytes");
		}
		fileIndex = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
		pageIndex = ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
		index = ((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF);
	}

	public void store(byte[] bytes) {
		bytes[0] = (byte) (fileIndex >> 8);
		bytes[1] = (byte) fileIndex;
		bytes[2] = (byte) (pageIndex >> 8);
		bytes[3] = (byte) pageIndex;
		bytes[4] = (byte) (index >> 8);
		bytes[5] = (byte) index;
	}
}
