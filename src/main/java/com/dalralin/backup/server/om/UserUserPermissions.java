/*
 * Adds only a constructor that passes the administered user and the admin to its base class.
 */
package com.dalralin.backup.server.om;

/**
 * A user that an admin user may administer.
 */
public class UserUserPermissions extends BaseUserUserPermissions {
	private static final long serialVersionUID = 1L;

	public UserUserPermissions(User user, User admin) {
		super(user, admin);
	}
}
