/*
 * Declares partition lookups for one host: by device path, all partitions, enabled ones, enabled
 * ones of one file system type, and the paths of enabled ones. It does not extend PeerClient.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;

/**
 * The Partition queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface PartitionPeerClient {

	Records doGetAllHostEnabled(Host host, int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * Keyed by the pair of device path and host, like the disk lookup.
	 */
	Partition doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * fsType is an int that the local implementation passes to PartitionPeer unchanged.
	 */
	Records doGetAllHostEnabledType(Host host, int fsType, int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * The only method here that declares no OMNotFoundException.
	 */
	Records doGetPathsByHostEnabled(Host host, int offset, int count) throws OMException;
}
