/*
 * Represents a control panel user of a host, built with only a name and the host. The password
 * check result, uid, gid and directories are filled in by setters after the host answers. These
 * setters write the fields directly and do not mark the object modified.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.util.CPUserDir;

/**
 * A control panel user of a host, with the directories that hold the user's files. The host's agent
 * checks the password and names the directories (ControlServerClient.authorizeCPUser).
 */
public class CPUser extends User {
	private static final long serialVersionUID = 1L;

	private Host host;
	/**
	 * uid and gid stay -1 until setUid and setGid are called.
	 */
	private long uid = -1;
	private long gid = -1;
	private CPUserDir[] userDirs;

	public CPUser(String username, Host host) {
		// No password, email or flag bits are given, so every flag accessor of a new CPUser reads
		// false.
		super(username, null, null, 0);
		this.host = host;
	}

	public Host getHost() {
		return host;
	}

	@Override
	public boolean isCPUser() {
		return true;
	}

	public void setAuthOK(boolean authOK) {
		// Writes the authOK field inherited from User.
		this.authOK = authOK;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public void setGid(long gid) {
		this.gid = gid;
	}

	public CPUserDir[] getUserDirs() {
		return userDirs;
	}

	public void setUserDirs(CPUserDir[] userDirs) {
		this.userDirs = userDirs;
	}
}
