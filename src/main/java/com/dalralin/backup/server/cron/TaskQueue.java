/*
 * TaskThread asks isAvailable and QueueDispatchThread asks hasRoomFor before taking a task;
 * ThrottledTaskQueue implements the counting with synchronized methods.
 */
package com.dalralin.backup.server.cron;

/** Counts the running tasks of one task type against the slots it has. */
public interface TaskQueue {
	void acquireSlot();

	void releaseSlot();

	int getUsed();

	int getCapacity();

	boolean isAvailable();

	/**
	 * Whether this queue has a free slot while it shares sharedSlots with the other
	 * queue.
	 */
	boolean hasRoomFor(TaskQueue other, String name, int sharedSlots);
}
