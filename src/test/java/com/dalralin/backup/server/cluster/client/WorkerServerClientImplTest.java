/*
 * Runs the worker client's local file system calls on a JUnit temporary folder. It checks and
 * creates a storage path, and writes, checks and deletes a token test file. It also checks the
 * native disk call on a missing path. Each test gets a new folder, so no state carries across.
 */
package com.dalralin.backup.server.cluster.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.ServerException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkerServerClientImplTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final WorkerServerClient worker = new WorkerServerClientImpl();

	@Test
	public void storagePathIsCheckedAndCreated() throws Exception {
		// Two levels that don't exist yet, so createPath has to make the parent as well.
		String path = new File(folder.getRoot(), "disks/one").getPath();
		assertFalse(worker.pathExists(path));
		assertTrue(worker.pathIsAbsolute(path));
		// A relative path is not absolute; getAbsolutePath resolves it against the working
		// directory, as File does.
		assertFalse(worker.pathIsAbsolute("disks/one"));
		assertTrue(worker.createPath(path));
		assertTrue(worker.pathExists(path));
		assertTrue(worker.pathIsDirectory(path));
		assertEquals(new File("disks/one").getAbsolutePath(), worker.getAbsolutePath("disks/one"));
	}

	@Test
	public void aPathThatCannotBeCreatedIsReported() throws Exception {
		// createPath throws instead of returning false when the directory already exists.
		File existing = folder.newFolder("taken");
		try {
			worker.createPath(existing.getPath());
			fail();
		} catch (ServerException expected) {
		}
	}

	@Test
	public void testFileWrittenByOneNodeIsReadBackAndDeleted() throws Exception {
		String path = new File(folder.getRoot(), "token").getPath();
		// The token becomes the file's content, and checkTestFile compares it.
		assertTrue(worker.writeTestFile(path, "k3x9"));
		assertTrue(worker.checkTestFile(path, "k3x9"));
		assertTrue(worker.deleteTestFile(path));
		// The file is gone from disk afterwards.
		assertFalse(new File(path).exists());
	}

	@Test
	public void testFileWithOtherContentOrMissingFails() throws Exception {
		String path = new File(folder.getRoot(), "token").getPath();
		worker.writeTestFile(path, "k3x9");
		try {
			// A different token throws ServerException rather than returning false; so does a
			// missing file.
			worker.checkTestFile(path, "other");
			fail();
		} catch (ServerException expected) {
		}
		try {
			worker.checkTestFile(new File(folder.getRoot(), "missing").getPath(), "k3x9");
			fail();
		} catch (ServerException expected) {
		}
	}

	@Test
	public void nativeDiskAccessNeedsAnExistingLocalVolume() throws Exception {
		// A missing path gives false, not an exception.
		assertFalse(worker.isNativeDiskAccessible(new File(folder.getRoot(), "missing").getPath()));
	}
}
