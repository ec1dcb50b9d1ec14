package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;

/**
 * The Volume queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface VolumePeerClient {

	Volume doLoadUsageAndQuota(Volume volume) throws OMException, OMNotFoundException;

	int doChangeUsage(Volume volume, long change) throws OMException, OMNotFoundException;

	long doSumDiskUsageAllVolumes() throws OMException;
}
