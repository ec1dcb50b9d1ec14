/*
 * Holds the block size of one store. It is shared and mutable: createSchema replaces it with the
 * size stored in the file, and getBlockSize reads it.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/**
 * What a block store knows of the data it holds: the size of its blocks.
 */
public class StoreContext {
	private int blockSize;

	public StoreContext(int blockSize) {
		this.blockSize = blockSize;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
}
