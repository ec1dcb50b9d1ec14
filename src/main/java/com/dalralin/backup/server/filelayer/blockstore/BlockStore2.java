/*
 * Defines the narrow view of a block store that callers get from BlockStoreManager: the block
 * size, opening a handle for writing, and opening a stored backup for reading.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/**
 * A block store as the backup workers and browsers use it (BlockStore is the implementation).
 */
public interface BlockStore2 {
	int getBlockSize();

	BlockHandle openHandle(long blockCount, CompressionType compressionType) throws BlockStoreException;

	BlockInfo getBlockInfo(long id) throws BlockStoreException;

	BlockInfo openIncrementalStore(long incrementalId) throws BlockStoreException;
}
