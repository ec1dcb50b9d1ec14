package com.dalralin.backup.server.om;

/**
 * A partition of a host, backed up block by block into the host's disk safe.
 */
public class Partition extends BasePartition {
	private static final long serialVersionUID = 1L;

	public Partition(String devicePath) {
		super(devicePath);
	}

	/** The file system type of a partition whose type the agent could not tell. */
	public static final int UNKNOWN_FS_TYPE = 0;

	public boolean isUnknownUnsupportedType() {
		return fsType == UNKNOWN_FS_TYPE;
	}

	protected Peer getPeer() {
		return new PartitionPeer();
	}
}
