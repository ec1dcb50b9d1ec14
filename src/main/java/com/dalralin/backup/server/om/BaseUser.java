/*
 * Keeps a user's id, name, email, password and one int of permission flags, and each setter marks
 * the object modified. Every boolean accessor reads or writes one bit of flags through Util. Every
 * bit write goes through setFlags, so toggling a single right also marks the object modified. The
 * boolean constructor starts from zero flags and then sets each bit, so a user built that way is
 * already marked modified.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

/**
 * The stored fields of a user. Flag bits: 1 enabled, 2 super user, 4 can change password, 8 must change password,
 * 16 can add users, 32 can add hosts, 128 task history refresh enabled.
 */
public abstract class BaseUser extends BaseObject {
	private static final long serialVersionUID = 1L;

	private static final int FLAG_ENABLED = 1;
	private static final int FLAG_SUPER_USER = 2;
	private static final int FLAG_CAN_CHANGE_PASSWORD = 4;
	private static final int FLAG_MUST_CHANGE_PASSWORD = 8;
	private static final int FLAG_CAN_ADD_USER = 16;
	private static final int FLAG_CAN_ADD_HOST = 32;
	private static final int FLAG_TASK_HISTORY_REFRESH = 128;

	protected UUID userID;
	protected String username;
	protected String emailAddress;
	protected String password;
	/**
	 * Bit mask of the FLAG_ constants; bit 64 has no accessor here and keeps whatever setFlags
	 * stored.
	 */
	protected int flags;

	protected BaseUser(UUID userID) {
		this.userID = userID;
	}

	/**
	 * Takes the flags as one mask, e.g. 1 | 4 = 5 for an enabled user who may change the password,
	 * and gets a fresh UUID.
	 */
	protected BaseUser(String username, String password, String emailAddress, int flags) {
		this(new UUID());
		this.username = username;
		this.password = password;
		this.emailAddress = emailAddress;
		this.flags = flags;
	}

	protected BaseUser(String username, String password, String emailAddress, boolean enabled, boolean superUser,
			boolean canAddHost, boolean canAddUser, boolean canChangePassword, boolean mustChangePassword) {
		// Starts with flags 0 so that each setter below decides its own bit; the task history
		// refresh bit stays off.
		this(username, password, emailAddress, 0);
		setEnabled(enabled);
		setIsSuperUser(superUser);
		setCanAddHost(canAddHost);
		setCanAddUser(canAddUser);
		setCanChangePassword(canChangePassword);
		setMustChangePassword(mustChangePassword);
	}

	protected Peer getPeer() {
		return new UserPeer();
	}

	public String toString() {
		return username + " (" + userID + ")";
	}

	public UUID getUserID() {
		return userID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		setModified(true);
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
		setModified(true);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	/**
	 * Changes only the bits of flag and keeps the rest: with flags 5 (enabled, can change
	 * password), setFlag(FLAG_SUPER_USER, true) gives 7.
	 */
	private void setFlag(int flag, boolean on) {
		setFlags(Util.setBits(flags, on, flag));
	}

	public boolean isEnabled() {
		return Util.getBits(flags, FLAG_ENABLED);
	}

	public void setEnabled(boolean enabled) {
		setFlag(FLAG_ENABLED, enabled);
	}

	public boolean isSuperUser() {
		return Util.getBits(flags, FLAG_SUPER_USER);
	}

	public void setIsSuperUser(boolean superUser) {
		setFlag(FLAG_SUPER_USER, superUser);
	}

	public boolean getCanChangePassword() {
		return Util.getBits(flags, FLAG_CAN_CHANGE_PASSWORD);
	}

	public void setCanChangePassword(boolean canChangePassword) {
		setFlag(FLAG_CAN_CHANGE_PASSWORD, canChangePassword);
	}

	public boolean getMustChangePassword() {
		return Util.getBits(flags, FLAG_MUST_CHANGE_PASSWORD);
	}

	public void setMustChangePassword(boolean mustChangePassword) {
		setFlag(FLAG_MUST_CHANGE_PASSWORD, mustChangePassword);
	}

	public boolean getCanAddUser() {
		return Util.getBits(flags, FLAG_CAN_ADD_USER);
	}

	public void setCanAddUser(boolean canAddUser) {
		setFlag(FLAG_CAN_ADD_USER, canAddUser);
	}

	public boolean getCanAddHost() {
		return Util.getBits(flags, FLAG_CAN_ADD_HOST);
	}

	public void setCanAddHost(boolean canAddHost) {
		setFlag(FLAG_CAN_ADD_HOST, canAddHost);
	}

	/** A user who still has to change the password given to him has not yet logged in on his own. */
	public boolean getHasLoggedIn() {
		// Derived from the must-change-password bit alone, with no separate stored login flag, so
		// setting must-change-password again makes this false.
		return !getMustChangePassword();
	}

	public boolean getTaskHistoryRefreshEnabled() {
		return Util.getBits(flags, FLAG_TASK_HISTORY_REFRESH);
	}

	public void setTaskHistoryRefreshEnabled(boolean enabled) {
		setFlag(FLAG_TASK_HISTORY_REFRESH, enabled);
	}
}
