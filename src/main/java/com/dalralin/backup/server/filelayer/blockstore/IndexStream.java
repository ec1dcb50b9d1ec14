/*
 * Presents a stored backup as blocks of an adjustable size by joining consecutive stored blocks.
 * Block read failures are rethrown as IOException with the original as cause.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.fs.blocks.BlockStore;

import java.io.IOException;

/**
 * The blocks of one stored backup as a file system reads them: in the store's block size, or in a whole
 * multiple of it.
 */
public class IndexStream implements BlockStore {
	private final BlockInfo snapshot;
	/**
	 * Starts out as the stored size. setBlockSize may change it only to a whole multiple of that
	 * size, or readBlock throws.
	 */
	private int blockSize;

	public IndexStream(BlockInfo snapshot) {
		this.snapshot = snapshot;
		this.blockSize = snapshot.getBlockSize();
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int size) {
		blockSize = size;
	}

	public byte[] readBlock(long blockNumber) throws IOException {
		int baseSize = snapshot.getBlockSize();
		if (blockSize % baseSize != 0) {
			throw new IOException("Block size " + blockSize + " is not a multiple of the stored " + baseSize);
		}
		// Example: stored blocks of 4096 bytes and a size of 16384 give count 4, so block 3 is
		// built from stored blocks 12 to 15.
		int count = blockSize / baseSize;
		byte[] out = new byte[blockSize];
		try {
			for (int i = 0; i < count; i++) {
				byte[] base = snapshot.readBlock(blockNumber * count + i);
				// Copies at most baseSize bytes of each stored block. A shorter block leaves the
				// rest of its slot as zeros from the new array.
				System.arraycopy(base, 0, out, i * baseSize, Math.min(base.length, baseSize));
			}
		} catch (BlockStoreException e) {
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
		return out;
	}

	public void close() {
		snapshot.close();
	}
}
