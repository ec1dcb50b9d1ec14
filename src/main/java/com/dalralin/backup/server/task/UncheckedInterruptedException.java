/*
 * Runtime exception that carries a task interruption and is thrown by
 * TaskSignal.checkGlobalInterrupt; the two-argument form keeps an underlying cause.
 */
package com.dalralin.backup.server.task;

/** A task interruption thrown through methods that declare no InterruptedException. */
public class UncheckedInterruptedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UncheckedInterruptedException(String message) {
		super(message);
	}

	public UncheckedInterruptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
