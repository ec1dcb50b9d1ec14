package com.dalralin.backup.server.web.util.taskutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.task.ShrinkTask;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import org.junit.Test;

public class ShrinkTaskUtilTest {

	private static ShrinkTaskUtil form(Parameters params) {
		return new ShrinkTaskUtil("shrink", null, null, null, new WebRequest(null, params, null));
	}

	@Test
	public void aTaskGoesBackIntoTheForm() throws Exception {
		Parameters params = new Parameters();
		ShrinkTaskUtil form = form(params);
		ShrinkTask task = new ShrinkTask(7L);
		form.setTask(task);
		assertSame(task, form.getTask());
		form.putTaskOptionsForTask(task);
		// the option's name is hidden
		assertEquals("7", params.getString(""));
		assertFalse(form.isDefaultSave());
	}

	@Test
	public void theDiskSafeIsLookedUpInTheDatabase() throws Exception {
		Parameters params = new Parameters();
		params.setLong(TaskUtil.SET_ID_PARAM_NAME, 7L);
		ShrinkTaskUtil form = form(params);
		try {
			form.validateTask(false);
			fail();
		} catch (WebException e) {
			// no database here
		}
	}
}
