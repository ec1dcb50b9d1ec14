/*
 * Builds the directory tree of one recovery point over FileGridBuilderTest's in-memory file
 * system. It checks that only directories appear, ordered by name, each with a link whose
 * directory key is its inode number.
 */
package com.dalralin.backup.server.web.browser.util;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.web.browser.BrowserLink;
import com.dalralin.util.web.util.xml.Tree;

import java.util.Date;

import org.junit.Test;

/** The directory tree of a recovery point, over a file system held in memory. */
public class BrowserTreeBuilderTest {

	@Test
	public void directoryTreeShowsOnlyDirectoriesAndLinksToThem() throws Exception {
		FileGridBuilderTest.MemoryFileSystem files = new FileGridBuilderTest.MemoryFileSystem();
		// The modes are octal: 040755 is a directory and 0100644 a regular file. The root is inode
		// 2 with parent 0, and var is added before etc.
		files.add(0, "", 2, 040755, 0);
		files.add(2, "var", 12, 040755, 0);
		files.add(2, "etc", 10, 040755, 0);
		files.add(2, "vmlinuz", 30, 0100644, 99);
		// open and close do nothing, so no stored set is read, and the file system is assigned to
		// the field directly.
		BrowserTreeBuilder builder = new BrowserTreeBuilder(null, null, null) {
			@Override
			protected void open(Set set, Incremental incremental) {
			}

			@Override
			protected void close() {
			}
		};
		builder.fileSystem = files;
		Incremental incremental = new Incremental(5L) {
		};
		incremental.setTimeIncrementalCreated(new Date());
		BrowserLink root = new BrowserLink();
		// The root link names the same set 7, partition and incremental 5 that buildTree receives.
		root.init(7, "", "/dev/sda1", 5, -1L, -1L);

		Tree tree = builder.buildTree(new Set(7L) {
		}, new Partition("/dev/sda1"), incremental, root.toLinkString(), 0);

		// vmlinuz is a regular file and is left out; etc comes before var although it was added
		// later.
		assertEquals(2, tree.getChildren().size());
		assertEquals("etc", tree.getChildren().get(0).getText());
		assertEquals("var", tree.getChildren().get(1).getText());
		// The link id of var parses back to directory key 12, which is var's inode number.
		assertEquals(12, BrowserLink.parse(tree.getChildren().get(1).getId()).getDirectoryKey());
	}
}
