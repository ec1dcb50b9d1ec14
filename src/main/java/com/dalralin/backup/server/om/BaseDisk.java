/*
 * A device of type DISK_TYPE, whose path is handed with that type to BaseDevice.
 */
package com.dalralin.backup.server.om;

/**
 * A whole disk of a host, as opposed to one of its partitions.
 */
public abstract class BaseDisk extends BaseDevice {
	private static final long serialVersionUID = 1L;

	protected BaseDisk(String devicePath) {
		super(devicePath, DISK_TYPE);
	}
}
