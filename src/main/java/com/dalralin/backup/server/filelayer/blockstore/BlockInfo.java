/*
 * Gives read access to one stored backup's blocks by number, along with its block count and block
 * size.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/**
 * The blocks of one stored backup, read by block number.
 */
public interface BlockInfo {
	long getBlockCount();

	int getBlockSize();

	byte[] readBlock(long blockNumber) throws BlockStoreException;

	/** Ends the transaction of the reads, so that the store sees later writes. */
	void refresh() throws BlockStoreException;

	void close();
}
