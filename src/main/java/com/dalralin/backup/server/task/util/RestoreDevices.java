/*
 * Immutable carrier of one device mapping for a restore: a source device name, a target device
 * name and an incremental ID, all fixed at construction and read through getters.
 */
package com.dalralin.backup.server.task.util;

import java.io.Serializable;

/**
 * One device of a restore: the device backed up, the device on the target host it is restored to, and the
 * recovery point (incremental) restored.
 */
public class RestoreDevices implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private final String fromDev;
	private final String toDev;
	private final long incrementalID;

	public RestoreDevices(String fromDev, String toDev, long incrementalID) {
		this.fromDev = fromDev;
		this.toDev = toDev;
		this.incrementalID = incrementalID;
	}

	public String getFromDev() {
		return fromDev;
	}

	public String getToDev() {
		return toDev;
	}

	public long getIncrementalID() {
		return incrementalID;
	}
}
