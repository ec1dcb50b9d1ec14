/*
 * Tests CheckedFileList, which records the directories chosen by inode number for one set,
 * incremental and partition, and its walk over a directory tree. Files keeps a small tree in
 * memory behind FsSession. The walk helper starts at the root with a CheckedDirectory of id −1,
 * whose all-checked flag follows getDirState(−1). It then calls getNextChecked until it returns
 * null, recording each result as "dir" or "file" with its path. addDirStates takes the checked ids
 * first and the excluded ids second.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.fs.DirectoryListing;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.backup.server.fs.FsSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** The walk that turns the directories checked in the file browser into the paths of an archive. */
public class CheckedFileListTest {

	/** A recovery point's files held in memory: inode number to its mode and its entries. */
	static class Files extends FsSession {
		/**
		 * Holds only the type bits for each inode; toFileStat adds the permission bits.
		 */
		final Map<Long, Integer> modes = new HashMap<Long, Integer>();
		/**
		 * Only directories get a map of entries. Each is a TreeMap, so a directory's names are
		 * listed in sorted order, and the walks below come out in that order.
		 */
		final Map<Long, Map<String, FsInode>> entries = new HashMap<Long, Map<String, FsInode>>();

		Files() {
			super(null, null, null, null);
		}

		FsInode add(long parent, String name, long number, int mode) {
			FsInode inode = inode(number);
			modes.put(number, mode);
			// Parent 0 marks the root, which has no entry of its own. Any other parent must
			// already have been added as a directory, or entries.get returns null and put throws.
			if (parent != 0) {
				entries.get(parent).put(name, inode);
			}
			// 0x4000 is the directory type bits; 0x8000, used below, is a regular file.
			if (mode == 0x4000) {
				entries.put(number, new TreeMap<String, FsInode>());
			}
			return inode;
		}

		static FsInode inode(final long number) {
			return new FsInode() {
				public long getInodeNumber() {
					return number;
				}
			};
		}

		@Override
		public DirectoryListing getDirectory(final FsInode node) {
			return new DirectoryListing() {
				public Map getEntries() {
					// Returns null for any inode that was not added as a directory.
					return entries.get(node.getInodeNumber());
				}
			};
		}

		@Override
		public FileStat toFileStat(final FsInode node) {
			return new FileStat() {
				public int getMode() {
					// The mode combines the stored type bits with 0644 permissions by a bitwise
					// OR.
					return modes.get(node.getInodeNumber()) | 0644;
				}

				public long getUid() {
					return 0;
				}

				public long getGid() {
					return 0;
				}

				public long getSize() {
					return 0;
				}

				public long getModTime() {
					return 0;
				}

				public long getInodeNumber() {
					return node.getInodeNumber();
				}

				public long getAccessTime() {
					return 0;
				}
			};
		}
	}

	private static List<String> walk(CheckedFileList list, Files files, FsInode root) throws Exception {
		// Id −1 stands for the root in the dir states, as aWholeRootGivesEveryTopEntry shows by
		// checking −1.
		CheckedDirectory start = new CheckedDirectory(Long.valueOf(-1L));
		start.setPath("");
		start.setInodePtr(root);
		// A state of 1 is taken to mean fully checked, so the walk starts with every root file
		// checked only when the root itself was checked.
		start.setAllFilesChecked(list.getDirState(-1L) == 1);
		list.setDiskSafeFileReader(files);
		list.setCurrentDirectory(start);
		List<String> found = new ArrayList<String>();
		for (CheckedFile file = list.getNextChecked(); file != null; file = list.getNextChecked()) {
			found.add((file instanceof CheckedDirectory ? "dir " : "file ") + file.getPath());
		}
		return found;
	}

	private static Files tree() {
		Files files = new Files();
		// The root is 2. It holds etc (10) with one file, home (20) with a nested directory that
		// holds one file, and the file vmlinuz (30).
		files.add(0, "", 2, 0x4000);
		files.add(2, "etc", 10, 0x4000);
		files.add(10, "hosts", 11, 0x8000);
		files.add(2, "home", 20, 0x4000);
		files.add(20, "joe", 21, 0x4000);
		files.add(21, "notes.txt", 22, 0x8000);
		files.add(2, "vmlinuz", 30, 0x8000);
		return files;
	}

	@Test
	public void checkedDirectoriesAreTakenWholeAndUncheckedOnesSkipped() throws Exception {
		Files files = tree();
		CheckedFileList list = new CheckedFileList(7, 3, "/dev/sda1");
		// Only inode 10 is checked. The walk returns "dir etc" alone and does not list the file
		// inside it, because the directory is taken whole.
		list.addDirStates(new Long[] { Long.valueOf(10) }, new Long[0]);

		assertTrue(list.hasAnyChecked());
		assertEquals(java.util.Arrays.asList("dir etc"), walk(list, files, Files.inode(2)));
		assertTrue(list.isDirCheckedFull(10));
		assertFalse(list.isDirCheckedFull(20));
	}

	@Test
	public void aWholeRootGivesEveryTopEntry() throws Exception {
		Files files = tree();
		CheckedFileList list = new CheckedFileList(7, 3, "/dev/sda1");
		list.addDirStates(new Long[] { Long.valueOf(-1L) }, new Long[0]);

		// With the root checked, each top entry comes once in name order, and nothing below them
		// is listed.
		assertEquals(java.util.Arrays.asList("dir etc", "dir home", "file vmlinuz"), walk(list, files, Files.inode(2)));
	}

	@Test
	public void anExcludedDirectoryIsNoLongerChecked() throws Exception {
		CheckedFileList list = new CheckedFileList(7, 3, "/dev/sda1");
		list.addDirStates(new Long[] { Long.valueOf(10) }, new Long[0]);
		// Excluding 10 after checking it leaves its state at 0 and nothing checked at all.
		list.addDirStates(new Long[0], new Long[] { Long.valueOf(10) });
		assertFalse(list.hasAnyChecked());
		assertEquals(0, list.getDirState(10));
	}

	@Test
	public void anotherRecoveryPointEmptiesTheList() throws Exception {
		CheckedFileList list = new CheckedFileList(7, 3, "/dev/sda1");
		list.addDirStates(new Long[] { Long.valueOf(10) }, new Long[0]);
		assertTrue(list.isSameList(7, 3, "/dev/sda1"));
		// isSameList compares all three keys, so a different incremental, 4, is a different list.
		// reset to that key empties the list.
		assertFalse(list.isSameList(7, 4, "/dev/sda1"));
		list.reset(7, 4, "/dev/sda1");
		assertFalse(list.hasAnyChecked());
	}
}
