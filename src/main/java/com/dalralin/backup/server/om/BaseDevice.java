/*
 * Models a storage device (a partition or one of several disk kinds) that belongs to a host,
 * keeping its path, type, size and a flag word, and marking the object modified on every setter
 * call. Display text, the JavaScript-escaped path and a storage name derived from the path are
 * built from constants that the static block fills in when the class loads. Backup questions are
 * answered by delegating to the incremental peer client obtained from PeerClientFactory. Equality
 * and hashing both rest on type, path and host.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.web.util.Option;

import org.apache.regexp.RE;
import org.apache.commons.lang.StringEscapeUtils;

public abstract class BaseDevice extends BaseObject implements Option {
	private static final long serialVersionUID = 1L;
	/**
	 * Device flag bits.
	 */
	
	public static final int ENABLED = 1;
	/**
	 * Sentinel stored in size until setSize is called; getFriendlySize tests for it.
	 */
	public static final int DEVICE_SIZE_UNKNOWN = -1;
	
	public static final String DISK_DESCRIPTION;
	/**
	 * Device Type Definitions.
	 */
	public static final int PARTITION_TYPE = 1;
	public static final int DISK_TYPE = 2;
	public static final int DISK_TYPE_MD = 3;
	public static final int DISK_TYPE_LVM = 4;
	public static final int DISK_TYPE_LOOP = 5;
	public static final int DISK_TYPE_LDM = 6;
	
	public static final String PARTITION_SIZE_UNKNOWN_STRING;
	private static String INVALID_FILE_CHARACTER_SUB = "";
	
	/**
	 * Index 0 holds the regular expression used by getStorageDevName and index 1 the prefix used
	 * by toString; both are assigned in the static block.
	 */
	private static final String[] strings = new String[2];
	protected int deviceType;
	protected String devicePath;
	protected long size;
	protected int flags;
	protected Host host;
	
	
	/**
	 * Calling setEnabled here sets the ENABLED bit and also marks the object modified; host stays
	 * null until a public constructor assigns it.
	 */
	protected BaseDevice(String devicePath,int deviceType) {
		this.devicePath = devicePath;
		this.deviceType = deviceType;
		setEnabled(true);
		
		//default value -1 means the size is unknown
		this.size = -1;
	}
	
	public BaseDevice(String devicePath,Host host,int deviceType) {
		this(devicePath,deviceType);
		this.host = host;
	}
	
	public BaseDevice(String devicePath,Host host,int deviceType,boolean enabled) {
		this(devicePath,deviceType);
		this.host = host;
		// Runs after the delegated constructor has already enabled the device, so passing false
		// clears that bit again.
		setEnabled(enabled);
	}
	
	@Override
	protected abstract Peer getPeer();
	
	
	@Override
	public String toString(){
		StringBuffer buff = new StringBuffer(strings[1]);
		buff.append(devicePath);
		buff.append("");
		buff.append(host.getHostID().toString());
		buff.append("");
		buff.append(this.deviceType);
		return buff.toString();
	}
	

	public long getSize() {
		return size;
	}
	
	
	public void setSize(long size) {
		this.size = size;
		setModified(true);
	}


	public Host getHost() {
		return host;
	}
	
	
	protected void setHost(Host host) {
		this.host = host;
		setModified(true);
	}
	
	

	public String getDevicePath() {
		return devicePath;
	}

	
	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
		setModified(true);
	}

	
	public int getDeviceType() {
		return deviceType;
	}


	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
		setModified(true);
	}


	public boolean isEnabled() {
		// Only bit 1 of flags is read, so setFlags with a value lacking that bit disables the
		// device.
		return Util.getBits(flags, 1);
	}


	public void setEnabled(boolean isEnabled) {
		this.flags = Util.setBits(flags,isEnabled,1);
		setModified(true);
	}


	public int getFlags() {
		return flags;
	}
	
	
	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
	
	
	@Override
	public String getValue() {
		return devicePath;
	}

	
	@Override
	public String getLabel() {
		return devicePath;
	}



	/**
	 * Compares the same three fields that hashCode combines, so equal devices always produce equal
	 * hash codes.
	 */
	@Override
	public boolean equals(Object object){
		if(object == null) return false;
		if(!(object instanceof BaseDevice)){
			return false;
		}
		BaseDevice otherObj = (BaseDevice) object;
		if(getDeviceType() != otherObj.getDeviceType()){
			return false;
		}
		if(!getDevicePath().equals(otherObj.getDevicePath())){
			return false;
		}
		if(!getHost().equals(otherObj.getHost())){
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode(){
		// The int plus String concatenates text, so type 2, path /dev/sda and host hash 7 give the
		// string 2/dev/sda7, whose hash is returned.
		String hashString = getDeviceType() + getDevicePath() +  getHost().hashCode();
		return hashString.hashCode();
	}
	
	public Incremental getLastIncrementalForSet(Set set) throws OMException,OMNotFoundException {
		return PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastSetBaseDevice(set, this);
	}
	
	
	public boolean isPartition(){
		return deviceType == PARTITION_TYPE;
	}
	
	public String getFriendlySize(){
		// Only the sentinel -1 takes the fixed string; any other value, including 0, is formatted
		// by Quota.
		if(this.size == DEVICE_SIZE_UNKNOWN ){
			return PARTITION_SIZE_UNKNOWN_STRING;
		}	
		return Quota.getFriendlyString(size);
	}
	
	public String getStorageDevName(){
		return getStorageDevName(getDevicePath());
	}
	
	// replaces every match of the pattern in the path with the substitution string
	public static String getStorageDevName(String devicePath){
		// The pattern is compiled anew on each call, with match flags 0.
		return new RE(strings[0], 0).subst(devicePath, INVALID_FILE_CHARACTER_SUB);
	}
	
	public String getJSEscapedDevicePath(){
		return StringEscapeUtils.escapeJavaScript(getDevicePath());
	}

	/**
	 * True for types 2 through 6; PARTITION_TYPE (1) and any other value give false.
	 */
	public static boolean isValidDisk(int deviceType) {
		switch(deviceType){
		case DISK_TYPE:
		case DISK_TYPE_MD:
		case DISK_TYPE_LDM:
		case DISK_TYPE_LOOP:
		case DISK_TYPE_LVM:
			return true;
		default:
			return false;
		}
	}
	
	public boolean isDisk(){
		return isValidDisk(deviceType);
	}

	/**
	 * Checks if this device has any backups in any set.
	 */
	public boolean hasBackupsInAnySet() throws OMException{
		// The result is discarded: a normal return counts as having backups, OMNotFoundException
		// means none, and any other OMException propagates to the caller.
		try{
			PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllByBaseDevice(this, 0, 1);
			return true;
		}catch(OMNotFoundException e){
			return false;
		}
	}
	
	/**
	 * Checks if this device has any backups in the specified set.
	 */
	public boolean hasBackupsInSet(Set set) throws OMException{
		try{
			// Same test as hasBackupsInAnySet, narrowed to one set.
			PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetBaseDevice(set, this, 0, 1);
			return true;
		}catch(OMNotFoundException e){
			return false;
		}
	}
	
	public boolean hasFinishedBackupsInSet(Set set) throws OMException{
		try{
			// Only whether a last finished incremental exists matters; the returned object is
			// ignored.
			PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetBaseDevice(set, this);
			return true;
		}catch(OMNotFoundException e){
			return false;
		}
	}
	
	public String getDescription(){
		return DISK_DESCRIPTION;
	}

	// decodes a string constant by XOR-ing each character with a repeating five-value key
	private static String decode(String str) {
		char[] text = str.toCharArray();
		for (int idx = 0; idx < text.length; idx++) {
			int c;
			switch (idx % 5) {
			case 0 :
				c = 56;
				break;
			case 1 :
				c = 60;
				break;
			case 2 :
				c = 29;
				break;
			case 3 :
				c = 19;
				break;
			default :
				c = 90;
				break;
			}
			text[idx] = (char) (text[idx] ^ c);
		}
		return new String(text).intern();
	}

	static {
		PARTITION_SIZE_UNKNOWN_STRING = decode("");
		DISK_DESCRIPTION = decode("");
		strings[0] = decode("");
		strings[1] = decode("");
	}
}
