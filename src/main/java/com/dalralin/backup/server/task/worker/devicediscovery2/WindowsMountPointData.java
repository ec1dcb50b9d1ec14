/*
 * A serializable pair of a volume name and a mount directory. The no-argument constructor and the
 * setters let it be filled one field at a time.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import java.io.Serializable;

/** A directory on a Windows host where a volume is mounted. */
public class WindowsMountPointData implements Serializable {
	/**
	 * Kept fixed so that serialized instances stay readable as long as the fields are unchanged.
	 */
	static final long serialVersionUID = 1L;

	private String windowsVolumeName;
	private String mountPointDir;

	public WindowsMountPointData() {
	}

	public WindowsMountPointData(String windowsVolumeName, String mountPointDir) {
		this.windowsVolumeName = windowsVolumeName;
		this.mountPointDir = mountPointDir;
	}

	public String getWindowsVolumeName() {
		return windowsVolumeName;
	}

	public void setWindowsVolumeName(String windowsVolumeName) {
		this.windowsVolumeName = windowsVolumeName;
	}

	public String getMountPointDir() {
		return mountPointDir;
	}

	public void setMountPointDir(String mountPointDir) {
		this.mountPointDir = mountPointDir;
	}
}
