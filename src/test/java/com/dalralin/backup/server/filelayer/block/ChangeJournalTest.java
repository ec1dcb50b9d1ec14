/*
 * Gets a partition file layer from FileLayerFactory for a set on a made-up host and partition, and
 * opens the change journal of a BlockFile on it. The tests check the order in which ranges come
 * out and that getDirtyLength needs a loaded journal. setUp builds a new layer for each test, and
 * tearDown hands it back to the factory.
 */
package com.dalralin.backup.server.filelayer.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.Volume;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChangeJournalTest {
	private PartitionFileLayer layer;
	private ChangeJournal journal;

	@Before
	public void setUp() throws Exception {
		Host host = new Host(new Volume(new StoragePool("pool"), "volume"), "host", 0, new Quota());
		layer = FileLayerFactory.getInstance().getFileLayer(host, new Set(host, 0, 0, 0, 0), new Partition("/dev/sdb1"), false);
		// The journal belongs to a new BlockFile on the layer, so each test starts with it empty.
		journal = new BlockFile(layer).getChangeJournal();
	}

	@After
	public void tearDown() throws Exception {
		FileLayerFactory.getInstance().releaseFileLayer(layer);
	}

	@Test
	public void rangesArePolledInOffsetOrderAndEmptyRangesAreNotKept() throws Exception {
		journal.addRange(9L, 3);
		journal.addRange(2L, 1);
		// A zero-length range is not kept, so offset 5 never comes out.
		journal.addRange(5L, 0);
		// The range at 4 covers 4 to 10 and overlaps the one at 9, yet both offsets come out, so
		// overlapping ranges are not merged.
		journal.addRange(4L, 7);

		// peek reads the smallest offset without removing it: the next poll returns 2 again.
		assertEquals(2L, journal.peekFirstOffset());
		assertEquals(2L, journal.pollFirstOffset());
		assertEquals(4L, journal.pollFirstOffset());
		assertEquals(9L, journal.pollFirstOffset());
		// -1 once the journal is empty.
		assertEquals(-1L, journal.pollFirstOffset());
	}

	@Test
	public void dirtyLengthOfAJournalThatWasNotLoadedIsRefused() throws Exception {
		// A range added in memory is not enough: the journal was never loaded, so getDirtyLength
		// throws.
		journal.addRange(1L, 2);
		try {
			journal.getDirtyLength();
			fail("the length of a journal that was never loaded was given");
		} catch (FileLayerException e) {
			// refused
		}
	}
}
