/*
 * Couples one producer and one consumer through a fixed-capacity ArrayBlockingQueue and two
 * volatile flags. offer and poll wait at most the given timeout and then return false or null, so
 * each side regains control and can test the flags between tries. mayStop ends the consumer only
 * once the queue has drained, while mustStop ends it immediately.
 */
package com.dalralin.backup.server.task.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bounded queue between a producer thread and a consumer thread. The producer says with setMayStop(true) that it has
 * put its last item; either side says with setMustStop(true) that the transfer is aborted.
 */
public class ProducerConsumerQueue {
	private final ArrayBlockingQueue queue;
	/**
	 * volatile so a flag set by one thread is seen by the other without locking.
	 */
	private volatile boolean mustStop = false;
	private volatile boolean mayStop = false;

	public ProducerConsumerQueue(int capacity) {
		// ArrayBlockingQueue rejects a capacity below 1. Once capacity items are waiting, offer
		// blocks until one is taken or the timeout passes.
		queue = new ArrayBlockingQueue(capacity);
	}

	public boolean offer(Object item, long timeoutMillis) throws InterruptedException {
		return queue.offer(item, timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public Object poll(long timeoutMillis) throws InterruptedException {
		return queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public boolean mustStop() {
		return mustStop;
	}

	public void setMustStop(boolean mustStop) {
		this.mustStop = mustStop;
	}

	public void setMayStop(boolean mayStop) {
		this.mayStop = mayStop;
	}

	/** The consumer stops when the transfer is aborted, or when the producer has finished and the queue is empty. */
	public boolean consumerShouldStop() {
		return mustStop || (mayStop && queue.isEmpty());
	}
}
