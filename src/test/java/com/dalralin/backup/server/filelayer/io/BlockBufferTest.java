/*
 * Checks BlockBuffer as a ring of fixed-size blocks. FileChannelBlockReader fills the ring from a
 * channel, readBlock drains it in order until hasUnread is false, and reserveBlock refuses a block
 * once every slot is taken.
 */
package com.dalralin.backup.server.filelayer.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.BlockNotFoundException;

import java.io.ByteArrayInputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlockBufferTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readerCutsTheInputIntoBlocksUntilTheRingIsEmpty() throws Exception {
		java.io.File file = folder.newFile();
		java.nio.file.Files.write(file.toPath(), new byte[10]);
		// The ring holds 3 blocks of 4 bytes, so the 10-byte file fits exactly: blocks of 4, 4 and
		// 2 bytes, and read returns 10.
		BlockBuffer buffer = new BlockBuffer(4, 3, 0);
		FileChannel channel = FileChannel.open(file.toPath());
		FileChannelBlockReader reader = new FileChannelBlockReader(buffer, channel);
		assertEquals(10, reader.read());
		Block block = new Block();
		int[] lengths = { 4, 4, 2 };
		for (int i = 0; i < 3; i++) {
			buffer.readBlock(block);
			assertEquals(i, block.index);
			assertEquals(lengths[i], block.length);
		}
		assertFalse(buffer.hasUnread());
		try {
			// The ring is empty now, so readBlock must throw BlockNotFoundException.
			buffer.readBlock(block);
			fail("read from an empty ring");
		} catch (BlockNotFoundException expected) {
		}
		// The channel is at end of file, so the reader returns -1 instead of a byte count.
		assertEquals(-1, reader.read());
		channel.close();
	}

	@Test(expected = BufferFullException.class)
	public void fullRingRefusesAnotherBlock() throws Exception {
		BlockBuffer buffer = new BlockBuffer(4, 1, 0);
		// The ring has a single slot and nothing is read in between, so this second reservation
		// finds it full.
		buffer.reserveBlock(new Block());
		buffer.reserveBlock(new Block());
	}
}
