/*
 * Pairs a user with a volume and saves the pair through its own UserVolumePermissionsPeer. Both
 * setters mark the object modified. toString prints both sides with labels from a string table
 * decoded once at class load.
 */
package com.dalralin.backup.server.om;

public class BaseUserVolumePermissions extends BaseObject{
	private static final long serialVersionUID = 1L;
	public UserVolumePermissionsPeer peer;

	protected User user;
	protected Volume volume;

	/**
	 * Does not mark the object modified, and toString later needs both user and volume to be
	 * non-null.
	 */
	public BaseUserVolumePermissions(final User user, final Volume volume){
		init();
		this.user=user;
		this.volume=volume;
	}

	private void init(){
		peer = new UserVolumePermissionsPeer();
	}

	/** This method will always return a subclass of {@link Peer} */
	@Override
	protected Peer getPeer() {
		return peer;
	}
	@Override
	public String toString(){
		// strings[1] opens the text and strings[0] labels the volume part, so the indexes run in
		// reverse order of use.
		final StringBuffer sb = new StringBuffer(strings[1]);
		sb.append(user.toString());
		sb.append("");
		sb.append("");
		sb.append(strings[0]);
		sb.append(volume.toString());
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

	public Volume getVolume() {
		return volume;
	}
	public void setVolume(Volume volume) {
		this.volume = volume;
		setModified(true);
	}
	
	private static final String[] strings;
	
	static {
		strings = new String[]{ decode(""), decode("") };
	}
	
	/** Removes the XOR mask from an encoded string constant. */
	private static String decode(final String encoded){
		// Each character is XORed with the key picked by its index mod 5, so index 5 reuses the
		// case 0 key; the result is interned.
		final char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int key;
			switch(i % 5){
			case 0:
				key = 54;
				break;
			case 1:
				key = 76;
				break;
			case 2:
				key = 61;
				break;
			case 3:
				key = 85;
				break;
			default:
				key = 123;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
