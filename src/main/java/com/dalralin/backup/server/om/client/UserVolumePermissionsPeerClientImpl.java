/*
 * Answers the UserVolumePermissionsPeerClient calls by forwarding each one to the static
 * UserVolumePermissionsPeer method of the same name, with no added logic.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.UserVolumePermissionsPeer;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.uuid.UUID;

/**
 * Answers the UserVolumePermissionsPeerClient calls from this server's own database.
 */
public class UserVolumePermissionsPeerClientImpl extends PeerClientImpl implements UserVolumePermissionsPeerClient {

	/**
	 * The User and Volume objects are passed whole, so UserVolumePermissionsPeer, not this class,
	 * decides which of their fields it reads; null is not checked here.
	 */
	@Override
	public UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByUserVolume(user, volume);
	}

	/**
	 * The UUID form of the same lookup, with userID before volumeID in both the signature and the
	 * forwarded call.
	 */
	@Override
	public UserVolumePermissions doGetByPK(UUID userID, UUID volumeID) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByPK(userID, volumeID);
	}

	/**
	 * Both deletes return the peer's count as it is.
	 */
	@Override
	public int doDeleteAllByVolume(UUID volumeID) throws OMException {
		return UserVolumePermissionsPeer.doDeleteAllByVolume(volumeID);
	}

	@Override
	public int doDeleteAllByUser(UUID userID) throws OMException {
		return UserVolumePermissionsPeer.doDeleteAllByUser(userID);
	}
}
