/*
 * Declares User lookups by key, username, flags or administrator, a listing ordered by user name,
 * and a flag update. The list methods share the offset and count pair, which UserPeerClientImpl
 * forwards unchanged.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The User queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface UserPeerClient extends PeerClient {

	/**
	 * The int result is always 0 in UserPeerClientImpl; flags and setFlag go to UserPeer exactly
	 * as given.
	 */
	int doSetUserFlags(UUID userID, int flags, boolean setFlag) throws OMException, OMNotFoundException;

	User doGetByUsername(String username) throws OMException, OMNotFoundException;

	User doGetByPK(UUID userID) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flags, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllOrderByUserName(int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllUsersByAdmin(UUID adminID, int offset, int count) throws OMException, OMNotFoundException;
}
