/*
 * Represents a backup storage volume and adds capacity checks, display strings, quota-usage
 * accounting and schedule-frequency rules to the fields inherited from BaseVolume. Host and add-on
 * counts are fetched through the peer client factory on every call, so isFull and the count
 * getters query remotely each time and fall back to zero when the query throws OMException.
 * loadUsageAndQuota refreshes usage and quota, and updateUsage writes a change through the volume
 * peer client before it adjusts the local diskUsage. equals, hashCode, getValue and getIdentifier
 * all rest on the volume ID alone.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Volume extends BaseVolume implements Option, LimitedResource {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(Volume.class.getName());

	// Masked string table, decoded when the class is loaded
	private static final String[] STRINGS = new String[] {
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")) };

	protected Volume(UUID id) {
		super(id);
	}

	public Volume(StoragePool storagePool, String volumeName) {
		super(storagePool, volumeName);
	}

	public Volume(StoragePool storagePool, String volumeName, Quota quota) {
		super(storagePool, volumeName, quota);
	}

	/**
	 * Host type 0 is checked against the Linux limit and type 1 against the Windows limit, where
	 * -1 means no limit. A volume is full once the current count reaches the limit: a limit of 5
	 * with 5 hosts gives true. Any other host type has a limit of 0, so even a count of 0 reports
	 * full.
	 */
	public boolean isFull(int hostType) {
		if (isMaxHostsUnlimited(hostType)) {
			return false;
		} else {
			if (getHostCount(hostType) >= getMaxHosts(hostType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when both the Linux and the Windows host limits are reached, so room left
	 * for either type keeps the volume not full. Each limited type costs one remote count.
	 */
	public boolean isFull() {
		return isFull(0) && isFull(1);
	}

	public int getMaxHosts(int hostType) {
		switch (hostType) {
		case 0:
			return getMaxLinuxTypeHosts();
		case 1:
			return getMaxWindowsTypeHosts();
		default:
			return 0;
		}

	}

	public boolean isMaxHostsUnlimited(int hostType) {
		return getMaxHosts(hostType) == -1;
	}

	public boolean isMaxLinuxHostsUnlimited() {
		return isMaxHostsUnlimited(0);
	}

	public boolean isMaxWindowsHostsUnlimited() {
		return isMaxHostsUnlimited(1);
	}

	public boolean isMaxCdpForMySqlAddonsUnlimited() {
		return getMaxCdpForMySqlAddons() == -1;
	}

	public boolean isMaxArchivingAddonsUnlimited() {
		return getMaxArchivingAddons() == -1;
	}

	/**
	 * Asks the host peer client how many hosts of this type sit on this volume. An OMException is
	 * logged only at debug level and yields 0, so callers such as isFull see an empty volume when
	 * the count fails.
	 */
	public int getHostCount(int hostType) {
		int hostCount = 0;
		try {
			hostCount = PeerClientFactory.getPeerClientFactory()
					.getHostPeerClient()
					.doCountHostsByVolumeAndType(this, hostType);
		} catch (OMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[1], e);
			}
		}
		return hostCount;
	}

	public int getLinuxHostCount() {
		return getHostCount(0);
	}

	public int getWindowsHostCount() {
		return getHostCount(1);
	}

	/**
	 * Counts the hosts on this volume whose flags match 64. On OMException the error is logged at
	 * fatal level and 0 is returned.
	 */
	public int getCdpForMySqlAddonsCount() {
		int hostCount = 0;
		try {
			hostCount = PeerClientFactory
					.getPeerClientFactory()
					.getHostPeerClient()
					.doCountHostsByVolumeAndFlags(this, 64);
		} catch (OMException onme) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[1], onme);
			}
			logger.fatal(STRINGS[2], onme);
		}
		return hostCount;
	}

	/**
	 * Works the same way as getCdpForMySqlAddonsCount, but matches flag 128.
	 */
	public int getArchivingAddonsCount() {
		int hostCount = 0;
		try {
			hostCount = PeerClientFactory.getPeerClientFactory()
					.getHostPeerClient()
					.doCountHostsByVolumeAndFlags(this, 128);

		} catch (OMException onme) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[1], onme);
			}
			logger.fatal(STRINGS[2], onme);
		}
		return hostCount;
	}

	public String getDiskUsageString() {
		return Quota.getFriendlyDiskString(diskUsage);
	}

	public String getQuotaString() {
		if (quota.isUnlimited()) {
			return STRINGS[6];
		}
		return quota.getFriendlyDiskString();
	}

	/**
	 * An unlimited quota returns a fixed label before DiskUtil is used. Otherwise DiskUtil formats
	 * the current usage against the quota size.
	 */
	public String getUtilizationString() {
		DiskUtil dU = new DiskUtil();
		if (quota.isUnlimited()) {
			return STRINGS[13];
		}
		return dU.getUtilizationString(quota.getQuota(), diskUsage);
	}

	/**
	 * A limit of -1 gives the same unlimited label that getQuotaString uses. Any other limit is
	 * printed as a number, including the 0 returned for unknown types.
	 */
	public String getMaxHostsString(int hostsType) {
		int maxHosts = getMaxHosts(hostsType);
		if (maxHosts == -1) {
			return STRINGS[6];
		} else {
			return Integer.toString(maxHosts);
		}
	}

	public String getMaxLinuxHostsString() {
		return getMaxHostsString(0);
	}

	public String getMaxWindowsHostsString() {
		return getMaxHostsString(1);
	}

	public String getMaxCdpForMySqlAddonsString() {
		if (isMaxCdpForMySqlAddonsUnlimited()) {
			return STRINGS[6];
		}
		return Integer.toString(maxCdpForMySqlAddons);
	}

	public String getMaxArchivingAddonsString() {
		if (isMaxArchivingAddonsUnlimited()) {
			return STRINGS[6];
		}
		return Integer.toString(maxArchivingAddons);
	}

	/**
	 * Returns -1.0 for an unlimited quota, so callers must check for that value before treating
	 * the result as a ratio.
	 */
	public double getUtilization() {
		DiskUtil dU = new DiskUtil();
		if (quota.isUnlimited()) {
			return -1.0;
		}
		return dU.getUtilization(quota.getQuota(), diskUsage);
	}

	/**
	 * Equality depends only on the volume ID. Two volumes with null IDs are equal, and a volume
	 * with a null ID never equals one that has an ID. A subclass instance equals a Volume when the
	 * IDs match. When debug logging is on, the toString of both objects is called.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean e = false;
		if (obj == null) {
			e = false;
		} else if (!(obj instanceof Volume)) {
			e = false;
		} else {
			Volume v = (Volume) obj;
			if (this.getVolumeID() == null) {
				if (v.getVolumeID() == null) {
					e = true;
				} else {
					e = false;
				}
			} else if (this.getVolumeID().equals(v.getVolumeID())) {
				e = true;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[5] + obj + STRINGS[3] + this + STRINGS[4] + e);
		}
		return e;
	}

	@Override
	public int hashCode() {
		// A null ID hashes to 0, which matches equals treating two volumes with null IDs as equal.
		if (volumeID == null) {
			return 0;
		}
		return volumeID.hashCode();
	}

	/**
	 * Requires a non-null volume ID. The ID serves as the option value and the volume name as its
	 * label.
	 */
	@Override
	public String getValue() {
		return volumeID.toString();
	}

	@Override
	public String getLabel() {
		return volumeName;
	}

	public static final int MIN_VOLUME_NAME_LENGTH = 3;

	@Override
	public long getUsage() {
		return getDiskUsage();
	}

	@Override
	public void loadUsageAndQuota() throws ServerException {
		Volume vol = PeerClientFactory.getPeerClientFactory()
				.getVolumePeerClient().doLoadUsageAndQuota(this);
		this.setDiskUsage(vol.getDiskUsage());
		this.setQuota(vol.getQuota());
	}

	@Override
	public void updateUsage(long delta) throws ServerException {
		if (delta != 0) {
			PeerClientFactory.getPeerClientFactory().getVolumePeerClient()
					.doChangeUsage(this, delta);
			this.setDiskUsage(diskUsage + delta);
		}
	}

	public static final String LIMITED_RESOURCE_TYPE = decode(toChars(""));

	@Override
	public String getType() {
		return LIMITED_RESOURCE_TYPE;
	}

	@Override
	public Object getIdentifier() {
		return getVolumeID();

	}

	@Override
	public String getFriendlyName() {
		// The friendly name joins the resource type, a separator from the string table and the
		// volume name.
		return getType() + STRINGS[0] + this.getVolumeName() + "";
	}

	/**
	 * The key-check client is consulted only when the volume's own control panel flag is already
	 * on, because && short-circuits. A KeyException from that client propagates to the caller.
	 */
	public boolean getAdjustedValueForControlPanelModuleEnabled()
			throws KeyException {
		return isControlPanelModuleEnabled()
				&& KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(
						3974883049L);
	}

	public boolean isScheduleAllowed(ScheduledTask task) {
		return isScheduleAllowed(task.getTaskType(), task.getRecurrenceType());
	}

	/**
	 * A schedule is allowed when its task type is not in the restricted list, or when its
	 * recurrence type is allowed. Task types that are not restricted accept any recurrence.
	 */
	public boolean isScheduleAllowed(String taskType, int recurrenceType) {
		return !isScheduleFrequencyRestrictedForTaskType(taskType)
				|| isScheduleFrequencyAllowed(recurrenceType);
	}

	private static final String[] TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY = new String[] {
			decode(toChars("")), decode(toChars("")), decode(toChars("")) };

	/**
	 * Looks for an exact, case-sensitive match against the three restricted types. A null task
	 * type matches none of them and returns false.
	 */
	public boolean isScheduleFrequencyRestrictedForTaskType(String taskType) {
		for (String restrictedTaskType : TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY) {
			if (restrictedTaskType.equals(taskType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recurrence codes 1 to 5 map to this volume's minutely, hourly, daily, weekly and monthly
	 * switches. Code 7 is always permitted and every other code is rejected.
	 */
	public boolean isScheduleFrequencyAllowed(int recurrenceType) {
		switch (recurrenceType) {
		case 1:
			return allowMinutelyFrequency();
		case 2:
			return allowHourlyFrequency();
		case 3:
			return allowDailyFrequency();
		case 4:
			return allowWeeklyFrequency();
		case 5:
			return allowMonthlyFrequency();
		case 7:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Lists the allowed codes 1 to 5 in ascending order. Code 7 is never included, even though
	 * isScheduleFrequencyAllowed accepts it. If only hourly and weekly are allowed the result is
	 * {2, 4}; if none are allowed it is an empty array.
	 */
	public int[] getAllowedScheduleFrequenciesAsArray() {
		List<Integer> freqList = new ArrayList<Integer>();
		if (allowMinutelyFrequency()) {
			freqList.add(1);
		}
		if (allowHourlyFrequency()) {
			freqList.add(2);
		}
		if (allowDailyFrequency()) {
			freqList.add(3);
		}
		if (allowWeeklyFrequency()) {
			freqList.add(4);
		}
		if (allowMonthlyFrequency()) {
			freqList.add(5);
		}
		int[] freqArray = new int[freqList.size()];
		for (int i = 0; i < freqList.size(); i++) {
			freqArray[i] = freqList.get(i);
		}
		return freqArray;
	}

	public String getAllowedScheduleFrequenciesAsString() {
		StringBuffer sb = new StringBuffer();
		if (allowMinutelyFrequency()) {
			sb.append(STRINGS[9]);
		}
		if (allowHourlyFrequency()) {
			sb.append(STRINGS[12]);
		}
		if (allowDailyFrequency()) {
			sb.append(STRINGS[10]);
		}
		if (allowWeeklyFrequency()) {
			sb.append(STRINGS[11]);
		}
		if (allowMonthlyFrequency()) {
			sb.append(STRINGS[7]);
		}

		// The cut falls one character before the last occurrence of STRINGS[8], which drops that
		// occurrence and the character in front of it. When STRINGS[8] is absent, lastIndexOf
		// gives -1, the position -2 is clamped to 0 and the result is empty.
		int lastCommaLocation = sb.lastIndexOf(STRINGS[8]) - 1;
		if (lastCommaLocation < 0) {
			lastCommaLocation = 0;
		}
		return sb.substring(0, lastCommaLocation);
	}

	public String getAllowedScheduleFrequenciesAsShortString() {
		StringBuffer sb = new StringBuffer();
		if (allowMinutelyFrequency()) {
			sb.append("");
		} else {
			sb.append("");
		}
		if (allowHourlyFrequency()) {
			sb.append("");
		} else {
			sb.append("");
		}
		if (allowDailyFrequency()) {
			sb.append("");
		} else {
			sb.append("");
		}
		if (allowWeeklyFrequency()) {
			sb.append("");
		} else {
			sb.append("");
		}
		if (allowMonthlyFrequency()) {
			sb.append("");
		} else {
			sb.append("");
		}
		return sb.toString();
	}

	/**
	 * Marks the instance modified after the flags word changes.
	 */
	protected void enableAllScheduleFrequencies() {
		flags = Util.setBits(flags, false, 62);
		this.setModified(true);
	}

	/**
	 * Builds an eight-element row: the ID, the name, the storage pool ID, both host limits, the
	 * control panel flag, the quota size and the disk usage. The quota size is -1 when no quota is
	 * set. A non-null volume ID and storage pool are required.
	 */
	public Object[] toArray() {
		Object[] obj = new Object[8];
		obj[0] = getVolumeID().toString();
		obj[1] = getVolumeName();
		obj[2] = getStoragePool().getStoragePoolID().toString();
		obj[3] = new Integer(getMaxLinuxTypeHosts());
		obj[4] = new Integer(getMaxWindowsTypeHosts());
		obj[5] = new Boolean(isControlPanelModuleEnabled());
		if (getQuota() == null) {
			obj[6] = new Long(-1l);
		} else {
			obj[6] = new Long(getQuota().getQuota());
		}
		obj[7] = new Long(getDiskUsage());
		return obj;
	}

	// First unmasking step: a single-character string is XORed with 0x5e
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		// Only a one-character input changes here; empty or longer inputs pass to decode
		// unchanged.
		if (chars.length == 1) {
			chars[0] ^= 0x5e;
		}
		return chars;
	}

	// Second unmasking step: XOR with a repeating five-value key
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 79;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 109;
				break;
			case 3:
				key = 91;
				break;
			default:
				key = 94;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The result is interned, so equal decoded texts share one String instance.
		return new String(chars).intern();
	}
}
