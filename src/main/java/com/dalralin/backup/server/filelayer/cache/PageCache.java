/*
 * Caches the data pages of a partition's data files in the same page map, counts and capacity that
 * BlockCache uses for record layers. Keys are made from different owner objects, so the two kinds
 * of page do not collide.
 */
package com.dalralin.backup.server.filelayer.cache;

import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.journal.DataPageFile;
import com.dalralin.backup.server.filelayer.journal.IndexedFileLayer;
import com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity;

import java.util.List;

/**
 * The page cache of a partition file layer: record layers of its index file and data pages of its data
 * files. cacheSize and pageSize give the memory that the cached pages take.
 */
public class PageCache extends BlockCache {
	/**
	 * Used only by toString, to describe the cache.
	 */
	private final int cacheSize;
	private final int pageSize;

	public PageCache(DiskSafeIdentity key, int cacheSize, int pageSize, int capacity) {
		super(key, capacity);
		this.cacheSize = cacheSize;
		this.pageSize = pageSize;
	}

	/** The data page index of file, opened once and shared. */
	public synchronized AbstractFileLayer get(DataPageFile file, int index) throws FileLayerException, DirtyException {
		// Opens the page once, sized from the file's page size and capacity and at the version
		// read for this safe. Later calls reuse it and add a user.
		List pageKey = pageKey(file, index);
		IndexedFileLayer page = (IndexedFileLayer) cached(pageKey);
		if (page == null) {
			page = new IndexedFileLayer();
			page.init(file.getPageSize(), file.getPageCapacity());
			page.open(file, file.readVersion(key, index));
		}
		return use(pageKey, page);
	}

	/**
	 * Requires an object that get returned. Other types fail the cast, and the release can drop
	 * the least recently used unused pages.
	 */
	public synchronized void release(Object page) throws FileLayerException {
		releaseBlock((AbstractFileLayer) page);
	}

	@Override
	public String toString() {
		return "cache of " + key + ": " + cacheSize + " pages of " + pageSize + " bytes";
	}
}
