/*
 * Each thread drains one wait list: it checks hasRoom, polls a task and hands it to
 * scheduler.tryStartTask. Every wait, poll and sleep is bounded by WAIT_MILLIS, so the loop
 * rechecks stopRequested at least that often, and requestStop interrupts the thread so that it
 * ends sooner.
 */
package com.dalralin.backup.server.cron;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.dalralin.backup.server.task.Task;

import org.apache.log4j.Logger;

/**
 * Takes the tasks of one wait list in order and starts each one while its queue has
 * a free slot. A task whose host is locked by another task goes back to the list.
 */
public class TaskThread extends Thread {
	private static Logger log = Logger.getLogger(TaskThread.class.getName());

	/** How long to wait for a task or a free slot before looking again. */
	static final long WAIT_MILLIS = 500;

	protected final TaskScheduler scheduler;
	protected final LinkedQueue waitList;
	protected final TaskQueue queue;
	/**
	 * Declared volatile so that the loop sees the flag set by requestStop on another thread.
	 */
	private volatile boolean stopRequested = false;

	public TaskThread(TaskScheduler scheduler, LinkedQueue waitList, TaskQueue queue) {
		this.scheduler = scheduler;
		this.waitList = waitList;
		this.queue = queue;
		setDaemon(true);
	}

	/** Whether a task may be started now. */
	protected boolean hasRoom() {
		return queue.isAvailable();
	}

	public void requestStop() {
		stopRequested = true;
		interrupt();
	}

	public void run() {
		while (!stopRequested) {
			try {
				if (!hasRoom()) {
					// wait needs the queue's monitor; with ThrottledTaskQueue, releaseSlot calls
					// notifyAll on that same monitor, which ends this wait before the timeout.
					synchronized (queue) {
						queue.wait(WAIT_MILLIS);
					}
					continue;
				}
				Task task = (Task) waitList.poll(WAIT_MILLIS);
				if (task == null) {
					continue;
				}
				if (!scheduler.tryStartTask(task)) {
					// the host is locked by another task: try again later
					waitList.put(task);
					// Sleeping after putting the task back keeps a locked host from being retried
					// in a tight loop.
					Thread.sleep(WAIT_MILLIS);
				}
			} catch (InterruptedException e) {
				// requestStop() or a spurious interrupt: look at the flag again
			} catch (CronException e) {
				// Errors are logged and the loop goes on, so one failing task does not end the
				// thread.
				log.error(e.getMessage(), e);
			} catch (RuntimeException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
