package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;

import java.util.Vector;

import org.junit.Test;

public class RestoreTaskTest {

	/**
	 * The partition restore fails (here its disk safe look-up stops on the database): the run fails and ends there,
	 * without making swaps on or rebooting the half-restored host.
	 */
	@Test
	public void aFailedPartitionRestoreNeitherMakesSwapsNorReboots() throws Exception {
		final boolean[] steps = new boolean[1];
		Vector partitions = new Vector();
		partitions.add("/dev/sda1");
		RestoreTask task = new RestoreTask(1, null, partitions) {
			private static final long serialVersionUID = 1L;

			protected void makeSwaps() {
				steps[0] = true;
			}

			protected void rebootHost() {
				steps[0] = true;
			}
		};
		task.setMakeSwaps(true);
		task.setRebootHost(true);
		TaskRun run = new TaskRun(new Host(null, "restored-host", 0, null), task, "restore", 2, "");
		task.setTaskRun(run);
		task.executeTask();
		assertFalse(steps[0]);
		assertEquals(-1, run.getRunState());
	}
}
