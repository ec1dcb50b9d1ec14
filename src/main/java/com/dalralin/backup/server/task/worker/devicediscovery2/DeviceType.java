/*
 * Codes map to constants by declaration order, so reordering or inserting a constant changes the
 * code of every constant after it.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

/** Kind of a device in device discovery; the agent and Device2.toXML use the ordinal as its code. */
public enum DeviceType {
	DEVICE_TYPE_UNKNOWN, DEVICE_TYPE_DISK, DEVICE_TYPE_DISK_MD, DEVICE_TYPE_DISK_LVM, DEVICE_TYPE_DISK_LDM,
	DEVICE_TYPE_SIMPLE_PARTITION, DEVICE_TYPE_DYNAMIC_VOLUME;

	/** The type whose code the agent sent; an unknown code gives DEVICE_TYPE_UNKNOWN. */
	public static DeviceType valueOf(long code) {
		// A negative code, or one at or beyond the number of constants, matches no ordinal and
		// falls through.
		for (DeviceType type : values()) {
			if (type.ordinal() == code) {
				return type;
			}
		}
		return DEVICE_TYPE_UNKNOWN;
	}
}
