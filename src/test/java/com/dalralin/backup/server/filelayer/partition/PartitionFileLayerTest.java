/*
 * Checks that a set's directory sits at disk root / volume id / host id / set id. It is created
 * only when asked, and it is refused when a plain file blocks the path. FileLayerFactory hands out
 * one shared PartitionFileLayer per host, set and partition, counting each get. A new layer is
 * built only after as many releases as gets, and a further release throws.
 */
package com.dalralin.backup.server.filelayer.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.filelayer.quota.Quota;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PartitionFileLayerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Host host;
	private Set set;
	private StorageDisk disk;

	@Before
	public void setUp() throws Exception {
		host = new Host(new Volume(new StoragePool("pool"), "volume"), "host", 0, new Quota());
		set = new Set(host, 0, 0, 0, 0);
		disk = new StorageDisk(folder.getRoot().getAbsolutePath());
		set.setStorageDisk(disk);
	}

	@Test
	public void setDirectoryIsDiskVolumeHostAndSetAndIsCreatedWhenAsked() throws Exception {
		// With the create flag false, the path is only computed, so nothing exists yet.
		assertFalse(PartitionFileLayer.getSetDirectory(host, set, disk, false).exists());
		File dir = PartitionFileLayer.getSetDirectory(host, set, disk, true);

		File expected = new File(new File(new File(folder.getRoot(), host.getVolume().getVolumeID().toString()),
				host.getHostID().toString()), Long.toString(set.getSetID()));
		assertEquals(expected, dir);
		assertTrue(dir.isDirectory());
	}

	@Test
	public void fileWhereADirectoryBelongsIsRefused() throws Exception {
		// A plain file now sits where the volume directory belongs.
		new File(folder.getRoot(), host.getVolume().getVolumeID().toString()).createNewFile();
		try {
			PartitionFileLayer.getSetDirectory(host, set, disk, true);
			fail("a file in place of the volume directory was taken");
		} catch (FileLayerException e) {
			// refused
		}
	}

	@Test
	public void factorySharesOneLayerPerSafeUntilTheLastRelease() throws Exception {
		Partition partition = new Partition("/dev/sda1");
		FileLayerFactory factory = FileLayerFactory.getInstance();
		PartitionFileLayer first = factory.getFileLayer(host, set, partition, false);
		// A separate Partition with the same device name yields the same layer, so layers are
		// keyed by value and not by instance.
		PartitionFileLayer second = factory.getFileLayer(host, set, new Partition("/dev/sda1"), false);
		assertSame(first, second);

		factory.releaseFileLayer(first);
		// Two gets need two releases before the shared layer is dropped and the next get builds a
		// new one.
		factory.releaseFileLayer(second);
		PartitionFileLayer third = factory.getFileLayer(host, set, partition, false);
		assertNotSame(first, third);
		factory.releaseFileLayer(third);
		try {
			// third was already released once, so this second release is refused.
			factory.releaseFileLayer(third);
			fail("a layer released twice was taken");
		} catch (FileLayerException e) {
			// refused
		}
	}
}
