/*
 * Opens the partition layer on construction and answers which records the index holds for one
 * device block and one incremental. One RecordLayer is reused for every page and reloaded only
 * when a block falls on another page. close saves that page if it is dirty but leaves the index
 * and the layer open.
 */
package com.dalralin.backup.server.filelayer.block;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

import java.util.Map;

/**
 * Reads the block records of a partition's index file by device block: block n is slot n % entries of
 * record layer n / entries, and the chain from that slot holds the block's versions.
 */
public class BlockIndexReader {
	private final PartitionFileLayer layer;
	private final BlockFile indexFile;
	private RecordLayer page;
	private long pageIndex = -1L;

	public BlockIndexReader(PartitionFileLayer layer) throws FileLayerException, DirtyException {
		this.layer = layer;
		layer.open();
		this.indexFile = layer.getIndexFile();
	}

	public BlockIndexReader getHeader() {
		return this;
	}

	/** The device blocks that the index covers. */
	public long getBlockCount() {
		// Pages times records per page, computed in long so the product cannot overflow an int: 10
		// pages of 128 records cover 1280 blocks.
		return (long) indexFile.getPageCount() * getEntriesPerBlock();
	}

	public int getEntriesPerBlock() {
		return indexFile.getBlockSize();
	}

	/**
	 * Puts the records of device block n that the incremental wrote into found (node to data) and
	 * returns how many there were.
	 */
	public long findBlocks(long n, long incrementalID, Map found) throws FileLayerException, DirtyException {
		// With 128 records per page, block 300 is on page 2 at slot 44.
		long page = n / getEntriesPerBlock();
		if (page != pageIndex) {
			page = loadPage(page);
		}
		int slot = (int) (n % getEntriesPerBlock());
		long count = 0;
		// The walk ends at 65535, the no-next value of a ChainNode, at a slot past the page, or
		// when readBlock returns false.
		while (slot != 65535 && slot < getEntriesPerBlock()) {
			ChainNode node = new ChainNode();
			BlockData data = new BlockData();
			try {
				if (!this.page.readBlock(new EntryVisitor(page, slot), node, data)) {
					break;
				}
			} catch (CorruptBlockException e) {
				throw new FileLayerException("Corrupt record in chain of block " + n, e);
			}
			// Only used records written by incrementalID are kept, but the others are still
			// followed through their next slot.
			if (node.isUsed() && node.getRevision() == incrementalID) {
				// The node records its device block. Each node is a new object, so every match is
				// a separate key in found.
				node.setOffset(n);
				found.put(node, data);
				count++;
			}
			slot = node.getNext();
		}
		return count;
	}

	private long loadPage(long index) throws FileLayerException, DirtyException {
		if (page == null) {
			page = new RecordLayer();
			// Sized once with the records per page of the index.
			page.setBlockCount(indexFile.getBlockSize());
		}
		// readVersion throws for a page past the index's page count, and pageIndex changes only
		// after open returns.
		page.open(indexFile, indexFile.readVersion(layer.getKey(), index));
		pageIndex = index;
		return index;
	}

	public void close() throws FileLayerException {
		if (page != null && page.isDirty()) {
			page.save();
		}
		page = null;
	}
}
