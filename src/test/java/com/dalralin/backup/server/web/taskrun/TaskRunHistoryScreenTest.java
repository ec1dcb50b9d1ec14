/*
 * Checks that TaskRunHistoryScreen.prepare writes the user's refresh setting into the request's
 * form parameters, and then fails with WebException when it needs hosts from the absent database.
 */
package com.dalralin.backup.server.web.taskrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import org.junit.Test;

public class TaskRunHistoryScreenTest {

	/** The filter form fills its fields, then needs the hosts from the database, which is not there. */
	@Test
	public void theFilterFormNeedsTheHostsFromTheDatabase() throws Exception {
		User user = new User("anna", "secret", "anna@example.org", true, false, false, false, true, false);
		// Turned on, so that the form value checked at the end is "true".
		user.setTaskHistoryRefreshEnabled(true);
		// The same Parameters object is given to the request and read afterwards, so the screen's
		// writes to it stay visible after the failure.
		Parameters form = new Parameters();
		TaskRunHistoryScreen screen = new TaskRunHistoryScreen();
		try {
			screen.prepare(new WebRequest(user, form, null));
			fail();
		} catch (WebException e) {
			// no database here
		}
		// the refresh switch went into the form (under its hidden name)
		assertEquals("true", form.getString(""));
	}
}
