/*
 * Treats every block from 0 to blockCount - 1 as used: with 3 blocks, successive calls starting
 * from -1 give 0, 1, 2, then -1.
 */
package com.dalralin.backup.server.fs;

/**
 * Walks the blocks that a file system uses, in order.
 */
public class BlockTreeWalker {
	private final long blockCount;

	public BlockTreeWalker(long blockCount) {
		this.blockCount = blockCount;
	}

	/** The used block after previous (-1 for the first), or -1 after the last. */
	public long nextBlock(long previous) {
		return previous + 1 < blockCount ? previous + 1 : -1L;
	}
}
