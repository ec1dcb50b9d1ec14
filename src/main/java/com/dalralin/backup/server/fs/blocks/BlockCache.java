/*
 * An access-ordered LinkedHashMap keeps blocks in least-recently-used order. removeEldestEntry
 * drops the oldest block once the block count times the block size exceeds the byte budget. All
 * access is synchronized on the cache.
 */
package com.dalralin.backup.server.fs.blocks;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used blocks, up to a number of bytes; a new block size empties it.
 */
public class BlockCache {
	private final long cacheBytes;
	private int blockSize;
	private LinkedHashMap<Long, Object> blocks;

	public BlockCache(int blockSize, long cacheBytes) {
		this.cacheBytes = cacheBytes;
		this.blockSize = blockSize;
		this.blocks = new LinkedHashMap<Long, Object>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Long, Object> eldest) {
				// Checked after each insert: with 4096-byte blocks and 16384 bytes allowed, a
				// fifth block gives 20480 > 16384 and evicts the eldest, leaving four.
				return (long) size() * BlockCache.this.blockSize > BlockCache.this.cacheBytes;
			}
		};
	}

	public synchronized void setBlockSize(int size) {
		// The cache is cleared first because the budget counts every block at the current size, so
		// blocks of the old size would be counted wrongly.
		blocks.clear();
		blockSize = size;
	}

	public synchronized Object get(long blockNumber) {
		return blocks.get(Long.valueOf(blockNumber));
	}

	public synchronized void put(long blockNumber, Object block) {
		blocks.put(Long.valueOf(blockNumber), block);
	}

	public synchronized void close() throws Exception {
		blocks.clear();
	}
}
