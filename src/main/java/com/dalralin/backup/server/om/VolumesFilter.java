/*
 * Holds optional criteria for listing volumes and renders them as query text fragments.
 * getFilterString joins the active conditions, and getOrderByString builds the sort clause from
 * the column and direction codes. Column names come from VolumePeer and fixed keywords come from
 * the string table. The user field is stored but neither rendering method uses it.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

public class VolumesFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String volumeName = null;
	private UUID storagePoolID = null;
	private Boolean cpModuleEnabled = null;
	/**
	 * Decides whether the control panel condition is applied at all. When it is true,
	 * cpModuleEnabled must be non-null. Setting it to null makes getFilterString throw when the
	 * value is unboxed.
	 */
	private Boolean useCpModuleEnabled = false;
	private User user = null;

	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;
	public static final int ORDER_BY_VOLUME_NAME = 0;

	private int orderByCol = ORDER_BY_VOLUME_NAME;
	private int orderByDir = ORDER_ASC;

	// Masked string table, decoded when the class is loaded
	private static final String[] STRINGS = new String[] { decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	public UUID getStoragePoolID() {
		return storagePoolID;
	}

	public void setStoragePoolID(UUID storagePoolID) {
		this.storagePoolID = storagePoolID;
	}

	public Boolean getCpModuleEnabled() {
		return cpModuleEnabled;
	}

	public void setCpModuleEnabled(Boolean cpModuleEnable) {
		this.cpModuleEnabled = cpModuleEnable;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getOrderByCol() {
		return orderByCol;
	}

	public void setOrderByCol(int orderByCol) {
		this.orderByCol = orderByCol;
	}

	public int getOrderByDir() {
		return orderByDir;
	}

	public void setOrderByDir(int orderByDir) {
		this.orderByDir = orderByDir;
	}

	/**
	 * Each condition is added only when its criterion is set, in this order: name, storage pool,
	 * control panel flag. STRINGS[0] is inserted between non-empty parts. With nothing set the
	 * result is an empty string.
	 */
	public String getFilterString() {
		StringBuffer sb = new StringBuffer("");
		String and = STRINGS[0];
		if (volumeName != null) {
			sb.append(getVolumeNameFilterString());
		}
		if (storagePoolID != null) {
			if (!sb.toString().equals("")) {
				sb.append(and);
			}
			sb.append(getStoragePoolIDFilterString());

		}
		if (useCpModuleEnabled) {
			if (!sb.toString().equals("")) {
				sb.append(and);
			}
			sb.append(getCPModuleEnabledFilterString());
		}
		return sb.toString();
	}

	private String getCPModuleEnabledFilterString() {
		StringBuffer sb = new StringBuffer("");
		sb.append(STRINGS[8]).append(VolumePeer.FLAGS_COL).append("");
		sb.append(1).append("");

		// Requires cpModuleEnabled to be non-null. Boolean.TRUE selects STRINGS[10] and false
		// selects STRINGS[9].
		if (cpModuleEnabled.equals(true)) {
			sb.append(STRINGS[10]);
		} else {
			sb.append(STRINGS[9]);
		}
		return sb.toString();
	}

	/**
	 * Matches the pool UUID through two columns, one holding its most significant 64 bits and one
	 * its least significant 64 bits, both compared with the same operator text.
	 */
	private String getStoragePoolIDFilterString() {
		StringBuffer sb = new StringBuffer("");
		String aThanB = STRINGS[7];
		sb.append(VolumePeer.STORAGE_POOL_ID_MOST_COL).append(aThanB)
				.append(storagePoolID.getMostSignificantBits());
		String and = STRINGS[0];
		sb.append(and);
		sb.append(VolumePeer.STORAGE_POOL_ID_LEAST_COL).append(aThanB)
				.append(storagePoolID.getLeastSignificantBits());
		sb.append("");
		return sb.toString();
	}

	private String getVolumeNameFilterString() {
		StringBuffer sb = new StringBuffer(STRINGS[5]);
		sb.append(VolumePeer.VOLUME_NAME_COL);
		sb.append(STRINGS[4])
				.append(StringEscapeUtils.escapeSql(volumeName.toUpperCase()));
		sb.append(STRINGS[6]);
		return sb.toString();
	}

	public String getOrderByString() {

		StringBuffer sb = new StringBuffer(STRINGS[3]);
		String col = null;
		// Only ORDER_BY_VOLUME_NAME maps to a column; any other value leaves col null.
		switch (orderByCol) {
		case ORDER_BY_VOLUME_NAME:
			col = VolumePeer.VOLUME_NAME_COL;
			break;
		}
		String dir = STRINGS[1];
		// ORDER_DESC selects STRINGS[2], while ORDER_ASC and any other value keep STRINGS[1].
		if (orderByDir == ORDER_DESC) {
			dir = STRINGS[2];
		}
		sb.append(col).append(" ").append(dir);
		return sb.toString();
	}

	public Boolean useCpModuleEnabled() {
		return useCpModuleEnabled;
	}

	public void setUseCpModuleEnabled(Boolean useCpModuleEnabled) {
		this.useCpModuleEnabled = useCpModuleEnabled;
	}

	// Unmasks a string by XOR with a repeating five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 119;
				break;
			case 1:
				key = 73;
				break;
			case 2:
				key = 28;
				break;
			case 3:
				key = 11;
				break;
			default:
				key = 12;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
