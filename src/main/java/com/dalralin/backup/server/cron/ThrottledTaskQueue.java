/*
 * Every read and write of used happens in a synchronized method on the queue itself, which is the
 * monitor TaskThread waits on, so releaseSlot's notifyAll wakes any waiting dispatch thread.
 */
package com.dalralin.backup.server.cron;

/** A task queue that lets at most a fixed number of tasks of its type run at once. */
public class ThrottledTaskQueue implements TaskQueue {
	private final int type;
	private final String name;
	private final int capacity;
	private int used = 0;

	public ThrottledTaskQueue(int type, String name, int capacity) {
		this.type = type;
		this.name = name;
		this.capacity = capacity;
	}

	public synchronized void acquireSlot() {
		used++;
	}

	public synchronized void releaseSlot() {
		used--;
		notifyAll();
	}

	public synchronized int getUsed() {
		return used;
	}

	public int getCapacity() {
		return capacity;
	}

	public synchronized boolean isAvailable() {
		return used < capacity;
	}

	public boolean hasRoomFor(TaskQueue other, String name, int sharedSlots) {
		// Example: capacity 3, used 1, the other queue's used 2 and sharedSlots 4 give 1 < 3 and 1
		// + 2 < 4, so there is room; with the other queue at 3 there is none.
		return isAvailable() && getUsed() + other.getUsed() < sharedSlots;
	}

	public String toString() {
		return name + " (" + type + "): " + getUsed() + "/" + capacity;
	}
}
