/*
 * Checks that FileList.create writes a 28-byte header onto an empty backing file and charges those
 * bytes to the QuotaTracker. It also checks that a file holding data is not created over and that
 * writeFile refuses a list that was never created. Stat gives fixed mode, size and inode number
 * values as both a FileStat and an FsInode.
 */
package com.dalralin.backup.server.filelayer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsInode;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileListTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The list of set 7, incremental 3: its header is written and counted; an entry stops on the unnamed charset. */
	@Test
	public void createWritesTheHeaderAndAnEntryStopsOnTheHiddenCharset() throws Exception {
		File file = folder.newFile();
		BackingFile backing = new BackingFile(file, "rw", false);
		FileList list = new FileList(backing);
		// This is a one-element array because the anonymous tracker can only capture a final
		// local, yet it must add to the count.
		final long[] usage = new long[1];
		QuotaTracker quota = new QuotaTracker() {
			public synchronized void addUsage(long bytes) {
				usage[0] += bytes;
			}
		};
		list.create(7L, 3L, quota);
		// The header is 28 bytes, and the tracker is charged exactly that many.
		assertEquals(28L, file.length());
		assertEquals(28L, usage[0]);
		// The fields are read in order: two 4-byte values, a short, an int, a short, the set 7,
		// the incremental 3 and a last 4-byte value. That is 4+4+2+4+2+4+4+4 = 28 bytes, matching
		// the file length. The 4-byte values are masked with 0xFFFFFFFFL so they compare as
		// unsigned numbers.
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			assertEquals(3874286835L, in.readInt() & 0xFFFFFFFFL);
			assertEquals(3874285288L, in.readInt() & 0xFFFFFFFFL);
			assertEquals(14, in.readShort());
			assertEquals(131072, in.readInt());
			// This short is read only to step past it; its value is not checked.
			in.readShort();
			assertEquals(7, in.readInt());
			assertEquals(3, in.readInt());
			assertEquals(3974558708L, in.readInt() & 0xFFFFFFFFL);
		} finally {
			in.close();
		}
		ListFile entry = new ListFile();
		entry.copyFromInode(32768, "a", new Stat(), new Stat());
		try {
			list.writeFile(entry);
			fail("the name charset is hidden");
		} catch (FileLayerException expected) {
		}
		backing.close();
	}

	@Test(expected = FileLayerException.class)
	public void aFileWithDataIsNotCreatedOver() throws Exception {
		File file = folder.newFile();
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		// A single byte is enough to make the file non-empty, so create refuses it.
		out.write(1);
		out.close();
		new FileList(new BackingFile(file, "rw", false)).create(1L, 1L, null);
	}

	@Test(expected = FileLayerException.class)
	public void aListIsNotWrittenBeforeItIsCreated() throws Exception {
		new FileList(new BackingFile(folder.newFile(), "rw", false)).writeFile(new ListFile());
	}

	private static class Stat implements FileStat, FsInode {
		public int getMode() {
			// This is an octal literal: the regular-file type bits with permissions 644.
			return 0100644;
		}

		public long getUid() {
			return 0;
		}

		public long getGid() {
			return 0;
		}

		public long getSize() {
			return 1;
		}

		public long getModTime() {
			return 0;
		}

		public long getInodeNumber() {
			return 12;
		}

		public long getAccessTime() {
			return 0;
		}
	}
}
