/*
 * Holds the MySQL instance to ask about and opens a session to the run's host for it. The run then
 * ends through taskError with the instance's description in the message, and the session is closed
 * on every path.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

/**
 * Asks a host's agent about one of its MySQL instances. The agent command for it is not part of this program: the
 * task opens the agent session and ends the run with an error that says so.
 */
public class MYSQLDiscovoeryTask extends Task {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "MySQL Discovery";

	protected MYSQLInstance instance;

	public MYSQLDiscovoeryTask(MYSQLInstance instance) {
		this.instance = instance;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		// Null until the AgentSocket constructor succeeds, so finally disconnects only a session
		// that was opened.
		AgentSocket socket = null;
		try {
			socket = new AgentSocket(this, run.getHost());
			taskError(new ServerException("The agent command that discovers MySQL instance "
					+ instance.getDescription() + " is unknown"));
		} catch (CryptoException e) {
			// A CryptoException from opening the session also ends the run through taskError
			// instead of propagating, and its message is kept.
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
		return MYSQLDiscovoeryTask.class.getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return new int[] { 4 };
	}
}
