/*
 * Answers data file operations locally by passing each call straight to a static OMDataFilePeer
 * method. Save and delete come from PeerClientImpl.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.OMDataFilePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Answers the OMDataFilePeerClient calls from this server's own database.
 */
public class OMDataFilePeerClientImpl extends PeerClientImpl implements OMDataFilePeerClient {

	@Override
	public Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int offset, int count) throws OMException, OMNotFoundException {
		// The five arguments go to OMDataFilePeer in the order they arrive.
		return OMDataFilePeer.doGetBySetHostDevice(setID, hostID, devicePath, offset, count);
	}

	@Override
	public int doDeleteAllSetDevice(Set set, BaseDevice device) throws OMException {
		// Unlike the host update methods, the int from the peer is returned as is rather than
		// replaced by 0.
		return OMDataFilePeer.doDeleteAllSetDevice(set, device);
	}

	public Records doGetByDisk(StorageDisk disk, int offset, int count) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doGetByDisk(disk, offset, count);
	}
}
