/*
 * Reads the store header, then every one of its storeBlockCount records in order, and prints one
 * line for each record whose index is in range. Each line holds the index, "compressed" or
 * "stored", the length and the checksum in hex.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.io.InodeReader;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.ServerException;

import java.io.File;

/**
 * Lists the block records begin to end (-1: open) of a block store as stored (index, flags, length,
 * checksum), after the store header when header is set.
 */
public class FlaggedRangeTask extends TestTask {
	private final File store;
	private final long begin;
	private final long end;
	private final boolean header;

	public FlaggedRangeTask(File dir, String name, long begin, long end, boolean header) {
		this.store = new File(dir, name);
		this.begin = begin;
		this.end = end;
		this.header = header;
	}

	@Override
	public void run() throws ServerException {
		BackingFile input = openFile(store, false);
		try {
			InodeReader reader = new InodeReader(input, IO_BUFFER_SIZE);
			// Always read, even without header output, since storeBlockCount comes from it and the
			// records follow it.
			readStoreHeader(reader);
			if (header) {
				System.out.println("block size " + storeBlockSize + ", key mode " + storeMode + ", compression "
						+ storeCompression + ", " + storeBlockCount + " blocks");
			}
			Block record = new Block();
			// Every record is read, even outside the range, because the records can only be read
			// one after another.
			for (long i = 0; i < storeBlockCount; i++) {
				readStoreBlock(reader, record);
				if (inRange(record.index, begin, end)) {
					System.out.println(record.index + "\t" + (record.compressed ? "compressed" : "stored") + "\t"
							+ record.length + "\t" + ByteCodec.toHex(record.checksum));
				}
			}
		} finally {
			// Closed in finally, so the store is closed even when a record read throws.
			close(input);
		}
	}
}
