/*
 * Checks that the header DirectoryScanWorker sends ends with the root path and then the base path,
 * each as a byte count followed by its bytes. It uses the recorder from AgentBackupWorkerTest, so
 * nothing is sent.
 */
package com.dalralin.backup.server.task.worker;

import static org.junit.Assert.assertArrayEquals;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.task.TaskSignal;

import java.util.Arrays;

import org.junit.Test;

public class DirectoryScanWorkerTest {

	/** Each path closes the header, announced by the number of its bytes, which an accented name makes more than its characters. */
	@Test
	public void anAccentedRootPathIsAnnouncedByItsLengthInBytes() throws Exception {
		String root = "/home/Jos\u00e9/Documents";
		String base = "/home/Jos\u00e9";
		DirectoryScanWorker worker = new DirectoryScanWorker(new TaskSignal(), AgentBackupWorkerTest.restoreRun(),
				new CheckedFileList(5L, 7L, "/dev/sda1"), root, base, new long[0], new String[0]);
		AgentBackupWorkerTest.Recorder sent = AgentBackupWorkerTest.readyToSendHeader(worker);
		worker.sendHeader();
		byte[] rootField = AgentBackupWorkerTest.pathField(root);
		byte[] baseField = AgentBackupWorkerTest.pathField(base);
		byte[] all = sent.bytes();
		// The two path fields are the last bytes, so their start is counted back from the end;
		// counting characters would misplace it for the accented names.
		int start = all.length - rootField.length - baseField.length;
		assertArrayEquals(rootField, Arrays.copyOfRange(all, start, start + rootField.length));
		assertArrayEquals(baseField, Arrays.copyOfRange(all, start + rootField.length, all.length));
	}
}
