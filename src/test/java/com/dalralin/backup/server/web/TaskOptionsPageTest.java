package com.dalralin.backup.server.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.web.page.TaskOptionsPage;
import com.dalralin.backup.server.web.support.HolderParameters;
import com.dalralin.util.web.ACLException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.SelectBox;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

/** The task screen picks the form helper of the task type that the request names. */
public class TaskOptionsPageTest {

	private static final User ADMIN = new User("root", "secret", "root@example.org", true, true, true, true, true, false);
	private static final User ANNA = new User("anna", "secret", "anna@example.org", 0);

	@AfterClass
	public static void stopRefreshThread() {
		LicenseManager.shutdown();
	}

	private static Parameters form(String taskType, boolean submit) {
		Parameters params = new Parameters();
		params.setString(TaskOptionsPage.TASK_TYPE_PARAM_NAME, taskType);
		if (submit) {
			params.setString(TaskOptionsPage.SUBMIT_PARAM_NAME, "true");
			params.setString(WebRequest.TRANS_ID_PARAM_NAME, "7");
		}
		return params;
	}

	private static WebRequest handle(TaskOptionsPage page, User user, Parameters params) throws Exception {
		WebRequest request = new WebRequest(user, params, "7");
		page.handle(request);
		return request;
	}

	/**
	 * The e-mail report's form, new, comes with its defaults and select boxes; submitted, it is turned
	 * into its task, which is always saved with the form's schedule: the save stops on the database.
	 */
	@Test
	public void theReportFormIsTurnedIntoItsTaskAndSaved() throws Exception {
		Parameters params = form("SendEmailReportTask", false);
		WebRequest request = handle(new TaskOptionsPage(), ADMIN, params);
		assertFalse(request.isDisplayError());
		// the form's names and its template's name are hidden ("")
		assertEquals("", request.getResponseTemplate());
		assertArrayEquals(new int[] { -1 }, params.getInts(""));
		assertTrue(request.getContext().get("") instanceof SelectBox);

		params = form("SendEmailReportTask", true);
		params.setString("", "25");
		TaskOptionsPage page = new TaskOptionsPage();
		try {
			handle(page, ADMIN, params);
			fail();
		} catch (WebException e) {
			assertTrue(e.getCause() instanceof OMException);
		}
		SendEmailReportTask task = (SendEmailReportTask) page.getScheduledTask().getTask();
		assertEquals("25", task.getSmtpHost());
		assertEquals(25, task.getSmtpPort());
		// the address separator is hidden too: split("") cuts the list into characters
		assertArrayEquals(new String[] { "2", "5" }, task.getEmailAddresses());
		// the run states' name is hidden too: the one value given is the states chosen, not all of them
		assertArrayEquals(new int[] { 25 }, task.getRunStates());
		assertEquals(4, page.getScheduledTask().getRecurrence().getFrequency());
	}

	@Test
	public void aFormWithAnEmptyFieldIsShownAgainWithTheHelpersErrors() throws Exception {
		WebRequest request = handle(new TaskOptionsPage(), ADMIN, form("SendEmailReportTask", true));
		assertTrue(request.isDisplayError());
		assertFalse(request.getErrors().isEmpty());
	}

	@Test
	public void aFormNeedsAKnownTaskTypeItsHostAndTheUsersRights() throws Exception {
		WebRequest request = handle(new TaskOptionsPage(), ADMIN, form("HostInitTask", false));
		assertTrue(request.getErrors().containsKey(TaskOptionsPage.TASK_TYPE_PARAM_NAME));

		request = handle(new TaskOptionsPage(), ADMIN, form("BackupTask", false));
		assertTrue(request.getErrors().containsKey(HolderParameters.HOST_NAME));
		Parameters params = form("ShrinkTask", false);
		params.setString(HolderParameters.HOST_NAME, "web1");
		try {
			handle(new TaskOptionsPage(), ADMIN, params);
			fail();
		} catch (WebException e) {
			// the host is loaded from the database, which is not here
			assertTrue(e.getCause() instanceof OMException);
		}

		// the report is the server's task: for superusers only
		try {
			handle(new TaskOptionsPage(), ANNA, form("SendEmailReportTask", false));
			fail();
		} catch (ACLException e) {
			// refused
		}
		Map<String, String[]> query = new HashMap<String, String[]>();
		query.put(TaskOptionsPage.TASK_TYPE_PARAM_NAME, new String[] { "SendEmailReportTask" });
		R1ServletTest.Answer answer = new R1ServletTest.Answer();
		R1ServletTest.get("/TaskOptionsPage", query, R1ServletTest.signedIn(ANNA), answer);
		assertEquals(500, answer.status);
	}
}
