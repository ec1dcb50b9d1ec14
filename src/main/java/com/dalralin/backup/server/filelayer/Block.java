/*
 * A mutable carrier that the layers fill in place and pass along. copyTo moves one block's state
 * into another by reference, so after a copy both blocks point at the same arrays and buffers.
 */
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
	/** Encoding of the bytes as the agent protocol sends it (compression and encryption). */
	public byte type;
	public int version;
	public int state;
	/** The IV and sequence number that the block is decrypted with. */
	public byte[] iv;
	public ByteBuffer ivBuffer;
	public int sequence;

	/**
	 * Clears the window, the indices, the flags and the checksum; type, version, state, iv,
	 * ivBuffer and sequence keep their values.
	 */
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
		// checksum, iv, buffer and ivBuffer are shared along with data, so a change made through
		// either block shows in both, including a ByteBuffer's position.
		target.data = data;
		target.buffer = buffer;
		target.offset = offset;
		target.length = length;
		target.index = index;
		target.blockIndex = blockIndex;
		target.marked = marked;
		target.compressed = compressed;
		target.checksum = checksum;
		target.type = type;
		target.version = version;
		target.state = state;
		target.iv = iv;
		target.ivBuffer = ivBuffer;
		target.sequence = sequence;
	}

	/**
	 * Copies this block into target, exactly as copyTo does.
	 */
	public void readBlock(Block target) {
		copyTo(target);
	}

	public byte[] getData() {
		return data;
	}

	public byte[] array() {
		return data;
	}

	public ByteBuffer buffer() {
		return buffer;
	}

	public int getLength() {
		return length;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public void setIvBuffer(ByteBuffer ivBuffer) {
		this.ivBuffer = ivBuffer;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	@Override
	public String toString() {
		// Prints index, offset and length only, not blockIndex or the encoding fields.
		return "Block " + index + " offset " + offset + " length " + length + (compressed ? " compressed" : "");
	}
}
