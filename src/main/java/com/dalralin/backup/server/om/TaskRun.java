/*
 * Models one run of a task on a host. The run state is one of the STATE_ constants:
 * runStateToString names it and the has- and is-methods test it. Each update method first writes
 * one column through the task run peer client and changes the field only after that write returns.
 * A failed write therefore leaves the object as it was.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;

import java.util.Date;

/**
 * One run of a task: its state, progress and times, stored as it changes.
 */
public class TaskRun extends BaseTaskRun {
	private static final long serialVersionUID = 1L;

	protected TaskRun(long taskRunID) {
		super(taskRunID);
	}

	public TaskRun(Host host, Task task, String taskDescription, int runState, String statusMessage,
			ScheduledTask scheduledTask) {
		super(host, task, taskDescription, runState, statusMessage, scheduledTask);
	}

	public TaskRun(Host host, Task task, String taskDescription, int runState, String statusMessage) {
		super(host, task, taskDescription, runState, statusMessage);
	}

	public static String runStateToString(int runState) {
		switch (runState) {
		case STATE_STARTED:
			return "Started";
		case STATE_FINISHED:
			return "Finished";
		case STATE_QUEUED:
			return "Queued";
		case STATE_ERROR:
			return "Error";
		case STATE_CANCELLED:
			return "Cancelled";
		case STATE_INTERRUPTED:
			return "Interrupted";
		case STATE_WARN:
			return "Finished with warnings";
		default:
			// A state outside the constants is shown with its number, e.g. "Unknown (42)".
			return "Unknown (" + runState + ")";
		}
	}

	public String getRunStateString() {
		return runStateToString(runState);
	}

	public void setTimeEnded() {
		// Stamps the current time.
		setTimeEnded(new Date());
	}

	/** A run has ended once it is neither started nor queued. */
	public boolean hasEnded() {
		// Any state but started or queued counts as ended, including error, cancelled,
		// interrupted, finished with warnings and unknown values.
		return runState != STATE_STARTED && runState != STATE_QUEUED;
	}

	/** The run has ended with success. */
	public boolean isFinished() {
		// Finished with warnings is a separate state, so this is false for it.
		return runState == STATE_FINISHED;
	}

	public boolean isQueued() {
		return runState == STATE_QUEUED;
	}

	public boolean isError() {
		return runState == STATE_ERROR;
	}

	public boolean isCancelled() {
		return runState == STATE_CANCELLED;
	}

	/** Stores the new state of this run at once. */
	public void updateRunState(int runState) throws OMException, OMNotFoundException {
		PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doUpdateRunState(taskRunID, runState);
		// Set after the stored write, so the object only shows states that were stored.
		this.runState = runState;
	}

	/** Stores the new progress of this run at once. */
	public void updateProgress(int progress) throws OMException, OMNotFoundException {
		PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doUpdateProgress(taskRunID, progress);
		this.progress = progress;
	}

	/** Stores the cluster node that this run is handed to at once. */
	public void updateClusterNode(ClusterNode node) throws OMException, OMNotFoundException {
		// A null node clears the stored node id.
		PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doUpdateClusterNode(taskRunID,
				node != null ? node.getServerID() : null);
		this.clusterNode = node;
		this.clusterNodeID = node != null ? node.getServerID() : null;
		// Keeps clusterNode, clusterNodeID and hasClusterNode in step; with a null node all three
		// show that there is no node.
		this.hasClusterNode = node != null;
	}
}
