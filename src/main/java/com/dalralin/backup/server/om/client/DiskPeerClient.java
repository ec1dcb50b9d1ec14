/*
 * Declares the disk lookups callers use, keyed by device path and host. Saving and deleting come
 * from PeerClient, which this interface extends.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.util.om.Records;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
 * The Disk queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface DiskPeerClient extends PeerClient {

	/**
	 * One disk is found by the pair of device path and host, not by either value alone.
	 */
	Disk doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * Unlike the other two lookups, this one declares no OMNotFoundException.
	 */
	Records doGetPathsByHostEnabled(Host host, int offset, int count) throws OMException;
}
