/*
 * Saves and deletes through the static Peer methods; every shown local entity client extends it.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.Peer;

/**
 * Saves and deletes objects in this server's own database.
 */
public class PeerClientImpl implements PeerClient {

	public BaseObject doSave(BaseObject bo) throws OMException {
		return Peer.doSave(bo);
	}

	/**
	 * Peer.doDelete's outcome is not passed back, so the result is always 0 and failure shows only
	 * as an OMException.
	 */
	public int doDelete(BaseObject bo) throws OMException {
		Peer.doDelete(bo);
		return 0;
	}
}
