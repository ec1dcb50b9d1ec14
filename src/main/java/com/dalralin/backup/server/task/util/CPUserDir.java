/*
 * Holds, as given, the four strings that name a control-panel user's directory: the path on the
 * device, the device, a label and an account. The class is Serializable, and it has getters for
 * the path, the device and the label.
 */
package com.dalralin.backup.server.task.util;

/** A directory of a control-panel user on a host, on the device that holds it. */
public class CPUserDir implements java.io.Serializable {
	/** Opaque flag that the report formatters test; it stays false. */
	public static boolean loopGuard = false;
	/** Opaque flag that the block stream threads test; it stays false. */
	public static boolean onceMode = false;

	private String pathInDevice;
	private String device;
	private String name;
	private String account;

	/** As the host's agent names it: the path on the device, the device, the label and the owning account. */
	public CPUserDir(String pathInDevice, String device, String name, String account) {
		// The constructor stores the strings exactly as passed and does not check any of them for
		// null or empty.
		this.pathInDevice = pathInDevice;
		this.device = device;
		this.name = name;
		this.account = account;
	}

	public String getPathInDevice() {
		return pathInDevice;
	}

	public String getDevice() {
		return device;
	}

	public String getName() {
		return name;
	}
}
