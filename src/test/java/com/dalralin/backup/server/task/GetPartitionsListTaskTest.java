package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.GetPartitionsListWorker;

import org.junit.Test;

public class GetPartitionsListTaskTest {

	/**
	 * The agent cannot be reached (here the agent socket stops on its hidden digest name): the run fails, and the
	 * host's known disks and partitions are not weighed against an empty list, which would delete them.
	 */
	@Test
	public void anAgentErrorLeavesTheKnownDevicesAlone() throws Exception {
		final boolean[] processed = new boolean[1];
		GetPartitionsListTask task = new GetPartitionsListTask() {
			private static final long serialVersionUID = 1L;

			protected void processWorkerResult(GetPartitionsListWorker worker) {
				processed[0] = true;
			}
		};
		TaskRun run = new TaskRun(new Host(null, "unreachable-host", 0, null), task, "partitions", 2, "");
		task.setTaskRun(run);
		task.executeTask();
		assertFalse(processed[0]);
		assertEquals(-1, run.getRunState());
	}
}
