/*
 * Counts the records read through a partition session and hands each record's data this session's
 * 6-byte table through store. Callers read with readNext and can then use getInodeCount, getTable
 * or dumpState, which logs the count at debug level. closeQuietly only calls close.
 */
package com.dalralin.backup.server.filelayer.block;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.partition.PartitionSession;

import org.apache.log4j.Logger;

/**
 * The session that the file list worker reads the block records of a recovery point through; it counts the
 * records read and keeps the last data record for its debug log.
 */
public class InodeWriter extends PartitionSession {
	private static Logger log = Logger.getLogger(InodeWriter.class.getName());

	private long inodeCount;
	private final byte[] table = new byte[6];

	public InodeWriter(PartitionFileLayer layer) {
		super(layer);
	}

	/**
	 * Asks the parent session for the record first, so a read that throws is neither counted nor
	 * stored. Every read that returns is counted, whether or not it reports the entry as used.
	 */
	@Override
	public boolean readNext(EntryVisitor entry, ChainNode node, BlockData data)
			throws FileLayerException, DirtyException, CorruptBlockException {
		boolean used = super.readNext(entry, node, data);
		inodeCount++;
		// Reuses the same array on each read. Whatever store leaves in it replaces the previous
		// record's bytes.
		data.store(table);
		return used;
	}

	public long getInodeCount() {
		return inodeCount;
	}

	/**
	 * Returns the live array rather than a copy, so the next readNext overwrites what a caller
	 * holds.
	 */
	public byte[] getTable() {
		return table;
	}

	public void dumpState() {
		log.debug(inodeCount + " block records read");
	}

	public void closeQuietly() {
		close();
	}
}
