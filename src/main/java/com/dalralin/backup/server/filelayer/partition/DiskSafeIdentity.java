/*
 * Adds no state of its own to BlockKey; it reads BlockKey's setId and devicePath fields. It
 * overrides neither equals nor hashCode, so map lookups keyed by it use BlockKey's behavior.
 */
package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.blockstore.BlockKey;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.uuid.UUID;

/**
 * Names one disk safe: the storage of one partition of a host in one backup set. It is the key of the block
 * store session (BlockKey), as the file layers, their caches and a dirty-safe report see it.
 */
public class DiskSafeIdentity extends BlockKey {

	public DiskSafeIdentity(UUID hostID, long setID, String partitionDevicePath) {
		super(hostID, setID, partitionDevicePath);
	}

	public DiskSafeIdentity(Host host, Set set, Partition partition) {
		super(host, set, partition);
	}

	/** The id of the set that the safe belongs to. */
	public long getIdentity() {
		// getIdentity and getSafeId return the same set id, so neither one tells apart two
		// partitions of the same set.
		return setId;
	}

	public long getSafeId() {
		return setId;
	}

	/** The device path of the partition whose blocks the safe holds. */
	public String getSafeName() {
		return devicePath;
	}
}
