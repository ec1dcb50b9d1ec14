/*
 * Models a storage disk identified by its path, which both equals and hashCode use. As an Option
 * it gives its ID and path, and as a LimitedResource it loads usage and limit through the storage
 * disk peer client. updateUsage sends a change to the peer and then applies it locally. A
 * NativeDisk handle for the path is opened lazily and cached in a transient field, and
 * getFreeSpace reads from it. getNativeDiskInfo instead asks a worker server client and falls back
 * to an empty NativeDiskInfo.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import org.apache.commons.lang.StringEscapeUtils;

public class StorageDisk extends BaseStorageDisk implements Option,
		LimitedResource {
	private static final long serialVersionUID = 1L;
	public static final String LIMITED_RESOURCE_TYPE = decode("");
	/**
	 * Transient, so a deserialized copy starts with null and reopens the volume on first use.
	 */
	private transient NativeDisk vol;

	/**
	 * Labels for an unlimited limit and for utilization, and the separator used in
	 * getFriendlyName.
	 */
	private static final String lookupStrings[] = { decode(""), decode(""),
			decode("") };

	// Strings are kept XOR-masked in the class file and unmasked at class load.
	private static String decode(String encoded) {
		// Same XOR scheme, with this class's masks chosen by index mod 5.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 65;
				break;
			case 1:
				mask = 69;
				break;
			case 2:
				mask = 104;
				break;
			case 3:
				mask = 114;
				break;
			default:
				mask = 93;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	protected StorageDisk(UUID uuid) {
		super(uuid);
	}

	public StorageDisk(String path) {
		super(path);
	}

	public StorageDisk(String path, Quota quota) {
		super(path, quota);
	}

	public String getDiskUsageString() {
		return Quota.getFriendlyDiskString(diskUsage);
	}

	public String getLimitString() {
		// An unlimited limit shows a fixed label instead of a size.
		if (limit.isUnlimited()) {
			return lookupStrings[2];
		} else {
			return limit.getFriendlyDiskString();
		}
	}

	public String getUtilizationString() {
		DiskUtil du = new DiskUtil();
		if (limit.isUnlimited()) {
			return lookupStrings[0];
		} else {
			// DiskUtil computes the figure from the quota size and the current usage.
			// getUtilization returns -1 for an unlimited limit instead.
			return du.getUtilizationString(limit.getQuota(), diskUsage);
		}
	}

	public double getUtilization() {
		DiskUtil du = new DiskUtil();
		if (limit.isUnlimited()) {
			return -1D;
		} else {
			return du.getUtilization(limit.getQuota(), diskUsage);
		}
	}

	public String getEscapedPath() {
		// Escaped so the path can be placed inside a JavaScript string literal.
		return StringEscapeUtils.escapeJavaScript(this.path);
	}

	/** ************* Option ***************** */

	public String getValue() {
		return storageDiskID.toString();
	}

	public String getLabel() {
		return path;
	}

	/** ***************** LimitedResource ******************* */
	public Quota getQuota() {
		return getLimit();
	}

	public long getUsage() {
		return getDiskUsage();
	}

	public void loadUsageAndQuota() throws ServerException {
		// Unlike Set, both usage and limit are copied from the freshly loaded disk.
		StorageDisk sd = PeerClientFactory.getPeerClientFactory()
				.getStorageDiskPeerClient().doLoadUsageAndQuota(this);
		setDiskUsage(sd.getDiskUsage());
		setLimit(sd.getLimit());
	}

	public void updateUsage(long diff) throws ServerException {
		// A diff of zero sends nothing. The local usage is adjusted only after the remote change
		// returns normally.
		if (diff != 0L) {
			PeerClientFactory.getPeerClientFactory()
					.getStorageDiskPeerClient().doChangeUsage(this, diff);
			setDiskUsage(diskUsage + diff);
		}
	}

	public String getType() {
		return LIMITED_RESOURCE_TYPE;
	}

	public Object getIdentifier() {
		// The path is the identifier, in line with equals and hashCode.
		return getPath();
	}

	public String getFriendlyName() {
		return getType() + lookupStrings[1] + getPath() + "";
	}

	/** ****************** Object **************************** */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof StorageDisk)) {
			return false;
		}
		StorageDisk otherStorageDisk = (StorageDisk) obj;
		// Only paths are compared, so two records with different IDs but the same path are equal.
		// getPath must be non-null.
		if (!getPath().equals(otherStorageDisk.getPath())) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		return getPath().hashCode();
	}

	/** End Object ***************************************** */

	public NativeDisk getNativeDisk() throws OMException {
		// Both failure kinds are wrapped in OMException. vol then stays null, so the next call
		// tries again.
		if (this.vol == null) {
			try {
				this.vol = NativeDisk.getVolume(this.getPath());
			} catch (NativeException e) {
				throw new OMException(e);
			} catch (VolumeNotFoundException e) {
				throw new OMException(e);
			}
		}
		return vol;
	}

	public NativeDiskInfo getNativeDiskInfo(WorkerServerClient wsc) {
		try {
			// Any exception from the worker gives a default NativeDiskInfo, so callers cannot tell
			// a failure from an empty result.
			return wsc.getNativeDiskInfo(this.getPath());
		} catch (Exception e) {
			return new NativeDiskInfo();
		}
	}

	public long getFreeSpace() throws OMException {
		// Opens the volume on the first call and reuses the cached handle afterwards.
		return getNativeDisk().getFreeBytes();
	}
}
