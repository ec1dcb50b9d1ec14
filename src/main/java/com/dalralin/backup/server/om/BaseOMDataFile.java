/*
 * Records, for one device of a disk safe, which storage disk holds its data, saved through
 * OMDataFilePeer. The constructor takes every field at once, and only the disk safe, disk and
 * partition can change later, each setter marking the object modified.
 */
package com.dalralin.backup.server.om;

/**
 * The stored fields of a data file: which storage disk holds the data of one device of a disk safe.
 */
public abstract class BaseOMDataFile extends BaseObject {
	private static final long serialVersionUID = 1L;

	protected long dataFileID;
	protected Set set;
	protected StorageDisk disk;
	protected Partition partition;

	protected BaseOMDataFile(long dataFileID, Set set, StorageDisk disk, Partition partition) {
		this.dataFileID = dataFileID;
		this.set = set;
		this.disk = disk;
		this.partition = partition;
	}

	protected Peer getPeer() {
		return new OMDataFilePeer();
	}

	public String toString() {
		// Names the data file by id, partition and disk safe; the storage disk is left out.
		return dataFileID + " " + partition + " " + set;
	}

	public long getDataFileID() {
		return dataFileID;
	}

	public Set getSet() {
		return set;
	}

	public void setSet(Set set) {
		this.set = set;
		setModified(true);
	}

	public StorageDisk getDisk() {
		return disk;
	}

	public void setDisk(StorageDisk disk) {
		this.disk = disk;
		setModified(true);
	}

	public Partition getPartition() {
		return partition;
	}

	public void setPartition(Partition partition) {
		this.partition = partition;
		setModified(true);
	}
}
