/*
 * Tests a host's agent by building an AgentSocket for the run's host, logging success to the run
 * and then disconnecting. Connection and crypto failures are reported through taskError, so
 * executeTask returns the run instead of throwing them.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import org.apache.log4j.Logger;

/** Checks that the host's agent answers: opens an agent session (connection and key negotiation) and closes it. */
public class EchoTestTask extends Task {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(EchoTestTask.class.getName());

	public static final String NAME = "Agent Connection Test";

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		AgentSocket socket = null;
		try {
			socket = new AgentSocket(this, run.getHost());
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "The agent of " + run.getHost().getHostName() + " answered"));
			setStateFinishedOK();
		} catch (CryptoException e) {
			taskError(new ServerException(e.getMessage(), e));
		} catch (ServerException e) {
			taskError(e);
		} finally {
			if (socket != null)
				socket.disconnect();
		}
		return run;
	}

	protected TaskRun cleanupTask() {
		return run;
	}

	public String toString() {
		return NAME;
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return NAME;
	}

	public String getClassName() {
		return EchoTestTask.class.getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		// A new array is built on every call.
		return new int[] { 0 };
	}
}
