/*
 * Value object for one device in an agent's partition list. Every field but parentType comes from
 * the constructor and is read back through getters. parentType is the only field set later,
 * through setParentType.
 */
package com.dalralin.backup.server.task.worker;

import java.io.Serializable;

/** One disk or partition as the agent reports it in a partition list (GetPartitionsListWorker). */
public class GetPartitionsListData implements Serializable {
	/**
	 * Serialization reads this field even though it is package-private, and a fixed value keeps
	 * stored or sent instances readable while the fields stay compatible.
	 */
	static final long serialVersionUID = 1L;

	private String devicePath;
	private String parentDiskPath;
	private String mountPoint;
	private boolean entireDisk;
	private boolean mounted;
	private boolean formatted;
	private long size;
	private int type;
	private long startLba;
	private long numSectors;
	private int hostType;
	private long major;
	private long minor;
	/**
	 * An Integer, so a parent type that was never set reads as null rather than 0.
	 */
	private Integer parentType;

	public GetPartitionsListData(String devicePath, String parentDiskPath, String mountPoint, boolean entireDisk,
			boolean mounted, boolean formatted, long size, int type, long startLba, long numSectors, int hostType) {
		this.devicePath = devicePath;
		this.parentDiskPath = parentDiskPath;
		this.mountPoint = mountPoint;
		this.entireDisk = entireDisk;
		this.mounted = mounted;
		this.formatted = formatted;
		this.size = size;
		this.type = type;
		this.startLba = startLba;
		this.numSectors = numSectors;
		this.hostType = hostType;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public String getParentDiskPath() {
		return parentDiskPath;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public boolean isEntireDisk() {
		return entireDisk;
	}

	public boolean isMounted() {
		return mounted;
	}

	/** A device is enabled for backup when the agent reports it formatted. */
	public Boolean isEnabled() {
		// Boolean.valueOf returns the shared TRUE or FALSE instance, so the result is never null.
		return Boolean.valueOf(formatted);
	}

	/** The size the agent reports, in bytes. */
	public long getSizeInBlocks() {
		return size;
	}

	public int getType() {
		return type;
	}

	public int getHostType() {
		return hostType;
	}

	public long getMajor() {
		return major;
	}

	public long getMinor() {
		return minor;
	}

	public Integer getParentType() {
		return parentType;
	}

	public void setParentType(Integer parentType) {
		this.parentType = parentType;
	}
}
