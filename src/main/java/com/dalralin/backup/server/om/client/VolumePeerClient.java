/*
 * Declares the Volume operations: loading usage and quota into a volume, changing usage, summing
 * disk usage across all volumes, lookups by key and by name, and paged listings by name, by user
 * or by a VolumesFilter.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The Volume queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface VolumePeerClient extends PeerClient {

	/**
	 * Returns a Volume rather than void, so callers should use the returned object.
	 */
	Volume doLoadUsageAndQuota(Volume volume) throws OMException, OMNotFoundException;

	/**
	 * The int result is 0 in VolumePeerClientImpl; only an exception reports a failure.
	 */
	int doChangeUsage(Volume volume, long change) throws OMException, OMNotFoundException;

	long doSumDiskUsageAllVolumes() throws OMException;

	Volume doGetByPK(UUID volumeID) throws OMException, OMNotFoundException;

	Volume doGetByVolumeName(String volumeName) throws OMException, OMNotFoundException;

	Records doGetAllOrderByName(int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllByUser(User user, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetByVolumesFilter(VolumesFilter filter, int offset, int count) throws OMException, OMNotFoundException;
}
