/*
 * Answers device lookups on this server by passing each call to the static BaseDevicePeer method
 * of the same name, with no caching and no change to the arguments.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.BaseDevicePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
 * Answers the BaseDevicePeerClient calls from this server's own database.
 */
public class BaseDevicePeerClientImpl extends PeerClientImpl implements BaseDevicePeerClient {

	@Override
	public BaseDevice doGetBaseDeviceByPK(String devicePath, Host host) throws OMException, OMNotFoundException {
		// Any exception from the peer passes through unchanged.
		return BaseDevicePeer.doGetBaseDeviceByPK(devicePath, host);
	}
}
