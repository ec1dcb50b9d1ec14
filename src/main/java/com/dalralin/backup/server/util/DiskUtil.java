/*
 * Lists volumes through NativeDisk and turns a volume's size figures into display strings. The
 * static listing methods walk every root from NativeDisk.listRoots, keep only valid volumes and
 * skip roots that fail with VolumeNotFoundException. The instance helpers accept a null NativeDisk
 * and return a fixed table text or null. Utilization is usage divided by capacity, with -1.0
 * standing for zero capacity, and the string forms build on that value.
 */
package com.dalralin.backup.server.util;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class DiskUtil {
	/**
	 * Assigned at the end of the static block, after the string table is filled.
	 */
	static Logger logger;
	private static final String[] strings;

	// The string table is stored XOR-encoded and decoded at class load.
	static {
		String[] encoded = { "", "", "", "", "", "", "", "" };
		String[] decoded = new String[8];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 3;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 58;
					break;
				default:
					key = 90;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
		logger = Logger.getLogger(DiskUtil.class.getName());
	}

	/**
	 * NativeException from listRoots or getVolume propagates. A missing volume is only logged, so
	 * the result can be shorter than the root count.
	 */
	public static Collection getAllDiskVolumes() throws NativeException {
		Collection c = new Vector();
		String[] roots = NativeDisk.listRoots();
		if (logger.isDebugEnabled()) {
			logger.debug(strings[2] + roots.length + strings[1]);
		}
		for (int i = 0; i < roots.length; i++) {
			try {
				NativeDisk d = NativeDisk.getVolume(roots[i]);
				if (d.isValid()) {
					c.add(d);
				}
			} catch (VolumeNotFoundException e) {
				logger.error(e);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(strings[3] + c.size() + strings[0]);
		}
		return c;
	}

	/**
	 * Same walk as getAllDiskVolumes, but each valid volume is wrapped in a NativeDiskInfo.
	 */
	public static Collection getNativeDiskInfoForAllDiskVolumes()
			throws NativeException {
		Collection c = new Vector();
		String[] roots = NativeDisk.listRoots();
		if (logger.isDebugEnabled()) {
			logger.debug(strings[2] + roots.length + strings[1]);
		}
		for (int i = 0; i < roots.length; i++) {
			try {
				NativeDisk d = NativeDisk.getVolume(roots[i]);
				if (d.isValid()) {
					c.add(new NativeDiskInfo(d));
				}
			} catch (VolumeNotFoundException e) {
				logger.error(e);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(strings[4] + c.size() + strings[0]);
		}
		return c;
	}

	/**
	 * Unlike the listing methods, this does no validity check, and a missing volume throws
	 * VolumeNotFoundException to the caller.
	 */
	public static NativeDiskInfo getNativeDiskInfo(String path)
			throws NativeException, VolumeNotFoundException {
		NativeDisk nd = NativeDisk.getVolume(path);
		NativeDiskInfo info = new NativeDiskInfo(nd);
		return info;
	}

	public double getUtilization(NativeDisk nd) {
		if (nd == null) {
			return -1.0D;
		}
		return getUtilization(nd.getCapacityBytes(), nd.getUsageBytes());
	}

	/**
	 * Returns a fraction, not a percentage: 250 bytes used of 1000 gives 0.25. Zero capacity gives
	 * -1.0 instead of Infinity or NaN.
	 */
	public double getUtilization(long capacityBytes, long usageBytes) {
		if (capacityBytes == 0L) {
			return -1.0D;
		}
		// Widening to double first makes the division floating-point; long division would give 0
		// for 250/1000.
		double used = usageBytes;
		return used / capacityBytes;
	}

	/**
	 * A null disk gives null here. Zero capacity is not caught, so the -1.0 sentinel is formatted
	 * by the pattern like any other value.
	 */
	public String getUtilizationString(NativeDisk nd) {
		if (nd == null) {
			return null;
		}
		return new DecimalFormat(strings[7])
				.format(getUtilization(nd));
	}

	public String getUtilizationString(long capacityBytes, long usageBytes) {
		DecimalFormat df = new DecimalFormat(strings[7]);
		double utilization = getUtilization(capacityBytes, usageBytes);
		// The sentinel is mapped to a fixed table text rather than formatted.
		if (utilization == -1.0D) {
			return strings[5];
		}
		return df.format(utilization);
	}

	public String getCapacityString(NativeDisk nd) {
		if (nd == null) {
			return strings[6];
		}
		return Quota.getFriendlyString(nd.getCapacityBytes());
	}

	public String getFreeSpaceString(NativeDisk nd) {
		if (nd == null) {
			return strings[6];
		}
		return Quota.getFriendlyString(nd.getFreeBytes());
	}

	public String getUsageString(NativeDisk nd) {
		if (nd == null) {
			return strings[6];
		}
		return Quota.getFriendlyString(nd.getUsageBytes());
	}

	/**
	 * Escaped for use inside JavaScript strings. A null disk gives the same table text as an
	 * unknown utilization.
	 */
	public String getEscapedPath(NativeDisk nd) {
		if (nd != null) {
			return StringEscapeUtils.escapeJavaScript(nd.getPath());
		}
		return strings[5];
	}

	public String getEscapedDevice(NativeDisk nd) {
		if (nd != null) {
			return StringEscapeUtils.escapeJavaScript(nd.getDevice());
		}
		return strings[5];
	}
}
