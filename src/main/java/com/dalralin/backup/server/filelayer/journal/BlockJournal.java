/*
 * Queues index-file offsets during a rollback and releases each one on close. Each offset is split
 * into a page and an entry within it. The page's record layer is loaded at its stored version, the
 * entry is freed and saved, and the page's new used count is noted in the change journal. Both
 * lists are then cleared, and the index file is committed once after all pages.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.block.BlockFile;
import com.dalralin.backup.server.filelayer.block.ChangeJournal;
import com.dalralin.backup.server.filelayer.block.RecordLayer;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the block records that a rollback removes (the record's data and the device block it was read
 * for); close frees their slots in the index file and notes the changed pages in its change journal.
 */
public class BlockJournal {
	private final PartitionFileLayer layer;
	/**
	 * Kept in step with offsets; close only clears it.
	 */
	private final List blocks = new ArrayList();
	private final List offsets = new ArrayList();

	public BlockJournal(PartitionFileLayer layer) {
		this.layer = layer;
	}

	public void record(BlockData block, long offset) {
		blocks.add(block);
		offsets.add(Long.valueOf(offset));
	}

	public void close() throws FileLayerException, DirtyException {
		BlockFile indexFile = layer.getIndexFile();
		ChangeJournal journal = indexFile.getChangeJournal();
		int entries = indexFile.getBlockSize();
		for (Iterator itr = offsets.iterator(); itr.hasNext();) {
			long offset = ((Long) itr.next()).longValue();
			// Example: with 512 entries a page, offset 1300 gives page 2 and entry 276.
			long page = offset / entries;
			// A fresh layer is made for each offset, so two offsets on one page load and save that
			// page twice.
			RecordLayer records = new RecordLayer();
			records.setBlockCount(entries);
			records.open(indexFile, indexFile.readVersion(layer.getKey(), page));
			records.freeBlock(new EntryVisitor(page, (int) (offset % entries)));
			records.save();
			journal.addRange(page, records.getUsedCount());
		}
		blocks.clear();
		offsets.clear();
		indexFile.commit();
	}
}
