/*
 * Pairs a user with an admin user and saves the pair through its own UserUserPermissionsPeer. Both
 * setters mark the object modified. toString prints both users with labels from a string table
 * decoded once at class load.
 */
package com.dalralin.backup.server.om;

public class BaseUserUserPermissions extends BaseObject{
	private static final long serialVersionUID = 1L;
	public UserUserPermissionsPeer peer;

	protected User user;
	protected User admin;

	/**
	 * Does not mark the object modified, and toString later needs both users to be non-null.
	 */
	public BaseUserUserPermissions(final User user, final User admin){
		init();
		this.user=user;
		this.admin=admin;
	}

	private void init(){
		peer = new UserUserPermissionsPeer();
	}

	/** This method will always return a subclass of {@link Peer} */
	@Override
	protected Peer getPeer() {
		return peer;
	}
	
	@Override
	public String toString(){
		// strings[1] opens the text and strings[0] labels the admin part, so the indexes run in
		// reverse order of use.
		final StringBuffer sb = new StringBuffer(strings[1]);
		sb.append(user.toString());
		sb.append("");
		sb.append("");
		sb.append(strings[0]);
		sb.append(admin.toString());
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

	public User getAdmin() {
		return admin;
	}
	public void setAdmin(User admin) {
		this.admin = admin;
		setModified(true);
	}
	
	private static final String[] strings;
	
	static {
		strings = new String[]{ decode(""), decode("") };
	}
	
	/** Removes the XOR mask from an encoded string constant. */
	private static String decode(final String encoded){
		// Each character is XORed with the key picked by its index mod 5; applying the same keys
		// twice gives back the input, and the result is interned.
		final char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int key;
			switch(i % 5){
			case 0:
				key = 10;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 33;
				break;
			case 3:
				key = 113;
				break;
			default:
				key = 86;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
