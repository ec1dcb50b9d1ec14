/*
 * Builds an ArchiveFilesTask for a local TAR destination the way the task form would, passing each
 * posted value through its UIOption's validate. It then checks that openDestinationOutputStream
 * fails without keeping a stream or creating a file. One case fails on the archive file name built
 * from the name template and the fixed date. The other fails on a destination option that matches
 * no field.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.archive.ArchiveTypeSupport;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.web.option.UIOption;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveFilesTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The options as the task form posts them, checked as ArchiveFilesTaskUtil checks them. */
	private static Map options(List inputOptions, Map posted) throws Exception {
		// Each option's validated value is stored under its parameter name. An option that was not
		// posted is validated with null.
		Map values = new HashMap();
		for (Iterator it = inputOptions.iterator(); it.hasNext();) {
			UIOption option = (UIOption) it.next();
			values.put(option.getParamName(), option.validate((String) posted.get(option.getParamName())));
		}
		return values;
	}

	private ArchiveFilesTask localTask(File dir) throws Exception {
		ArchiveFilesTask task = new ArchiveFilesTask();
		// Destination type 0 is the one whose input options read the localArchivePath and
		// localArchiveName posted below.
		task.setDestinationType(ArchiveTypeSupport.toDestinationType(0));
		task.setArchiveType(ArchiveTypeSupport.toFileArchiveType(FileArchiveType.TAR.ordinal()));
		Map posted = new HashMap();
		posted.put("localArchivePath", dir.getPath());
		posted.put("localArchiveName", "home.tgz");
		posted.put("tarUseCompression", "on");
		// Both option maps are built from the same posted map, and each keeps only the entries its
		// own input options ask for.
		task.setDestinationOptions(options(task.getDestinationType().getInputOptions(), posted));
		task.setArchiveOptions(options(task.getArchiveType().getInputOptions(), posted));
		// A fixed filename date makes the generated archive name the same on every run.
		task.filenameDate = new Date(1700000000000L);
		return task;
	}

	/** FilenameTemplateUtil's hidden (empty) patterns insert the date fields between every character of the name. */
	@Test
	public void theLocalDestinationStopsOnTheHiddenNameTemplate() throws Exception {
		File dir = folder.newFolder();
		ArchiveFilesTask task = localTask(dir);
		try {
			task.openDestinationOutputStream();
			fail("the archive name outgrows a file name");
		} catch (ServerException expected) {
		}
		// No stream is kept and the folder stays empty, so a failed open leaves no partial archive
		// behind.
		assertNull(task.destOS);
		assertEquals(0, dir.list().length);
	}

	@Test
	public void anOptionThatIsNoFieldOfTheDestinationIsRefused() throws Exception {
		ArchiveFilesTask task = localTask(folder.newFolder());
		// The key is added after validation, so it reaches the destination unchecked, and its
		// field lookup fails with a NoSuchFieldException wrapped in a RuntimeException.
		task.getDestinationOptions().put("noSuchOption", "x");
		try {
			task.openDestinationOutputStream();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof NoSuchFieldException);
		}
		assertNull(task.destOS);
	}
}
