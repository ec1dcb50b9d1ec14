/*
 * Always returns 64 pages; no setting changes the value.
 */
package com.dalralin.backup.server.filelayer.block;

/**
 * Size of the record layer cache of a partition's index file.
 */
public class BlockCacheSizes {
	private static final int DEFAULT_PAGES = 64;

	public static int cacheSize() {
		return DEFAULT_PAGES;
	}
}
