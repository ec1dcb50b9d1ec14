/*
 * Base class for block stores. Subclasses supply the transactions, the block reads and writes, and
 * the creation and lookup of handles. This class adds a lock for each handle and the BlockStore2
 * entry points, which pass straight to the abstract methods.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A store of the blocks of the backups of one disk safe: handles (one a backup) and their blocks.
 */
public abstract class BlockStore implements BlockStore2 {
	protected final StoreContext storeContext;
	/**
	 * Maps a handle id (as a Long) to its read/write lock. Entries are added by getBlockLock and
	 * never removed, so a lock lives as long as the store.
	 */
	private final Map blockLocks = new HashMap();

	protected BlockStore(StoreContext storeContext) {
		this.storeContext = storeContext;
	}

	public abstract void beginTransaction() throws BlockStoreException;

	public abstract void commitTransaction() throws BlockStoreException;

	public abstract void rollbackTransaction() throws BlockStoreException;

	public abstract void closeConnection() throws BlockStoreException;

	public abstract BlockRecord findBlockRecord(long setId, long blockId) throws BlockStoreException;

	public abstract byte[] getBlockData(long setId, long blockId) throws BlockStoreException;

	public abstract void putBlock(long blockId, BlockData data) throws BlockStoreException;

	public abstract BlockHandle createBlock(long id, CompressionType compressionType) throws BlockStoreException;

	public abstract BlockInfo getBlockInfo(long blockId) throws BlockStoreException;

	public abstract String getStoreType();

	/** The lock of a handle: readers of its blocks hold the read lock. */
	public synchronized ReentrantReadWriteLock getBlockLock(long blockId) {
		Long key = Long.valueOf(blockId);
		ReentrantReadWriteLock lock = (ReentrantReadWriteLock) blockLocks.get(key);
		// Creates the lock the first time an id is asked for. Because the method is synchronized,
		// two threads asking for the same id always get the same lock.
		if (lock == null) {
			lock = new ReentrantReadWriteLock();
			blockLocks.put(key, lock);
		}
		return lock;
	}

	/**
	 * Reads the size from the shared context on every call, so a size set later by the store's
	 * schema setup is seen here.
	 */
	public int getBlockSize() {
		return storeContext.getBlockSize();
	}

	public BlockHandle openHandle(long blockCount, CompressionType compressionType) throws BlockStoreException {
		return createBlock(blockCount, compressionType);
	}

	public BlockInfo openIncrementalStore(long incrementalId) throws BlockStoreException {
		return getBlockInfo(incrementalId);
	}
}
