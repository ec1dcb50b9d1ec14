/*
 * Answers every UserPeerClient call by calling the static UserPeer method of the same name.
 * Arguments go forward and results and exceptions come back untouched, except in doSetUserFlags,
 * which returns a fixed 0.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserPeer;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Answers the UserPeerClient calls from this server's own database.
 */
public class UserPeerClientImpl extends PeerClientImpl implements UserPeerClient {

	/**
	 * Returns 0 on every path that does not throw, so the update's outcome is visible only by
	 * reading the user again, for example through doGetByPK.
	 */
	@Override
	public int doSetUserFlags(UUID userID, int flags, boolean setFlag) throws OMException, OMNotFoundException {
		UserPeer.doSetUserFlags(userID, flags, setFlag);
		return 0;
	}

	/**
	 * No trimming or case change is applied to username here; UserPeer receives it exactly as
	 * given.
	 */
	@Override
	public User doGetByUsername(String username) throws OMException, OMNotFoundException {
		return UserPeer.doGetByUsername(username);
	}

	@Override
	public User doGetByPK(UUID userID) throws OMException, OMNotFoundException {
		return UserPeer.doGetByPK(userID);
	}

	/**
	 * flags and the offset and count page bounds are all passed to UserPeer unchanged.
	 */
	@Override
	public Records doGetByFlags(int flags, int offset, int count) throws OMException, OMNotFoundException {
		return UserPeer.doGetByFlags(flags, offset, count);
	}

	@Override
	public Records doGetAllOrderByUserName(int offset, int count) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllOrderByUserName(offset, count);
	}

	@Override
	public Records doGetAllUsersByAdmin(UUID adminID, int offset, int count) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllUsersByAdmin(adminID, offset, count);
	}
}
