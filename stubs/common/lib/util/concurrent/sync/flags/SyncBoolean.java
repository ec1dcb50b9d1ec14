package common.lib.util.concurrent.sync.flags;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for a renamed library class: a thread-safe boolean flag. Hands on to
 * java.util.concurrent.atomic.AtomicBoolean.
 */
public class SyncBoolean {
	private final AtomicBoolean value;

	public SyncBoolean(boolean initial) {
		value = new AtomicBoolean(initial);
	}

	public boolean get() {
		return value.get();
	}

	/** Sets the flag and gives back the value it replaced. */
	public boolean set(boolean newValue) {
		return value.getAndSet(newValue);
	}
}
