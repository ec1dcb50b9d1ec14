/*
 * Keeps two maps keyed by the safe identity: one holds the shared layer and the other counts its
 * holders. Both are guarded by the singleton's monitor through synchronized methods. getFileLayer
 * reuses or creates the layer and raises the count. releaseFileLayer lowers the count, and on the
 * last release it drops both entries and closes the layer if the layer was started.
 */
package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one shared PartitionFileLayer per disk safe and counts its users; the last release closes it.
 */
public class FileLayerFactory {
	private static final FileLayerFactory instance = new FileLayerFactory();

	private final Map layers = new HashMap();
	private final Map users = new HashMap();

	public static FileLayerFactory getInstance() {
		return instance;
	}

	/** The layer of the partition's safe in the set, opened when open is true. */
	public synchronized PartitionFileLayer getFileLayer(Host host, Set set, Partition partition, boolean open)
			throws FileLayerException, DirtyException {
		DiskSafeIdentity key = new DiskSafeIdentity(host, set, partition);
		PartitionFileLayer layer = (PartitionFileLayer) layers.get(key);
		if (layer == null) {
			layer = new PartitionFileLayer(host, set, partition);
		}
		if (open) {
			// open runs on every request that passes true, including requests for a layer another
			// user already holds.
			layer.open();
		}
		layers.put(key, layer);
		Integer count = (Integer) users.get(key);
		users.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
		return layer;
	}

	public synchronized void releaseFileLayer(PartitionFileLayer layer) throws FileLayerException {
		DiskSafeIdentity key = layer.getKey();
		Integer count = (Integer) users.get(key);
		// Refuses a layer that never came from here, and one that is no longer the map's layer for
		// its key.
		if (count == null || layers.get(key) != layer) {
			throw new FileLayerException("The file layer " + key + " was not handed out");
		}
		if (count.intValue() > 1) {
			users.put(key, Integer.valueOf(count.intValue() - 1));
			return;
		}
		users.remove(key);
		layers.remove(key);
		if (layer.isStarted()) {
			layer.close();
		}
	}
}
