package com.dalralin.backup.server.task.util;

/** A directory of a control-panel user on a host, on the device that holds it. */
public class CPUserDir {
	/** Opaque flag that the report formatters test; it stays false. */
	public static boolean loopGuard = false;

	private String device;

	public String getDevice() {
		return device;
	}
}
