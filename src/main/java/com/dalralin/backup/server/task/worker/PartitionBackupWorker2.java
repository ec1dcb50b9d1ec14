/*
 * Adds no behaviour. The constructor passes the signal, run, partition ID vector and incremental
 * group to backup.PartitionBackupWorker, so the work done is that class's work under this name.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;

import java.util.Vector;

/**
 * The block-level backup of the host's partitions that BackupTask runs by default: the backup of
 * backup.PartitionBackupWorker, under the name that BackupTask gives it.
 */
public class PartitionBackupWorker2 extends com.dalralin.backup.server.task.worker.backup.PartitionBackupWorker {

	public PartitionBackupWorker2(TaskSignal taskSignal, TaskRun taskRun, Vector partitionIds,
			IncrementalGroup incrementalGroup) {
		super(taskSignal, taskRun, partitionIds, incrementalGroup);
	}
}
