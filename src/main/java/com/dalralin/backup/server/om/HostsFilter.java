/*
 * Holds optional search criteria for hosts and turns them into SQL text. getFilterString builds a
 * condition from every active criterion, and getOrderByString builds an ordering from the HostPeer
 * and VolumePeer column names. Text and ID criteria are active when their field is non-null, and
 * the hostType criterion when its value differs from the NO_HOST_TYPE sentinel. The enabled,
 * control-panel and MySQL criteria are active only when their use flag is set. The logger is
 * static, so only the criteria and ordering fields take part in serialization.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class HostsFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private static transient Logger logger = Logger.getLogger(HostsFilter.class.getName());

	/**
	 * The roles of the entries can be read from how they are used: 1 opens a flag test, 0 and 2
	 * close it for true and false, 3 sits between a column and its value, and 4 joins criteria.
	 * Entry 5 starts the order clause, 6 prefixes host-type ordering, 7 and 8 give the ascending
	 * and descending directions, and 10, 11 and 9 wrap text matches.
	 */
	private static final String[] STRINGS = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * Decodes an XOR-masked string constant.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		// Uses the same position-keyed XOR as Host.decode but with its own five keys. For example,
		// index 3 uses 76.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 125;
				break;
			case 1:
				key = 31;
				break;
			case 2:
				key = 118;
				break;
			case 3:
				key = 76;
				break;
			default:
				key = 20;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private String hostName;
	private String description;
	private UUID volumeID;
	private Boolean enabled;
	/**
	 * The enabled value is applied only while useEnabled is true. In that case enabled must be
	 * non-null, because getEnabledFilterString calls equals on it. The same pairing holds for the
	 * control-panel and MySQL fields.
	 */
	private Boolean useEnabled;
	private Integer hostType;
	private Boolean cpModuleEnabled;
	private Boolean useCpModuleEnabled;
	private Boolean mySQLModuleEnabled;
	private Boolean useMySQLModuleEnabled;
	/**
	 * Null turns the deleted test off, while true or false selects hosts with or without the
	 * deleted flag bit.
	 */
	private Boolean deleted;

	private User user;

	{
		// Because deleted defaults to false and hostType to -9 (NO_HOST_TYPE), a fresh filter
		// applies only the deleted test, which matches hosts whose deleted bit is clear.
		this.hostName = null;
		this.description = null;
		this.volumeID = null;
		this.enabled = null;
		this.useEnabled = false;
		this.hostType = -9;
		this.cpModuleEnabled = null;
		this.useCpModuleEnabled = false;
		this.mySQLModuleEnabled = null;
		this.useMySQLModuleEnabled = false;
		this.user = null;
		this.deleted = false;
	}

	public Boolean isCpModuleEnabled() {
		return cpModuleEnabled;
	}

	public void setCpModuleEnabled(Boolean cpModuleEnabled) {
		this.cpModuleEnabled = cpModuleEnabled;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * @return the enabled
	 */
	public Boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled
	 *            the enabled to set
	 */
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {

		return hostName;
	}

	/**
	 * @param hostName
	 *            the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @return the hostType
	 */
	public Integer getHostType() {
		return hostType;
	}

	/**
	 * @param hostType
	 *            the hostType to set
	 */
	public void setHostType(Integer hostType) {
		this.hostType = hostType;
	}

	public Boolean isMySQLModuleEnabled() {
		return mySQLModuleEnabled;
	}

	public void setMySQLModuleEnabled(Boolean mySQLModuleEnabled) {
		this.mySQLModuleEnabled = mySQLModuleEnabled;
	}

	/**
	 * Constant for order by ascending
	 */
	public static final int ORDER_ASC = 0;
	/**
	 * Constant for order by descending
	 */
	public static final int ORDER_DESC = 1;
	/**
	 * Constant for ordering by host name column
	 */
	public static final int ORDER_BY_HOST_NAME = 0;
	/**
	 * Constant for ordering by description column
	 */
	public static final int ORDER_BY_DESCRIPTION = 1;
	/**
	 * Constant for ordering by last backup task finish time
	 */
	public static final int ORDER_BY_LAST_FINISHED = 2;

	/**
	 * Constant for ordering by disk usage
	 */
	public static final int ORDER_BY_DISK_USAGE = 3;
	/**
	 * Constant for ordering by volume name
	 */
	public static final int ORDER_BY_VOLUME = 4;

	public static final int ORDER_BY_HOST_TYPE = 5;

	/**
	 * This sentinel is distinct from -1, which isHostTypeValid treats as a real value, so a filter
	 * can still select hosts of unknown type.
	 */
	public static final int NO_HOST_TYPE = -9;

	/**
	 * With the defaults, results are ordered by host name ascending.
	 */
	private int orderByCol = ORDER_BY_HOST_NAME;
	private int orderByDir = ORDER_ASC;

	/**
	 * @return the orderByDir
	 */
	public int getOrderByDir() {
		return orderByDir;
	}

	/**
	 * @param orderByDir
	 *            the orderByDir to set
	 */
	public void setOrderByDir(int orderByDir) {
		this.orderByDir = orderByDir;
	}

	/**
	 * @return the orderByCol
	 */
	public int getOrderByCol() {
		return orderByCol;
	}

	/**
	 * @param orderByCol
	 *            the orderByCol to set
	 */
	public void setOrderByCol(int orderByCol) {
		this.orderByCol = orderByCol;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * 
	 * @return the volumeID
	 */
	public UUID getVolumeID() {
		return volumeID;
	}

	/**
	 * 
	 * @param volumeID
	 */
	public void setVolumeID(UUID volumeID) {
		this.volumeID = volumeID;
	}

	/**
	 * Formats and returns critieria for the where clause of the sql statement
	 * 
	 * @return the formated criteria
	 */
	public String getFilterString() {
		StringBuffer buffer = new StringBuffer("");

		// Criteria are appended in a fixed order, and the separator is added only when the buffer
		// already holds text, so there is never a leading separator. The result is empty only if
		// every criterion is off, which requires deleted to be set to null. For example, hostName
		// "web" with the defaults gives the name match, then STRINGS[4], then the deleted test.
		if (hostName != null) {
			buffer.append(getHostNameFilterString());
		}
		// hostType is unboxed for this comparison, so it must never be set to null.
		if (hostType != NO_HOST_TYPE) {
			if (!buffer.toString().equals(""))
				buffer.append(STRINGS[4]);
			buffer.append(getHostTypeFilterString());
		}

		if (description != null) {
			if (!buffer.toString().equals(""))
				buffer.append(STRINGS[4]);
			buffer.append(getDescriptionFilterString());
		}

		if (this.useCpModuleEnabled) {
			if (!buffer.toString().equals(""))
				buffer.append(STRINGS[4]);
			buffer.append(this.getCPModuleEnabledFilterString());
		}

		if (this.useMySQLModuleEnabled) {
			if (!buffer.toString().equals(""))
				buffer.append(STRINGS[4]);
			buffer.append(this.getMySQLModuleEnabledFilterString());
		}

		if (this.useEnabled) {
			if (!buffer.toString().equals(""))
				buffer.append(STRINGS[4]);
			buffer.append(this.getEnabledFilterString());
		}
		if (volumeID != null) {
			if (!buffer.toString().equals(""))
				buffer.append(STRINGS[4]);
			buffer.append(getVolumeFilterString());
		}

		if (deleted != null) {
			if (!buffer.toString().equals(""))
				buffer.append(STRINGS[4]);
			buffer.append(getDeletedFilterString());
		}
		return buffer.toString();
	}

	/**
	 * Formats and returns order by column and direction for the order clause of
	 * the sql statement
	 * 
	 * @return the formated order
	 */
	public String getOrderByString() {
		StringBuffer buffer = new StringBuffer(STRINGS[5]);
		String col = null;
		// A direction other than ORDER_DESC orders ascending. For example, orderByCol 3 with
		// orderByDir 1 gives DISK_USAGE_COL, a space, then STRINGS[8].
		switch (orderByCol) {
		case ORDER_BY_HOST_NAME:
			col = HostPeer.HOST_NAME_COL;
			break;
		case ORDER_BY_DESCRIPTION:
			col = HostPeer.DESCRIPTION_COL;
			break;
		case ORDER_BY_LAST_FINISHED:
			col = HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL;
			break;
		case ORDER_BY_DISK_USAGE:
			col = HostPeer.DISK_USAGE_COL;
			break;
		case ORDER_BY_VOLUME:
			col = VolumePeer.VOLUME_NAME;
			break;
		case ORDER_BY_HOST_TYPE:
			col = STRINGS[6]+HostPeer.HOST_TYPE_COL+"";
			break;
		}
		buffer.append(col).append(" ").append(
				(orderByDir == ORDER_DESC) ? STRINGS[8] : STRINGS[7]);

		return buffer.toString();
	}

	public Boolean useEnabled() {
		return useEnabled;
	}

	/**
	 * The use flags are unboxed in getFilterString, so passing null here makes that call fail.
	 */
	public void setUseEnabled(Boolean useEnabled) {
		this.useEnabled = useEnabled;
	}

	public Boolean useCpModuleEnabled() {
		return useCpModuleEnabled;
	}

	public void setUseCpModuleEnabled(Boolean useCpModuleEnabled) {
		this.useCpModuleEnabled = useCpModuleEnabled;
	}

	public Boolean useMySQLModuleEnabled() {
		return useMySQLModuleEnabled;
	}

	public void setUseMySQLModuleEnabled(Boolean useMySQLModuleEnabled) {
		this.useMySQLModuleEnabled = useMySQLModuleEnabled;
	}

	// PRIVATE

	private String getDescriptionFilterString() {
		StringBuffer buffer = new StringBuffer(
				STRINGS[10]);
		// escapeSql only doubles single quotes, so uppercasing after escaping gives the same text
		// as the host-name filter's uppercase-then-escape order.
		buffer.append(HostPeer.DESCRIPTION_COL)
				.append(STRINGS[11])
				.append(StringEscapeUtils.escapeSql(description).toUpperCase())
				.append(STRINGS[9]);
		return buffer.toString();
	}

	private String getDeletedFilterString() {
		StringBuffer buffer = new StringBuffer("");
		// Each flag test uses its own single bit of FLAGS_COL: deleted 8, control panel 32, MySQL
		// 64 and enabled 1. This lets tests on different flags combine without interfering. The
		// appended empty strings add nothing.
		buffer.append(STRINGS[1]).append(HostPeer.FLAGS_COL).append("");
		buffer.append(8).append("");
		if (deleted.equals(true))
			buffer.append(STRINGS[0]);
		else
			buffer.append(STRINGS[2]);
		return buffer.toString();

	}

	private String getHostNameFilterString() {
		StringBuffer buffer = new StringBuffer(
				STRINGS[10]);
		buffer.append(HostPeer.HOST_NAME_COL)
				.append(STRINGS[11])
				.append(StringEscapeUtils.escapeSql(hostName.toUpperCase()))
				.append(STRINGS[9]);
		return buffer.toString();
	}

	private String getHostTypeFilterString() {
		StringBuffer buffer = new StringBuffer("");
		// The Integer is written as its decimal value, for example 1 becomes "1".
		buffer.append(HostPeer.HOST_TYPE_COL).append(STRINGS[3])
				.append(hostType.toString());
		return buffer.toString();
	}

	private String getCPModuleEnabledFilterString() {
		StringBuffer buffer = new StringBuffer("");
		buffer.append(STRINGS[1]).append(HostPeer.FLAGS_COL).append("");
		buffer.append(32).append("");
		if (this.cpModuleEnabled.equals(true))
			buffer.append(STRINGS[0]);
		else
			buffer.append(STRINGS[2]);
		return buffer.toString();
	}

	private String getMySQLModuleEnabledFilterString() {
		StringBuffer buffer = new StringBuffer("");
		buffer.append(STRINGS[1]).append(HostPeer.FLAGS_COL).append("");
		buffer.append(64).append("");
		if (this.mySQLModuleEnabled.equals(true))
			buffer.append(STRINGS[0]);
		else
			buffer.append(STRINGS[2]);
		return buffer.toString();
	}

	private String getEnabledFilterString() {
		StringBuffer buffer = new StringBuffer("");
		buffer.append(STRINGS[1]).append(HostPeer.FLAGS_COL).append("");
		buffer.append(1).append("");
		if (this.enabled.equals(true))
			buffer.append(STRINGS[0]);
		else
			buffer.append(STRINGS[2]);
		return buffer.toString();
	}

	private String getVolumeFilterString() {
		StringBuffer buffer = new StringBuffer("");
		// The volume UUID is matched as two 64-bit halves stored in separate columns. Both halves
		// must match, joined with the same STRINGS[4] separator used between criteria.
		buffer.append(HostPeer.VOLUME_ID_MOST).append(STRINGS[3])
				.append(volumeID.getMostSignificantBits());
		buffer.append(STRINGS[4]);
		buffer.append(HostPeer.VOLUME_ID_LEAST).append(STRINGS[3])
				.append(volumeID.getLeastSignificantBits());
		buffer.append("");
		return buffer.toString();
	}

}
