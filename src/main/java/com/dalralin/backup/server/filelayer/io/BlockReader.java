/*
 * Interface through which a consumer pulls blocks one at a time, checking hasUnread before each
 * readBlock call.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.FileLayerException;

/**
 * Hands out the blocks that were put into a block ring, in order.
 */
public interface BlockReader {
	/**
	 * Fills the caller's Block with the next block, so one Block object can be reused across
	 * calls.
	 */
	void readBlock(Block block) throws FileLayerException, BlockNotFoundException;

	boolean hasUnread();
}
