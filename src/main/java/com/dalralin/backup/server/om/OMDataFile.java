/*
 * Adds nothing to its base class; the constructor passes the data file id, set, storage disk and
 * partition straight through.
 */
package com.dalralin.backup.server.om;

/**
 * A data file of a disk safe and the storage disk that holds it.
 */
public class OMDataFile extends BaseOMDataFile {
	private static final long serialVersionUID = 1L;

	public OMDataFile(long dataFileID, Set set, StorageDisk disk, Partition partition) {
		super(dataFileID, set, disk, partition);
	}
}
