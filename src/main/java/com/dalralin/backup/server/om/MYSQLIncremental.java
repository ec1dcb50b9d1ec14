/*
 * Links a MySQL instance to a recovery point and takes the device path from the recovery point's
 * device. It also keeps the dump status and flags, which are plain fields set without marking the
 * object modified.
 */
package com.dalralin.backup.server.om;

/**
 * A MySQL instance backed up within a recovery point.
 */
public class MYSQLIncremental extends BaseMYSQLIncremental {
	private static final long serialVersionUID = 1L;

	/** The status that the agent reported for the instance's dump (0 when it was dumped). */
	private long status;
	private int flags;

	public MYSQLIncremental() {
	}

	public MYSQLIncremental(MYSQLInstance mysqlInstance, Incremental incremental) {
		setMysqlInstance(mysqlInstance);
		setIncremental(incremental);
		// The recovery point's device must already be set.
		setDevicePath(incremental.getDevice().getDevicePath());
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/** The name of the instance's dump file in the set directory: the recovery point's file name and the instance id. */
	public String getFileName() {
		// For a recovery point file name F and an instance id I, this gives "F-I".
		return incremental.getFileName() + "-" + mysqlInstance.getMysqlInstanceID();
	}
}
