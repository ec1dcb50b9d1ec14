/*
 * Holds a volume's id, name, quota, disk usage, per-volume host and add-on limits, storage pool
 * and a flag int, and each setter marks the object modified. The frequency accessors read inverted
 * bits: a set bit forbids a frequency. A flags value of zero therefore allows every frequency and
 * leaves the control panel module off. Volumes made from a pool and a name get a fresh UUID and,
 * unless a quota is given, a new Quota.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUID;

/**
 * The stored fields of a volume. Flag bit 1 enables the control panel module; bits 2, 4, 8, 16 and 32 each forbid one
 * schedule frequency (minutely, hourly, daily, weekly, monthly: the bit is 1 shifted by the frequency's number).
 * A maximum of -1 means unlimited.
 */
public abstract class BaseVolume extends BaseObject {
	private static final long serialVersionUID = 1L;

	private static final int FLAG_CONTROL_PANEL_MODULE = 1;

	protected UUID volumeID;
	protected String volumeName;
	protected Quota quota;
	/**
	 * Set by callers through setDiskUsage; nothing here computes it.
	 */
	protected long diskUsage;
	/**
	 * The four maxima start at -1 (unlimited), so a new volume has no limit until one is set.
	 */
	protected int maxLinuxTypeHosts = -1;
	protected int maxWindowsTypeHosts = -1;
	protected int maxCdpForMySqlAddons = -1;
	protected int maxArchivingAddons = -1;
	/**
	 * The pool whose storage disks hold this volume's disk safes.
	 */
	protected StoragePool storagePool;
	protected int flags;

	protected BaseVolume(UUID volumeID) {
		this.volumeID = volumeID;
	}

	protected BaseVolume(StoragePool storagePool, String volumeName, Quota quota) {
		this(new UUID());
		this.storagePool = storagePool;
		this.volumeName = volumeName;
		this.quota = quota;
	}

	protected BaseVolume(StoragePool storagePool, String volumeName) {
		// A volume built without a quota gets a newly made Quota rather than null.
		this(storagePool, volumeName, new Quota());
	}

	protected Peer getPeer() {
		return new VolumePeer();
	}

	public String toString() {
		return volumeName + " (" + volumeID + ")";
	}

	public UUID getVolumeID() {
		return volumeID;
	}

	public void setVolumeID(UUID volumeID) {
		this.volumeID = volumeID;
		setModified(true);
	}

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
		setModified(true);
	}

	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		this.quota = quota;
		setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public int getMaxLinuxTypeHosts() {
		return maxLinuxTypeHosts;
	}

	public void setMaxLinuxTypeHosts(int maxLinuxTypeHosts) {
		this.maxLinuxTypeHosts = maxLinuxTypeHosts;
		setModified(true);
	}

	public int getMaxWindowsTypeHosts() {
		return maxWindowsTypeHosts;
	}

	public void setMaxWindowsTypeHosts(int maxWindowsTypeHosts) {
		this.maxWindowsTypeHosts = maxWindowsTypeHosts;
		setModified(true);
	}

	public int getMaxCdpForMySqlAddons() {
		return maxCdpForMySqlAddons;
	}

	public void setMaxCdpForMySqlAddons(int maxCdpForMySqlAddons) {
		this.maxCdpForMySqlAddons = maxCdpForMySqlAddons;
		setModified(true);
	}

	public int getMaxArchivingAddons() {
		return maxArchivingAddons;
	}

	public void setMaxArchivingAddons(int maxArchivingAddons) {
		this.maxArchivingAddons = maxArchivingAddons;
		setModified(true);
	}

	public StoragePool getStoragePool() {
		return storagePool;
	}

	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	public boolean isControlPanelModuleEnabled() {
		return Util.getBits(flags, FLAG_CONTROL_PANEL_MODULE);
	}

	public boolean allowMinutelyFrequency() {
		// Frequency n maps to bit 1 << n, and minutely is 1, so bit 2. A flags value of 2 forbids
		// minutely only and still allows hourly (bit 4).
		return !Util.getBits(flags, 1 << 1);
	}

	public boolean allowHourlyFrequency() {
		return !Util.getBits(flags, 1 << 2);
	}

	public boolean allowDailyFrequency() {
		return !Util.getBits(flags, 1 << 3);
	}

	public boolean allowWeeklyFrequency() {
		return !Util.getBits(flags, 1 << 4);
	}

	public boolean allowMonthlyFrequency() {
		return !Util.getBits(flags, 1 << 5);
	}

	public void setControlPanelModuleEnabled(boolean enabled) {
		// Changes only bit 1 and keeps the frequency bits as they are.
		setFlags(Util.setBits(flags, enabled, FLAG_CONTROL_PANEL_MODULE));
	}

	public void setAllowMinutelyFrequency(boolean allow) {
		// Stores the inverse of allow: allowing clears the bit and forbidding sets it. From flags
		// 0, setAllowMinutelyFrequency(false) gives 2, and setting it to true again gives 0.
		setFlags(Util.setBits(flags, !allow, 1 << 1));
	}

	public void setAllowHourlyFrequency(boolean allow) {
		setFlags(Util.setBits(flags, !allow, 1 << 2));
	}

	public void setAllowDailyFrequency(boolean allow) {
		setFlags(Util.setBits(flags, !allow, 1 << 3));
	}

	public void setAllowWeeklyFrequency(boolean allow) {
		setFlags(Util.setBits(flags, !allow, 1 << 4));
	}

	public void setAllowMonthlyFrequency(boolean allow) {
		setFlags(Util.setBits(flags, !allow, 1 << 5));
	}
}
