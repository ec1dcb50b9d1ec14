/*
 * Holds the values of one stored block, fixed at construction. The byte arrays are kept as they
 * are passed.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/**
 * A stored block as a block store finds it: the handle that holds it, its number, its compression, its data
 * and its hash.
 */
public class BlockRecord {
	private final int fileId;
	private final long blockId;
	private final int blockCode;
	private final byte[] data;
	private final byte[] hash;

	public BlockRecord(int fileId, long blockId, int blockCode, byte[] data, byte[] hash) {
		this.fileId = fileId;
		this.blockId = blockId;
		this.blockCode = blockCode;
		this.data = data;
		this.hash = hash;
	}
}
