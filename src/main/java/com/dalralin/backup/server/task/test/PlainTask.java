/*
 * Computes the per-block checksums of a raw image so they can be set beside those a store records.
 * run opens the image read-only and reads each full BLOCK_SIZE block through one FileBlockStore.
 * It reads a shorter last block through a second FileBlockStore, sized to the remainder and based
 * at its offset. print reuses one ChecksumDigest for every block and writes the index, the length
 * and the hex digest on one tab-separated line.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.fs.blocks.FileBlockStore;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.ChecksumDigest;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Lists a plain (unencoded) image block by block with each block's checksum, as the block store records
 * them, to compare an image with a store written from it.
 */
public class PlainTask extends TestTask {
	private static final int BLOCK_SIZE = 4096;

	private final File image;

	public PlainTask(File dir, String name) {
		this.image = new File(dir, name);
	}

	@Override
	public void run() throws ServerException {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(image, "r");
			long length = file.length();
			// Example: a 10000-byte image has 2 full blocks, 0 and 1, followed by a 1808-byte
			// tail.
			long fullBlocks = length / BLOCK_SIZE;
			ChecksumDigest digest = new ChecksumDigest();
			FileBlockStore blocks = new FileBlockStore(file, BLOCK_SIZE);
			for (long i = 0; i < fullBlocks; i++) {
				print(digest, i, blocks.readBlock(i));
			}
			int tail = (int) (length - fullBlocks * BLOCK_SIZE);
			if (tail > 0) {
				// The tail store starts at fullBlocks * BLOCK_SIZE, so its block 0 is the image's
				// partial last block, and the printed index carries on the numbering: block 2 in
				// the 10000-byte example.
				print(digest, fullBlocks, new FileBlockStore(file, tail, fullBlocks * BLOCK_SIZE).readBlock(0L));
			}
			blocks.close();
		} catch (IOException e) {
			throw new FileLayerException("Cannot read " + image, e);
		} finally {
			try {
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {
				// nothing to do: the image is only read
			}
		}
	}

	private static void print(ChecksumDigest digest, long index, byte[] block) {
		// The digest is shared by all blocks, so it is reset first to make each line's checksum
		// cover this block alone.
		digest.reset();
		digest.update(block, 0, block.length);
		System.out.println(index + "\t" + block.length + "\t" + ByteCodec.toHex(digest.digest()));
	}
}
