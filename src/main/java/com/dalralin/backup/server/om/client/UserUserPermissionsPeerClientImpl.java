/*
 * Forwards each UserUserPermissionsPeerClient call to the static UserUserPermissionsPeer method of
 * the same name and returns its result as it is.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.backup.server.om.UserUserPermissionsPeer;
import com.dalralin.util.uuid.UUID;

/**
 * Answers the UserUserPermissionsPeerClient calls from this server's own database.
 */
public class UserUserPermissionsPeerClientImpl extends PeerClientImpl implements UserUserPermissionsPeerClient {

	/**
	 * userID stays first and adminID second in the forwarded call, matching the order of the key
	 * pair in the interface.
	 */
	@Override
	public UserUserPermissions doGetByPK(UUID userID, UUID adminID) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByPK(userID, adminID);
	}

	@Override
	public int doDeleteAllByAdmin(UUID adminID) throws OMException {
		return UserUserPermissionsPeer.doDeleteAllByAdmin(adminID);
	}

	/**
	 * A single ID is passed on, and the returned int is the peer's count, not a fixed value.
	 */
	@Override
	public int doDeleteAllByUserOrAdmin(UUID userID) throws OMException {
		return UserUserPermissionsPeer.doDeleteAllByUserOrAdmin(userID);
	}
}
