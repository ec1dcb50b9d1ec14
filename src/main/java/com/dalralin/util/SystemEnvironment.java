/*
 * Reads the os.name system property; when it is missing, the empty default makes the answer false.
 */
package com.dalralin.util;

/**
 * Facts about the machine the server runs on.
 */
public class SystemEnvironment
{
	private SystemEnvironment()
	{
	}

	/** True on Linux, the platform whose disks and mounts the server reads natively. */
	public static boolean isSupportedPlatform()
	{
		return System.getProperty("os.name", "").startsWith("Linux");
	}
}
