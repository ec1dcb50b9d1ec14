/*
 * Gives one handle of a JdbcBlockStore both the write side (BlockHandle) and the read side
 * (BlockInfo). Every call goes to the store, keyed by handleId. Block counts and creation time are
 * fixed when the handle is made.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One handle of a JDBC block store: the blocks of one backup, written through it or read back. A handle that
 * getBlockInfo gave out holds the read lock of the handle until it is closed.
 */
public class JdbcBlockHandle implements BlockHandle, BlockInfo {
	private final JdbcBlockStore store;
	private final long handleId;
	private final long blockCount;
	private final CompressionType compressionType;
	private final Date created;

	public JdbcBlockHandle(JdbcBlockStore store, long handleId, long blockCount, CompressionType compressionType,
			Date created) {
		this.store = store;
		this.handleId = handleId;
		this.blockCount = blockCount;
		this.compressionType = compressionType;
		this.created = created;
	}

	public void writeBlock(BlockData data) throws BlockStoreException {
		// Writes under this handle's id, inside the store's current transaction.
		store.putBlock(handleId, data);
	}

	/**
	 * Commits or rolls back the store's whole transaction, which includes any other work pending
	 * on the store, not only this handle's blocks.
	 */
	public void close(boolean ok) throws BlockStoreException {
		if (ok) {
			store.commitTransaction();
		} else {
			store.rollbackTransaction();
		}
	}

	public long getBlockCount() {
		return blockCount;
	}

	public int getBlockSize() {
		return store.getBlockSize();
	}

	/** The block's bytes; a block that the backup did not store reads as zeros. */
	public byte[] readBlock(long blockNumber) throws BlockStoreException {
		byte[] data = store.getBlockData(handleId, blockNumber);
		// A missing row yields a zero-filled array of the store's block size, so readers never get
		// null.
		return data != null ? data : new byte[getBlockSize()];
	}

	public void refresh() throws BlockStoreException {
		// Rolling back ends the open read transaction. Any uncommitted writes on the store's
		// connection are dropped as well.
		store.rollbackTransaction();
	}

	public void close() {
		ReentrantReadWriteLock lock = store.getBlockLock(handleId);
		// The hold count belongs to the current thread, so only a thread that holds the read lock
		// releases it, and closing twice does not unlock twice.
		if (lock.getReadHoldCount() > 0) {
			lock.readLock().unlock();
		}
	}
}
