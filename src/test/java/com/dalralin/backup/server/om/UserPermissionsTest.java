/*
 * Checks how a User decides sign-in and rights: authorize compares the password and needs the
 * account enabled, and isAuthorized also needs no pending password change. The super-user flag
 * gives host rights and lets the user add hosts, and a disabled super-user loses both. Every user
 * comes from one helper, so only three flags differ between tests.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserPermissionsTest {

	/**
	 * The name, password and address are the same for every user here, and the constructor's other
	 * flags stay fixed, so results hold for that mix only.
	 */
	private static User user(boolean enabled, boolean superUser, boolean mustChangePassword) {
		return new User("alice", "s3cret!", "alice@example.com", enabled, superUser, false, false, true,
				mustChangePassword);
	}

	@Test
	public void userLogsInWithHerPassword() throws Exception {
		User alice = user(true, false, false);
		assertTrue(alice.authorize("s3cret!"));
		assertTrue(alice.isAuthorized());
	}

	@Test
	public void wrongPasswordOrDisabledUserIsRefused() throws Exception {
		assertFalse(user(true, false, false).authorize("s3cret"));
		assertFalse(user(true, false, false).authorize(null));
		User disabled = user(false, false, false);
		assertFalse(disabled.authorize("s3cret!"));
		assertFalse(disabled.isAuthorized());
	}

	@Test
	public void signedInUserWaitsForAPasswordChangeOrTheLicenceActivation() throws Exception {
		User bob = user(true, false, true);
		assertTrue(bob.authorize("s3cret!"));
		// The password matched, yet the pending password change keeps this user from counting as
		// authorized.
		assertFalse(bob.isAuthorized());
		User admin = user(true, true, false);
		assertTrue(admin.authorize("s3cret!"));
		// A super-user that signed in still has the licence to activate.
		assertTrue(admin.mustActivateLicense());
	}

	@Test
	public void superUserHasEveryRightWhileEnabled() {
		// No per-host permission is stored for this host, so the rights checked below come from
		// the super-user flag alone.
		Host host = new Host(null, "web1", 0, null);
		User admin = user(true, true, false);
		assertTrue(admin.canAdminHost(host));
		assertTrue(admin.hasPermissionsOnHost(host.getHostID(), BaseUserHostPermissions.BACKUP));
		assertTrue(admin.getCanAddHost());
		User disabledAdmin = user(false, true, false);
		assertFalse(disabledAdmin.canAdminHost(host));
		assertFalse(disabledAdmin.getCanAddHost());
	}

	@Test
	public void revokingFullControlLeavesNoRights() {
		UserHostPermissions rights = new UserHostPermissions(user(true, false, false), new Host(null, "web1", 0, null));
		// With full control cleared and no other right set, hasPermissions reports none.
		rights.setFullControl(false);
		assertFalse(rights.hasPermissions());
	}
}
