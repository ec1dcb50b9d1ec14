/*
 * Returns a fixed page count that no setting or input changes.
 */
package com.dalralin.backup.server.filelayer.journal;

/**
 * Size of the data page cache of a partition file layer.
 */
public class JournalCacheSizes {
	private static final int DEFAULT_PAGES = 64;

	public static int cacheSize() {
		return DEFAULT_PAGES;
	}
}
