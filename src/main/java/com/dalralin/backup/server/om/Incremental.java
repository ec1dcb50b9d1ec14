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

	/** True when this is the newest finished recovery point of its device in its disk safe. */
	public boolean isLastFinishedIncremental() throws OMException {
		try {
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

	/** True for the first recovery point of its device in its disk safe. */
	public boolean isSeed() {
		return incrementalCount == 1;
	}

	public String getStorageDevName() {
		return device.getStorageDevName();
	}

	/** The name of the recovery point's files in the set directory: its device's storage name and its id. */
	public String getFileName() {
		return getStorageDevName() + incrementalID;
	}
}
