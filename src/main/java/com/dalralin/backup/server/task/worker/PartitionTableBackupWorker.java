/*
 * Runs as a task worker for one disk of the host. It checks for an interrupt, opens a connection
 * to the host's agent for the run's task, and disconnects again. It then ends the work with a
 * ServerException that names the disk's device path. Of the disk and the incremental group it
 * keeps, only the device path is read.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

/**
 * Backs up the partition table of a disk of the host into the backup run of a group (PartBackupTask). The
 * table is read by the agent; its exchange with the agent is not part of this program, so the worker stops once
 * the agent is reached.
 */
public class PartitionTableBackupWorker extends TaskWorker {
	protected Disk disk;
	protected IncrementalGroup incrementalGroup;

	public PartitionTableBackupWorker(TaskSignal taskSignal, TaskRun taskRun, Disk disk, IncrementalGroup incrementalGroup) {
		super(taskSignal, taskRun);
		this.disk = disk;
		this.incrementalGroup = incrementalGroup;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		// Checked first so that an interrupted task never opens an agent connection.
		taskSignal.checkInterrupt();
		AgentSocket agentSocket;
		try {
			agentSocket = new AgentSocket(taskRun.getTask(), taskRun.getHost());
		} catch (CryptoException e) {
			// Wrapped so that doWork throws only ServerException or InterruptedException, as its
			// signature declares.
			throw new ServerException(e);
		}
		agentSocket.disconnect();
		throw new ServerException("The agent's exchange for backing up " + disk.getDevicePath() + " is not known");
	}
}
