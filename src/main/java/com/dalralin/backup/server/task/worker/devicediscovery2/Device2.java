/*
 * Holds one storage device's attributes, which DeviceDiscoveryWorker fills through the setters as
 * it reads them off the agent connection. isMounted derives a flag from the two mount-point lists.
 * toXML turns the fields into an XMLElement tree, taking every element name from the XML_NAMES
 * table that the static block builds once when the class loads. Enums go into the XML as ordinals,
 * and null enums or a missing drive letter become children with no value.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.util.XMLElement;

import java.io.Serializable;
import java.util.List;

public class Device2 implements Serializable {
	/**
	 * The serialized form stays compatible only while this value is kept in step with changes to
	 * the fields.
	 */
	static final long serialVersionUID = 1L;

	private DeviceType deviceType;
	private ContentType contentType;

	private String contentUniqueID;

	private long sizeInBytes;
	private String devicePath;
	private long linuxMajor;
	private long linuxMinor;
	private String diskModelSerial;
	private long diskSectorSize;
	private boolean windowsIsSystemVolume;
	private String windowsSystemPath;
	private String parentUniqueID;
	/**
	 * Null means no drive letter; the setter takes a primitive char, so once set it cannot be put
	 * back to null through the setter.
	 */
	private Character windowsDriveLetter = null;
	private List<WindowsMountPointData> windowsFSMountPoints;
	private List<String> windowsVolumePaths;
	private List<String> unixFSMountPoints;

	// XML element names, stored encoded and decoded once when the class loads
	private static final String[] XML_NAMES;

	static {
		// toXML reads names by position in this array, so reordering or removing entries changes
		// which element name each index yields.
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "" };
		XML_NAMES = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				// The key cycles every five characters; for example, the character at index 7 uses
				// 7 % 5 = 2, so key 43. XOR with the same key undoes itself, so encoding used the
				// same cycle.
				switch (i % 5) {
				case 0:
					key = 112;
					break;
				case 1:
					key = 122;
					break;
				case 2:
					key = 43;
					break;
				case 3:
					key = 126;
					break;
				default:
					key = 12;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			// intern() returns the canonical pooled instance of each decoded name.
			XML_NAMES[n] = new String(chars).intern();
		}
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public String getContentUniqueID() {
		return contentUniqueID;
	}

	public void setContentUniqueID(String contentUniqueID) {
		this.contentUniqueID = contentUniqueID;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public long getLinuxMajor() {
		return linuxMajor;
	}

	public void setLinuxMajor(long linuxMajor) {
		this.linuxMajor = linuxMajor;
	}

	public long getLinuxMinor() {
		return linuxMinor;
	}

	public void setLinuxMinor(long linuxMinor) {
		this.linuxMinor = linuxMinor;
	}

	public String getDiskModelSerial() {
		return diskModelSerial;
	}

	public void setDiskModelSerial(String diskModelSerial) {
		this.diskModelSerial = diskModelSerial;
	}

	public long getDiskSectorSize() {
		return diskSectorSize;
	}

	public void setDiskSectorSize(long diskSectorSize) {
		this.diskSectorSize = diskSectorSize;
	}

	public boolean isWindowsIsSystemVolume() {
		return windowsIsSystemVolume;
	}

	public void setWindowsIsSystemVolume(boolean windowsIsSystemVolume) {
		this.windowsIsSystemVolume = windowsIsSystemVolume;
	}

	public String getWindowsSystemPath() {
		return windowsSystemPath;
	}

	public void setWindowsSystemPath(String windowsSystemPath) {
		this.windowsSystemPath = windowsSystemPath;
	}

	public String getParentUniqueID() {
		return parentUniqueID;
	}

	public void setParentUniqueID(String parentUniqueID) {
		this.parentUniqueID = parentUniqueID;
	}

	/**
	 * Returns null when no drive letter was ever set.
	 */
	public Character getWindowsDriveLetter() {
		return windowsDriveLetter;
	}

	public void setWindowsDriveLetter(char windowsDriveLetter) {
		this.windowsDriveLetter = windowsDriveLetter;
	}

	public List<WindowsMountPointData> getWindowsFSMountPoints() {
		return windowsFSMountPoints;
	}

	public void setWindowsFSMountPoints(List<WindowsMountPointData> windowsFSMountPoints) {
		this.windowsFSMountPoints = windowsFSMountPoints;
	}

	public List<String> getUnixFSMountPoints() {
		return unixFSMountPoints;
	}

	public void setUnixFSMountPoints(List<String> unixFSMountPoints) {
		this.unixFSMountPoints = unixFSMountPoints;
	}

	public List<String> getWindowsVolumePaths() {
		return windowsVolumePaths;
	}

	public void setWindowsVolumePaths(List<String> windowsVolumePaths) {
		this.windowsVolumePaths = windowsVolumePaths;
	}

	/**
	 * True when either the Unix or the Windows mount-point list has at least one entry, so a null
	 * Unix list plus one Windows mount point gives true; windowsVolumePaths plays no part.
	 */
	public Boolean isMounted() {
		return ((unixFSMountPoints != null && !unixFSMountPoints.isEmpty())
				|| (windowsFSMountPoints != null && !windowsFSMountPoints.isEmpty()));
	}

	/**
	 * Children are added in a fixed order. Enum values are written as ordinal(), so reordering the
	 * constants of DeviceType or ContentType changes what already-written XML means.
	 */
	public XMLElement toXML() {
		XMLElement root = new XMLElement(XML_NAMES[11]);
		if (getDeviceType() != null) {
			root.newChild(XML_NAMES[10], Integer.toString(getDeviceType().ordinal()));
		} else {
			root.newChild(XML_NAMES[10]);
		}

		if (getContentType() != null) {
			root.newChild(XML_NAMES[18], Integer.toString(getContentType().ordinal()));
		} else {
			root.newChild(XML_NAMES[18]);
		}
		root.newChild(XML_NAMES[3], getContentUniqueID());
		root.newChild(XML_NAMES[2], Long.toString(getSizeInBytes()));
		root.newChild(XML_NAMES[6], getDevicePath());
		root.newChild(XML_NAMES[4], Long.toString(getLinuxMajor()));
		root.newChild(XML_NAMES[20], Long.toString(getLinuxMinor()));
		root.newChild(XML_NAMES[7], getDiskModelSerial());
		root.newChild(XML_NAMES[15], Long.toString(getDiskSectorSize()));
		root.newChild(XML_NAMES[13], Boolean.toString(isWindowsIsSystemVolume()));
		root.newChild(XML_NAMES[12], getParentUniqueID());
		// A null letter still produces the child element, only without a value.
		if (getWindowsDriveLetter() != null) {
			root.newChild(XML_NAMES[9], Character.toString(getWindowsDriveLetter()));
		} else {
			root.newChild(XML_NAMES[9]);
		}
		// Each container element is created even when its list is null or empty, so readers find
		// an empty element rather than none.
		XMLElement volPaths = root.newChild(XML_NAMES[5]);
		if (getWindowsVolumePaths() != null && !getWindowsVolumePaths().isEmpty()) {
			for (String volpath : getWindowsVolumePaths()) {
				volPaths.newChild(XML_NAMES[8], volpath);
			}
		}

		XMLElement ufsmp = root.newChild(XML_NAMES[16]);
		if (getUnixFSMountPoints() != null && !getUnixFSMountPoints().isEmpty()) {
			for (String fn : getUnixFSMountPoints()) {
				ufsmp.newChild(XML_NAMES[19], fn);
			}
		}

		XMLElement wfsmp = root.newChild(XML_NAMES[17]);
		if (getWindowsFSMountPoints() != null && !getWindowsFSMountPoints().isEmpty()) {
			for (WindowsMountPointData p : getWindowsFSMountPoints()) {
				// Each mount point gets its own element holding the volume name and directory,
				// built first and then attached with addChild.
				XMLElement mp = new XMLElement(XML_NAMES[14]);
				mp.newChild(XML_NAMES[1], p.getWindowsVolumeName());
				mp.newChild(XML_NAMES[0], p.getMountPointDir());
				wfsmp.addChild(mp);
			}
		}
		return root;
	}

}
