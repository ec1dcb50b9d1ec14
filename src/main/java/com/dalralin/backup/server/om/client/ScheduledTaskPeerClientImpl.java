/*
 * Answers scheduled task lookups locally by forwarding each call, arguments unchanged, to a static
 * ScheduledTaskPeer method. Save and delete come from PeerClientImpl, and the class keeps no
 * fields.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.ScheduledTaskPeer;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

/**
 * Answers the ScheduledTaskPeerClient calls from this server's own database.
 */
public class ScheduledTaskPeerClientImpl extends PeerClientImpl implements ScheduledTaskPeerClient {

	@Override
	public ScheduledTask doGetByPK(UUID scheduledTaskID) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetByPK(scheduledTaskID);
	}

	@Override
	public Records doGetByFlags(int flags, int offset, int count) throws OMException, OMNotFoundException {
		// Which flag values match is decided in ScheduledTaskPeer.
		return ScheduledTaskPeer.doGetByFlags(flags, offset, count);
	}

	@Override
	public Task doGetTaskForScheduledTask(UUID scheduledTaskID) throws OMException, OMNotFoundException {
		// Building the Task is ScheduledTaskPeer's work; this method only forwards the ID and
		// returns the result.
		return ScheduledTaskPeer.doGetTaskForScheduledTask(scheduledTaskID);
	}

	@Override
	public Records doGetAllHostTaskType(Host host, String taskType, int offset, int count) throws OMException, OMNotFoundException {
		// taskType reaches ScheduledTaskPeer as given, with no check here.
		return ScheduledTaskPeer.doGetAllHostTaskType(host, taskType, offset, count);
	}
}
