/*
 * Builds the browser's file grid for a recovery point from a small inode tree held in two maps,
 * then checks the order, cells and links of the resulting rows. MemoryFileSystem answers the
 * FileSystem calls these tests rely on: getRoot gives inode 2, and toNodeId turns an inode into a
 * FileStat from the stats map. getNodeObject returns a DirectoryListing for any inode that has an
 * entries map and a plain FileEntry for the rest. MemoryGridBuilder installs that file system and
 * makes open and close do nothing. Rows are read by cell index: 2 is the name, 5 the mode string
 * and 8 the inode number.
 */
package com.dalralin.backup.server.web.browser.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.DirectoryListing;
import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.backup.server.fs.FsRecord;
import com.dalralin.backup.server.fs.blocks.BlockStore;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.browser.BrowserLink;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.GridRow;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** The file grid of a recovery point, built over a file system held in memory. */
public class FileGridBuilderTest {

	/** Inode number to mode, size and, for a directory, its entries. */
	static class MemoryFileSystem implements FileSystem {
		/**
		 * Each value is a two-slot array: slot 0 holds the mode bits and slot 1 the size.
		 */
		final Map<Long, long[]> stats = new HashMap<Long, long[]>();
		/**
		 * Only directories have a key here, each mapping entry names to child inodes;
		 * getNodeObject uses the presence of a key to decide between a listing and a plain entry.
		 */
		final Map<Long, Map<String, FsInode>> entries = new HashMap<Long, Map<String, FsInode>>();

		/**
		 * Records an inode's mode and size, links it under its parent, and gives it an entries map
		 * of its own when the mode is a directory. Parents must be added first: a parent of 0
		 * marks the root, and for any other parent, entries.get returns null if it has not been
		 * added, so the put fails.
		 */
		FsInode add(long parent, String name, long number, int mode, long size) {
			FsInode inode = inode(number);
			stats.put(number, new long[] { mode, size });
			if (parent != 0) {
				entries.get(parent).put(name, inode);
			}
			// 0xF000 masks the file-type bits and 0x4000 is the directory type, so 040755 passes
			// and 0100644, a regular file, does not.
			if ((mode & 0xF000) == 0x4000) {
				// A TreeMap keeps a directory's entries sorted by name, so the listing order does
				// not depend on the order in which add was called.
				entries.put(number, new TreeMap<String, FsInode>());
			}
			return inode;
		}

		/**
		 * Returns a new anonymous inode that carries only its number; getRoot and add both build
		 * their inodes this way.
		 */
		static FsInode inode(final long number) {
			return new FsInode() {
				public long getInodeNumber() {
					return number;
				}
			};
		}

		public FsRecord openEntry(BlockStore content) {
			return null;
		}

		public void init() {
		}

		/**
		 * Answers with inode 2, the number that files(...) gives the root it adds with parent 0.
		 */
		public FsInode getRoot() {
			return inode(2);
		}

		public FsInode getNodeByPath(String path) {
			return null;
		}

		public FsInode resolvePath(List path) {
			return null;
		}

		/**
		 * Owner, group and both times are fixed values; mode and size come from the stats map,
		 * which must already hold the inode, or reading the array fails on null.
		 */
		public FileStat toNodeId(final FsInode node) throws FsException {
			final long[] stat = stats.get(node.getInodeNumber());
			return new FileStat() {
				public int getMode() {
					return (int) stat[0];
				}

				public long getUid() {
					return 1000;
				}

				public long getGid() {
					return 100;
				}

				public long getSize() {
					return stat[1];
				}

				public long getModTime() {
					return 1700000000L;
				}

				public long getInodeNumber() {
					return node.getInodeNumber();
				}

				public long getAccessTime() {
					return 1700000000L;
				}
			};
		}

		/**
		 * A directory's listing is read live from its entries map, so entries added later still
		 * show up; any other inode gets an empty FileEntry.
		 */
		public FileEntry getNodeObject(final FileStat nodeId) throws FsException {
			if (!entries.containsKey(nodeId.getInodeNumber())) {
				return new FileEntry() {
				};
			}
			return new DirectoryListing() {
				public Map getEntries() {
					return entries.get(nodeId.getInodeNumber());
				}
			};
		}

		public void setOptions(Map map) {
		}

		public List splitPathList(String path) {
			return null;
		}

		public String getSeparator() {
			return "/";
		}
	}

	static class MemoryGridBuilder extends FileGridBuilder {
		MemoryGridBuilder(MemoryFileSystem files) {
			super(new User("alice", "s3cret!", "alice@example.com", true, false, false, false, true, false), null, null);
			fileSystem = files;
		}

		/**
		 * open and close do nothing, so the fileSystem set in the constructor stays in use for
		 * every buildGrid call on this builder.
		 */
		@Override
		protected void open(Set set, Incremental incremental) {
		}

		@Override
		protected void close() {
		}
	}

	/**
	 * Set 7, incremental 5 and partition /dev/sda1 match the values in rootLink() and in every
	 * CheckedFileList the tests build.
	 */
	private final Set set = new Set(7L) {
	};
	private final Partition partition = new Partition("/dev/sda1");
	private final Incremental incremental = new Incremental(5L) {
	};

	private MemoryFileSystem files() {
		return files(new MemoryFileSystem());
	}

	/**
	 * The entries go in out of name order: b.txt first, then the etc directory, then a.txt. The
	 * row order the tests expect, etc then a.txt then b.txt, therefore comes from sorting and not
	 * from insertion.
	 */
	private MemoryFileSystem files(MemoryFileSystem files) {
		// The root, inode 2, has parent 0, so it is linked under no directory.
		files.add(0, "", 2, 040755, 0);
		files.add(2, "b.txt", 31, 0100644, 1234);
		files.add(2, "etc", 10, 040755, 0);
		files.add(10, "hosts", 11, 0100600, 57);
		files.add(2, "a.txt", 30, 0100644, 10);
		return files;
	}

	private static String rootLink() {
		BrowserLink link = new BrowserLink();
		// With -1 for both trailing ids, this link makes buildGrid list the entries at the root,
		// as the first test shows.
		link.init(7, "", "/dev/sda1", 5, -1L, -1L);
		return link.toLinkString();
	}

	@Test
	public void rootListsDirectoriesFirstThenFilesByName() throws Exception {
		incremental.setTimeIncrementalCreated(new Date());
		Grid grid = new MemoryGridBuilder(files()).buildGrid(set, partition, incremental, rootLink(), 0, null,
				new CheckedFileList(7, 5, "/dev/sda1"));

		List<GridRow> rows = grid.getRows();
		// There are three rows: the etc directory and the two files at the root. hosts sits one
		// level down and is not listed.
		assertEquals(3, rows.size());
		assertEquals("etc", rows.get(0).getCells().get(2));
		// 040755 renders as drwxr-xr-x: d for the directory type, then the octal digits 7, 5, 5 as
		// rwx, r-x, r-x.
		assertEquals("drwxr-xr-x", rows.get(0).getCells().get(5));
		assertEquals("a.txt", rows.get(1).getCells().get(2));
		assertEquals("b.txt", rows.get(2).getCells().get(2));
		// 0100644 renders as -rw-r--r--: a dash for a regular file, then the digits 6, 4, 4 as
		// rw-, r--, r--.
		assertEquals("-rw-r--r--", rows.get(2).getCells().get(5));
		assertEquals(Long.valueOf(31), rows.get(2).getCells().get(8));
	}

	@Test
	public void aDirectoryRowLinksToItsOwnListing() throws Exception {
		incremental.setTimeIncrementalCreated(new Date());
		MemoryGridBuilder builder = new MemoryGridBuilder(files());
		CheckedFileList checked = new CheckedFileList(7, 5, "/dev/sda1");
		// The id of the etc row is itself a link string, so passing it back to buildGrid lists
		// that directory.
		String etc = builder.buildGrid(set, partition, incremental, rootLink(), 0, null, checked).getRows().get(0).getId();

		List<GridRow> rows = builder.buildGrid(set, partition, incremental, etc, 0, null, checked).getRows();
		assertEquals(1, rows.size());
		assertEquals("hosts", rows.get(0).getCells().get(2));
		// 0100600 renders as -rw-------, with only the owner's read and write bits set.
		assertEquals("-rw-------", rows.get(0).getCells().get(5));
	}

	/** A folder whose listing cannot be read is still listed; an entry whose status cannot be read is left out. */
	@Test
	public void unreadableEntriesDoNotAbortTheGrid() throws Exception {
		incremental.setTimeIncrementalCreated(new Date());
		// Inode 10 (etc) fails when its listing is asked for, and inode 30 (a.txt) fails when its
		// status is asked for.
		MemoryFileSystem files = files(new MemoryFileSystem() {
			@Override
			public FileEntry getNodeObject(FileStat nodeId) throws FsException {
				if (nodeId.getInodeNumber() == 10) {
					throw new FsException("unreadable");
				}
				return super.getNodeObject(nodeId);
			}

			@Override
			public FileStat toNodeId(FsInode node) throws FsException {
				if (node.getInodeNumber() == 30) {
					throw new FsException("unreadable");
				}
				return super.toNodeId(node);
			}
		});
		List<GridRow> rows = new MemoryGridBuilder(files).buildGrid(set, partition, incremental, rootLink(), 0, null,
				new CheckedFileList(7, 5, "/dev/sda1")).getRows();
		// etc is still listed because only its listing failed, while a.txt drops out because its
		// status could not be read; b.txt is unaffected.
		assertEquals(2, rows.size());
		assertEquals("etc", rows.get(0).getCells().get(2));
		assertEquals("b.txt", rows.get(1).getCells().get(2));
	}

	@Test
	public void aPathThatIsNoLinkIsRefused() throws Exception {
		try {
			// A plain name such as etc is not a link string, so buildGrid throws a WebException.
			new MemoryGridBuilder(files()).buildGrid(set, partition, incremental, "etc", 0, null,
					new CheckedFileList(7, 5, "/dev/sda1"));
			fail();
		} catch (WebException expected) {
		}
	}
}
