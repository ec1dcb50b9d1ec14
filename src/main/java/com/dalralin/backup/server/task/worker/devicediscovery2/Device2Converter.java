/*
 * Builds Device2 records for device discovery from two sources: stored BaseDevice objects through
 * convertDevice, and partition-list entries through convertPartition. Both copy the device path
 * into the path and the content unique ID, then fill the device and content types through the
 * shared mapping helpers. For a stored partition, getDeviceType loads every disk of the host
 * through the disk peer client to find the parent disk, so each such call makes one full disk
 * lookup.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.worker.GetPartitionsListData;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device2Converter {
	/**
	 * Six message texts, indexed by position, filled once in the static block and read by
	 * parseContentType, getDeviceType and getDiskMap.
	 */
	private static final String[] strings;

	// The string table is stored XOR-encoded and decoded at class load.
	static {
		String[] values = new String[6];
		values[0] = decodeString(prepareChars(""));
		values[1] = decodeString(prepareChars(""));
		values[2] = decodeString(prepareChars(""));
		values[3] = decodeString(prepareChars(""));
		values[4] = decodeString(prepareChars(""));
		values[5] = decodeString(prepareChars(""));
		strings = values;
		// When this pattern matches, its group 1 must be non-empty, because convertPartition takes
		// the group's first character as the drive letter.
		windowsDrivePattern = Pattern.compile(decodeString(prepareChars("")));
	}

	protected static Pattern windowsDrivePattern;

	/**
	 * A partition also gets a parent ID, taken from its parent device path. getDeviceType may
	 * throw ServerException when a partition's parent disk is not found on its host. The
	 * description must be non-null, since parseContentType calls equals on it.
	 */
	public static Device2 convertDevice(BaseDevice disk) throws ServerException {
		Device2 device = new Device2();
		device.setDevicePath(disk.getDevicePath());
		device.setContentUniqueID(disk.getDevicePath());
		device.setSizeInBytes(disk.getSize());
		device.setDeviceType(getDeviceType(disk));

		if (disk.isPartition()) {
			device.setParentUniqueID(((Partition) disk).getParentDevicePath());
		}
		device.setContentType(parseContentType(disk.getDescription()));
		return device;
	}

	public static Device2 convertPartition(GetPartitionsListData partition) {
		Device2 device = new Device2();
		device.setDevicePath(partition.getDevicePath());
		device.setContentUniqueID(partition.getDevicePath());
		device.setParentUniqueID(partition.getParentDiskPath());
		device.setLinuxMajor(partition.getMajor());
		device.setLinuxMinor(partition.getMinor());
		device.setSizeInBytes(partition.getSizeInBlocks());
		// Host type 0 stores the mount point as a plain Unix mount list. Type 1 wraps it in
		// WindowsMountPointData and also tries to read a drive letter. Any other host type leaves
		// both mount lists unset.
		if (partition.getHostType() == 0) {
			List mountPoints = new ArrayList();
			mountPoints.add(partition.getMountPoint());
			device.setUnixFSMountPoints(mountPoints);
		} else if (partition.getHostType() == 1) {
			List mountPoints = new ArrayList();
			mountPoints.add(new WindowsMountPointData(null, partition
					.getMountPoint()));
			device.setWindowsFSMountPoints(mountPoints);
			Matcher matcher = windowsDrivePattern.matcher(partition
					.getMountPoint());
			// matches() needs the whole mount point to fit the pattern; otherwise no drive letter
			// is set.
			if (matcher.matches()) {
				device.setWindowsDriveLetter(matcher.group(1).charAt(0));
			}
		}

		// A whole-disk entry takes its device type from its own type code and is always marked MBR
		// content. A partition takes its device type from its parent's type and its content type
		// from its own code.
		if (partition.isEntireDisk()) {
			device.setDeviceType(deviceTypeFromCode(partition.getType()));
			device.setContentType(ContentType.CONTENT_TYPE_MBR);
		} else {
			device.setDeviceType(deviceTypeFromParentType(Integer
					.valueOf(partition.getParentType())));
			device.setContentType(contentTypeFromCode(partition.getType()));
		}
		return device;
	}

	/**
	 * Exact, case-sensitive comparisons against three table texts; a description that equals none
	 * of them stays UNKNOWN.
	 */
	public static ContentType parseContentType(String description) {
		ContentType contentType = ContentType.CONTENT_TYPE_UNKNOWN;
		if (description.equals(strings[1])) {
			contentType = ContentType.CONTENT_TYPE_MBR;
		}
		if (description.equals(strings[3])) {
			contentType = ContentType.CONTENT_TYPE_EXT2;
		}
		if (description.equals(strings[2])) {
			contentType = ContentType.CONTENT_TYPE_NTFS;
		}
		return contentType;
	}

	/**
	 * Codes 2, 3 and 4 give plain, MD and LVM disks, and 6 falls out of the switch to LDM. Code 0
	 * and every other code, such as 1 or 5, give UNKNOWN.
	 */
	public static DeviceType deviceTypeFromCode(int code) {
		switch (code) {
		case 0:
		default:
			return DeviceType.DEVICE_TYPE_UNKNOWN;
		case 2:
			return DeviceType.DEVICE_TYPE_DISK;
		case 3:
			return DeviceType.DEVICE_TYPE_DISK_MD;
		case 4:
			return DeviceType.DEVICE_TYPE_DISK_LVM;
		case 6:
		}
		return DeviceType.DEVICE_TYPE_DISK_LDM;
	}

	/**
	 * Codes 0, 1, 2, 4 and 5 give raw, ext2, boot, NTFS and swap, and 6 falls out of the switch to
	 * Reiser. Code 3 and any other code give UNKNOWN.
	 */
	public static ContentType contentTypeFromCode(int code) {
		switch (code) {
		case 0:
			return ContentType.CONTENT_TYPE_RAW;
		default:
			return ContentType.CONTENT_TYPE_UNKNOWN;
		case 1:
			return ContentType.CONTENT_TYPE_EXT2;
		case 2:
			return ContentType.CONTENT_TYPE_BOOT;
		case 4:
			return ContentType.CONTENT_TYPE_NTFS;
		case 5:
			return ContentType.CONTENT_TYPE_SWAP;
		case 6:
		}
		return ContentType.CONTENT_TYPE_REISER;
	}

	/**
	 * A disk is always DEVICE_TYPE_DISK. Device type code 1 is treated as a partition and cast, so
	 * the object must be a Partition; its parent disk's type code then decides the result. Any
	 * other code gives UNKNOWN.
	 */
	public static DeviceType getDeviceType(BaseDevice disk)
			throws ServerException {
		if (disk.isDisk()) {
			return DeviceType.DEVICE_TYPE_DISK;
		}
		if (disk.getDeviceType() == 1) {
			Map diskMap = getDiskMap(disk.getHost());
			Partition partition = (Partition) disk;
			Disk d = (Disk) diskMap.get(partition.getParentDevicePath());
			// The parent path is not among the host's disks, so the method fails rather than guess
			// a type.
			if (d == null)
				throw new ServerException(strings[0]);
			return deviceTypeFromParentType(Integer.valueOf(d.getDeviceType()));
		}
		return DeviceType.DEVICE_TYPE_UNKNOWN;
	}

	/**
	 * Only parent type 2 yields a simple partition; every other value, such as 3 or 4, yields a
	 * dynamic volume. A null argument throws NullPointerException when it is unboxed.
	 */
	public static DeviceType deviceTypeFromParentType(Integer parentType) {
		if (parentType.intValue() == 2) {
			return DeviceType.DEVICE_TYPE_SIMPLE_PARTITION;
		}
		return DeviceType.DEVICE_TYPE_DYNAMIC_VOLUME;
	}

	/**
	 * Fetches all disks of the host in one request (offset 0, limit Integer.MAX_VALUE) and keys
	 * them by device path, so a later disk with the same path replaces an earlier one. OMException
	 * is wrapped together with its cause; OMNotFoundException is replaced without it.
	 */
	protected static Map getDiskMap(Host host) throws ServerException {
		Map diskMap = new HashMap();
		try {
			Records records = PeerClientFactory.getPeerClientFactory()
					.getDiskPeerClient()
					.doGetAllHost(host, 0, 2147483647);
			diskMap = new HashMap();
			Iterator iterator = records.iterator();
			while (iterator.hasNext()) {
				Disk d = (Disk) iterator.next();
				diskMap.put(d.getDevicePath(), d);
			}
		} catch (OMException e) {
			throw new ServerException(strings[4], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(strings[5]);
		}
		return diskMap;
	}

	// Single-character strings get an extra XOR on their only character.
	private static char[] prepareChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x67;
		}
		return chars;
	}

	/**
	 * Each character is XORed with a key chosen by its index modulo 5, so the key sequence repeats
	 * every five characters, and the result is interned.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 38;
				break;
			case 1:
				key = 27;
				break;
			case 2:
				key = 61;
				break;
			case 3:
				key = 35;
				break;
			default:
				key = 103;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
