/*
 * Tests three pieces of file system support. openFileSystem refuses a snapshot in which no format
 * is detected. FileSystemV1 splits paths without producing empty parts. IndexStream reads a
 * BlockInfo in blocks whose size must be a whole multiple of the snapshot's own block size.
 * Snapshot gives 4 blocks, each a copy of one byte array with the block number added to its first
 * byte.
 */
package com.dalralin.backup.server.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.blockstore.BlockInfo;
import com.dalralin.backup.server.filelayer.blockstore.IndexStream;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class BaseFileSystemTest {

	/**
	 * Detection reads the 116-byte file header of the first block in each format in turn; the header's tag is
	 * read in a hidden charset, so no format accepts it and the snapshot is refused (FileHeader.parseHeader).
	 */
	@Test(expected = FsException.class)
	public void noFormatIsDetectedWhileTheHeaderCharsetIsHidden() throws Exception {
		byte[] block = new byte[512];
		block[73] = 1;
		BaseFileSystem.openFileSystem(new Snapshot(block));
	}

	@Test
	public void pathsSplitOnTheSeparatorWithoutEmptyParts() {
		// The leading, doubled and trailing separators in "/etc//passwd/" produce no empty parts.
		List parts = new com.dalralin.backup.server.fs.v1.FileSystemV1().splitPathList("/etc//passwd/");
		assertEquals(2, parts.size());
		assertEquals("etc", parts.get(0));
		assertEquals("passwd", parts.get(1));
	}

	@Test
	public void aSnapshotIsReadInWholeMultiplesOfItsBlocks() throws Exception {
		IndexStream stream = new IndexStream(new Snapshot(new byte[] { 1, 2, 3, 4 }));
		stream.setBlockSize(8);
		// An 8-byte stream block spans two 4-byte snapshot blocks, so block 1 is snapshot blocks 2
		// and 3. Its byte 0 is 1 + 2 = 3, and its byte 4 is 1 + 3 = 4.
		byte[] block = stream.readBlock(1);
		assertEquals(8, block.length);
		assertEquals(3, block[0]);
		assertEquals(4, block[4]);
		stream.setBlockSize(6);
		try {
			// 6 is not a whole multiple of the snapshot's 4-byte blocks, so readBlock throws
			// IOException.
			stream.readBlock(0);
			fail("6 is not a multiple of 4");
		} catch (IOException expected) {
		}
	}

	/** A snapshot whose block n is the given block with n added to its first byte. */
	private static class Snapshot implements BlockInfo {
		private final byte[] block;

		Snapshot(byte[] block) {
			this.block = block;
		}

		public long getBlockCount() {
			return 4;
		}

		public int getBlockSize() {
			return block.length;
		}

		public byte[] readBlock(long blockNumber) {
			// The block is cloned so that adding to the first byte never changes the stored array.
			// The added value wraps within a byte.
			byte[] copy = block.clone();
			copy[0] += (byte) blockNumber;
			return copy;
		}

		public void refresh() {
		}

		public void close() {
		}
	}
}
