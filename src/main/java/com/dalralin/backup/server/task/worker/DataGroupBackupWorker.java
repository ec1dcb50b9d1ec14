/*
 * Adds nothing to PartitionTableBackupWorker. The constructor passes the signal, run, disk and
 * incremental group straight through, so a data group backup runs exactly the inherited work.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;

/**
 * Backs up the layout of an MD array or an LVM volume group of the host (PartBackupTask), through the agent
 * as PartitionTableBackupWorker does for a partition table.
 */
public class DataGroupBackupWorker extends PartitionTableBackupWorker {

	public DataGroupBackupWorker(TaskSignal taskSignal, TaskRun taskRun, Disk disk, IncrementalGroup incrementalGroup) {
		super(taskSignal, taskRun, disk, incrementalGroup);
	}
}
