/*
 * Checks part of a store without writing anything. run passes a null key and a null output to
 * decodeStore along with the begin and end bounds, so blocks are read, decoded and
 * checksum-verified but never stored. It then prints how many fell in the range.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.util.ServerException;

import java.io.File;

/**
 * Reads and checks the blocks begin to end (-1: open) of an unencrypted block store, writing nothing.
 */
public class RangeTask extends TestTask {
	private final int poolBlocks;
	private final File store;
	private final long begin;
	private final long end;

	public RangeTask(int poolBlocks, File dir, String name, long begin, long end) {
		this.poolBlocks = poolBlocks;
		this.store = new File(dir, name);
		this.begin = begin;
		this.end = end;
	}

	@Override
	public void run() throws ServerException {
		// Because the key is null, decodeStore refuses any store whose header mode is 1.
		long blocks = decodeStore(store, poolBlocks, null, begin, end, null);
		System.out.println(blocks + " blocks read and checked from " + store);
	}
}
