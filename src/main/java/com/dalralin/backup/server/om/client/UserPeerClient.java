package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.uuid.UUID;

/**
 * The User queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface UserPeerClient {

	int doSetUserFlags(UUID userID, int flags, boolean setFlag) throws OMException, OMNotFoundException;
}
