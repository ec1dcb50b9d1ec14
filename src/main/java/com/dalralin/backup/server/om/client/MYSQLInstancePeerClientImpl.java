/*
 * Answers MySQL instance lookups locally by forwarding each call, arguments unchanged, to the
 * static MYSQLInstancePeer method of the same name. Save and delete come from PeerClientImpl, and
 * the class keeps no fields.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.backup.server.om.MYSQLInstancePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
 * Answers the MYSQLInstancePeerClient calls from this server's own database.
 */
public class MYSQLInstancePeerClientImpl extends PeerClientImpl implements MYSQLInstancePeerClient {

	@Override
	public MYSQLInstance doGetByPK(UUID mysqlInstanceID) throws OMException, OMNotFoundException {
		// What happens for an unknown ID is left entirely to MYSQLInstancePeer.
		return MYSQLInstancePeer.doGetByPK(mysqlInstanceID);
	}

	@Override
	public Records doGetAllHost(Host host, int offset, int count) throws OMException, OMNotFoundException {
		return MYSQLInstancePeer.doGetAllHost(host, offset, count);
	}

	@Override
	public Records doGetAllHostPartitionPath(Host host, Partition partition, int offset, int count)
			throws OMException, OMNotFoundException {
		// Host, partition, offset and count keep their order on the way to MYSQLInstancePeer.
		return MYSQLInstancePeer.doGetAllHostPartitionPath(host, partition, offset, count);
	}
}
