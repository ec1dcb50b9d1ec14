/*
 * Forwards each call to the static UserHostPermissionsPeer method of the same name, so results,
 * counts and exceptions are exactly the ones that peer produces.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.backup.server.om.UserHostPermissionsPeer;
import com.dalralin.util.uuid.UUID;

/**
 * Answers the UserHostPermissionsPeerClient calls from this server's own database.
 */
public class UserHostPermissionsPeerClientImpl extends PeerClientImpl implements UserHostPermissionsPeerClient {

	/**
	 * userID comes first and hostID second, and the forwarded call keeps that order; swapping two
	 * UUIDs would still compile.
	 */
	@Override
	public UserHostPermissions doGetByPK(UUID userID, UUID hostID) throws OMException, OMNotFoundException {
		return UserHostPermissionsPeer.doGetByPK(userID, hostID);
	}

	/**
	 * Returns the peer's int unchanged; nothing here checks hostID for null.
	 */
	@Override
	public int doDeleteAllByHost(UUID hostID) throws OMException {
		return UserHostPermissionsPeer.doDeleteAllByHost(hostID);
	}

	@Override
	public int doDeleteAllByUser(UUID userID) throws OMException {
		return UserHostPermissionsPeer.doDeleteAllByUser(userID);
	}
}
