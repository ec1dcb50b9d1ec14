/*
 * Shares open pages between callers of one safe, keyed by the owning file object together with the
 * page index. Each page has a user count: loading or getting a page adds one, and releasing
 * subtracts one. After every release, unused pages beyond capacity are saved and dropped, least
 * recently used first. Every load must be matched by a release, or the page is never evicted.
 */
package com.dalralin.backup.server.filelayer.cache;

import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.block.BlockFile;
import com.dalralin.backup.server.filelayer.block.RecordLayer;
import com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the open pages (record layers) of one safe's storage files. A page that is in use stays; of the
 * pages that were released, the least recently used is saved and dropped when more than capacity are kept.
 */
public class BlockCache {
	protected final DiskSafeIdentity key;
	private final int capacity;
	/**
	 * Setting access order to true makes both get and put move an entry to the end, so iteration
	 * runs from the least recently used page to the most recent.
	 */
	private final LinkedHashMap pages = new LinkedHashMap(16, 0.75f, true);
	/**
	 * Uses the same keys as pages. A count of zero or below means the page is kept only for reuse.
	 */
	private final Map users = new HashMap();

	public BlockCache(DiskSafeIdentity key, int capacity) {
		this.key = key;
		this.capacity = capacity;
	}

	/** The record layer of page index of the index file, opened once and shared. */
	public synchronized AbstractFileLayer loadBlock(BlockFile owner, int index) throws FileLayerException, DirtyException {
		// Keys are two-element lists, compared element by element, so a later call with an equal
		// owner and index finds the same page.
		List pageKey = pageKey(owner, index);
		RecordLayer layer = (RecordLayer) cached(pageKey);
		if (layer == null) {
			layer = new RecordLayer();
			// Passes the owner's block size as the layer's block count, then opens the layer at
			// the version of the index page that is read for this safe.
			layer.setBlockCount(owner.getBlockSize());
			layer.open(owner, owner.readVersion(key, index));
		}
		return use(pageKey, layer);
	}

	public synchronized void releaseBlock(AbstractFileLayer layer) throws FileLayerException {
		for (Iterator itr = pages.entrySet().iterator(); itr.hasNext();) {
			Map.Entry entry = (Map.Entry) itr.next();
			// Matches by identity. A layer that is not cached changes no count, but trim still
			// runs.
			if (entry.getValue() == layer) {
				int count = ((Integer) users.get(entry.getKey())).intValue() - 1;
				users.put(entry.getKey(), Integer.valueOf(count));
				break;
			}
		}
		trim();
	}

	protected List pageKey(Object owner, int index) {
		List pageKey = new ArrayList(2);
		pageKey.add(owner);
		pageKey.add(Integer.valueOf(index));
		return pageKey;
	}

	protected AbstractFileLayer cached(List pageKey) {
		return (AbstractFileLayer) pages.get(pageKey);
	}

	protected AbstractFileLayer use(List pageKey, AbstractFileLayer layer) {
		pages.put(pageKey, layer);
		Integer count = (Integer) users.get(pageKey);
		users.put(pageKey, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
		return layer;
	}

	private void trim() throws FileLayerException {
		int unused = 0;
		for (Iterator itr = users.values().iterator(); itr.hasNext();) {
			if (((Integer) itr.next()).intValue() <= 0) {
				unused++;
			}
		}
		// Iterates oldest first and stops once the number of unused pages is at most capacity.
		// Example: capacity 2 with 3 unused pages saves and drops only the least recently used of
		// them.
		for (Iterator itr = pages.entrySet().iterator(); itr.hasNext() && unused > capacity;) {
			Map.Entry entry = (Map.Entry) itr.next();
			// Skips pages still in use, so a busy page is never dropped, however old it is.
			if (((Integer) users.get(entry.getKey())).intValue() <= 0) {
				((AbstractFileLayer) entry.getValue()).save();
				users.remove(entry.getKey());
				itr.remove();
				unused--;
			}
		}
	}

	/** Saves and drops every page. */
	public synchronized void close() throws FileLayerException {
		// Saves only dirty pages here, unlike trim, which saves every page it drops. The finally
		// clears both maps even if a save throws, so pages after the failing one are dropped
		// without being saved.
		try {
			for (Iterator itr = pages.values().iterator(); itr.hasNext();) {
				AbstractFileLayer layer = (AbstractFileLayer) itr.next();
				if (layer.isDirty()) {
					layer.save();
				}
			}
		} finally {
			pages.clear();
			users.clear();
		}
	}
}
