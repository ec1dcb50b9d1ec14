package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.UserPeer;
import com.dalralin.util.uuid.UUID;

/**
 * Answers the UserPeerClient calls from this server's own database.
 */
public class UserPeerClientImpl extends PeerClientImpl implements UserPeerClient {

	@Override
	public int doSetUserFlags(UUID userID, int flags, boolean setFlag) throws OMException, OMNotFoundException {
		UserPeer.doSetUserFlags(userID, flags, setFlag);
		return 0;
	}
}
