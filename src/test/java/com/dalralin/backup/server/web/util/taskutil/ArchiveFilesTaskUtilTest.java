package com.dalralin.backup.server.web.util.taskutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.util.Parameters;

import org.junit.AfterClass;
import org.junit.Test;

public class ArchiveFilesTaskUtilTest {

	@AfterClass
	public static void stopRefreshThread() {
		LicenseManager.shutdown();
	}

	private static ArchiveFilesTaskUtil form(Parameters params) {
		User user = new User("anna", "secret", "anna@example.org", 0);
		// a local directory is on the server itself: only a superuser may write an archive there
		user.setIsSuperUser(true);
		Host host = new Host(new Volume(null, "vol"), "web1", 0, null);
		return new ArchiveFilesTaskUtil("archive", user, host, null, new WebRequest(user, params, null));
	}

	/** Archiving is a licensed module: without a licence the task cannot be made. */
	@Test
	public void archivingNeedsALicence() throws Exception {
		ArchiveFilesTaskUtil form = form(new Parameters());
		form.validateTaskIsPossible();
		assertEquals(1, form.errors.size());
	}

	/**
	 * All form names are hidden (""): archive type, destination type and the recovery point
	 * switches read the same parameter; 0 is a tar archive written to a local directory.
	 */
	private static Parameters localTar() {
		Parameters params = new Parameters();
		params.setString("", "0");
		return params;
	}

	@Test
	public void theFormTakesTheArchiveAndDestinationOptions() throws Exception {
		Parameters params = localTar();
		params.setString("localArchivePath", "/tmp");
		params.setString("localArchiveName", "web1.tar");
		ArchiveFilesTaskUtil form = form(params);
		form.validateTask(false);
		assertTrue(form.errors.isEmpty());
		// the checked files come from the browser, through the session
		try {
			form.getTask();
			fail();
		} catch (WebDisplayErrorException e) {
			assertEquals(1, form.errors.size());
		}
	}

	@Test
	public void anOrdinaryUserMayNotArchiveToALocalDirectory() throws Exception {
		Parameters params = localTar();
		params.setString("localArchivePath", "/tmp");
		params.setString("localArchiveName", "web1.tar");
		ArchiveFilesTaskUtil form = form(params);
		form.user.setIsSuperUser(false);
		try {
			form.validateTask(false);
			fail();
		} catch (WebDisplayErrorException e) {
			assertEquals(1, form.errors.size());
		}
	}

	@Test
	public void missingDestinationOptionsAreErrors() throws Exception {
		ArchiveFilesTaskUtil form = form(localTar());
		try {
			form.validateTask(false);
			fail();
		} catch (WebDisplayErrorException e) {
			assertEquals(2, form.errors.size());
		}
	}
}
