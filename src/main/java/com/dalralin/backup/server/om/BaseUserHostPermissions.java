/*
 * Links a user to a host through a permission bitmask and saves it through its own
 * UserHostPermissionsPeer. Each boolean getter or setter reads or writes one flag through Util,
 * and every setter marks the object modified. toString labels its parts with strings decoded once
 * at class load.
 */
package com.dalralin.backup.server.om;

public class BaseUserHostPermissions extends BaseObject{
	private static final long serialVersionUID = 1L;
	public UserHostPermissionsPeer peer;

	protected User user;
	protected Host host;
	protected int permissions;
	
	/**
	 * Starts from no permissions and turns on the admin flag; because this goes through setAdmin,
	 * the new object is also marked modified.
	 */
	public BaseUserHostPermissions(final User user, final Host host){
		init();
		this.user=user;
		this.host=host;
		this.permissions=0;
		setAdmin(true);
	}
	/**
	 * The given mask replaces whatever the two-argument constructor set, including the admin flag,
	 * but the modified mark from setAdmin remains.
	 */
	public BaseUserHostPermissions(final User user, final Host host, final int permissions){
		this(user, host);
		this.permissions=permissions;
	}

	private void init(){
		peer = new UserHostPermissionsPeer();
	}

	/** This method will always return a subclass of {@link Peer} */
	@Override
	protected Peer getPeer() {
		return peer;
	}
	
	@Override
	public String toString(){
		// Needs user and host to be non-null. The mask is printed in binary, so RESTORE plus
		// BACKUP (10) appears as 1010.
		final StringBuffer sb = new StringBuffer(strings[0]);
		sb.append(user.toString());
		sb.append("");
		sb.append("");
		sb.append(strings[1]);
		sb.append(host.toString());
		sb.append("");
		sb.append("");
		sb.append("");
		sb.append(Integer.toBinaryString(permissions));
		sb.append("");
		return sb.toString();
	}


	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
		setModified(true);
	}

	public Host getHost() {
		return host;
	}
	public void setHost(Host host) {
		this.host = host;
		setModified(true);
	}

	public int getPermissions() {
		return permissions;
	}
	public void setPermissions(int permissions) {
		this.permissions = permissions;
		setModified(true);
	}

	/**
	 * Reads only the admin and quota flags, while setFullControl also writes restore and backup,
	 * so restore and backup play no part in this result.
	 */
	public boolean getFullControl(){
		return getAdmin() && getCanChangeQuota();
	}

	public boolean getRestore(){
		return Util.getBits(permissions, RESTORE);
	}
	public boolean getAdmin(){
		return Util.getBits(permissions, ADMIN);
	}
	public boolean getBackup(){
		return Util.getBits(permissions, BACKUP);
	}

	public boolean getCanChangeQuota(){
		return Util.getBits(permissions, CAN_CHANGE_QUOTA);
	}

	public void setFullControl(boolean fullControl){
		setAdmin(fullControl);
		setRestore(fullControl);
		setBackup(fullControl);
		setCanChangeQuota(fullControl);
		setModified(true);
	}
	
	public void setRestore(boolean restore){
		permissions = Util.setBits(permissions, restore, RESTORE);
		setModified(true);
	}
	public void setAdmin(boolean admin){
		permissions = Util.setBits(permissions, admin, ADMIN);
		setModified(true);
	}
	public void setBackup(boolean backup){
		permissions = Util.setBits(permissions, backup, BACKUP);
		setModified(true);
	}
	public void setCanChangeQuota(boolean changeQuota){
		permissions = Util.setBits(permissions, changeQuota, CAN_CHANGE_QUOTA);
		setModified(true);
	}


	/**
	 * Each flag is its own power of two, so flags combine by OR; all four together give 2+4+8+16 =
	 * 30, and bit 0 belongs to no flag.
	 */
	public static final int NO_PERMISSIONS = 0;
	public static final int RESTORE = 2;
	public static final int ADMIN = 4;
	public static final int BACKUP = 8;

	public static final int CAN_CHANGE_QUOTA = 16;
	
	private static final String[] strings;
	
	static {
		strings = new String[]{ decode(""), decode("") };
	}
	
	/** Removes the XOR mask from an encoded string constant. */
	private static String decode(final String encoded){
		// Uses the same index-mod-5 XOR as the other permission classes, but with its own five
		// keys; the result is interned.
		final char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int key;
			switch(i % 5){
			case 0:
				key = 78;
				break;
			case 1:
				key = 84;
				break;
			case 2:
				key = 73;
				break;
			case 3:
				key = 107;
				break;
			default:
				key = 84;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
