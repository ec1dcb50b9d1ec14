package com.dalralin.backup.server.filelayer;

import java.nio.ByteBuffer;

/**
 * One block on its way through the block layers: a window (offset, length) on a data array, with its
 * index in the image, its checksum and whether the bytes are compressed.
 */
public class Block {
	public byte[] data;
	public ByteBuffer buffer;
	public int offset;
	public int length;
	public long index;
	public long blockIndex;
	public boolean marked;
	public boolean compressed;
	public byte[] checksum;

	public void reset() {
		data = null;
		buffer = null;
		offset = 0;
		length = 0;
		index = 0L;
		blockIndex = 0L;
		marked = false;
		compressed = false;
		checksum = null;
	}

	/** Copies every field (the data array is shared, not copied) into target. */
	public void copyTo(Block target) {
		target.data = data;
		target.buffer = buffer;
		target.offset = offset;
		target.length = length;
		target.index = index;
		target.blockIndex = blockIndex;
		target.marked = marked;
		target.compressed = compressed;
		target.checksum = checksum;
	}

	public void readBlock(Block target) {
		copyTo(target);
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "Block " + index + " offset " + offset + " length " + length + (compressed ? " compressed" : "");
	}
}
