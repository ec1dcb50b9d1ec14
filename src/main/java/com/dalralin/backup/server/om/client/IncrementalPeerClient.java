/*
 * Declares the incremental operations callers use. These cover paged listings by set, by base
 * device or by both, single lookups of the latest or latest finished incremental, lookup by ID,
 * deletion, and starting a new incremental group for a set. The interface does not extend
 * PeerClient, and its doDelete takes an Incremental and returns nothing.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

/**
 * The Incremental queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface IncrementalPeerClient {

	Records doGetAllSet(Set set, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllByBaseDevice(BaseDevice device, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllSetBaseDevice(Set set, BaseDevice device, int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * Returns one Incremental rather than Records, so it takes no offset or count.
	 */
	Incremental doGetLastSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException;

	Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException;

	void doDelete(Incremental incremental) throws OMException;

	/**
	 * Takes the same three values as doGetBySetBaseDeviceIncrementalID in a different order: here
	 * the ID comes first, there it comes last. Swapping the calls compiles only if the arguments
	 * are reordered as well.
	 */
	Incremental doGetByPK(long incrementalID, Set set, BaseDevice device) throws OMException, OMNotFoundException;

	IncrementalGroup startNewIncrementalGroup(Set set) throws OMException;

	/**
	 * The same kind of lookup as doGetLastFinishedSetBaseDevice, but keyed by a Partition instead
	 * of a BaseDevice.
	 */
	Incremental doGetLastFinishedSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException;

	Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice device, long incrementalID) throws OMException, OMNotFoundException;
}
