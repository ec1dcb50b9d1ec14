/*
 * Declares the lookup of a user's permissions on a host by the (userID, hostID) key pair, plus
 * bulk deletes by host or by user that return an int count.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.util.uuid.UUID;

/**
 * The UserHostPermissions queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface UserHostPermissionsPeerClient extends PeerClient {

	UserHostPermissions doGetByPK(UUID userID, UUID hostID) throws OMException, OMNotFoundException;

	int doDeleteAllByHost(UUID hostID) throws OMException;

	int doDeleteAllByUser(UUID userID) throws OMException;
}
