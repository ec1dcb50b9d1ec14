/*
 * Keeps only a reference to the layer and holds nothing between reads. Each read gets the layer's
 * page cache and loads the record-layer page of the index file named by the entry's owner field.
 * It then lets that page fill the node and data, and releases the page before returning.
 */
package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.block.ChainNode;
import com.dalralin.backup.server.filelayer.block.RecordLayer;
import com.dalralin.backup.server.filelayer.cache.PageCache;

/**
 * A reader's session on an open partition file layer: reads the block record that an index entry names from
 * the record layer (page) of the index file that owns it.
 */
public class PartitionSession {
	private final PartitionFileLayer layer;

	public PartitionSession(PartitionFileLayer layer) {
		this.layer = layer;
	}

	/** Reads the node and data record of the entry's block; false when the slot is free. */
	public boolean readNext(EntryVisitor entry, ChainNode node, BlockData data)
			throws FileLayerException, DirtyException, CorruptBlockException {
		PageCache cache = layer.getBlockCache();
		// The owner value is cast to int for the cache's page number, so page numbers must fit in
		// an int.
		RecordLayer page = (RecordLayer) cache.loadBlock(layer.getIndexFile(), (int) entry.owner);
		try {
			return page.readBlock(entry, node, data);
		} finally {
			cache.releaseBlock(page);
		}
	}

	public boolean readBlock(EntryVisitor entry, ChainNode node, BlockData data)
			throws FileLayerException, DirtyException, CorruptBlockException {
		// Both method names reach the same code path.
		return readNext(entry, node, data);
	}

	/** The session holds no page between reads, so there is nothing to give back. */
	public void close() {
	}
}
