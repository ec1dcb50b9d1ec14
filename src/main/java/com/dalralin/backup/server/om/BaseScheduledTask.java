/*
 * Holds a scheduled task's persisted fields, saved through ScheduledTaskPeer. A new task gets a
 * fresh UUID, its task type copied from the task's name and, in the boolean constructor, a
 * recurrence type from the recurrence's frequency. On a loaded object the task may be absent and
 * is then read once through the scheduled task peer client when getTask is first called. Setters
 * and flag setters mark the object modified.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.uuid.UUID;

import edu.columbia.cpl.Recurrence;

/**
 * The stored fields of a scheduled task. Flag bits: 1 enabled, 2 system task. The task type is the task's name;
 * the recurrence type is the recurrence's frequency, or -1 when unknown.
 */
public abstract class BaseScheduledTask extends BaseObject {
	private static final long serialVersionUID = 1L;

	private static final int FLAG_ENABLED = 1;

	protected UUID scheduledTaskID;
	protected String scheduledTaskName;
	protected Host host;
	protected Task task;
	protected Recurrence recurrence;
	/**
	 * Objects built from an id keep -1 until it is set.
	 */
	protected int recurrenceType = -1;
	protected String taskType;
	protected int flags;
	protected String createdBy;
	protected String lastEditedBy;

	protected BaseScheduledTask(UUID scheduledTaskID) {
		this.scheduledTaskID = scheduledTaskID;
	}

	protected BaseScheduledTask(String scheduledTaskName, Host host, Task task, Recurrence recurrence,
			int recurrenceType) {
		this(new UUID());
		this.scheduledTaskName = scheduledTaskName;
		this.host = host;
		// setTask rather than a plain assignment, so taskType follows the task's name from the
		// start.
		setTask(task);
		this.recurrence = recurrence;
		this.recurrenceType = recurrenceType;
	}

	protected BaseScheduledTask(String scheduledTaskName, Host host, Task task, Recurrence recurrence,
			boolean isEnabled) {
		// With a null recurrence the type becomes -1 and no frequency is read, so no
		// NullPointerException arises.
		this(scheduledTaskName, host, task, recurrence, recurrence != null ? recurrence.getFrequency() : -1);
		// Applied after the other constructor, on flags that start at 0, so only bit 1 can be on
		// afterwards; false leaves flags at 0.
		setEnabled(isEnabled);
	}

	protected Peer getPeer() {
		return new ScheduledTaskPeer();
	}

	public String toString() {
		return scheduledTaskName + " (" + scheduledTaskID + ")";
	}

	public UUID getScheduledTaskID() {
		return scheduledTaskID;
	}

	public void setScheduledTaskID(UUID scheduledTaskID) {
		this.scheduledTaskID = scheduledTaskID;
		setModified(true);
	}

	public String getScheduledTaskName() {
		return scheduledTaskName;
	}

	public void setScheduledTaskName(String scheduledTaskName) {
		this.scheduledTaskName = scheduledTaskName;
		setModified(true);
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
		setModified(true);
	}

	/** The task, read from the stored scheduled task the first time it is asked for. */
	public Task getTask() throws OMException {
		// Loads only when no task is held and the object has been saved; a new object returns
		// whatever task it was given, possibly null. A loaded task is kept, so later calls do not
		// reach the peer.
		if (task == null && !isNew()) {
			try {
				task = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient()
						.doGetTaskForScheduledTask(scheduledTaskID);
			} catch (OMNotFoundException e) {
				// A stored scheduled task without a task becomes OMException, so callers need
				// handle only that one type.
				throw new OMException("No task stored for scheduled task " + scheduledTaskID, e);
			}
		}
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
		// A null task leaves the previous taskType in place.
		if (task != null) {
			this.taskType = task.getTaskName();
		}
		setModified(true);
	}

	public Recurrence getRecurrence() {
		return recurrence;
	}

	public void setRecurrence(Recurrence recurrence) {
		this.recurrence = recurrence;
		setModified(true);
	}

	public int getRecurrenceType() {
		return recurrenceType;
	}

	public void setRecurrenceType(int recurrenceType) {
		this.recurrenceType = recurrenceType;
		setModified(true);
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	public boolean isEnabled() {
		return Util.getBits(flags, FLAG_ENABLED);
	}

	public void setEnabled(boolean enabled) {
		// Through setFlags, so the object is marked modified too.
		setFlags(Util.setBits(flags, enabled, FLAG_ENABLED));
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		setModified(true);
	}

	public String getLastEditedBy() {
		return lastEditedBy;
	}

	public void setLastEditedBy(String lastEditedBy) {
		this.lastEditedBy = lastEditedBy;
		setModified(true);
	}
}
