/*
 * Declares the device lookup by device path and host, so callers can ask for a device without
 * knowing where its record is kept; BaseDevicePeerClientImpl answers it from this server's own
 * database.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
 * The BaseDevice queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface BaseDevicePeerClient extends PeerClient {

	/**
	 * The key is the device path together with its host; the method is declared to throw
	 * OMNotFoundException.
	 */
	BaseDevice doGetBaseDeviceByPK(String devicePath, Host host) throws OMException, OMNotFoundException;
}
