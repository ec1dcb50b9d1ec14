/*
 * Tests DataPageFile and the IndexedFileLayer pages and SetFileLayer page tree it serves. The
 * tests cover saving and reloading the header, writing and reading records tied to an owner,
 * filing pages by free records, marking used records, and refusing corrupt or unsaved files. setUp
 * builds a host and disk safe on the temporary folder and takes a partition file layer, which
 * tearDown releases.
 */
package com.dalralin.backup.server.filelayer.journal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.PageType;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;
import com.dalralin.backup.server.filelayer.block.BlockData;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.ProtocolConstants;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.BitVector;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataPageFileTest {
	/**
	 * With 512-byte blocks in 4096-byte data pages, a page holds 8 records of one block or 4
	 * records of two blocks.
	 */
	private static final int BLOCK_SIZE = 512;
	private static final int DATA_PAGE_SIZE = 4096;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PartitionFileLayer layer;
	private OMDataFile dataFile;
	private File file;

	@Before
	public void setUp() throws Exception {
		Host host = new Host(new Volume(new StoragePool("pool"), "volume"), "host", 0, new Quota());
		Set set = new Set(host, 0, 0, 0, 0);
		StorageDisk disk = new StorageDisk(folder.getRoot().getAbsolutePath());
		set.setStorageDisk(disk);
		Partition partition = new Partition("/dev/sda1");
		layer = FileLayerFactory.getInstance().getFileLayer(host, set, partition, false);
		// Data file 3; the BlockData records below also use 3 as their first value.
		dataFile = new OMDataFile(3, set, disk, partition);
		file = new File(folder.getRoot(), "data");
	}

	@After
	public void tearDown() throws Exception {
		FileLayerFactory.getInstance().releaseFileLayer(layer);
	}

	/**
	 * Creates the file without saving it, so a test that reloads it must call flushAndClose first.
	 */
	private DataPageFile create() throws Exception {
		DataPageFile pages = new DataPageFile(layer);
		pages.initFromDataFile(7L, dataFile, file, BLOCK_SIZE, ProtocolConstants.FLAG_TRUE, null, DATA_PAGE_SIZE, false, null);
		return pages;
	}

	@Test
	public void savedDataPageFileReloadsWithItsGeometry() throws Exception {
		// flushAndClose leaves the file saved, so the reload below passes the dirty check.
		create().flushAndClose();

		DataPageFile reloaded = new DataPageFile(layer);
		reloaded.open(file);

		assertTrue(reloaded.isValid());
		assertEquals(3, reloaded.getDataFileId());
		assertEquals(BLOCK_SIZE, reloaded.getBlockSize());
		assertEquals(DATA_PAGE_SIZE, reloaded.getDataPageSize());
		assertEquals(BlockLayout.computePageSize(DATA_PAGE_SIZE, BLOCK_SIZE), reloaded.getPageSize());
		// No page has been added, so the reloaded file counts none.
		assertEquals(0, reloaded.getPageCount());
		reloaded.flushAndClose();
	}

	@Test
	public void recordWrittenToAPageReadsBackForItsOwnerOnly() throws Exception {
		DataPageFile pages = create();
		IndexedFileLayer page = new IndexedFileLayer();
		page.init(pages.getPageSize(), pages.getPageCapacity());
		// Adding the page counts it in the file, which is why the count below is 1.
		pages.addPage(page, BLOCK_SIZE, null);
		BlockData entry = new BlockData(3, 0, 0);
		EntryVisitor owner = new EntryVisitor(5L, 9);
		byte[] block = new byte[BLOCK_SIZE];
		block[0] = 42;
		block[BLOCK_SIZE - 1] = 7;
		// The owner's values 5 and 9 go with the record, and a read must give the same pair.
		page.write(entry, owner, block, 0, BLOCK_SIZE);

		byte[] read = new byte[BLOCK_SIZE];
		page.read(entry, new EntryVisitor(5L, 9), true, read, 0, BLOCK_SIZE);
		assertArrayEquals(block, read);
		assertEquals(1, pages.getPageCount());
		try {
			// The same record read for owner (5, 10) raises FileLayerException instead of
			// returning the bytes.
			page.read(entry, new EntryVisitor(5L, 10), true, read, 0, BLOCK_SIZE);
			fail("a record was read for another block record's location");
		} catch (FileLayerException e) {
			// refused
		}
	}

	@Test
	public void pageTreeFilesPagesByFreeRecordsAndRecordSize() throws Exception {
		DataPageFile pages = create();
		SetFileLayer tree = pages.getPageTree();
		// Pages get indexes 0, 1 and 2 in the order added, and each page's record size fixes how
		// many records it holds.
		IndexedFileLayer empty = addPage(pages, BLOCK_SIZE);
		IndexedFileLayer partly = addPage(pages, 2 * BLOCK_SIZE);
		// Page 1 holds 4 records of 1024 bytes and one is now taken, leaving 3 free; page 2 holds
		// one 4096-byte record, which is now taken.
		partly.write(new BlockData(3, 1, 0), new EntryVisitor(1L, 1), new byte[2 * BLOCK_SIZE], 0, 2 * BLOCK_SIZE);
		IndexedFileLayer full = addPage(pages, DATA_PAGE_SIZE);
		full.write(new BlockData(3, 2, 0), new EntryVisitor(1L, 2), new byte[DATA_PAGE_SIZE], 0, DATA_PAGE_SIZE);

		tree.add(empty);
		tree.add(partly);
		tree.add(full);

		assertTrue(tree.contains2(0L));
		// Free records add up to 8 on page 0 plus 3 on page 1, that is 8 + 4 - 1 = 11.
		assertEquals(DATA_PAGE_SIZE / BLOCK_SIZE + DATA_PAGE_SIZE / (2 * BLOCK_SIZE) - 1, tree.getTotalSize());
		// A request for a 1024-byte record finds page 1, while the 4096-byte request on the next
		// line finds no page with a free record and gives -1.
		assertEquals(1L, tree.poll(2 * BLOCK_SIZE));
		assertEquals(-1L, tree.poll(DATA_PAGE_SIZE));
		// pollRoot gives page 0 and then -1, once page 1 has been polled and page 2 has nothing
		// free.
		assertEquals(0L, tree.pollRoot());
		assertEquals(-1L, tree.pollRoot());
	}

	@Test
	public void usedMapLeavesTheRecordsNeverHandedOutFree() throws Exception {
		IndexedFileLayer page = addPage(create(), 2 * BLOCK_SIZE);
		// One 1024-byte record is written, so of the page's 4 records only record 0 has been
		// handed out.
		page.write(new BlockData(3, 0, 0), new EntryVisitor(1L, 1), new byte[2 * BLOCK_SIZE], 0, 2 * BLOCK_SIZE);
		BitVector used = new BitVector(page.getRecordCount());
		// Sets a bit for each record handed out; record 1 was never written and stays clear.
		page.markUsed(used);
		assertTrue(used.get(0));
		assertFalse(used.get(1));
	}

	@Test
	public void reopenedPageReportsItsMagicValid() throws Exception {
		DataPageFile pages = create();
		addPage(pages, BLOCK_SIZE);
		IndexedFileLayer page = new IndexedFileLayer();
		page.init(pages.getPageSize(), pages.getPageCapacity());
		// The page was added without a save, so dirt is ignored to let it open.
		page.setIgnoreDirty(true);
		// Reads the version stored for page 0 under the layer's key.
		page.open(pages, pages.readVersion(layer.getKey(), 0));
		assertTrue(page.hasValidMagic());
	}

	/**
	 * Inits a page with the file's page size and capacity, adds it with the given record size, and
	 * returns what addPage gives back.
	 */
	private static IndexedFileLayer addPage(DataPageFile pages, int recordSize) throws Exception {
		IndexedFileLayer page = new IndexedFileLayer();
		page.init(pages.getPageSize(), pages.getPageCapacity());
		return pages.addPage(page, recordSize, null);
	}

	@Test
	public void dataPageFileWithABadSignatureIsRefused() throws Exception {
		create().flushAndClose();
		RandomAccessFile raw = new RandomAccessFile(file, "rw");
		// Writing 0 at offset 0 spoils the file's leading signature.
		raw.write(0);
		raw.close();

		try {
			new DataPageFile(layer).open(file);
			fail("a corrupt data page file was loaded");
		} catch (FileLayerException e) {
			// refused
		}
	}

	@Test
	public void dataPageFileLeftUnsavedIsDirtyUnlessDirtIsIgnored() throws Exception {
		// Never flushed, so the file on disk is left dirty.
		create();

		try {
			new DataPageFile(layer).open(file);
			fail("an unsaved data page file was loaded");
		} catch (DirtyException e) {
			// The exception names the disk safe by the layer's key.
			assertEquals(layer.getKey(), e.getDiskSafeID());
		}
		DataPageFile recovering = new DataPageFile(layer);
		// Ignoring dirt lets a file that was left unsaved be opened for recovery.
		recovering.setIgnoreDirty(true);
		recovering.open(file);
		assertTrue(recovering.isValid());
	}
}
