/*
 * Adds no behaviour of its own. The constructor hands the signal, the task run and the vector of
 * partition device paths straight to PartitionPruneWorker, so all of its work is that class's.
 */
package com.dalralin.backup.server.task.worker.backup;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.prune.PartitionPruneWorker;

import java.util.Vector;

/**
 * The cleanup of an unfinished partition backup that BackupTask runs when it backs up through PartitionBackupWorker:
 * the roll-back of the unfinished recovery points that PartitionPruneWorker does.
 */
public class PartitionBackupWorkerAlt extends PartitionPruneWorker {

	public PartitionBackupWorkerAlt(TaskSignal taskSignal, TaskRun taskRun, Vector partitionDevicePaths) {
		super(taskSignal, taskRun, partitionDevicePaths);
	}
}
