/*
 * Runs the deletion of one host as a task. The host's ID and name are copied into fields when the
 * task is built, so descriptions and the ID are available without reloading the host. executeTask
 * changes things in a fixed order: cancel the host's runs through TaskScheduler, delete its
 * scheduled tasks, then mark the host deleted.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.cron.TaskScheduler;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTaskPeer;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

/**
 * Deletes a host: its other task runs are cancelled, its scheduled tasks are removed and the host is marked
 * deleted. The task run has no host, so that it can go on once the host is gone.
 */
public class DeleteHostTask extends DeleteTask {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Delete Host";
	public static final int[] REQUIRED_PERMISSIONS = new int[] { -1 };

	/**
	 * The host UUID is kept as its two 64-bit halves, and executeTask rebuilds it with new
	 * UUID(hostIDMost, hostIDLeast).
	 */
	private long hostIDMost;
	private long hostIDLeast;
	private String hostName;
	private Host host;

	/**
	 * host and its getHostID() must be non-null, because both are read here.
	 */
	public DeleteHostTask(Host host) {
		this.host = host;
		this.hostIDMost = host.getHostID().getMostSignificantBits();
		this.hostIDLeast = host.getHostID().getLeastSignificantBits();
		this.hostName = host.getHostName();
	}

	public long getHostIDMost() {
		return hostIDMost;
	}

	public long getHostIDLeast() {
		return hostIDLeast;
	}

	/**
	 * Overrides DeleteTask, which answers false.
	 */
	public boolean supportsOnlyDeleteFromDB() {
		return true;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		UUID hostID = new UUID(hostIDMost, hostIDLeast);
		// Checked before anything changes, so an interrupt at this point leaves the host, its runs
		// and its scheduled tasks untouched.
		signal.checkInterrupt();
		// This run's own task run ID is passed along with the reason text; the runs are cancelled
		// before the scheduled tasks and the host record are changed.
		TaskScheduler.getInstance().cancelHostTasks(host, run.getTaskRunID(), "Host " + hostName + " is being deleted", true);
		ScheduledTaskPeer.doDeleteAllByHost(hostID);
		try {
			// If the host is missing, this becomes a ServerException carrying its name and ID. By
			// then the runs are already cancelled and the scheduled tasks deleted, and neither is
			// undone.
			HostPeer.doSetHostIsDeleted(hostID, true);
		} catch (OMNotFoundException e) {
			throw new ServerException("Host " + hostName + " (" + hostID + ") was not found", e);
		}
		setStateFinishedOK();
		return run;
	}

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public String toString() {
		return NAME + " " + hostName;
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return NAME + " " + hostName;
	}

	public String getClassName() {
		return getClass().getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	public boolean canRunForDisabledHost() {
		return true;
	}
}
