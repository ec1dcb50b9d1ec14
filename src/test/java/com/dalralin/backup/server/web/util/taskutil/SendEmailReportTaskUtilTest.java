package com.dalralin.backup.server.web.util.taskutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.web.util.Parameters;

import org.junit.Test;

public class SendEmailReportTaskUtilTest {

	private static SendEmailReportTaskUtil form(Parameters params) {
		return new SendEmailReportTaskUtil("report", null, null, null, new WebRequest(null, params, null));
	}

	@Test
	public void aMissingPortIsTheDefaultOneOutOfRangeAnError() throws Exception {
		SendEmailReportTaskUtil form = form(new Parameters());
		form.validateTask(false);
		assertEquals(25, ((SendEmailReportTask) form.getTask()).getSmtpPort());

		Parameters params = new Parameters();
		params.setString("", "70000");
		form = form(params);
		form.validateTask(false);
		assertFalse(form.errors.isEmpty());
	}
}
