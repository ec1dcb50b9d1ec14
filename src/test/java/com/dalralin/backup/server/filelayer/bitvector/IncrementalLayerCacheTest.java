/*
 * Checks that IncrementalLayerCache does not keep a layer open after a write fails because the
 * layer's file cannot be created. The test builds a host and disk safe whose storage disk is the
 * temporary folder. It takes the partition file layer from FileLayerFactory and releases it in the
 * finally.
 */
package com.dalralin.backup.server.filelayer.bitvector;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.Volume;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IncrementalLayerCacheTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void layerOfAFailedWriteIsNotKeptOpen() throws Exception {
		Host host = new Host(new Volume(new StoragePool("pool"), "volume"), "host", 0, new Quota());
		final Set safe = new Set(host, 0, 0, 0, 0);
		safe.setStorageDisk(new StorageDisk(folder.getRoot().getAbsolutePath()));
		final Partition partition = new Partition("/dev/sda1");
		PartitionFileLayer layer = FileLayerFactory.getInstance().getFileLayer(host, safe, partition, false);
		try {
			IncrementalLayerCache cache = new IncrementalLayerCache(layer);
			// The instance initializer sets the incremental's set and device fields, which the
			// constructor taking only the ID leaves unset.
			Incremental incremental = new Incremental(5L) {
				{
					set = safe;
					device = partition;
				}
			};
			// a file is there already, so the layer cannot be created
			FileOutputStream existing = new FileOutputStream(PartitionFileLayer.getIncrementalFile(incremental, host));
			existing.write(1);
			existing.close();
			try {
				cache.writeBlock(incremental, 8L, new byte[1], 1, null);
				fail("a layer was written over an existing file");
			} catch (Exception e) {
				// refused
			}
			// openLayers is private, so it is read by reflection; an empty map means the failed
			// layer was dropped rather than kept.
			Field openLayers = IncrementalLayerCache.class.getDeclaredField("openLayers");
			openLayers.setAccessible(true);
			assertTrue(((Map) openLayers.get(cache)).isEmpty());
		} finally {
			FileLayerFactory.getInstance().releaseFileLayer(layer);
		}
	}
}
