package com.dalralin.backup.server.task.worker;

import static org.junit.Assert.assertArrayEquals;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.net.AgentMessage;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.RestoreFilesTask;
import com.dalralin.backup.server.task.TaskSignal;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AgentBackupWorkerTest {

	/** The message that a worker sends, kept instead of sent. */
	static class Recorder extends AgentMessage {
		Recorder() {
			super(null);
		}

		byte[] bytes() {
			return output.toByteArray();
		}
	}

	static TaskRun restoreRun() {
		return new TaskRun(new Host(null, "restore-host", 0, null), new RestoreFilesTask(5L, null), "restore", 2, "");
	}

	/** Gives the worker the recovery point that its header names, and a recorder for the header. */
	static Recorder readyToSendHeader(AgentBackupWorker worker) {
		final Partition partition = new Partition("/dev/sda1");
		worker.set = new Set(5L) {
			private static final long serialVersionUID = 1L;
		};
		worker.partition = partition;
		worker.incremental = new Incremental(7L) {
			private static final long serialVersionUID = 1L;
			{
				device = partition;
				timeIncrementalCreated = new Date(0L);
			}
		};
		Recorder sent = new Recorder();
		worker.protocol = sent;
		return sent;
	}

	/** The header's fields for a path: the number of its bytes, then its bytes. */
	static byte[] pathField(String path) throws Exception {
		Recorder field = new Recorder();
		field.writeInt(path.getBytes().length);
		field.writeBytes(path.getBytes());
		return field.bytes();
	}

	@Test
	public void aWorkerMadeWithoutAFileListIsCreated() {
		new AgentBackupWorker(new TaskSignal(), restoreRun());
	}

	/** An accented folder name has more bytes than characters. */
	@Test
	public void anAccentedRestoreFolderIsAnnouncedByItsLengthInBytes() throws Exception {
		AgentBackupWorker worker = new AgentBackupWorker(new TaskSignal(), restoreRun(), new CheckedFileList(5L, 7L,
				"/dev/sda1"));
		Recorder sent = readyToSendHeader(worker);
		worker.configurePrefix(false, "/restore/Jos\u00e9");
		worker.sendHeader();
		byte[] expected = pathField("/restore/Jos\u00e9");
		// command, disk safe, recovery point and file system type (4 bytes each), then the relative-paths flag
		assertArrayEquals(expected, Arrays.copyOfRange(sent.bytes(), 17, 17 + expected.length));
	}
}
