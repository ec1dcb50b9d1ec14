/*
 * Tests the email report form by giving SendEmailReportTaskUtil a WebRequest whose Parameters act
 * as the submitted form, with no user or host. Each test then reads the form's errors, the task it
 * builds, or its run state filter. Port validation and run state validation are checked in
 * separate tests.
 */
package com.dalralin.backup.server.web.util.taskutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.SelectBox;

import org.junit.Test;

public class SendEmailReportTaskUtilTest {

	private static SendEmailReportTaskUtil form(Parameters params) {
		return new SendEmailReportTaskUtil("report", null, null, null, new WebRequest(null, params, null));
	}

	@Test
	public void aMissingPortIsTheDefaultOneOutOfRangeAnError() throws Exception {
		SendEmailReportTaskUtil form = form(new Parameters());
		form.validateTask(false);
		// With no port given, the task falls back to port 25.
		assertEquals(25, ((SendEmailReportTask) form.getTask()).getSmtpPort());

		Parameters params = new Parameters();
		// 70000 is above the largest TCP port, 65535, so validation records an error.
		params.setString("", "70000");
		form = form(params);
		form.validateTask(false);
		assertFalse(form.errors.isEmpty());
	}

	@Test
	public void someRunStatesFilterTheReportAllOfThemDoNotAndNoneIsAnError() throws Exception {
		Parameters params = new Parameters();
		// the run states' parameter name is hidden
		params.setInts("", new int[] { -1, 4 });
		SendEmailReportTaskUtil form = form(params);
		form.validateRunStates();
		assertArrayEquals(new int[] { -1, 4 }, form.runStates);

		// Choosing all five states is the same as applying no filter, so runStates becomes null
		// rather than an array holding every state.
		params.setInts("", new int[] { 0, 1, 2, 4, -1 });
		form.validateRunStates();
		assertNull(form.runStates);

		form.putTaskRunStatesFilterSelectBox();
		// The select box offers one option for each of the five run states.
		assertEquals(5, ((SelectBox) form.data.getTemplateParams().get("")).getOptions().size());

		form = form(new Parameters());
		// Choosing no run state at all is an error rather than an empty filter.
		form.validateRunStates();
		assertFalse(form.errors.isEmpty());
	}
}
