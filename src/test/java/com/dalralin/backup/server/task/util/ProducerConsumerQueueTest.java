/*
 * Checks ProducerConsumerQueue's capacity and its two stop flags: after setMayStop a consumer
 * still drains what is queued, while setMustStop ends consumption at once.
 */
package com.dalralin.backup.server.task.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stop rules that the block stream threads (NetProducer, NetConsumer) and their workers loop on. */
public class ProducerConsumerQueueTest {

	@Test
	public void consumerDrainsTheQueueAfterTheProducerFinished() throws InterruptedException {
		ProducerConsumerQueue queue = new ProducerConsumerQueue(2);
		assertTrue(queue.offer("a", 10L));
		assertTrue(queue.offer("b", 10L));
		// With capacity 2 the third offer gives up after its wait of 10 and returns false, so c is
		// never queued.
		assertFalse(queue.offer("c", 10L));
		queue.setMayStop(true);
		assertFalse(queue.consumerShouldStop());
		assertEquals("a", queue.poll(10L));
		assertEquals("b", queue.poll(10L));
		// setMayStop alone stops the consumer only once the queue is empty; the next poll then
		// returns null after its wait.
		assertTrue(queue.consumerShouldStop());
		assertNull(queue.poll(10L));
	}

	@Test
	public void abortStopsTheConsumerAtOnce() throws InterruptedException {
		ProducerConsumerQueue queue = new ProducerConsumerQueue(2);
		queue.offer("a", 10L);
		assertFalse(queue.consumerShouldStop());
		// setMustStop ends consumption even though a is still queued.
		queue.setMustStop(true);
		assertTrue(queue.mustStop());
		assertTrue(queue.consumerShouldStop());
	}
}
