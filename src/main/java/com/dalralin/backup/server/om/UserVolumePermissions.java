/*
 * Adds only a constructor that passes the user and the volume to its base class.
 */
package com.dalralin.backup.server.om;

/**
 * A volume that a user may use.
 */
public class UserVolumePermissions extends BaseUserVolumePermissions {
	private static final long serialVersionUID = 1L;

	public UserVolumePermissions(User user, Volume volume) {
		super(user, volume);
	}
}
