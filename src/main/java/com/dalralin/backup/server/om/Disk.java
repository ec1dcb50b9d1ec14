/*
 * Models a host's device with a type code that tells a plain disk, an MD array and an LVM volume
 * group apart. Each is-method compares deviceType with one DISK_TYPE constant, and storage goes
 * through a DiskPeer.
 */
package com.dalralin.backup.server.om;

/**
 * A disk of a host, found by device discovery.
 */
public class Disk extends BaseDisk {
	private static final long serialVersionUID = 1L;

	/**
	 * Sets only the device path; the host, type and enabled state are left unset.
	 */
	public Disk(String devicePath) {
		super(devicePath);
	}

	public Disk(String devicePath, Host host, int diskType, boolean enabled) {
		super(devicePath);
		this.host = host;
		this.deviceType = diskType;
		// Goes through setEnabled rather than a field, since the base class keeps the enabled
		// state.
		setEnabled(enabled);
	}

	/** A software RAID (MD) array. */
	public boolean isMD() {
		return deviceType == DISK_TYPE_MD;
	}

	/** An LVM volume group. */
	public boolean isLVM() {
		return deviceType == DISK_TYPE_LVM;
	}

	/** A plain disk, whose partition table is backed up. */
	public boolean isPartTableType() {
		return deviceType == DISK_TYPE;
	}

	protected Peer getPeer() {
		return new DiskPeer();
	}
}
