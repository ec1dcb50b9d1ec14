/*
 * A device of type PARTITION_TYPE that adds its file system type, the path of the disk it lies on
 * and its mount point; each setter marks the object modified for the next save.
 */
package com.dalralin.backup.server.om;

/**
 * The stored fields of a partition: its file system type, the disk it lies on and where it is mounted.
 */
public abstract class BasePartition extends BaseDevice {
	private static final long serialVersionUID = 1L;

	protected int fsType;
	/**
	 * The parent disk is linked by its device path as text, not by a disk object.
	 */
	protected String parentDevicePath;
	protected String deviceMountPoint;

	protected BasePartition(String devicePath) {
		super(devicePath, PARTITION_TYPE);
	}

	public int getFSType() {
		return fsType;
	}

	public void setFSType(int fsType) {
		this.fsType = fsType;
		setModified(true);
	}

	public String getParentDevicePath() {
		return parentDevicePath;
	}

	public void setParentDevicePath(String parentDevicePath) {
		this.parentDevicePath = parentDevicePath;
		setModified(true);
	}

	public String getDeviceMountPoint() {
		return deviceMountPoint;
	}

	public void setDeviceMountPoint(String deviceMountPoint) {
		this.deviceMountPoint = deviceMountPoint;
		setModified(true);
	}
}
