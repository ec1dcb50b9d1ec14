/*
 * Answers incremental operations locally by forwarding each call, arguments unchanged, to the
 * static IncrementalPeer method of the same name. Besides the interface's doDelete(Incremental),
 * the class inherits PeerClientImpl.doDelete(BaseObject), which returns int. The compiler picks
 * between the two from the argument's static type.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.IncrementalPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

/**
 * Answers the IncrementalPeerClient calls from this server's own database.
 */
public class IncrementalPeerClientImpl extends PeerClientImpl implements IncrementalPeerClient {

	@Override
	public Records doGetAllSet(Set set, int offset, int count) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllSet(set, offset, count);
	}

	@Override
	public Incremental doGetLastSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException {
		// Whether "last" means newest and what happens when nothing matches are both decided in
		// IncrementalPeer.
		return IncrementalPeer.doGetLastSetBaseDevice(set, device);
	}

	@Override
	public Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastFinishedSetBaseDevice(set, device);
	}

	@Override
	public Records doGetAllByBaseDevice(BaseDevice device, int offset, int count) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllByBaseDevice(device, offset, count);
	}

	@Override
	public Records doGetAllSetBaseDevice(Set set, BaseDevice device, int offset, int count) throws OMException, OMNotFoundException {
		// Set, device, offset and count reach IncrementalPeer in the same order they arrive.
		return IncrementalPeer.doGetAllSetBaseDevice(set, device, offset, count);
	}

	@Override
	public void doDelete(Incremental incremental) throws OMException {
		// Returns nothing, so unlike the inherited doDelete there is no status value; failure
		// arrives only as an OMException.
		IncrementalPeer.doDelete(incremental);
	}

	@Override
	public Incremental doGetByPK(long incrementalID, Set set, BaseDevice device) throws OMException, OMNotFoundException {
		// Keeps the ID-first order of the interface method.
		return IncrementalPeer.doGetByPK(incrementalID, set, device);
	}

	@Override
	public IncrementalGroup startNewIncrementalGroup(Set set) throws OMException {
		// Creating the group is done in IncrementalPeer; this method only passes the set in and
		// returns the new group.
		return IncrementalPeer.startNewIncrementalGroup(set);
	}

	@Override
	public Incremental doGetLastFinishedSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastFinishedSetPartition(set, partition);
	}

	@Override
	public Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice device, long incrementalID)
			throws OMException, OMNotFoundException {
		// Keeps the ID-last order, matching IncrementalPeer's method of the same name rather than
		// doGetByPK.
		return IncrementalPeer.doGetBySetBaseDeviceIncrementalID(set, device, incrementalID);
	}
}
