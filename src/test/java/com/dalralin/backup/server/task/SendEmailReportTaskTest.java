/*
 * Checks the guard cases of the e-mail report task. With no runs and
 * sendEmailEvenIfNoNotifications off, it returns without sending. When it must send but has null
 * recipients, it throws its own ServerException. Its toString lists the SMTP settings without the
 * password.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import org.junit.Test;

public class SendEmailReportTaskTest {

	private static SendEmailReportTask report(boolean sendEvenIfNone) {
		SendEmailReportTask task = new SendEmailReportTask();
		task.setRunStates(new int[] { 1, -1 });
		task.setSendEmailEvenIfNoNotifications(sendEvenIfNone);
		task.setFromEmailAddress("backup@localhost");
		task.setSmtpHost("localhost");
		task.setTaskRun(new TaskRun(null, task, "report", 2, ""));
		// The signal and the run filter are set up here, before sendReport uses them.
		task.getSignal();
		task.generateTaskRunFilter();
		return task;
	}

	@Test
	public void noRunsAndNothingToSendSendsNothing() throws Exception {
		// An empty Records with sending off must return normally; any exception fails the test.
		report(false).sendReport(new Records());
	}

	@Test
	public void reportWithoutRecipientsFails() throws Exception {
		try {
			// Sending is forced on, so the null recipient list reaches the task's own check.
			report(true).sendReport(null);
			fail();
		} catch (ServerException e) {
			// the task's own check of the recipients, before any mail is sent
			assertNull(e.getCause());
		}
	}

	@Test
	public void stringFormNamesTheSettingsButNotThePassword() {
		SendEmailReportTask task = new SendEmailReportTask();
		task.setSmtpHost("mail.example.org");
		task.setSmtpPassword("mail-secret");
		assertTrue(task.toString().contains("smtpHost=mail.example.org"));
		assertFalse(task.toString().contains("mail-secret"));
	}
}
