/*
 * Answers every host operation locally by passing its arguments unchanged to the matching static
 * HostPeer method. Lookups and counts return whatever HostPeer returns. The update methods discard
 * HostPeer's outcome and always return 0, so callers get no row count from them. Save and delete
 * are inherited from PeerClientImpl, and the class keeps no fields.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.Date;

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
		// The returned value is always 0 whatever HostPeer.doChangeUsage does; a failed change
		// reaches the caller only as a thrown OMException or OMNotFoundException.
		HostPeer.doChangeUsage(host, changeValue);
		return 0;
	}

	@Override
	public int doUpdatePublicKey(Host host) throws OMException, OMNotFoundException {
		// As with doChangeUsage, the result is always 0, and failure shows up only as an
		// exception.
		HostPeer.doUpdatePublicKey(host);
		return 0;
	}

	@Override
	public int doSyncDiskUsageWithSets(Host host) throws OMException {
		// Always returns 0; HostPeer's outcome is not passed back.
		HostPeer.doSyncDiskUsageWithSets(host);
		return 0;
	}

	@Override
	public int doCountHostsByVolumeAndType(Volume volume, int hostType) throws OMException {
		// Unlike the update methods, the counts return HostPeer's actual value.
		return HostPeer.doCountHostsByVolumeAndType(volume, hostType);
	}

	@Override
	public int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException {
		return HostPeer.doCountHostsByVolumeAndFlags(volume, flags);
	}

	@Override
	public int doUpdateLastBackupTaskFields(UUID hostID, Date finishTime, int finishState, long taskRunID) throws OMException, OMNotFoundException {
		// The host is passed as a UUID straight through, and the method always returns 0.
		HostPeer.doUpdateLastBackupTaskFields(hostID, finishTime, finishState, taskRunID);
		return 0;
	}

	@Override
	public Host doGetByHostName(String hostName) throws OMException, OMNotFoundException {
		return HostPeer.doGetByHostName(hostName);
	}

	@Override
	public Host doGetByDescription(String description) throws OMException, OMNotFoundException {
		return HostPeer.doGetByDescription(description);
	}

	@Override
	public Host doGetByHostNameExcludeHost(String hostName, Host host) throws OMException, OMNotFoundException {
		// Any exclusion of the given host happens inside HostPeer; this method only forwards both
		// arguments.
		return HostPeer.doGetByHostNameExcludeHost(hostName, host);
	}

	@Override
	public Host doGetByDescriptionExcludeHost(String description, Host host) throws OMException, OMNotFoundException {
		return HostPeer.doGetByDescriptionExcludeHost(description, host);
	}

	@Override
	public Records doGetAllOrderByHostName(int offset, int count) throws OMException, OMNotFoundException {
		return HostPeer.doGetAllOrderByHostName(offset, count);
	}

	@Override
	public Records doGetAllByUser(UUID userID, int offset, int count) throws OMException, OMNotFoundException {
		return HostPeer.doGetAllByUser(userID, offset, count);
	}

	@Override
	public Records doGetByVolume(Volume volume, int offset, int count) throws OMException, OMNotFoundException {
		// Volume, offset and count are passed to HostPeer unchanged.
		return HostPeer.doGetByVolume(volume, offset, count);
	}

	@Override
	public int doCountHostsByVolume(Volume volume) throws OMException {
		// Returns HostPeer's count as is, with no paging arguments.
		return HostPeer.doCountHostsByVolume(volume);
	}
}
