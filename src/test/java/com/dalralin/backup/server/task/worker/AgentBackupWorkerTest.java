package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.RestoreFilesTask;
import com.dalralin.backup.server.task.TaskSignal;

import org.junit.Test;

public class AgentBackupWorkerTest {

	@Test
	public void aWorkerMadeWithoutAFileListIsCreated() {
		new AgentBackupWorker(new TaskSignal(), new TaskRun(new Host(null, "restore-host", 0, null), new RestoreFilesTask(5L, null), "restore", 2, ""));
	}
}
