/*
 * Represents one backup host as a persisted record on top of BaseHost, and also serves as a form
 * option (ID as value, name as label) and as a quota-limited resource. Reads and writes go through
 * PeerClientFactory: the host peer client handles usage, quota and key updates, and the set peer
 * client handles set lookups. Usage changes go to the peer first and are applied to the local
 * diskUsage only afterwards. Resize, check, reboot and mkswap support all follow isLinuxHost, so
 * changing which type counts as Linux changes all four.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.worker.SendTaskWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import java.security.spec.RSAPublicKeySpec;

import org.apache.log4j.Logger;

public class Host extends BaseHost implements Option, LimitedResource {

	private final static long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(Host.class.getName());
	/**
	 * The labels and the STRINGS table are produced by decode when the class loads. STRINGS
	 * entries are used only by index, so their order must be kept.
	 */
	public static final String WINDOWS_HOST_TYPE_LABEL = decode("");
	public static final String LINUX_HOST_TYPE_LABEL = decode("");
	public static final String UNKNOWN_HOST_TYPE_LABEL = decode("");
	public static final String LINUX_CONTROL_PANEL_HOST_TYPE_LABEL = decode("");
	public static final String LIMITED_RESOURCE_TYPE = decode("");
	private static final String[] STRINGS = { decode(""), decode(""),
			decode(""), decode(""), decode("") };

	/**
	 * Decodes an XOR-masked string constant.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		// Each character is XORed with one of five fixed keys, chosen by its index modulo 5. For
		// example, index 7 uses the key for 7 % 5 = 2, which is 104. XORing again with the same
		// key sequence restores the input, so masking and unmasking are the same operation.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 125;
				break;
			case 1:
				key = 8;
				break;
			case 2:
				key = 104;
				break;
			case 3:
				key = 77;
				break;
			default:
				key = 112;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded constants share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Constructor
	 */
	protected Host(UUID hostID) {
		super(hostID);
		// Every constructor ends with init(), so setup placed there runs after BaseHost has filled
		// in the fields.
		init();
	}

	public Host(Volume volume, String hostName, int hostType, int flags,
			Quota quota) {
		super(volume, hostName, hostType, flags, quota);
		init();
	}

	public Host(Volume volume, String hostName, int hostType, int flags,
			Quota quota, String description) {
		super(volume, hostName, hostType, flags, quota, description);
		init();
	}

	/**
	 * Constructor
	 */
	public Host(Volume volume, String hostName, int hostType, Quota quota) {
		super(volume, hostName, hostType, quota);
		init();
	}

	public Host(Volume volume, String hostName, int hostType, Quota quota,
			String description) {
		super(volume, hostName, hostType, quota, description);
		init();
	}

	/**
	 * Default init
	 */
	private void init() {

	}

	public boolean isLinuxHost() {
		return (hostType == 0);
	}

	public boolean isWindowsHost() {
		return (hostType == 1);
	}

	public boolean hasQuota() {
		// Only an unlimited quota counts as having no quota. The quota field is dereferenced here,
		// so it must be set before this is called.
		if (quota.isUnlimited())
			return false;
		else
			return true;
	}

	public String getHostTypeLabel() {
		return Host.hostTypeToString(hostType);
	}

	public static String hostTypeToString(int type) {
		// Only 0 and 1 have their own labels. Any other value, including -1 (which isHostTypeValid
		// accepts), maps to the unknown label.
		if (type == 0)
			return LINUX_HOST_TYPE_LABEL;
		if (type == 1)
			return WINDOWS_HOST_TYPE_LABEL;
		return UNKNOWN_HOST_TYPE_LABEL;
	}

	/** Linux (0), Windows (1) or not yet known (-1). */
	public static boolean isHostTypeValid(int type) {
		return type >= -1 && type <= 1;
	}

	public String getDiskUsageString() {
		return Quota.getFriendlyDiskString(this.diskUsage);
	}

	public boolean hasSet() throws OMException {
		return (getSetCount() > 0);
	}

	public int getSetCount() throws OMException {
		int size = 0;
		try {
			// Only getTotalRecordsAvailable is read from the result, so the count comes from the
			// reported total rather than from the rows returned for the arguments 0 and 1.
			size = PeerClientFactory
					.getPeerClientFactory()
					.getSetPeerClient()
					.doGetAllHost(this, 0, 1).getTotalRecordsAvailable();
		} catch (OMNotFoundException onf) {
			// A not-found answer means the host has no sets, so hasSet returns false instead of
			// throwing.
			size = 0;
		}
		return size;
	}

	public Set getActiveSet() throws OMException, OMNotFoundException {
		Set set = null;

		// lastSetID is looked up only when hasActiveSet is true. Otherwise Peer.getOMNFE supplies
		// a not-found exception, so callers must handle OMNotFoundException for hosts without an
		// active set.
		if (hasActiveSet()) {
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient()
					.doGetByPK(this.lastSetID, this);
		} else {
			throw Peer.getOMNFE();
		}
		return set;
	}

	public boolean hasFinishedBackupTask() {
		return (getLastBackupTaskFinishTime() != null);
	}

	/**
	 * Returns this object's value field, which generally represents the actual
	 * value of the object, and is usually simply the primary key in string form
	 * 
	 * @return the value field
	 */
	public String getValue() {
		return this.hostID.toString();
	}

	/**
	 * Returns this object's label field, which generally represents the
	 * objectual representation of the object, and is used for form creation
	 * 
	 * @return the label field
	 */
	public String getLabel() {
		return this.hostName;
	}

	/**
	 * Override of the equals method, utilizes primary key for comparison
	 * 
	 * @param obj
	 *            The object to compare with.
	 * @return true if the objects are equal
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj == null) {
			result = false;
		} else if (!(obj instanceof Host)) {
			result = false;
		} else {
			Host compare = (Host) obj;
			// Two hosts with null IDs are equal to each other. A host with an ID equals another
			// only when UUID.equals matches.
			if (this.getHostID() == null) {

				if (compare.getHostID() == null) {
					result = true;
				} else {
					result = false;
				}
			} else if (this.getHostID().equals(compare.getHostID()))
				result = true;
		}
		// The debug message is built only when debug logging is on, which avoids string
		// concatenation on every comparison.
		if (logger.isDebugEnabled())
			logger.debug(STRINGS[2] + obj + STRINGS[1] + this
					+ STRINGS[3] + result);
		return result;
	}

	/**
	 * Creates and returns a hashCode for this object, based on the host ID.
	 * 
	 * @return the hash code for the given object
	 */
	public int hashCode() {
		// A null ID hashes to 0, which matches equals treating two null-ID hosts as equal.
		if (this.hostID == null)
			return 0;
		return this.hostID.hashCode();
	}

	public boolean isResizableFS() {
		return this.isLinuxHost();
	}

	public boolean isCheckableFS() {
		return this.isLinuxHost();
	}

	public boolean isRebootable() {
		return this.isLinuxHost();
	}

	public boolean isMakeSwapable() {
		return this.isLinuxHost();
	}

	public String getRebootCmd() {
		// Non-Linux hosts get STRINGS[0] instead of a command.
		return isLinuxHost() ? SendTaskWorker.LINUX_REBOOT_CMD
				: STRINGS[0];
	}

	public String getMkswapCmd() {
		return isLinuxHost() ? SendTaskWorker.LINUX_MKSWAP_CMD
				: STRINGS[0];
	}

	@Override
	public void refresh() throws OMException, OMNotFoundException {
		super.refresh();
	}

	@Override
	public long getUsage() {
		return getDiskUsage();
	}

	@Override
	public void loadUsageAndQuota() throws ServerException {
		// A fresh copy is fetched from the peer, but only disk usage and quota are copied into
		// this instance. All other fields keep their local values.
		Host updatedInstance = PeerClientFactory
				.getPeerClientFactory()
				.getHostPeerClient()
				.doLoadUsageAndQuota(this);
		setDiskUsage(updatedInstance.getDiskUsage());
		setQuota(updatedInstance.getQuota());
	}

	@Override
	public void updateUsage(long delta) throws ServerException {
		// A zero delta skips the remote call. Otherwise the local value moves only after
		// doChangeUsage returns, so an exception leaves it unchanged. For example, usage 500 with
		// delta -200 becomes 300.
		if (delta != 0) {
			PeerClientFactory.getPeerClientFactory().getHostPeerClient()
					.doChangeUsage(this, delta);
			setDiskUsage(diskUsage + delta);
		}
	}

	@Override
	public String getType() {
		return LIMITED_RESOURCE_TYPE;
	}

	@Override
	public Object getIdentifier() {
		return this.getHostID();
	}


	public void updatePublicKey(RSAPublicKeySpec pubKeySpec)
			throws OMException, OMNotFoundException {
		setModulus(pubKeySpec.getModulus());
		setPublicExponent(pubKeySpec.getPublicExponent().longValue());
		// The init-done flag is set before doUpdatePublicKey, so the persisted record carries it
		// together with the new key.
		setHostInitDone(true);
		PeerClientFactory.getPeerClientFactory().getHostPeerClient()
				.doUpdatePublicKey(this);
	}

	public void syncDiskUsageWithSets() throws ServerException {
		PeerClientFactory.getPeerClientFactory().getHostPeerClient()
				.doSyncDiskUsageWithSets(this);
		// The peer recomputes usage from the sets, and the reload then pulls that result and the
		// current quota into this instance.
		this.loadUsageAndQuota();
	}

	public boolean getAdjustedValueForControlPanelModuleEnabled()
			throws KeyException {
		// All three checks must pass. Because && short-circuits, the key-check client is consulted
		// only when the host flag is set, and the volume is checked last.
		return this.isControlPanelModuleEnabled()
				&& KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(
						3974883049L)
				&& this.getVolume().isControlPanelModuleEnabled();
	}

	/** Archiving is part of the licensed product: it is on only while the server is licensed. */
	public boolean isArchivingModuleEnabled() {
		return LicenseManager.getInstance().isLicensed();
	}

	public Object[] toArray() {
		// Callers read entries by position: ID, name, type, volume ID, enabled, control-panel
		// flag, quota (-1 when no Quota object is set), then disk usage.
		return new Object[] { getHostID().toString(), getHostName(),
				new Integer(getHostType()), getVolume().getVolumeID().toString(),
				new Boolean(isEnabled()),
				new Boolean(isControlPanelModuleEnabled()),
				getQuota() == null ? new Long(-1) : new Long(getQuota()
						.getQuota()), new Long(getDiskUsage()) };

	}

	@Override
	public String getFriendlyName() {
		// Built as the resource type, then the STRINGS[4] separator, then the host name.
		return this.getType() + STRINGS[4] + this.getHostName() + "";
	}

}
