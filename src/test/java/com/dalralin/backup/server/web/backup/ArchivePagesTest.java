/*
 * Drives the archive pages through their execute method and checks either the request's error list
 * or the exception that comes back. Each test builds an ArchiveRunPage or ArchiveBackupPage and
 * passes it a WebRequest that carries a user and Parameters. The run page is driven in two passes:
 * execute, recycle, then execute again, so the second pass sees the state the first one left.
 * Subclasses replace loadHost or execute to skip lookups. Directory selections travel as
 * BrowserLink strings, which the page parses into arrays of included and excluded state ids.
 */
package com.dalralin.backup.server.web.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.browser.BrowserLink;
import com.dalralin.backup.server.web.support.HolderParameters;
import com.dalralin.util.web.ACLException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import org.junit.Test;

public class ArchivePagesTest {

	private static final User USER = new User("anna", "secret", "anna@example.org", 0);

	@Test
	public void theSecondStepNeedsTheDirectoriesToArchive() throws Exception {
		User user = new User("ben", "secret", "ben@example.org", 0);
		Parameters params = new Parameters();
		params.setString(HolderParameters.HOST_NAME, "web1");
		ArchiveRunPage page = new ArchiveRunPage();
		// The first pass runs the page's first step, and recycle readies the same object for a
		// second pass. That second pass is given no directory states, so it must record an error.
		page.execute(new WebRequest(user, params, null));
		WebRequest second = new WebRequest(user, params, null);
		page.recycle();
		page.execute(second);
		assertFalse(second.getErrors().isEmpty());
	}

	/** A user without restore rights on the host gets no archive of its files. */
	@Test
	public void theArchiveNeedsRestoreRightsOnTheHost() throws Exception {
		Parameters params = new Parameters();
		params.setString(HolderParameters.HOST_NAME, "web1");
		// the directory states' parameter name is hidden
		params.setString("", "1");
		// loadHost is overridden to give the page a host built in memory, so the outcome depends
		// only on the user's rights on that host.
		ArchiveRunPage page = new ArchiveRunPage() {
			@Override
			protected void loadHost() {
				setHost(new Host(new Volume(null, "vol"), "web1", 0, null));
			}
		};
		page.execute(new WebRequest(USER, params, null));
		WebRequest second = new WebRequest(USER, params, null);
		page.recycle();
		// The refusal comes out of execute as a WebException with an ACLException as its cause,
		// not as an entry in the request's errors.
		try {
			page.execute(second);
			fail();
		} catch (WebException e) {
			assertTrue(e.getCause() instanceof ACLException);
		}
	}

	/** A missing or unknown archive type is an error shown on the page. */
	@Test
	public void theArchiveTypeMustBeKnown() throws Exception {
		ArchiveRunPage page = new ArchiveRunPage() {
			@Override
			public void execute(WebRequest request) throws WebException, InvalidUserException {
				initRequest(request);
				loadArchiveType();
				collectInputOptions();
			}
		};
		WebRequest missing = new WebRequest(USER, new Parameters(), null);
		page.execute(missing);
		assertEquals(1, missing.getErrors().size());
		Parameters params = new Parameters();
		// the archive type's parameter name is hidden
		params.setString("", "7");
		WebRequest unknown = new WebRequest(USER, params, null);
		page.execute(unknown);
		assertEquals(1, unknown.getErrors().size());
	}

	@Test
	public void theIncludedDirectoriesMayComeWithoutExcludedOnes() throws Exception {
		BrowserLink link = new BrowserLink();
		// The page reads back the link's last id, 12, as the first included state id.
		link.init(7, "", "/dev/sda1", 5, 11L, 12L);
		ArchiveRunPage page = new ArchiveRunPage();
		page.includeDirStates = link.toLinkString();
		page.parseDirStates();
		page.parseDirStateIds();
		assertEquals(Long.valueOf(12), page.includeDirStateIds[0]);
		// The link names no excluded state, so that array comes out empty (length 0) rather than
		// null.
		assertEquals(0, page.excludeDirStateIds.length);
	}

	@Test
	public void theArchiveBackupPageNeedsAHostAndDiskSafe() throws Exception {
		WebRequest request = new WebRequest(USER, new Parameters(), null);
		new ArchiveBackupPage().execute(request);
		// With neither a host nor a disk safe in the parameters, the page records one error for
		// each, two in all, instead of throwing.
		assertEquals(2, request.getErrors().size());
	}
}
