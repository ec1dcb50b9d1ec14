/*
 * Checks the argument validators of the service provider API classes. Each is called directly,
 * with a value inside its limits that must pass and one just outside that must throw
 * ServerException. The validators need no user, volume or database, so plain instances are enough.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import static org.junit.Assert.fail;

import com.dalralin.util.ServerException;

import org.junit.Test;

/** Arguments that the API refuses before it looks anything up. */
public class ApiValidationTest {

	private static interface Call {
		void run() throws Exception;
	}

	/**
	 * A ServerException counts as the expected refusal. Any other exception propagates, and a call
	 * that completes fails the test.
	 */
	private static void refused(Call call) throws Exception {
		try {
			call.run();
		} catch (ServerException e) {
			return;
		}
		fail("the argument was accepted");
	}

	@Test
	public void namesAndPasswordsWithinTheirLimits() throws Exception {
		final HostApi hostApi = new HostApi();
		hostApi.validateHostName("web1", false);
		refused(new Call() {
			public void run() throws Exception {
				// A name of only blanks is refused, so blanks alone do not count as a name.
				hostApi.validateHostName("  ", false);
			}
		});
		final VolumeApi volumeApi = new VolumeApi();
		volumeApi.validateVolumeName("vol1", false);
		refused(new Call() {
			public void run() throws Exception {
				volumeApi.validateVolumeName(" ", false);
			}
		});
		final UserApi userApi = new UserApi();
		// Two characters is the shortest accepted user name; one is refused.
		userApi.validateUsername("bo", false);
		refused(new Call() {
			public void run() throws Exception {
				userApi.validateUsername("b", false);
			}
		});
		// Six characters pass and five are refused, so six is the shortest password.
		userApi.validatePassword("s3cret");
		refused(new Call() {
			public void run() throws Exception {
				userApi.validatePassword("short");
			}
		});
		userApi.validateEmailAddress("");
		refused(new Call() {
			public void run() throws Exception {
				// A two-character address is refused, while the call above passes.
				userApi.validateEmailAddress("ab");
			}
		});
	}

	@Test
	public void quotaIsUnlimitedOrNotNegative() throws Exception {
		final HostApi hostApi = new HostApi();
		// -1 and 0 both pass, while -2 is refused, so -1 is the one negative quota accepted.
		hostApi.validateQuota(-1);
		hostApi.validateQuota(0);
		refused(new Call() {
			public void run() throws Exception {
				hostApi.validateQuota(-2);
			}
		});
		final VolumeApi volumeApi = new VolumeApi();
		volumeApi.validateQuota(-1);
		refused(new Call() {
			public void run() throws Exception {
				// The volume quota is a double, and a fractional negative such as -0.5 is refused
				// even though -1 passes.
				volumeApi.validateQuota(-0.5);
			}
		});
		refused(new Call() {
			public void run() throws Exception {
				// 2 is out of range as a host type, while -1 passes below.
				hostApi.validateHostType(2);
			}
		});
		hostApi.validateHostType(-1);
	}

	@Test
	public void diskSafeCompressionAndEncryptionSettings() throws Exception {
		final DiskSafeApi api = new DiskSafeApi();
		// Levels 0 and 9 pass and 10 is refused.
		api.validateCompressionLevel(0);
		api.validateCompressionLevel(9);
		refused(new Call() {
			public void run() throws Exception {
				api.validateCompressionLevel(10);
			}
		});
		refused(new Call() {
			public void run() throws Exception {
				api.validateEncryptionType(2);
			}
		});
		// the key size matters for Blowfish (1) only
		api.validateKeySize(0, 8);
		api.validateKeySize(1, 448);
		refused(new Call() {
			public void run() throws Exception {
				// 448 passes for Blowfish but 16 is refused.
				api.validateKeySize(1, 16);
			}
		});
		refused(new Call() {
			public void run() throws Exception {
				api.validatePassphrase("");
			}
		});
	}

	@Test
	public void mySqlInstanceSettings() throws Exception {
		final MySQLInstanceApi api = new MySQLInstanceApi();
		api.validatePortNumber(3306);
		refused(new Call() {
			public void run() throws Exception {
				// Port 0 is refused, while the usual MySQL port 3306 passes.
				api.validatePortNumber(0);
			}
		});
		refused(new Call() {
			public void run() throws Exception {
				api.validateDescription("");
			}
		});
		final StringBuilder longText = new StringBuilder();
		// Six characters per round, so the loop stops at 258, the first multiple of six above 255,
		// which is past the user name limit.
		while (longText.length() <= 255) {
			longText.append("mysql ");
		}
		refused(new Call() {
			public void run() throws Exception {
				api.validateMySQLUser(longText.toString());
			}
		});
		refused(new Call() {
			public void run() throws Exception {
				api.validateSocketFilePath("");
			}
		});
	}
}
