/*
 * Holds a disk safe's persisted fields, saved through SetPeer. A new disk safe takes the next
 * number after its host's last one, the current time as creation time and Set's default maximum
 * free space; one built from an id starts from that id alone. Flag bit 16 marks that encryption
 * keys were written, and every setter, including the flag setters, marks the object modified.
 */
package com.dalralin.backup.server.om;

import java.util.Date;

/**
 * The stored fields of a disk safe. A disk safe is numbered within its host; flag bit 8 marks it deleted.
 */
public abstract class BaseSet extends BaseObject {
	private static final long serialVersionUID = 1L;

	private static final int FLAG_DELETED = 8;
	private static final int FLAG_ENCRYPT_INIT_DONE = 16;

	protected long setID;
	protected Host host;
	protected int compressionType;
	protected int compressionLevel;
	protected int encryptionType;
	protected long encryptionKeySize;
	protected Date timeSetCreated;
	protected long diskUsage;
	protected StorageDisk storageDisk;
	protected double maxFreeSpace;
	protected int flags;

	/**
	 * Only the id is set; host, compression, encryption and the other fields stay at their
	 * defaults until set.
	 */
	protected BaseSet(long setID) {
		this.setID = setID;
	}

	/** A new disk safe of the host, numbered after the host's last one. */
	protected BaseSet(Host host, int encryptionType, int compressionLevel, int compressionType, int verification) {
		this.host = host;
		// Numbering: a host whose lastSetID is 4 gets safe 5. This constructor does not change the
		// host's lastSetID, so the host must be updated before the next safe is built for it if
		// numbers are to stay distinct.
		this.setID = host.getLastSetID() + 1;
		this.encryptionType = encryptionType;
		this.compressionLevel = compressionLevel;
		this.compressionType = compressionType;
		// Creation time is the moment the object is built, not when it is first saved.
		this.timeSetCreated = new Date();
		this.maxFreeSpace = Set.getDefaultMaxFreeSpace();
	}

	protected Peer getPeer() {
		return new SetPeer();
	}

	public String toString() {
		return setID + " " + host;
	}

	public long getSetID() {
		return setID;
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
		setModified(true);
	}

	public int getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(int compressionType) {
		this.compressionType = compressionType;
		setModified(true);
	}

	public int getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
		setModified(true);
	}

	public int getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(int encryptionType) {
		this.encryptionType = encryptionType;
		setModified(true);
	}

	public long getEncryptionKeySize() {
		return encryptionKeySize;
	}

	public void setEncryptionKeySize(long encryptionKeySize) {
		this.encryptionKeySize = encryptionKeySize;
		setModified(true);
	}

	public Date getTimeSetCreated() {
		return timeSetCreated;
	}

	public void setTimeSetCreated(Date timeSetCreated) {
		this.timeSetCreated = timeSetCreated;
		setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public StorageDisk getStorageDisk() {
		return storageDisk;
	}

	public void setStorageDisk(StorageDisk storageDisk) {
		this.storageDisk = storageDisk;
		setModified(true);
	}

	public double getMaxFreeSpace() {
		return maxFreeSpace;
	}

	public void setMaxFreeSpace(double maxFreeSpace) {
		this.maxFreeSpace = maxFreeSpace;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	public void setDeleted(boolean deleted) {
		// Only sets or clears bit 8 through setFlags; there is no getter for it in this class.
		setFlags(Util.setBits(flags, deleted, FLAG_DELETED));
	}

	/** The encryption keys of the disk safe have been written (EncryptionInitTask). */
	public boolean isEncryptInitDoneFinished() {
		return Util.getBits(flags, FLAG_ENCRYPT_INIT_DONE);
	}

	public void setEncryptInitDone(boolean done) {
		setFlags(Util.setBits(flags, done, FLAG_ENCRYPT_INIT_DONE));
	}
}
