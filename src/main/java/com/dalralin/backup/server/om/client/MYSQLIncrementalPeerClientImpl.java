/*
 * Answers MySQL incremental lookups locally by forwarding each call unchanged to a static
 * MYSQLIncrementalPeer method. No conversion happens here, so the split ID halves reach
 * MYSQLIncrementalPeer exactly as the caller gave them.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;
import com.dalralin.backup.server.om.MYSQLIncrementalPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
 * Answers the MYSQLIncrementalPeerClient calls from this server's own database.
 */
public class MYSQLIncrementalPeerClientImpl extends PeerClientImpl implements MYSQLIncrementalPeerClient {

	@Override
	public Records doGetAllByInstanceHostSet(long instanceIDMost, long instanceIDLeast, long hostIDMost,
			long hostIDLeast, long setID, int offset, int count) throws OMException, OMNotFoundException {
		// Order matters: instance halves, then host halves, then setID. Because all five are
		// longs, swapping Most with Least, or instance with host, would still compile.
		return MYSQLIncrementalPeer.doGetAllByInstanceHostSet(instanceIDMost, instanceIDLeast, hostIDMost, hostIDLeast,
				setID, offset, count);
	}

	@Override
	public int doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int offset, int count)
			throws OMException {
		// offset and count are passed on even though a single number comes back.
		return MYSQLIncrementalPeer.doGetCountByInstanceHostSet(instance, host, set, offset, count);
	}

	@Override
	public MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, Incremental incremental)
			throws OMException, OMNotFoundException {
		// Returns MYSQLIncrementalPeer's result unchanged.
		return MYSQLIncrementalPeer.doGetByInstanceIncremental(instance, incremental);
	}
}
