/*
 * Tests how WorkerServerPage reads names and ids from request parameters, gets a worker connection
 * and loads objects. Each read method takes a required flag. A missing required value becomes an
 * error on the page, which checkErrors later throws, while a missing optional one reads as -1. The
 * load methods need the database, which these tests do not provide, so they fail.
 */
package com.dalralin.backup.server.web.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.support.HolderParameters;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import org.junit.Test;

public class WorkerServerPageTest {

	/**
	 * Does only initRequest, so the tests exercise the reading and loading helpers without any
	 * page output.
	 */
	static class Page extends WorkerServerPage {
		public void execute(WebRequest request) throws WebException, InvalidUserException {
			initRequest(request);
		}
	}

	/**
	 * Builds a page that has already gone through handle with a signed-in user and no transaction
	 * id, so its parameters are ready to read.
	 */
	private static Page page(Parameters params) throws Exception {
		Page page = new Page();
		page.handle(new WebRequest(new User("anna", "secret", "anna@example.org", 0), params, null));
		return page;
	}

	@Test
	public void aStandaloneServerIsItsOwnWorker() throws Exception {
		// Even with no parameters at all, the page returns a worker connection.
		assertNotNull(page(new Parameters()).connectWorkerServer());
	}

	@Test
	public void namesAndIdsComeFromTheRequest() throws Exception {
		Parameters params = new Parameters();
		params.setString(HolderParameters.HOST_NAME, "web1");
		params.setLong(HolderParameters.VOLUME_ID, 3L);
		Page page = page(params);
		// true marks a value as required; readIncremental is called with false, so its absence is
		// allowed.
		page.readHost(true);
		page.readBackupSet(true);
		page.readIncremental(false);
		assertEquals("web1", page.getHostName());
		assertEquals(3L, page.getVolumeId());
		// The incremental id was neither given nor required, so it reads as -1 and checkErrors
		// finds nothing.
		assertEquals(-1L, page.getIncrementalId());
		page.checkErrors();

		// The same missing id is now required. Reading only records an error, and the next
		// checkErrors turns it into the exception.
		page.readIncremental(true);
		try {
			page.checkErrors();
			fail();
		} catch (WebDisplayErrorException e) {
			// a required id is missing
		}
	}

	@Test
	public void objectsAreLoadedFromTheDatabase() throws Exception {
		Parameters params = new Parameters();
		params.setString(HolderParameters.HOST_NAME, "web1");
		Page page = page(params);
		page.readHost(true);
		try {
			// loadHost has to look the host up in the database, which is absent, so it throws
			// WebException.
			page.loadHost();
			fail();
		} catch (WebException e) {
			// no database here
		}
		// The failed load leaves the page without a host.
		assertNull(page.getHost());
	}

	@Test
	public void aScheduledTaskIdThatIsNoUuidIsNotFound() throws Exception {
		Parameters params = new Parameters();
		// A task id that is not in UUID form.
		params.setString(HolderParameters.SCHEDULED_TASK_NAME, "nightly");
		Page page = page(params);
		page.readScheduledTask(true);
		try {
			page.loadScheduledTask();
			fail();
		} catch (WebDisplayErrorException e) {
			// The failure is put on the page's error list before WebDisplayErrorException is
			// thrown.
			assertFalse(page.errors.isEmpty());
		}
	}
}
