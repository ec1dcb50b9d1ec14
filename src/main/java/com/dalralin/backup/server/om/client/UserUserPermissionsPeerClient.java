/*
 * Declares the lookup of one user's permissions under an administrator by the (userID, adminID)
 * pair, and two bulk deletes: one keyed by adminID and one, doDeleteAllByUserOrAdmin, that takes a
 * single userID.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.util.uuid.UUID;

/**
 * The UserUserPermissions queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface UserUserPermissionsPeerClient extends PeerClient {

	UserUserPermissions doGetByPK(UUID userID, UUID adminID) throws OMException, OMNotFoundException;

	int doDeleteAllByAdmin(UUID adminID) throws OMException;

	int doDeleteAllByUserOrAdmin(UUID userID) throws OMException;
}
