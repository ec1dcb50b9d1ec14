/*
 * Declares lookups of a user's permissions on a volume, made either from loaded User and Volume
 * objects or from their two UUID keys. It also declares bulk deletes by volume or by user, each
 * returning an int count.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.uuid.UUID;

/**
 * The UserVolumePermissions queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface UserVolumePermissionsPeerClient extends PeerClient {

	UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException, OMNotFoundException;

	UserVolumePermissions doGetByPK(UUID userID, UUID volumeID) throws OMException, OMNotFoundException;

	int doDeleteAllByVolume(UUID volumeID) throws OMException;

	int doDeleteAllByUser(UUID userID) throws OMException;
}
