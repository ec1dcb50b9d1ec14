/*
 * Holds a host's persisted fields and the flag bits that the boolean accessors read and write. A
 * new host gets a fresh UUID and, unless told otherwise, only the enabled flag; a host built from
 * an id alone has only that id until refresh or other code fills it. Each setter, and each flag
 * setter through setFlags, marks the object modified so that save writes it, while refresh reloads
 * the stored row and clears both the new and modified marks.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.util.Date;

/**
 * The stored fields of a host. Flag bits: 1 enabled, 2 has an active disk safe, 4 host init done (public key stored),
 * 8 deleted, 32 control panel module, 64 MySQL backup module.
 */
public abstract class BaseHost extends BaseObject {
	private static final long serialVersionUID = 1L;

	private static final int FLAG_ENABLED = 1;
	private static final int FLAG_HAS_ACTIVE_SET = 2;
	private static final int FLAG_HOST_INIT_DONE = 4;
	private static final int FLAG_DELETED = 8;
	private static final int FLAG_CONTROL_PANEL_MODULE = 32;
	private static final int FLAG_MYSQL_BACKUP_MODULE = 64;

	protected UUID hostID;
	protected Volume volume;
	protected String hostName;
	protected long lastSetID;
	protected int hostType;
	protected Quota quota;
	protected long diskUsage;
	/**
	 * Starting at zero rather than null makes hasPublicKey false for a new host until a real
	 * modulus is set.
	 */
	protected BigInteger modulus = BigInteger.ZERO;
	protected long publicExponent;
	protected int flags;
	protected Date lastBackupTaskFinishTime;
	protected int lastBackupTaskFinishState = -1;
	protected long lastBackupTaskTaskRunID = -1;
	protected String description;
	protected int remotePort;
	protected int timeout;

	/**
	 * For a host already stored: only the id is set, and every other field stays at its default
	 * until filled, for example by refresh.
	 */
	protected BaseHost(UUID hostID) {
		this.hostID = hostID;
	}

	/**
	 * The main constructor, which the others call: it always makes a new UUID, and a null
	 * description falls back to the host name, so a host named web1 with no description shows web1
	 * for both.
	 */
	protected BaseHost(Volume volume, String hostName, int hostType, int flags, Quota quota, String description) {
		this.hostID = new UUID();
		this.volume = volume;
		this.hostName = hostName;
		this.hostType = hostType;
		this.flags = flags;
		this.quota = quota;
		this.description = description == null ? hostName : description;
	}

	protected BaseHost(Volume volume, String hostName, int hostType, int flags, Quota quota) {
		this(volume, hostName, hostType, flags, quota, null);
	}

	protected BaseHost(Volume volume, String hostName, int hostType, Quota quota, String description) {
		// Without explicit flags a new host starts with only the enabled bit, flags = 1.
		this(volume, hostName, hostType, FLAG_ENABLED, quota, description);
	}

	protected BaseHost(Volume volume, String hostName, int hostType, Quota quota) {
		this(volume, hostName, hostType, FLAG_ENABLED, quota, null);
	}

	protected Peer getPeer() {
		return new HostPeer();
	}

	public String toString() {
		return hostName + " (" + hostID + ")";
	}

	/** Reads this host's stored fields again. */
	public void refresh() throws OMException, OMNotFoundException {
		// Copies every stored field except the id from the row HostPeer finds for hostID,
		// including a row marked deleted, so unsaved changes made here are overwritten. If the
		// lookup throws, no field has changed yet; afterwards the object counts as neither new nor
		// modified, since it now matches the store.
		Host stored = HostPeer.doGetByPKIncludeDeleted(hostID);
		volume = stored.volume;
		hostName = stored.hostName;
		lastSetID = stored.lastSetID;
		hostType = stored.hostType;
		quota = stored.quota;
		diskUsage = stored.diskUsage;
		modulus = stored.modulus;
		publicExponent = stored.publicExponent;
		flags = stored.flags;
		lastBackupTaskFinishTime = stored.lastBackupTaskFinishTime;
		lastBackupTaskFinishState = stored.lastBackupTaskFinishState;
		lastBackupTaskTaskRunID = stored.lastBackupTaskTaskRunID;
		description = stored.description;
		remotePort = stored.remotePort;
		timeout = stored.timeout;
		setNew(false);
		setModified(false);
	}

	public UUID getHostID() {
		return hostID;
	}

	public Volume getVolume() {
		return volume;
	}

	public void setVolume(Volume volume) {
		this.volume = volume;
		setModified(true);
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
		setModified(true);
	}

	public long getLastSetID() {
		return lastSetID;
	}

	public void setLastSetID(long lastSetID) {
		this.lastSetID = lastSetID;
		setModified(true);
	}

	public int getHostType() {
		return hostType;
	}

	public void setHostType(int hostType) {
		this.hostType = hostType;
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

	public BigInteger getModulus() {
		return modulus;
	}

	public void setModulus(BigInteger modulus) {
		this.modulus = modulus;
		setModified(true);
	}

	public long getPublicExponent() {
		return publicExponent;
	}

	public void setPublicExponent(long publicExponent) {
		this.publicExponent = publicExponent;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	public Date getLastBackupTaskFinishTime() {
		return lastBackupTaskFinishTime;
	}

	public void setLastBackupTaskFinishTime(Date lastBackupTaskFinishTime) {
		this.lastBackupTaskFinishTime = lastBackupTaskFinishTime;
		setModified(true);
	}

	public int getLastBackupTaskFinishState() {
		return lastBackupTaskFinishState;
	}

	public void setLastBackupTaskFinishState(int lastBackupTaskFinishState) {
		this.lastBackupTaskFinishState = lastBackupTaskFinishState;
		setModified(true);
	}

	public long getLastBackupTaskTaskRunID() {
		return lastBackupTaskTaskRunID;
	}

	public void setLastBackupTaskTaskRunID(long lastBackupTaskTaskRunID) {
		this.lastBackupTaskTaskRunID = lastBackupTaskTaskRunID;
		setModified(true);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		setModified(true);
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
		setModified(true);
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
		setModified(true);
	}

	/** The agent connection timeout, stored in seconds. */
	public int getTimeoutInMillis() {
		// Seconds to milliseconds: a stored timeout of 30 gives 30000.
		return timeout * 1000;
	}

	/** A host has no public key until its agent sends one; until then the modulus is zero. */
	public boolean hasPublicKey() {
		// A null modulus counts as no key as well, so this check does not throw on it.
		return modulus != null && modulus.signum() != 0;
	}

	public boolean isEnabled() {
		return Util.getBits(flags, FLAG_ENABLED);
	}

	public void setEnabled(boolean enabled) {
		// Goes through setFlags so that toggling a bit also marks the host modified; the other
		// flag setters work the same way.
		setFlags(Util.setBits(flags, enabled, FLAG_ENABLED));
	}

	public boolean hasActiveSet() {
		return Util.getBits(flags, FLAG_HAS_ACTIVE_SET);
	}

	public void setHasActiveSet(boolean hasActiveSet) {
		setFlags(Util.setBits(flags, hasActiveSet, FLAG_HAS_ACTIVE_SET));
	}

	/** The id of the active disk safe, or -1 when there is none. */
	public long getActiveSetID() {
		// The host's last disk safe number counts only while the active bit is set: flags 3 with
		// lastSetID 7 gives 7, flags 1 gives -1.
		return hasActiveSet() ? lastSetID : -1L;
	}

	public boolean isHostInitDone() {
		return Util.getBits(flags, FLAG_HOST_INIT_DONE);
	}

	public void setHostInitDone(boolean done) {
		setFlags(Util.setBits(flags, done, FLAG_HOST_INIT_DONE));
	}

	public boolean isDeleted() {
		return Util.getBits(flags, FLAG_DELETED);
	}

	public void setDeleted(boolean deleted) {
		// Only flag bit 8 changes here; refresh still finds a host marked this way because it
		// looks up deleted rows too.
		setFlags(Util.setBits(flags, deleted, FLAG_DELETED));
	}

	public boolean isControlPanelModuleEnabled() {
		return Util.getBits(flags, FLAG_CONTROL_PANEL_MODULE);
	}

	public void setControlPanelModuleEnabled(boolean enabled) {
		setFlags(Util.setBits(flags, enabled, FLAG_CONTROL_PANEL_MODULE));
	}

	public boolean isMySQLBackupModuleEnabled() {
		return Util.getBits(flags, FLAG_MYSQL_BACKUP_MODULE);
	}

	public void setMySQLBackupModuleEnabled(boolean enabled) {
		setFlags(Util.setBits(flags, enabled, FLAG_MYSQL_BACKUP_MODULE));
	}
}
