package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.Volume;

/**
 * The UserVolumePermissions queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface UserVolumePermissionsPeerClient {

	UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException, OMNotFoundException;
}
