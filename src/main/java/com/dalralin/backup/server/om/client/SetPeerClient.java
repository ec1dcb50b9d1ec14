/*
 * Declares the Set operations callers use. These cover lookups by ID and host with and without
 * deleted sets, paged listings by host, storage disk and flags, usage changes, loading usage and
 * quota, and setting the deleted flag. It extends PeerClient, so the same client can also save and
 * delete.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The disk safe queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface SetPeerClient extends PeerClient {

	/**
	 * The change is a long, and it is applied to a Set object rather than to an ID.
	 */
	int doChangeUsage(Set set, long change) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllHostIncludeDeleted(Host host, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetByDisk(StorageDisk disk, int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * doGetByNotFlags, below, takes the same flags argument as this method.
	 */
	Records doGetByFlags(int flags, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetByNotFlags(int flags, int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * A set is addressed by its long ID together with its host, so the ID alone is not enough.
	 */
	Set doGetByPK(long setID, Host host) throws OMException, OMNotFoundException;

	Set doGetByPKIncludeDeleted(long setID, Host host) throws OMException, OMNotFoundException;

	Set doLoadUsageAndQuota(Set set) throws OMException, OMNotFoundException;

	/**
	 * Takes a raw long ID and host UUID rather than objects, and a boolean that gives the value of
	 * the deleted flag.
	 */
	int doSetSetIsDeleted(long setID, UUID hostID, boolean isDeleted) throws OMException, OMNotFoundException;
}
