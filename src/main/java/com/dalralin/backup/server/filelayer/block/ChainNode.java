/*
 * Packs and unpacks the node of one record. Byte 0 holds the flags, bytes 1 and 2 the next slot,
 * bytes 3 to 10 the owner and bytes 11 to 14 the length, all big-endian, and bytes 15 to 26 are
 * zero. The device block offset lives only in memory: the reader sets it, and reset, parse and
 * copyTo(ChainNode) leave it alone.
 */
package com.dalralin.backup.server.filelayer.block;

import com.dalralin.backup.server.filelayer.Block;

import java.util.Arrays;

/**
 * The 27-byte node in front of each block record of a record layer: flags (used, corrupt, deleted),
 * the next free slot (2 bytes), the owner (8 bytes) and the data length (4 bytes); the rest is reserved.
 */
public class ChainNode {
	public static final int SIZE = 27;
	private static final int USED = 1;
	private static final int CORRUPT = 2;
	private static final int DELETED = 4;

	private int flags;
	private int next;
	private long owner;
	private long length;
	/** The device block that the node was read for; not stored. */
	private long offset;

	public ChainNode() {
		reset();
	}

	public void reset() {
		flags = 0;
		// 65535 marks no next slot, and BlockIndexReader stops its chain walk there.
		next = 65535;
		owner = 0L;
		length = 0L;
	}

	public void parse(byte[] bytes) {
		// Only the first 15 bytes are read, so the reserved bytes never affect a node.
		flags = bytes[0] & 0xFF;
		// For example, bytes 01 00 give next slot 256.
		next = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
		owner = 0L;
		for (int i = 3; i < 11; i++) {
			owner = (owner << 8) | (bytes[i] & 0xFFL);
		}
		length = 0L;
		for (int i = 11; i < 15; i++) {
			length = (length << 8) | (bytes[i] & 0xFFL);
		}
	}

	public void load(byte[] bytes) {
		parse(bytes);
	}

	public void unpack(byte[] bytes) {
		parse(bytes);
	}

	public void store(byte[] bytes) {
		// Zeroing first leaves the reserved bytes 15 to 26 at 0; bytes must hold at least 27
		// entries.
		Arrays.fill(bytes, 0, SIZE, (byte) 0);
		bytes[0] = (byte) flags;
		bytes[1] = (byte) (next >> 8);
		bytes[2] = (byte) next;
		for (int i = 0; i < 8; i++) {
			// i = 0 puts the lowest byte at index 10, so the owner is stored high byte first in
			// bytes 3 to 10.
			bytes[10 - i] = (byte) (owner >>> (8 * i));
		}
		for (int i = 0; i < 4; i++) {
			// Only the low 32 bits of length are kept, in bytes 11 to 14.
			bytes[14 - i] = (byte) (length >>> (8 * i));
		}
	}

	public void pack(byte[] bytes) {
		store(bytes);
	}

	public boolean isUsed() {
		return (flags & USED) != 0;
	}

	public void setUsed(boolean used) {
		// Other flag bits are kept: a corrupt node marked used has flags 3.
		flags = used ? (flags | USED) : (flags & ~USED);
	}

	public boolean isCorrupt() {
		return (flags & CORRUPT) != 0;
	}

	/** A node can be stored in a slot unless it is marked corrupt or deleted. */
	public boolean isAvailable() {
		// flags 1 (used) is available; 3 (used and corrupt) and 5 (used and deleted) are not.
		return (flags & (CORRUPT | DELETED)) == 0;
	}

	public int getNext() {
		return next;
	}

	public void setNext(int next) {
		this.next = next;
	}

	public long getOwner() {
		return owner;
	}

	/** The incremental (recovery point) that wrote the block. */
	public long getRevision() {
		return owner;
	}

	public boolean isDeleted() {
		return (flags & DELETED) != 0;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	/** The length of the block's data. */
	public int getLength() {
		return (int) length;
	}

	/** Gives block the length of the data and the device block that the node was read for. */
	public void copyTo(Block block) {
		// Block gets the length and the device block offset, but not the owner or the flags.
		block.length = (int) length;
		block.index = offset;
	}

	public void setBlock(Block block) {
		copyTo(block);
	}

	/** The device block that the node was read for. */
	public long getBlockId() {
		return offset;
	}

	/** The length of the block's data, as the readers of the data take it. */
	public int getData() {
		return getLength();
	}

	public void copyTo(ChainNode target) {
		// offset is not copied, so the target keeps its own device block.
		target.flags = flags;
		target.next = next;
		target.owner = owner;
		target.length = length;
	}
}
