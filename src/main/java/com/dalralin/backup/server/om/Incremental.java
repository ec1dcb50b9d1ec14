/*
 * Models one recovery point: its disk safe, device, group id, creation time, position among the
 * device's recovery points, and a flag int. Bit 1 of the flags marks it finished, bit 2 marks its
 * file list as written and bit 8 marks it partially deleted. A new recovery point is numbered and
 * added to its backup run's group while it is built. The lookup of the newest finished recovery
 * point goes through the peer client factory.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;

/**
 * A recovery point of one device in a disk safe.
 */
public class Incremental extends BaseIncremental {
	private static final long serialVersionUID = 1L;

	protected Incremental(long incrementalID) {
		super(incrementalID);
	}

	/** A new recovery point of the partition in the set, made by the backup run of the group, whose id it takes. */
	public Incremental(Set set, Partition partition, IncrementalGroup group) throws OMException {
		// The id comes from the group, so all recovery points of one run share it; this call sets
		// incrementalID before the count below uses it.
		super(group.getGroupID());
		this.set = set;
		this.device = partition;
		this.timeIncrementalCreated = new java.util.Date();
		// Counts the device's stored recovery points in the set and adds one. With two already
		// stored this one gets 3; with none it gets 1, which makes it the seed.
		this.incrementalCount = IncrementalPeer.doCountAllSetBaseDeviceByIncremental(set, partition, incrementalID) + 1;
		// Added to the group last, once every field is set.
		group.addIncremental(this);
	}

	public void setScheduledTask(ScheduledTask scheduledTask) {
		// A null task stores a null task id.
		setScheduledTaskID(scheduledTask == null ? null : scheduledTask.getScheduledTaskID());
	}

	/** The number of recovery points of the device in the set, up to this one. */
	public long getIncrementalCount() {
		return incrementalCount;
	}

	public void setIncrementalFinished(boolean finished) {
		// Changes only bit 1 and keeps the other flag bits.
		setFlags(finished ? flags | FINISHED : flags & ~FINISHED);
	}

	/** Flag bit of a recovery point whose file list (catalogue) has been written. */
	public static final int FILE_LIST_CREATED = 2;

	public boolean isFileListCreated() {
		return (flags & FILE_LIST_CREATED) != 0;
	}

	public void setFileListCreated(boolean created) {
		setFlags(created ? flags | FILE_LIST_CREATED : flags & ~FILE_LIST_CREATED);
	}

	/** True when this is the newest finished recovery point of its device in its disk safe. */
	public boolean isLastFinishedIncremental() throws OMException {
		try {
			// Compares ids only. When the device has no finished recovery point,
			// OMNotFoundException is caught below and the answer is false.
			return PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetLastFinishedSetBaseDevice(set, device).getIncrementalID() == incrementalID;
		} catch (OMNotFoundException e) {
			return false;
		}
	}

	/** Flag bit of a recovery point whose backup has finished. */
	public static final int FINISHED = 1;

	public boolean isIncrementalFinished() {
		return (flags & FINISHED) != 0;
	}

	/** True when the recovery point was deleted but its files may remain (flag bit 8, as IncrementalCleaner reads it). */
	public boolean isPartiallyDeleted() {
		return (flags & 8) != 0;
	}

	/** True for the first recovery point of its device in its disk safe. */
	public boolean isSeed() {
		return incrementalCount == 1;
	}

	public String getStorageDevName() {
		return device.getStorageDevName();
	}

	/** The name of the recovery point's files in the set directory: its device's storage name and its id. */
	public String getFileName() {
		// The id is appended straight after the storage name, with no separator.
		return getStorageDevName() + incrementalID;
	}
}
