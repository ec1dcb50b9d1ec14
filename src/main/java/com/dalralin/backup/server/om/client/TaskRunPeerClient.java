/*
 * Lists the task run operations a caller can make: appending log messages, updating a run's
 * fields, removing a scheduled task's runs, and single or paged queries. TaskRunPeerClientImpl
 * answers every method by calling TaskRunPeer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The task run queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface TaskRunPeerClient {

	/**
	 * Returns an int rather than void, but TaskRunPeerClientImpl always returns 0 here, so callers
	 * learn of a failure only through OMException.
	 */
	int appendLogMessage(long taskRunID, int level, long msgTime, String msg) throws OMException;

	TaskRun doGetByPK(long taskRunID) throws OMException, OMNotFoundException;

	/**
	 * Like every Records query here, it takes an offset and count pair, which
	 * TaskRunPeerClientImpl passes to TaskRunPeer unchanged.
	 */
	Records doGetByTaskRunFilter(TaskRunFilter filter, int offset, int count) throws OMException, OMNotFoundException;

	TaskRun doGetLastEndedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException;

	Task doGetTaskForTaskRun(BaseTaskRun taskRun) throws OMException, OMNotFoundException;

	Records doGetTaskLogMsgs(long taskRunID) throws OMException;

	Records doGetTaskLogMsgsByLevels(long taskRunID, int[] levels, boolean sortByDateAscending) throws OMException;

	Records doGetAllByRunState(int runState, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllUnfinishedByState(int runState, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllUnfinished(int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, int offset, int count) throws OMException, OMNotFoundException;

	Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun taskRun, int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * All three update methods return 0 in TaskRunPeerClientImpl whatever was changed; read the
	 * run back, for example with doGetByPK, to see the result.
	 */
	int doUpdateRunState(long taskRunID, int runState) throws OMException, OMNotFoundException;

	int doUpdateProgress(long taskRunID, int progress) throws OMException, OMNotFoundException;

	int doUpdateClusterNode(long taskRunID, UUID clusterNodeID) throws OMException, OMNotFoundException;

	/**
	 * Unlike the update methods, the count this returns comes from TaskRunPeer rather than being a
	 * fixed 0.
	 */
	int doRemoveAllFromScheduledTask(ScheduledTask task) throws OMException;
}
