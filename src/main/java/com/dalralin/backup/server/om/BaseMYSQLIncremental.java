/*
 * Links one MySQL instance to one recovery point and keeps a device path, saved through
 * MYSQLIncrementalPeer. It has no id field and only the implicit no-argument constructor, so both
 * links are set through the setters, each of which marks the object modified.
 */
package com.dalralin.backup.server.om;

/**
 * The stored fields of a MySQL recovery point: a MySQL instance backed up within a recovery point of its partition.
 */
public abstract class BaseMYSQLIncremental extends BaseObject {
	private static final long serialVersionUID = 1L;

	protected MYSQLInstance mysqlInstance;
	protected Incremental incremental;
	protected String devicePath;

	protected Peer getPeer() {
		return new MYSQLIncrementalPeer();
	}

	public String toString() {
		return mysqlInstance + " " + incremental;
	}

	public MYSQLInstance getMysqlInstance() {
		return mysqlInstance;
	}

	public void setMysqlInstance(MYSQLInstance mysqlInstance) {
		this.mysqlInstance = mysqlInstance;
		setModified(true);
	}

	public Incremental getIncremental() {
		return incremental;
	}

	public void setIncremental(Incremental incremental) {
		this.incremental = incremental;
		setModified(true);
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
		setModified(true);
	}
}
