/*
 * Takes the block size from the layer's index file, and compression and encryption from the
 * layer's set. decode reads a block's stored bytes by borrowing the data page that holds them from
 * the layer's page cache.
 */
package com.dalralin.backup.server.filelayer.config;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.cache.PageCache;
import com.dalralin.backup.server.filelayer.journal.DataPageFile;
import com.dalralin.backup.server.filelayer.journal.IndexedFileLayer;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

/**
 * How the blocks of a partition file layer are stored: their size (the index file's), and the compression and
 * encryption of the layer's set.
 */
public class FileLayerConfig {
	protected final PartitionFileLayer layer;

	public FileLayerConfig(PartitionFileLayer layer) {
		this.layer = layer;
	}

	/**
	 * Every getter reads the layer again on each call, so nothing is cached here.
	 */
	public int getBlockSize() {
		return layer.getIndexFile().getBlockSize();
	}

	public int getCompression() {
		return layer.getBackupSet().getCompressionType();
	}

	public int getEncryption() {
		return layer.getBackupSet().getEncryptionType();
	}

	/**
	 * Reads length stored bytes of the block that data locates (data file, page, slot) into buffer at offset,
	 * from the data page that holds them; checkFlag checks that the record is the entry's.
	 */
	public void decode(BlockData data, EntryVisitor entry, boolean checkFlag, byte[] buffer, int offset, int length)
			throws FileLayerException, DirtyException {
		// Checks the file index before the list lookup.
		BlockData.requireValidIndex(data.fileIndex);
		DataPageFile file = (DataPageFile) layer.getDataFiles().get(data.fileIndex);
		PageCache cache = layer.getBufferCache();
		// Borrows the page from the shared cache, which opens it on first use.
		IndexedFileLayer page = (IndexedFileLayer) cache.get(file, data.pageIndex);
		try {
			page.read(data, entry, checkFlag, buffer, offset, length);
		} finally {
			cache.release(page);
		}
	}

	public void close() {
	}
}
