/*
 * Adds nothing to DiskRestoreWorker. The constructor passes every argument through, so a data
 * group restore takes the same steps and ends the same way, with doWork throwing after it reaches
 * the agent.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.util.RestoreDevices;

/**
 * Restores the layout of an MD array or an LVM volume group (PartRestoreTask), through the agent as
 * DiskRestoreWorker does for a partition table.
 */
public class DataGroupRestoreWorker extends DiskRestoreWorker {

	public DataGroupRestoreWorker(TaskSignal taskSignal, TaskRun taskRun, long setID, Disk disk, int restoreTypeID,
			RestoreDevices restoreDevices) {
		super(taskSignal, taskRun, setID, disk, restoreTypeID, restoreDevices);
	}
}
