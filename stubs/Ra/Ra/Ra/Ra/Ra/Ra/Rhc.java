package Ra.Ra.Ra.Ra.Ra.Ra;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a renamed library class: a synchronized long. Hands on to
 * java.util.concurrent.atomic.AtomicLong. Ra_4 = get, Rb = add, Ra = set, giving back the old value.
 */
public class Rhc {
	private final AtomicLong value;

	public Rhc(long initial) {
		value = new AtomicLong(initial);
	}

	public long Ra_4() {
		return value.get();
	}

	/** Adds the amount and gives back the new value. */
	public long Rb(long amount) {
		return value.addAndGet(amount);
	}

	/** Sets the value and gives back the one it replaced. */
	public long Ra(long newValue) {
		return value.getAndSet(newValue);
	}

	public String toString() {
		return String.valueOf(value.get());
	}
}
