/*
 * Each signal holds one state and its message under its own monitor, and tasks poll it through
 * checkInterrupt, which looks at the global signal first. A setter overwrites any earlier state,
 * so the last call wins, and reset returns to the empty state.
 */
package com.dalralin.backup.server.task;

/**
 * The stop or kill request sent to a running task, with its reason. The global signal
 * reaches every task: the scheduler sets it when the server shuts down.
 */
public class TaskSignal {
	private static final int SIG_NONE = 0;
	private static final int SIG_STOP = 1;
	private static final int SIG_KILL = 2;
	private static final int SIG_QUOTA = 3;

	/**
	 * One instance for the whole server, read by checkInterrupt and checkGlobalInterrupt.
	 */
	private static final TaskSignal globalTaskSignal = new TaskSignal();

	private int signal = SIG_NONE;
	private String message;

	public static TaskSignal getGlobalTaskSignal() {
		return globalTaskSignal;
	}

	/** Asks the task to stop; it still cleans up after itself. */
	public synchronized void setSigStop(String message) {
		this.signal = SIG_STOP;
		this.message = message;
	}

	/** Asks the task to end at once, without its cleanup. */
	public synchronized void setSigKill(String message) {
		this.signal = SIG_KILL;
		this.message = message;
	}

	public synchronized boolean isSignalSet() {
		return signal != SIG_NONE;
	}

	public synchronized boolean isStop() {
		return signal == SIG_STOP;
	}

	public synchronized boolean isKill() {
		return signal == SIG_KILL;
	}

	public synchronized boolean isQuotaExceeded() {
		return signal == SIG_QUOTA;
	}

	public synchronized String getMessage() {
		return message;
	}

	public synchronized void reset() {
		signal = SIG_NONE;
		message = null;
	}

	/**
	 * Reads this signal under its own lock and writes the other under the other's lock, never
	 * holding both, so two signals copying into each other cannot deadlock.
	 */
	public void copyTo(TaskSignal other) {
		int copiedSignal;
		String copiedMessage;
		synchronized (this) {
			copiedSignal = signal;
			copiedMessage = message;
		}
		synchronized (other) {
			other.signal = copiedSignal;
			other.message = copiedMessage;
		}
	}

	/**
	 * Throws when the global signal or this signal is set, so that a task ends at its
	 * next check.
	 */
	public void checkInterrupt() throws InterruptedException {
		// The global signal wins: with both set, the global exception is thrown with the global
		// message. The global signal itself skips this test and throws the plain exception below.
		if (this != globalTaskSignal && globalTaskSignal.isSignalSet()) {
			throw new GlobalTaskSignalInterruptedException(globalTaskSignal.getMessage());
		}
		if (isSignalSet()) {
			throw new InterruptedException(getMessage());
		}
	}

	/** Throws (unchecked) when the global signal is set, for the checks in code that declares no InterruptedException. */
	public static void checkGlobalInterrupt() {
		if (globalTaskSignal.isSignalSet()) {
			throw new UncheckedInterruptedException(globalTaskSignal.getMessage());
		}
	}

	public synchronized String toString() {
		// Example: after setSigStop("shutdown") this gives "stop: shutdown"; an unset signal gives
		// "none".
		return signal == SIG_NONE ? "none" : (signal == SIG_STOP ? "stop" : signal == SIG_KILL ? "kill" : "quota")
				+ ": " + message;
	}
}
