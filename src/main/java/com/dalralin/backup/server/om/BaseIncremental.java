/*
 * Holds a recovery point's persisted fields and uses IncrementalPeer for saving. A recovery point
 * is tied to one device and one disk safe and reaches its host through that disk safe; the setters
 * that exist mark the object modified.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.util.Date;

/**
 * The stored fields of a recovery point: one backup of one device into a disk safe. Flag bits: 1 finished,
 * 8 deleted.
 */
public abstract class BaseIncremental extends BaseObject {
	private static final long serialVersionUID = 1L;

	protected long incrementalID;
	protected Set set;
	protected BaseDevice device;
	protected Date timeIncrementalCreated;
	protected int flags;
	protected long dirtyBytes;
	protected UUID scheduledTaskID;
	protected boolean hasScheduledTask;
	protected long incrementalCount;

	/**
	 * Only the id is set; all other fields keep their defaults until set, and set and device have
	 * no setter in this class.
	 */
	protected BaseIncremental(long incrementalID) {
		this.incrementalID = incrementalID;
	}

	protected Peer getPeer() {
		return new IncrementalPeer();
	}

	public String toString() {
		// Shows the id, the device and the disk safe, each by its own toString.
		return incrementalID + " " + device + " " + set;
	}

	public long getIncrementalID() {
		return incrementalID;
	}

	public Set getSet() {
		return set;
	}

	public BaseDevice getDevice() {
		return device;
	}

	public Host getHost() {
		// Reads the host through the disk safe, so the set must be present; with a null set this
		// throws NullPointerException.
		return set.getHost();
	}

	public Date getTimeIncrementalCreated() {
		return timeIncrementalCreated;
	}

	public void setTimeIncrementalCreated(Date timeIncrementalCreated) {
		this.timeIncrementalCreated = timeIncrementalCreated;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	public long getDirtyBytes() {
		return dirtyBytes;
	}

	public void setDirtyBytes(long dirtyBytes) {
		this.dirtyBytes = dirtyBytes;
		setModified(true);
	}

	public UUID getScheduledTaskID() {
		return scheduledTaskID;
	}

	public void setScheduledTaskID(UUID scheduledTaskID) {
		this.scheduledTaskID = scheduledTaskID;
		setModified(true);
	}
}
