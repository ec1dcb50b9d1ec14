/*
 * Models a partition of a host: its device path, parent device, file system type code and mount
 * point. Two type codes get their own constant: 0 for a file system the agent could not identify
 * and 5 for swap, which is left out of backups. Storage goes through a PartitionPeer.
 */
package com.dalralin.backup.server.om;

/**
 * A partition of a host, backed up block by block into the host's disk safe.
 */
public class Partition extends BasePartition {
	private static final long serialVersionUID = 1L;

	public Partition(String devicePath) {
		super(devicePath);
	}

	public Partition(String devicePath, Host host, String parentDevicePath, int fsType, String deviceMountPoint) {
		super(devicePath);
		this.host = host;
		this.parentDevicePath = parentDevicePath;
		this.fsType = fsType;
		this.deviceMountPoint = deviceMountPoint;
	}

	/** The file system type of a partition whose type the agent could not tell. */
	public static final int UNKNOWN_FS_TYPE = 0;

	public boolean isUnknownUnsupportedType() {
		return fsType == UNKNOWN_FS_TYPE;
	}

	/** The file system type of a swap partition (RestoreTask remakes those with mkswap). */
	public static final int SWAP_FS_TYPE = 5;

	/** A swap partition holds nothing to back up. */
	public boolean isBackupable() {
		// Only swap is excluded, so an unknown type (0) still counts as backupable.
		return fsType != SWAP_FS_TYPE;
	}

	protected Peer getPeer() {
		return new PartitionPeer();
	}

	/** A reader of the file system that a recovery point of this partition holds (its first format). */
	public com.dalralin.backup.server.fs.FileSystem getFileSystem() {
		// Always returns a new FileSystemV1, whatever the partition's type.
		return new com.dalralin.backup.server.fs.v1.FileSystemV1();
	}
}
