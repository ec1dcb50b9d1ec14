/*
 * Answers the VolumePeerClient calls on this server by forwarding each one to the static
 * VolumePeer method of the same name. Results and exceptions pass through unchanged, except in
 * doChangeUsage, which returns a fixed 0.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumePeer;
import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Answers the VolumePeerClient calls from this server's own database.
 */
public class VolumePeerClientImpl extends PeerClientImpl implements VolumePeerClient {

	/**
	 * Callers should keep the returned Volume, which is whatever VolumePeer.doLoadUsageAndQuota
	 * gives back for the volume passed in.
	 */
	@Override
	public Volume doLoadUsageAndQuota(Volume volume) throws OMException, OMNotFoundException {
		return VolumePeer.doLoadUsageAndQuota(volume);
	}

	/**
	 * change goes to VolumePeer unchanged, with no sign or overflow check here, and 0 is returned
	 * on every path that does not throw.
	 */
	@Override
	public int doChangeUsage(Volume volume, long change) throws OMException, OMNotFoundException {
		VolumePeer.doChangeUsage(volume, change);
		return 0;
	}

	/**
	 * The total is VolumePeer's long, returned as it is; unlike the per-volume lookups, this
	 * method declares no OMNotFoundException.
	 */
	@Override
	public long doSumDiskUsageAllVolumes() throws OMException {
		return VolumePeer.doSumDiskUsageAllVolumes();
	}

	@Override
	public Volume doGetByPK(UUID volumeID) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByPK(volumeID);
	}

	@Override
	public Volume doGetByVolumeName(String volumeName) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByVolumeName(volumeName);
	}

	@Override
	public Records doGetAllOrderByName(int offset, int count) throws OMException, OMNotFoundException {
		return VolumePeer.doGetAllOrderByName(offset, count);
	}

	@Override
	public Records doGetAllByUser(User user, int offset, int count) throws OMException, OMNotFoundException {
		return VolumePeer.doGetAllByUser(user, offset, count);
	}

	/**
	 * The filter object and the paging bounds go to VolumePeer as given; filter is not checked for
	 * null here.
	 */
	@Override
	public Records doGetByVolumesFilter(VolumesFilter filter, int offset, int count) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByVolumesFilter(filter, offset, count);
	}
}
