/*
 * Blocks are read whole by number; callers can change the block size and end use of the store with
 * close.
 */
package com.dalralin.backup.server.fs.blocks;

import java.io.IOException;

/**
 * A source of fixed-size blocks, read by block number.
 */
public interface BlockStore {
	int getBlockSize();

	void setBlockSize(int size);

	byte[] readBlock(long blockNumber) throws IOException;

	void close() throws IOException;
}
