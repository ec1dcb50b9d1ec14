package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

/**
 * Restores a MySQL dump of a recovery point into a MySQL instance of the host (RestoreDBTask). The dump is loaded
 * by the agent; its exchange with the agent is not part of this program, so the worker stops once the agent is
 * reached.
 */
public class MysqlBackupWorker extends TaskWorker {
	protected long mysqlInstanceIDMost;
	protected long mysqlInstanceIDLeast;
	protected long setID;
	protected long mysqlIncrementalID;
	protected String devicePath;
	protected String docString;
	protected String passphrase;

	public MysqlBackupWorker(TaskSignal taskSignal, TaskRun taskRun, long mysqlInstanceIDMost, long mysqlInstanceIDLeast,
			long setID, long mysqlIncrementalID, String devicePath, String docString) {
		super(taskSignal, taskRun);
		this.mysqlInstanceIDMost = mysqlInstanceIDMost;
		this.mysqlInstanceIDLeast = mysqlInstanceIDLeast;
		this.setID = setID;
		this.mysqlIncrementalID = mysqlIncrementalID;
		this.devicePath = devicePath;
		this.docString = docString;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		taskSignal.checkInterrupt();
		AgentSocket agentSocket;
		try {
			agentSocket = new AgentSocket(taskRun.getTask(), taskRun.getHost());
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		agentSocket.disconnect();
		throw new ServerException("The agent's exchange for restoring MySQL recovery point " + mysqlIncrementalID
				+ " is not known");
	}
}
