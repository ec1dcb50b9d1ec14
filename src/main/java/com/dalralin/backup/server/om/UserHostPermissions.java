/*
 * Pairs a user with a host; permissions is a bit mask of rights, and zero means none.
 */
package com.dalralin.backup.server.om;

/**
 * What a user may do on a host.
 */
public class UserHostPermissions extends BaseUserHostPermissions {
	private static final long serialVersionUID = 1L;

	public UserHostPermissions(User user, Host host) {
		super(user, host);
	}

	/** True when any right on the host is granted. */
	public boolean hasPermissions() {
		// Any set bit counts; no single right is checked.
		return permissions != 0;
	}
}
