package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.LicenseKeyInfo;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebUser;
import com.dalralin.util.web.util.Option;
import com.dalralin.util.web.util.Parameters;

import org.apache.log4j.Logger;

public class User extends BaseUser implements WebUser, Option {

	private static final long serialVersionUID = 1L;
	private static Logger logger;

	public static final int USER_NAME_MAX_LENGTH = 50;
	public static final int USER_NAME_MIN_LENGTH = 2;
	public static final int EMAIL_ADDRESS_MAX_LENGTH = 255;
	public static final int EMAIL_ADDRESS_MIN_LENGTH = 3;
	public static final int PASSWORD_MAX_LENGTH = 50;
	public static final int PASSWORD_MIN_LENGTH = 6;
	private transient Parameters sessionParams;
	protected boolean authOK;
	protected transient String invalidUserMessage;
	private static final String[] messageStrings;

	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		// each message string is XOR-masked with a repeating five value key
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
				case 0:
					mask = 67;
					break;
				case 1:
					mask = 110;
					break;
				case 2:
					mask = 73;
					break;
				case 3:
					mask = 114;
					break;
				default:
					mask = 123;
					break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			decoded[i] = new String(chars).intern();
		}
		messageStrings = decoded;
		logger = Logger.getLogger(com.dalralin.backup.server.om.User.class
				.getName());
	}

	protected User(UUID aID) {
		super(aID);
		init();
	}

	public User(String usr, String pwd, String eml, int permissions) {
		super(usr, pwd, eml, permissions);
		init();
	}

	public User(String aUsername, String aPassword, String aEmailAddress,
			boolean aEnabled, boolean aSuperUser, boolean aCanAddHost,
			boolean aCanAddUser, boolean aCanChangePassword,
			boolean aMustChangePassword) {
		super(aUsername, aPassword, aEmailAddress, aEnabled, aSuperUser,
				aCanAddHost, aCanAddUser, aCanChangePassword,
				aMustChangePassword);
		init();
	}

	private void init() {
		authOK = false;
		sessionParams = new Parameters();
	}

	@Override
	public boolean authorize(String pwd) throws ServerException {
		if (!isEnabled()) {
			return false;
		}
		if (passwordMatches(password, pwd)) {
			authOK = true;
		} else {
			authOK = false;
		}
		return authOK;
	}

	private static boolean passwordMatches(String expected, String supplied) {
		if (supplied == null) {
			return false;
		}
		int diff = expected.length() ^ supplied.length();
		for (int i = 0; i < supplied.length(); i++) {
			char e = i < expected.length() ? expected.charAt(i) : 0;
			diff |= e ^ supplied.charAt(i);
		}
		return diff == 0;
	}

	@Override
	public boolean isAuthorized() {

		return authOK && isValidUser() && getHasLoggedIn()
				&& !mustSetRequiredProperties() && !mustActivateLicense();
	}

	@Override
	public synchronized Parameters getSessionParams() {
		if (sessionParams == null) {
			sessionParams = new Parameters();
		}
		return sessionParams;
	}

	@Override
	public void setSessionParams(Parameters userSessionParams) {
		sessionParams = userSessionParams;
	}

	@Override
	public boolean getCanAddHost() {
		if (!isEnabled()) {
			return false;
		}
		if (this.isSuperUser()) {
			return true;
		}
		return super.getCanAddHost();
	}

	@Override
	public boolean getCanAddUser() {
		if (!isEnabled()) {
			return false;
		}
		if (this.isSuperUser()) {
			return true;
		}
		return super.getCanAddUser();
	}

	@Override
	public boolean getCanChangePassword() {
		if (!isEnabled()) {
			return false;
		}
		if (this.isSuperUser()) {
			return true;
		}
		return super.getCanChangePassword();
	}

	/**
	 * Add User Permissions to act upon the volume
	 * 
	 * @param aVolume
	 * @return boolean indicating success/failure of operation
	 */
	public boolean addPermissionsOnVolume(Volume aVolume) {
		boolean result = false;
		if (aVolume == null) {
			return result;
		}
		if (canUseVolume(aVolume)) {
			result = true;
		} else {
			UserVolumePermissions uvp = new UserVolumePermissions(this,
					aVolume);
			try {
				uvp.save();
				result = true;
			} catch (OMException e) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Remove User Permissions to act upon the volume
	 * 
	 * @param aVolume
	 * @return boolean indicating success/failure of operation
	 */
	public boolean removePermissionsOnVolume(Volume aVolume) {
		boolean result = false;
		if (aVolume == null) {
			return result;
		}
		if (!canUseVolume(aVolume)) {
			result = true;
		} else {
			try {
				PeerClientFactory.getPeerClientFactory().getPeerClient()
						.doDelete(new UserVolumePermissions(this, aVolume));
				result = true;
			} catch (OMException e) {
				if (logger.isDebugEnabled()) {
					logger.debug(messageStrings[9]);
				}
			}
		}
		return result;
	}

	/**
	 * Check if User has Permissions to act upon the specified volume
	 * 
	 * @param aVolume
	 * @return boolean indicating if User can use the volume
	 */
	public boolean canUseVolume(Volume aVolume) {
		if (!isEnabled()) {
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		boolean result = false;

		if (getPermissionsOnVolume(aVolume) == null) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Get the Permissions User has to act on a specified volume
	 * 
	 * @param aVolume
	 * @return Class UserVolumePermissions {@link UserVolumePermissions}
	 */
	public UserVolumePermissions getPermissionsOnVolume(Volume aVolume) {
		UserVolumePermissions result = null;
		try {
			result = PeerClientFactory.getPeerClientFactory()
					.getUserVolumePermissionsPeerClient()
					.doGetByUserVolume(this, aVolume);
		} catch (OMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(messageStrings[0]);
			}
		} catch (OMNotFoundException e) {
			result = null;
		}
		return result;
	}

	/**
	 * Gets the Permissions User has to administrate another User
	 * 
	 * @param aUser
	 * @return the permissions, or null if none were found
	 */
	public UserUserPermissions getPermissionsOnUser(User aUser) {
		return getPermissionsOnUser(aUser.getUserID());
	}

	/**
	 * Gets the Permissions User has to administrate another User
	 * 
	 * @param auserID
	 * @return the permissions, or null if none were found
	 */
	public UserUserPermissions getPermissionsOnUser(UUID auserID) {
		UserUserPermissions result = null;
		try {
			result = PeerClientFactory.getPeerClientFactory()
					.getUserUserPermissionsPeerClient()
					.doGetByPK(auserID, getUserID());
			if (logger.isDebugEnabled()) {
				logger.debug(messageStrings[7] + result.toString());
			}
		} catch (OMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(messageStrings[8]);
			}
		} catch (OMNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(messageStrings[6]);
			}
		}
		return result;
	}

	/**
	 * Check if User can administrate another User
	 * 
	 * @param aUser
	 * @return boolean indicating if the other User can be administrated
	 */
	public boolean canAdminUser(User aUser) {
		return canAdminUser(aUser.getUserID());
	}

	/**
	 * Check if User can administrate another User
	 * 
	 * @param auserID
	 * @return boolean indicating if the other User can be administrated
	 */
	public boolean canAdminUser(UUID auserID) {
		if (!isEnabled()) {
			return false;
		}

		if (userID.equals(auserID)) {
			if (logger.isDebugEnabled()) {
				logger.debug(messageStrings[12]);
			}
			return false;
		}
		if (isSuperUser()) {
			return true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(messageStrings[13]);
		}
		boolean result = false;

		UserUserPermissions uup = getPermissionsOnUser(auserID);

		if (uup == null) {
			result = false;
		} else {

			if (!uup.getUser().isSuperUser() || uup.getAdmin().isSuperUser())
				result = true;
		}
		return result;
	}

	public UserHostPermissions getPermissionsOnHost(Host host) {
		return getPermissionsOnHost(host.getHostID());
	}

	/**
	 * Get the User's permissions on a specified host
	 * 
	 * @param aHostID
	 * @return the permissions, or null if none were found
	 */
	public UserHostPermissions getPermissionsOnHost(UUID aHostID) {
		UserHostPermissions result = null;
		try {
			result = PeerClientFactory.getPeerClientFactory()
					.getUserHostPermissionsPeerClient()
					.doGetByPK(getUserID(), aHostID);
		} catch (OMException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(messageStrings[0], e);
			}
		} catch (OMNotFoundException e) {
			result = null;
		}
		return result;
	}

	/**
	 * Check if User has permissions for a specified resource on a specified
	 * host
	 * 
	 * @param aResource
	 * @return boolean
	 */
	public boolean hasPermissionsOnHost(Host aHost, int aResource) {

		return hasPermissionsOnHost(aHost.getHostID(), aResource);
	}

	/**
	 * Check if User has permissions for a specified resource on a specified
	 * host
	 * 
	 * @param aResource
	 * @return boolean
	 */
	public boolean hasPermissionsOnHost(UUID aHostID, int aResource) {
		if (aResource == 0) {
			return true;
		}
		/* Super User */
		if (this.isSuperUser()) {
			if (logger.isDebugEnabled()) {
				logger.debug(messageStrings[4]);
			}
			return true;
		}

		// look up the permissions for this host
		UserHostPermissions uhp = getPermissionsOnHost(aHostID);

		if (uhp == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(messageStrings[14]);
			}
			return false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(messageStrings[15]
					+ Integer.toBinaryString(uhp.getPermissions())
					+ messageStrings[2] + Integer.toBinaryString(aResource)
					+ messageStrings[1]);
		}

		return (Util.getBits(uhp.getPermissions(), aResource));
	}

	/**
	 * Check if any of the Permissions from specified resource list are found on
	 * the host
	 * 
	 * @param aResourceList
	 *            an array of resource permission values
	 * @return boolean indicating if any of the specified permissions were found
	 */
	public boolean hasAnyOfThesePermissionsOnHost(Host aHost,
			int aResourceList[]) {

		return hasAnyOfThesePermissionsOnHost(aHost.getHostID(), aResourceList);
	}

	/**
	 * Check if any of the Permissions from specified resource list are found on
	 * the host
	 * 
	 * @param aResourceList
	 *            an array of resource permission values
	 * @return boolean indicating if any of the specified permissions were found
	 */
	public boolean hasAnyOfThesePermissionsOnHost(UUID aHostID,
			int aResourceList[]) {

		/* A null list requires no permissions */
		if (aResourceList == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(messageStrings[5]);
			}
			return true;
		}

		/* Super User */
		if (this.isSuperUser()) {
			if (logger.isDebugEnabled()) {
				logger.debug(messageStrings[4]);
			}
			return true;
		}

		for (int x = 0; x < aResourceList.length; x++) {
			if (hasPermissionsOnHost(aHostID, aResourceList[x])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if User has any Permissions on a specific host
	 * 
	 * @param aHost
	 * @return boolean indicating if any permissions are set
	 */
	public boolean hasAnyPermissionsOnHost(Host aHost) {

		return hasAnyPermissionsOnHost(aHost.getHostID());
	}

	/**
	 * Check if User has any Permissions on a specific host
	 * 
	 * @param aHostID
	 * @return boolean indicating if any permissions are set
	 */
	public boolean hasAnyPermissionsOnHost(UUID aHostID) {
		if (!isEnabled()) {
			return false;
		}
		/* Super User */
		if (this.isSuperUser()) {
			return true;
		}

		boolean result = false;

		// look up the permissions for this host
		UserHostPermissions uhp = getPermissionsOnHost(aHostID);

		try {
			result = uhp.hasPermissions();
		} catch (NullPointerException e) {
			result = false;
		}
		return result;
	}

	public boolean canBrowseHost(Host aHost) {

		return canBrowseHost(aHost.getHostID());
	}

	public boolean canBrowseHost(UUID aHostID) {
		if (!isEnabled()) {
			return false;
		}

		/* Super User */
		if (this.isSuperUser()) {
			return true;
		}

		boolean result = false;

		// look up the permissions for this host
		UserHostPermissions uhp = getPermissionsOnHost(aHostID);

		try {
			result = uhp != null;
		} catch (NullPointerException e) {
			result = false;
		}
		return result;
	}

	public boolean canAdminHost(Host aHost) {

		return canAdminHost(aHost.getHostID());
	}

	public boolean canAdminHost(UUID aHostID) {
		if (!isEnabled()) {
			return false;
		}
		/* Super User */
		if (this.isSuperUser()) {
			return true;
		}

		boolean result = false;

		// look up the permissions for this host
		UserHostPermissions uhp = getPermissionsOnHost(aHostID);

		try {
			result = uhp.getAdmin() || (uhp.getRestore() && uhp.getBackup());
		} catch (NullPointerException e) {
			result = false;
		}
		return result;
	}

	public boolean canRestoreHost(Host aHost) {

		return canRestoreHost(aHost.getHostID());
	}

	public boolean canRestoreHost(UUID aHostID) {
		if (!isEnabled()) {
			return false;
		}
		/* Super User */
		if (this.isSuperUser()) {
			return true;
		}

		boolean result = false;

		// look up the permissions for this host
		UserHostPermissions uhp = getPermissionsOnHost(aHostID);

		try {
			result = uhp.getRestore() || uhp.getAdmin();
		} catch (NullPointerException e) {
			result = false;
		}
		return result;
	}

	public boolean canRestoreHostFiles(Host aHost) {

		return canRestoreHostFiles(aHost.getHostID());
	}

	public boolean canRestoreHostFiles(UUID aHostID) {

		return canRestoreHost(aHostID);
	}

	public boolean canBackupHost(Host aHost) {

		return canBackupHost(aHost.getHostID());
	}

	public boolean canBackupHost(UUID aHostID) {
		if (!isEnabled()) {
			return false;
		}
		/* Super User */
		if (this.isSuperUser()) {
			return true;
		}

		boolean result = false;

		// look up the permissions for this host
		UserHostPermissions uhp = getPermissionsOnHost(aHostID);

		try {

			result = (uhp.getBackup() || uhp.getAdmin());
		} catch (NullPointerException e) {
			result = false;
		}

		return result;
	}

	public boolean canChangeQuotaOnHost(Host aHost) {

		return canChangeQuotaOnHost(aHost.getHostID());
	}

	public boolean canChangeQuotaOnHost(UUID aHostID) {
		if (!isEnabled()) {
			return false;
		}
		/* Super User */
		if (this.isSuperUser()) {
			return true;
		}

		boolean result = false;

		// look up the permissions for this host
		UserHostPermissions uhp = getPermissionsOnHost(aHostID);

		try {
			result = uhp.getCanChangeQuota() || uhp.getFullControl();
		} catch (NullPointerException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Checks for equality of two Users
	 * 
	 * @param obj
	 *            another {@link User}
	 * @return boolean value
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj == null) {
			result = false;
		} else if (!(obj instanceof User)) {
			result = false;
		} else {
			User rn = (User) obj;
			if (getUserID() == null) {
				if (rn.getUserID() == null) {
					result = true;
				} else {
					result = false;
				}
			} else {
				if (getUserID().equals(rn.getUserID())) {
					result = true;
				}
			}

		}
		if (logger.isDebugEnabled()) {
			logger.debug(messageStrings[3] + obj + messageStrings[2] + this
					+ messageStrings[1] + result);
		}
		return result;
	}

	@Override
	public int hashCode() {
		if (userID == null) {
			return 0;
		} else {
			return userID.hashCode();
		}
	}

	// for Option
	@Override
	public String getValue() {
		return userID.toString();
	}

	@Override
	public String getLabel() {
		return username;
	}

	public boolean isCPUser() {
		return false;
	}

	public boolean isValidUser() {

		invalidUserMessage = null;
		if (!isEnabled()) {
			invalidUserMessage = messageStrings[10];
			return false;
		}

		return true;
	}

	public String getInvalidUserMessage() {
		return invalidUserMessage;
	}

	public boolean mustSetRequiredProperties() {
		if (!isSuperUser()) {
			return false;
		}
		try {

			return ControlServerClientFactory.getControlServerClient()
					.requiredPropertiesMustBeSet();

		} catch (ServerException e) {
			return true;
		}

	}

	public boolean mustActivateLicense() {
		if (!isSuperUser()) {
			return false;
		}
		LicenseKeyInfo lki = LicenseKeyInfo.getInstance();
		return !lki.isActivated();
	}

	public boolean isAuthOK() {
		return authOK;
	}

	public void setAuthOK(boolean authenticationOK) {
		this.authOK = authenticationOK;
	}

	public void updateTaskHistoryRefreshEnabledField(boolean enableRefresh)
			throws OMException {
		try {
			// 128 is the user flag bit for task history refresh
			PeerClientFactory.getPeerClientFactory().getUserPeerClient()
					.doSetUserFlags(getUserID(), 128, enableRefresh);
		} catch (OMNotFoundException e) {
			throw new OMException(messageStrings[11]);
		}
		this.setTaskHistoryRefreshEnabled(enableRefresh);
	}

	public Object[] toArray() {
		Object k[] = new Object[9];
		k[0] = getUserID().toString();
		k[1] = getUsername();
		k[2] = (getEmailAddress() != null ? getEmailAddress() : "");
		k[3] = new Boolean(isEnabled());
		k[4] = new Boolean(isSuperUser());
		k[5] = new Boolean(getCanChangePassword());
		k[6] = new Boolean(getMustChangePassword());
		k[7] = new Boolean(getCanAddUser());
		k[8] = new Boolean(getCanAddHost());
		return k;
	}

	@Override
	public boolean isValid() {

		return isValidUser();
	}

	@Override
	public String getInvalidMessage() {
		return getInvalidUserMessage();
	}
}
