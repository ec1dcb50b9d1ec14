package com.dalralin.backup.server.web.util.taskutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.web.util.Parameters;

import org.junit.Test;

public class SendEmailReportTaskUtilTest {

	private static SendEmailReportTaskUtil form(Parameters params) {
		return new SendEmailReportTaskUtil("report", null, null, null, new WebRequest(null, params, null));
	}

	/** All form names are hidden (""), so every option reads the same parameter. */
	@Test
	public void theFormBuildsTheReportTask() throws Exception {
		Parameters params = new Parameters();
		params.setString("", "25");
		SendEmailReportTaskUtil form = form(params);
		form.validateTask(false);
		assertTrue(form.errors.isEmpty());
		SendEmailReportTask task = (SendEmailReportTask) form.getTask();
		assertEquals("25", task.getFromEmailAddress());
		assertEquals("25", task.getSmtpHost());
		assertEquals(25, task.getSmtpPort());
		assertFalse(task.isSmtpAuthRequired());
		assertNull(task.getSmtpUsername());
		// the address separator is hidden too: split("") cuts the list into characters
		assertArrayEquals(new String[] { "2", "5" }, task.getEmailAddresses());
		// no run state is offered, so every given list counts as "all states"
		assertNull(task.getRunStates());
		assertArrayEquals(new String[] { "25" }, task.getTaskTypes());
	}

	@Test
	public void missingOptionsOrAPortOutOfRangeAreErrors() throws Exception {
		SendEmailReportTaskUtil form = form(new Parameters());
		form.validateTask(false);
		assertFalse(form.errors.isEmpty());
		assertEquals(25, ((SendEmailReportTask) form.getTask()).getSmtpPort());

		Parameters params = new Parameters();
		params.setString("", "70000");
		form = form(params);
		form.validateTask(false);
		assertFalse(form.errors.isEmpty());
	}
}
