/*
 * Answers disk lookups locally by forwarding each call, with its arguments unchanged, to a static
 * DiskPeer method. Save and delete come from PeerClientImpl, and the class keeps no fields.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.util.om.Records;
import com.dalralin.backup.server.om.DiskPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
 * Answers the DiskPeerClient calls from this server's own database.
 */
public class DiskPeerClientImpl extends PeerClientImpl implements DiskPeerClient {

	@Override
	public Disk doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException {
		return DiskPeer.doGetByPK(devicePath, host);
	}

	@Override
	public Records doGetAllHost(Host host, int offset, int count) throws OMException, OMNotFoundException {
		// Paging by offset and count is left entirely to DiskPeer.
		return DiskPeer.doGetAllHost(host, offset, count);
	}

	@Override
	public Records doGetPathsByHostEnabled(Host host, int offset, int count) throws OMException {
		// The names differ across this call: doGetPathsByHostEnabled is answered by
		// DiskPeer.doGetAllPathsByHostEnabled. Renaming either side must keep this mapping.
		return DiskPeer.doGetAllPathsByHostEnabled(host, offset, count);
	}
}
