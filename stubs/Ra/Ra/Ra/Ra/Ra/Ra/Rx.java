package Ra.Ra.Ra.Ra.Ra.Ra;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a renamed library class: an unbounded FIFO channel. Hands on to
 * java.util.concurrent.LinkedBlockingQueue.
 */
public class Rx {
	private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

	/** Puts an item at the tail. */
	public void Ra(Object item) throws InterruptedException {
		queue.put(item);
	}

	/** Takes the head, waiting at most the given milliseconds; null when none came. */
	public Object Ra(long millis) throws InterruptedException {
		return queue.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** Returns the head without taking it, or null when empty. */
	public Object Rb() {
		return queue.peek();
	}
}
