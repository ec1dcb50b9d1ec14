/*
 * Checks the stop flags of ProducerConsumerQueue. mayStop lets a consumer finish what is queued
 * before stopping. mustStop stops it at once and also makes a NetProducer drop its block instead
 * of waiting on a full queue. The queue is bounded, and offer and poll wait no longer than the
 * timeout they are given.
 */
package com.dalralin.backup.server.task.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.task.TaskSignal;

import java.lang.reflect.Method;

import org.junit.Test;

/** The stop rules that the block stream threads (NetProducer, NetConsumer) and their workers loop on. */
public class ProducerConsumerQueueTest {

	@Test
	public void consumerDrainsTheQueueAfterTheProducerFinished() throws InterruptedException {
		ProducerConsumerQueue queue = new ProducerConsumerQueue(2);
		assertTrue(queue.offer("a", 10L));
		assertTrue(queue.offer("b", 10L));
		// Capacity 2 is reached, so the third offer times out and returns false.
		assertFalse(queue.offer("c", 10L));
		queue.setMayStop(true);
		assertFalse(queue.consumerShouldStop());
		assertEquals("a", queue.poll(10L));
		assertEquals("b", queue.poll(10L));
		// With mayStop set, consumerShouldStop turns true only once the queue is empty.
		assertTrue(queue.consumerShouldStop());
		assertNull(queue.poll(10L));
	}

	@Test
	public void abortStopsTheConsumerAtOnce() throws InterruptedException {
		ProducerConsumerQueue queue = new ProducerConsumerQueue(2);
		queue.offer("a", 10L);
		assertFalse(queue.consumerShouldStop());
		queue.setMustStop(true);
		assertTrue(queue.mustStop());
		assertTrue(queue.consumerShouldStop());
	}

	/** The consumer failed and stopped the transfer while the queue was full: the producer gives up its block. */
	@Test(timeout = 10000L)
	public void producerStopsOfferingOnceTheTransferIsStopped() throws Exception {
		ProducerConsumerQueue queue = new ProducerConsumerQueue(1);
		queue.offer("full", 10L);
		queue.setMustStop(true);
		NetProducer producer = new NetProducer(queue, null, new TaskSignal(), null, null, null, 0, 0, 0);
		// addToQueue is private, so it is called through reflection; the timeout fails the test if
		// it keeps waiting on the full queue.
		Method addToQueue = NetProducer.class.getDeclaredMethod("addToQueue", Block.class);
		addToQueue.setAccessible(true);
		addToQueue.invoke(producer, new Block());
		// The queued item is untouched, because the producer's block never entered the queue.
		assertEquals("full", queue.poll(10L));
	}
}
