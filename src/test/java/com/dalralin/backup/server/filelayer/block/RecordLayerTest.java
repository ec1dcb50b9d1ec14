/*
 * Tests RecordLayer's slot bookkeeping on a fresh BlockFile: handing out, freeing, reusing and
 * collecting slots, the limit when full, and the check of the owning revision. It also covers
 * saving and reopening with its dirty check. Each slot is allocated with a chain node marked used.
 */
package com.dalralin.backup.server.filelayer.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileVersion;
import com.dalralin.backup.server.filelayer.bitvector.EntryVisitor;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordLayerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BlockFile blockFile;
	/**
	 * Revision 2 is the owner recorded on the slots this layer hands out.
	 */
	private final FileVersion version = new FileVersion(2);
	private final ChainNode used = new ChainNode();

	@Before
	public void setUp() throws Exception {
		blockFile = new BlockFile(new BackingFile(folder.newFile(), "rw", false));
		used.setUsed(true);
	}

	@After
	public void tearDown() throws Exception {
		blockFile.getFile().close();
	}

	/**
	 * The slot count must be set before initialize lays the layer out in the block file.
	 */
	private RecordLayer layer(int slots) throws Exception {
		RecordLayer layer = new RecordLayer();
		layer.setBlockCount(slots);
		layer.initialize(version, blockFile, blockFile.baseOffsetFor(2));
		return layer;
	}

	private EntryVisitor allocate(RecordLayer layer) throws Exception {
		EntryVisitor entry = new EntryVisitor();
		layer.allocateBlock(entry, used);
		return entry;
	}

	@Test
	public void slotsAreHandedOutFreedAndTakenBack() throws Exception {
		RecordLayer layer = layer(2);
		EntryVisitor first = allocate(layer);
		EntryVisitor second = allocate(layer);
		assertEquals(0, first.index);
		assertEquals(1, second.index);
		BlockData data = new BlockData();
		// Page index 7 is the value looked for after the read below.
		data.pageIndex = 7;
		layer.writeData(second, data);
		layer.freeBlock(first);
		BlockData read = new BlockData();
		// readBlock returns false for the freed slot and true for the one still in use.
		assertFalse(layer.readBlock(first, new ChainNode(), read));
		assertTrue(layer.readBlock(second, new ChainNode(), read));
		assertEquals(7, read.pageIndex);
		// The freed slot 0 is handed out again before any never-used slot.
		assertEquals(0, allocate(layer).index);
		assertEquals(0, layer.getUsedCount());
	}

	@Test
	public void collectingARevisionFreesOnlyItsSlotsInUse() throws Exception {
		RecordLayer layer = layer(4);
		EntryVisitor first = allocate(layer);
		allocate(layer);
		layer.freeBlock(first);
		// Two slots taken and one freed leave one in use, and only that one is collected.
		assertEquals(1, layer.collectMatching(0L, new HashMap()));
		assertEquals(2, layer.readChainNodes().size());
	}

	@Test
	public void collectingFindsTheSlotsInUseWhenMoreAreFreedThanNeverUsed() throws Exception {
		RecordLayer layer = layer(4);
		EntryVisitor first = allocate(layer);
		allocate(layer);
		allocate(layer);
		layer.freeBlock(first);
		// Three slots taken and one freed leave two in use, and both are collected even though
		// only one slot was never used.
		assertEquals(2, layer.collectMatching(0L, new HashMap()));
	}

	@Test(expected = FileLayerException.class)
	public void fullLayerRefusesAnotherSlot() throws Exception {
		RecordLayer layer = layer(1);
		allocate(layer);
		// The single slot is already taken, so the second allocation throws.
		allocate(layer);
	}

	@Test
	public void freshLayerIsEmptyAndIsFullOnceEverySlotIsTaken() throws Exception {
		RecordLayer layer = layer(1);
		assertTrue(layer.isEmpty());
		assertFalse(layer.isFull());
		allocate(layer);
		assertTrue(layer.isFull());
		assertFalse(layer.isEmpty());
	}

	@Test(expected = FileLayerException.class)
	public void slotOfAnotherRevisionIsRefused() throws Exception {
		RecordLayer layer = layer(2);
		EntryVisitor entry = allocate(layer);
		// Changing the owner to 3 makes the entry belong to a revision other than the layer's 2,
		// and freeing it is refused.
		entry.owner = 3;
		layer.freeBlock(entry);
	}

	@Test
	public void savedLayerReopensWithItsCounts() throws Exception {
		RecordLayer layer = layer(3);
		allocate(layer);
		// Without this save, reopening throws DirtyException, as the last test shows.
		layer.save();
		RecordLayer reopened = new RecordLayer();
		reopened.setBlockCount(3);
		reopened.open(blockFile, version);
		assertTrue(reopened.hasValidMagic());
		assertEquals(2, reopened.getUsedCount());
		// Slot 0 is still taken after reopening, so the next slot handed out is 1.
		assertEquals(1, allocate(reopened).index);
	}

	@Test(expected = DirtyException.class)
	public void unsavedLayerIsRefusedOnOpen() throws Exception {
		// The layer is never saved, so its state on disk stays dirty.
		allocate(layer(3));
		RecordLayer reopened = new RecordLayer();
		reopened.setBlockCount(3);
		reopened.open(blockFile, version);
	}
}
