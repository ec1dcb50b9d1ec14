/*
 * Opens a session to the agent of the run's host and ends the run through taskError, closing the
 * session on every path. A CryptoException from opening the session ends the run the same way,
 * with its message kept.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

/**
 * Tells a host's agent which servers may connect to it (all of them, or one more cluster node). The agent command
 * that carries the list is not part of this program: the task opens the agent session and ends the run with an
 * error that says so.
 */
public class SendServerAllowListTask extends Task {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Send Server Allow List";

	/**
	 * Null when the no-argument constructor is used.
	 */
	protected UUID clusterNodeID;

	public SendServerAllowListTask() {
	}

	public SendServerAllowListTask(UUID clusterNodeID) {
		this.clusterNodeID = clusterNodeID;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		// Stays null when the AgentSocket constructor throws, so the finally block disconnects
		// only a session that exists.
		AgentSocket socket = null;
		try {
			socket = new AgentSocket(this, run.getHost());
			taskError(new ServerException("The agent command that sends the server allow list is unknown"));
		} catch (CryptoException e) {
			taskError(new ServerException(e.getMessage(), e));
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
		return SendServerAllowListTask.class.getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		// Unlike the other agent tasks in this package, it asks for permission 0 rather than 4.
		return new int[] { 0 };
	}
}
