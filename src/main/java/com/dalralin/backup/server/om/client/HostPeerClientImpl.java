package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.uuid.UUID;

/**
 * Answers the HostPeerClient calls from this server's own database.
 */
public class HostPeerClientImpl extends PeerClientImpl implements HostPeerClient {

	@Override
	public Host doGetByPK(UUID hostID) throws OMException, OMNotFoundException {
		return HostPeer.doGetByPK(hostID);
	}

	@Override
	public Host doGetByPKIncludeDeleted(UUID hostID) throws OMException, OMNotFoundException {
		return HostPeer.doGetByPKIncludeDeleted(hostID);
	}

	@Override
	public Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException {
		return HostPeer.doLoadUsageAndQuota(host);
	}

	@Override
	public int doChangeUsage(Host host, long changeValue) throws OMException, OMNotFoundException {
		HostPeer.doChangeUsage(host, changeValue);
		return 0;
	}

	@Override
	public int doUpdatePublicKey(Host host) throws OMException, OMNotFoundException {
		HostPeer.doUpdatePublicKey(host);
		return 0;
	}

	@Override
	public int doSyncDiskUsageWithSets(Host host) throws OMException {
		HostPeer.doSyncDiskUsageWithSets(host);
		return 0;
	}

	@Override
	public int doCountHostsByVolumeAndType(Volume volume, int hostType) throws OMException {
		return HostPeer.doCountHostsByVolumeAndType(volume, hostType);
	}

	@Override
	public int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException {
		return HostPeer.doCountHostsByVolumeAndFlags(volume, flags);
	}
}
