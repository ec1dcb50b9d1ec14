/*
 * Runs TaskThread's dispatch loop unchanged except for the slot test, which hasRoom replaces with
 * queue.hasRoomFor. With ThrottledTaskQueue, a task then starts only while this queue has a free
 * slot and both queues' running tasks together stay below sharedSlots. A slot freed in the other
 * queue notifies only that queue's monitor, so this thread sees it after at most WAIT_MILLIS.
 */
package com.dalralin.backup.server.cron;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

/** A task thread whose queue shares a number of slots with another queue. */
public class QueueDispatchThread extends TaskThread {
	private final TaskQueue sharedQueue;
	private final String sharedName;
	private final int sharedSlots;

	public QueueDispatchThread(TaskScheduler scheduler, LinkedQueue waitList, TaskQueue queue, TaskQueue sharedQueue,
			String sharedName, int sharedSlots) {
		super(scheduler, waitList, queue);
		this.sharedQueue = sharedQueue;
		this.sharedName = sharedName;
		this.sharedSlots = sharedSlots;
	}

	protected boolean hasRoom() {
		return queue.hasRoomFor(sharedQueue, sharedName, sharedSlots);
	}
}
