/*
 * Declares scheduled task lookups by UUID, by flags, and by host and task type, and fetches the
 * Task for a scheduled task. It does not extend PeerClient.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * The ScheduledTask queries that other parts of the server make, on this server or through the cluster's RPC.
 */
public interface ScheduledTaskPeerClient {

	ScheduledTask doGetByPK(UUID scheduledTaskID) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flags, int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * Returns a Task from the task package, not a ScheduledTask, found from the scheduled task's
	 * UUID.
	 */
	Task doGetTaskForScheduledTask(UUID scheduledTaskID) throws OMException, OMNotFoundException;

	/**
	 * taskType is a String, and results are paged by offset and count.
	 */
	Records doGetAllHostTaskType(Host host, String taskType, int offset, int count) throws OMException, OMNotFoundException;
}
