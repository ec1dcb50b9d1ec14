/*
 * Checks the guards that the API classes run before a call goes further: the licence, the caller's
 * enabled flag and add rights, per-volume limits and the MySQL module. Each test sets the API
 * object's user and target fields directly and runs one call through refused(...). refused(...)
 * returns the ServerException thrown and fails the test if none is, and the test then checks its
 * message or cause. A null cause marks a refusal made by the guard itself. A KeyException or
 * OMException cause shows the call got as far as the licence count or the database. LicenseManager
 * is shut down once every test in the class has run.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;

import org.junit.AfterClass;
import org.junit.Test;

/** The licence and the caller's rights, checked before an API call reaches the database. */
public class ApiPermissionsTest {

	@AfterClass
	public static void stopLicenceRefreshThread() {
		LicenseManager.shutdown();
	}

	/**
	 * The four flags are passed, in order, as the constructor's enabled, superuser, add-host and
	 * add-user arguments; the last two constructor arguments are always true and false.
	 */
	private static User user(boolean enabled, boolean superUser, boolean canAddHost, boolean canAddUser) {
		return new User("alice", "s3cret!", "alice@example.com", enabled, superUser, canAddHost, canAddUser, true, false);
	}

	private static interface Call {
		void run() throws Exception;
	}

	/**
	 * Only ServerException is caught, so any other exception surfaces as a test error. fail always
	 * throws; the return after it is there only because Java needs a return on every path.
	 */
	private static ServerException refused(Call call) throws Exception {
		try {
			call.run();
		} catch (ServerException e) {
			return e;
		}
		fail("the call was let through");
		return null;
	}

	@Test
	public void mySqlCallsAreRefusedOnTheUnlicensedServer() throws Exception {
		final MySQLInstanceApi api = new MySQLInstanceApi();
		// The caller is a superuser with every right, so only the licence is left to stop these
		// calls.
		api.user = user(true, true, true, true);
		// refused by the licence before the host is looked up (that would fail on the database with a cause)
		assertNull(refused(new Call() {
			public void run() throws Exception {
				api.addLocalMySQLInstance("8c1b3f4e-2f4a-4c51-9d8e-6a7b8c9d0e1f", "/run/mysqld.sock", "root", "pw", "db");
			}
		}).getCause());
		assertNull(refused(new Call() {
			public void run() throws Exception {
				api.getMySQLInstanceIds("web1");
			}
		}).getCause());
	}

	@Test
	public void newHostIsRefusedWhenTheLicenceCannotCountHostsAndAChangedOneIsSaved() throws Exception {
		final HostApi api = new HostApi();
		api.user = user(true, true, true, true);
		api.volume = new Volume(null, "vol1");
		final Host host = new Host(api.volume, "web1", 0, null);
		// the licence's host count needs the database: no host can be added
		assertTrue(refused(new Call() {
			public void run() throws Exception {
				api.storeHost(host, true, false);
			}
		}).getCause() instanceof KeyException);
		// a changed host is not counted again, and its save reaches the database, which is not here
		assertTrue(refused(new Call() {
			public void run() throws Exception {
				api.storeHost(host, false, false);
			}
		}).getCause() instanceof OMException);
	}

	@Test
	public void aNewHostAskedDisabledIsStoredDisabled() throws Exception {
		// A one-slot array lets the anonymous subclass pass back the host it received, since a
		// captured local variable must be final.
		final Host[] stored = new Host[1];
		final HostApi api = new HostApi() {
			// The duplicate checks and the volume load are stubbed so that addLinuxHost reaches
			// storeHost. storeHost then records its argument and throws to stop the call there.
			@Override
			protected boolean isDuplicateHostName(String hostName) {
				return false;
			}

			@Override
			protected boolean isDuplicateDescription(String description) {
				return false;
			}

			@Override
			protected void loadVolume(String volumeID) {
				volume = new Volume(null, "vol1");
			}

			@Override
			protected void storeHost(Host host, boolean newRecordChecks, boolean installMySqlAddon)
					throws ServerException {
				stored[0] = host;
				throw new ServerException("the database is not here");
			}
		};
		api.user = user(true, true, true, true);
		refused(new Call() {
			public void run() throws Exception {
				// false is passed for the enabled argument, which asks for the new host to be
				// stored disabled.
				api.addLinuxHost("web1", "8c1b3f4e-2f4a-4c51-9d8e-6a7b8c9d0e1f", false, -1);
			}
		});
		// The host captured before the throw is checked, so this holds even though the call as a
		// whole was refused.
		assertFalse(stored[0].isEnabled());
	}

	@Test
	public void volumeLimitsRefuseHostsAndMySqlAddOns() throws Exception {
		final HostApi api = new HostApi();
		api.user = user(true, true, true, true);
		api.volume = new Volume(null, "vol1");
		// With a limit of 0 Windows-type hosts on the volume, even the first such host is over the
		// limit, and the message names the volume.
		api.volume.setMaxWindowsTypeHosts(0);
		final Host windows = new Host(api.volume, "win1", 1, null);
		assertTrue(refused(new Call() {
			public void run() throws Exception {
				api.storeHost(windows, true, false);
			}
		}).getMessage().contains("vol1"));

		// the MySQL add-on is for Linux hosts only, and within the volume's count
		windows.setMySQLBackupModuleEnabled(true);
		// With newRecordChecks false the host count is skipped, so the null cause shows that the
		// refusal comes from the add-on check itself.
		assertNull(refused(new Call() {
			public void run() throws Exception {
				api.storeHost(windows, false, true);
			}
		}).getCause());
		// With the add-on limit at 0, a Linux host with the module switched on exceeds the
		// volume's count, and the message again names the volume.
		api.volume.setMaxCdpForMySqlAddons(0);
		final Host linux = new Host(api.volume, "web1", 0, null);
		linux.setMySQLBackupModuleEnabled(true);
		assertTrue(refused(new Call() {
			public void run() throws Exception {
				api.storeHost(linux, false, true);
			}
		}).getMessage().contains("vol1"));
	}

	@Test
	public void callersWithoutTheRightToAddAreRefused() throws Exception {
		final HostApi hostApi = new HostApi();
		// The caller is enabled and has the add-user right, but is not a superuser and has no
		// add-host right. Each of the three callers below lacks exactly the right its call needs.
		hostApi.user = user(true, false, false, true);
		assertTrue(refused(new Call() {
			public void run() throws Exception {
				hostApi.addLinuxHost("web1", "8c1b3f4e-2f4a-4c51-9d8e-6a7b8c9d0e1f", true, -1);
			}
		}).getMessage().startsWith("alice"));
		final UserApi userApi = new UserApi();
		userApi.user = user(true, false, true, false);
		assertTrue(refused(new Call() {
			public void run() throws Exception {
				userApi.addBasicUser("bob", "bob@example.com", "s3cret!");
			}
		}).getMessage().startsWith("alice"));
		final VolumeApi volumeApi = new VolumeApi();
		volumeApi.user = user(true, false, true, true);
		assertTrue(refused(new Call() {
			public void run() throws Exception {
				volumeApi.addVolume("vol2", "", -1, -1, -1);
			}
		}).getMessage().startsWith("alice"));
	}

	@Test
	public void disabledCallerIsRefusedOnHostsUsersAndVolumes() throws Exception {
		// The caller is disabled but otherwise a superuser with every right, so only the enabled
		// flag can explain each refusal below.
		final User disabled = user(false, true, true, true);
		final Volume volume = new Volume(null, "vol1");
		final Host host = new Host(volume, "web1", 0, null);

		final HostApi hostApi = new HostApi();
		hostApi.user = disabled;
		hostApi.host = host;
		refused(new Call() {
			public void run() throws Exception {
				hostApi.requireAdmin();
			}
		});
		final DiskSafeApi diskSafeApi = new DiskSafeApi();
		diskSafeApi.user = disabled;
		diskSafeApi.host = host;
		refused(new Call() {
			public void run() throws Exception {
				diskSafeApi.requireAdmin();
			}
		});
		final BackupTaskApi backupTaskApi = new BackupTaskApi();
		backupTaskApi.user = disabled;
		backupTaskApi.host = host;
		assertTrue(refused(new Call() {
			public void run() throws Exception {
				backupTaskApi.requireBackupPermissions();
			}
		}).getMessage().contains("web1"));
		final UserApi userApi = new UserApi();
		userApi.user = disabled;
		userApi.targetUser = user(true, false, false, false);
		refused(new Call() {
			public void run() throws Exception {
				userApi.requireAdmin();
			}
		});
		final VolumeApi volumeApi = new VolumeApi();
		volumeApi.user = disabled;
		volumeApi.volume = volume;
		assertTrue(refused(new Call() {
			public void run() throws Exception {
				volumeApi.requireCanUseVolume();
			}
		}).getMessage().contains("vol1"));
	}

	@Test
	public void mySqlInstancesNeedTheHostsMySqlModule() throws Exception {
		final MySQLInstanceApi api = new MySQLInstanceApi();
		api.user = user(true, true, true, true);
		api.host = new Host(new Volume(null, "vol1"), "web1", 0, null);
		// The host's MySQL backup module is off, so the check refuses. Once the module is switched
		// on, the same call returns without throwing.
		refused(new Call() {
			public void run() throws Exception {
				api.checkPermissions();
			}
		});
		api.host.setMySQLBackupModuleEnabled(true);
		api.checkPermissions();
	}
}
