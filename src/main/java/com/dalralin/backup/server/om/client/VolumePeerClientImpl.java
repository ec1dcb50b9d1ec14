package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumePeer;

/**
 * Answers the VolumePeerClient calls from this server's own database.
 */
public class VolumePeerClientImpl extends PeerClientImpl implements VolumePeerClient {

	@Override
	public Volume doLoadUsageAndQuota(Volume volume) throws OMException, OMNotFoundException {
		return VolumePeer.doLoadUsageAndQuota(volume);
	}

	@Override
	public int doChangeUsage(Volume volume, long change) throws OMException, OMNotFoundException {
		VolumePeer.doChangeUsage(volume, change);
		return 0;
	}

	@Override
	public long doSumDiskUsageAllVolumes() throws OMException {
		return VolumePeer.doSumDiskUsageAllVolumes();
	}
}
