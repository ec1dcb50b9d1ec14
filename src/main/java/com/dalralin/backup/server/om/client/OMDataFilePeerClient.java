/*
 * Declares data file lookups by set, host and device or by storage disk, plus a bulk delete for
 * one set and device. It does not extend PeerClient.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The OMDataFile queries that the storage makes, on this server or through the cluster's RPC.
 */
public interface OMDataFilePeerClient {

	/**
	 * Identifies the set, host and device by raw ID, UUID and path rather than by objects, unlike
	 * doDeleteAllSetDevice.
	 */
	Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * Deletes in bulk and returns an int.
	 */
	int doDeleteAllSetDevice(Set set, BaseDevice device) throws OMException;

	Records doGetByDisk(StorageDisk disk, int offset, int count) throws OMException, OMNotFoundException;
}
