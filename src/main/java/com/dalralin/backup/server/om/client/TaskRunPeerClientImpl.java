/*
 * Serves the TaskRunPeerClient calls on this server by forwarding each one to the static
 * TaskRunPeer method of the same name, with the same arguments in the same order. Query results
 * and exceptions pass through unchanged. The log append and the three updates do not use the value
 * of their TaskRunPeer call and return a fixed 0 instead, so for those calls an exception is the
 * only signal a caller gets.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.TaskRunPeer;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Answers the TaskRunPeerClient calls from this server's own database.
 */
public class TaskRunPeerClientImpl extends PeerClientImpl implements TaskRunPeerClient {

	/**
	 * The message goes to TaskRunPeer as given, and 0 is returned on every path that does not
	 * throw.
	 */
	@Override
	public int appendLogMessage(long taskRunID, int level, long msgTime, String msg) throws OMException {
		TaskRunPeer.appendLogMessage(taskRunID, level, msgTime, msg);
		return 0;
	}

	@Override
	public TaskRun doGetByPK(long taskRunID) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetByPK(taskRunID);
	}

	/**
	 * offset and count reach TaskRunPeer with no range check here, so a negative or oversized page
	 * is left to TaskRunPeer to handle.
	 */
	@Override
	public Records doGetByTaskRunFilter(TaskRunFilter filter, int offset, int count) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetByTaskRunFilter(filter, offset, count);
	}

	/**
	 * Returns TaskRunPeer's own count, unlike the update methods below, which return 0.
	 */
	@Override
	public int doRemoveAllFromScheduledTask(ScheduledTask task) throws OMException {
		return TaskRunPeer.doRemoveAllFromScheduledTask(task);
	}

	@Override
	public TaskRun doGetLastEndedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetLastEndedByScheduledTask(task);
	}

	/**
	 * The parameter is typed as BaseTaskRun, so any run object of that type can be passed; the
	 * Task is whatever TaskRunPeer builds for it.
	 */
	@Override
	public Task doGetTaskForTaskRun(BaseTaskRun taskRun) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetTaskForTaskRun(taskRun);
	}

	@Override
	public Records doGetTaskLogMsgs(long taskRunID) throws OMException {
		return TaskRunPeer.doGetTaskLogMsgs(taskRunID);
	}

	/**
	 * The levels array and the sort flag are handed on as given; the array is not copied here.
	 */
	@Override
	public Records doGetTaskLogMsgsByLevels(long taskRunID, int[] levels, boolean sortByDateAscending) throws OMException {
		return TaskRunPeer.doGetTaskLogMsgsByLevels(taskRunID, levels, sortByDateAscending);
	}

	@Override
	public Records doGetAllByRunState(int runState, int offset, int count) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllByRunState(runState, offset, count);
	}

	@Override
	public Records doGetAllUnfinishedByState(int runState, int offset, int count) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllUnfinishedByState(runState, offset, count);
	}

	@Override
	public Records doGetAllUnfinished(int offset, int count) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllUnfinished(offset, count);
	}

	@Override
	public Records doGetAllHost(Host host, int offset, int count) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllHost(host, offset, count);
	}

	@Override
	public Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, int offset, int count) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllUnfinishedByClusterNode(clusterNodeID, offset, count);
	}

	@Override
	public Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun taskRun, int offset, int count) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllByTaskAndRunStateNotSameTaskRun(task, runState, taskRun, offset, count);
	}

	/**
	 * Returns 0 on every path that does not throw, even when runState is outside the expected
	 * values, because no check is made here.
	 */
	@Override
	public int doUpdateRunState(long taskRunID, int runState) throws OMException, OMNotFoundException {
		TaskRunPeer.doUpdateRunState(taskRunID, runState);
		return 0;
	}

	/**
	 * Same pattern as doUpdateRunState: progress is forwarded without a range check and 0 is
	 * returned.
	 */
	@Override
	public int doUpdateProgress(long taskRunID, int progress) throws OMException, OMNotFoundException {
		TaskRunPeer.doUpdateProgress(taskRunID, progress);
		return 0;
	}

	/**
	 * Hands taskRunID and clusterNodeID to TaskRunPeer and returns 0; a null clusterNodeID is not
	 * rejected here.
	 */
	@Override
	public int doUpdateClusterNode(long taskRunID, UUID clusterNodeID) throws OMException, OMNotFoundException {
		TaskRunPeer.doUpdateClusterNode(taskRunID, clusterNodeID);
		return 0;
	}
}
