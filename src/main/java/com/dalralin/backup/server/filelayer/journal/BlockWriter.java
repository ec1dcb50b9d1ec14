/*
 * Adds a running count and a last-record snapshot to JournalWriter's decode. Each decoded block
 * bumps the counter and stores its data into a fixed 6-byte buffer, overwriting the previous one.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

import org.apache.log4j.Logger;

/**
 * The storage settings that the file list worker decodes the blocks of a recovery point with; it counts the
 * blocks decoded and keeps the last data record for its debug log.
 */
public class BlockWriter extends JournalWriter {
	private static Logger log = Logger.getLogger(BlockWriter.class.getName());

	private long blockCount;
	/**
	 * Reused for every block, so it holds only the most recent record; getBuffer returns this same
	 * array.
	 */
	private final byte[] buffer = new byte[6];

	public BlockWriter(PartitionFileLayer layer) {
		super(layer);
	}

	@Override
	public void decode(BlockData data, EntryVisitor entry, boolean hasIv, byte[] iv, int sequence, int length)
			throws FileLayerException, DirtyException {
		// Counting follows the decode, so a block whose decode throws is not counted.
		super.decode(data, entry, hasIv, iv, sequence, length);
		blockCount++;
		data.store(buffer);
	}

	public long getBlockCount() {
		return blockCount;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void dumpState() {
		log.debug(blockCount + " blocks decoded");
	}

	public void closeQuietly() {
		close();
	}
}
