/*
 * Answers partition lookups locally by forwarding each call, arguments unchanged, to a static
 * PartitionPeer method. Save and delete come from PeerClientImpl.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.PartitionPeer;
import com.dalralin.util.om.Records;

/**
 * Answers the PartitionPeerClient calls from this server's own database.
 */
public class PartitionPeerClientImpl extends PeerClientImpl implements PartitionPeerClient {

	@Override
	public Records doGetAllHostEnabled(Host host, int offset, int count) throws OMException, OMNotFoundException {
		// The enabled filter is applied in PartitionPeer; this method only forwards the call.
		return PartitionPeer.doGetAllHostEnabled(host, offset, count);
	}

	@Override
	public Partition doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetByPK(devicePath, host);
	}

	@Override
	public Records doGetAllHost(Host host, int offset, int count) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllHost(host, offset, count);
	}

	@Override
	public Records doGetAllHostEnabledType(Host host, int fsType, int offset, int count) throws OMException, OMNotFoundException {
		// The argument order host, fsType, offset, count matches PartitionPeer's method.
		return PartitionPeer.doGetAllHostEnabledType(host, fsType, offset, count);
	}

	@Override
	public Records doGetPathsByHostEnabled(Host host, int offset, int count) throws OMException {
		// The names differ here: doGetPathsByHostEnabled is answered by
		// PartitionPeer.doGetAllPathsByHostEnabled, the same mapping the disk client uses.
		return PartitionPeer.doGetAllPathsByHostEnabled(host, offset, count);
	}
}
