/*
 * Takes a backup's blocks one at a time, then either commits or drops them on close.
 */
package com.dalralin.backup.server.filelayer.blockstore;

/**
 * The blocks of one backup being written to a block store.
 */
public interface BlockHandle {
	void writeBlock(BlockData data) throws BlockStoreException;

	/** Commits the written blocks when ok, else drops them. */
	void close(boolean ok) throws BlockStoreException;
}
