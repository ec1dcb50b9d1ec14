/*
 * Manages user accounts for RPC callers. Most public methods load the account being acted on into
 * the inherited targetUser field, check the caller held in user against it, validate the input,
 * then persist through storeUser, turning storage errors into ServerException. Admin relationships
 * between users are UserUserPermissions records, read, created and deleted through the peer
 * clients from PeerClientFactory. Because targetUser is written by each call, loadTargetUser has
 * to run before requireAdmin, which reads it. Error texts come from the static messages table,
 * which is filled once when the class loads.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import org.apache.log4j.Logger;

public class UserApi extends BaseApi {
	/**
	 * Only deleteUser writes to this logger, and only when deletion fails.
	 */
	private static Logger logger = Logger.getLogger(UserApi.class.getName());
	
	public UserApi() {
		super();
	}

	public String addUser(
			String username, 
			String email,
			String password, 
			boolean enabled, 
			boolean isSuperUser,
			boolean canChangePassword,
			boolean mustChangePassword,
			boolean canAddUser,
			boolean canAddHost
	) throws ServerException {
		requireCanAddUser();
		validateUsername(username, true);
		validatePassword(password);
		// A caller who is not a superuser may grant a new account only flags the caller holds;
		// enabled and mustChangePassword are not restricted. A superuser caller skips every check
		// in this block.
		if (!this.user.isSuperUser()) {
			if (isSuperUser) {
				throw new ServerException("" + this.user.getUsername()
						+ messages[6]);
			}
			if (canChangePassword) {
				if (!this.user.getCanChangePassword()) {
					throw new ServerException("" + this.user.getUsername()
							+ messages[11]);
				}
			}

			if (canAddHost) {
				if (!this.user.getCanAddHost()) {
					throw new ServerException("" + this.user.getUsername()
							+ messages[10]);
				}
			}
			
			if (canAddUser) {
				if (!this.user.getCanAddUser()) {
					throw new ServerException("" + this.user.getUsername()
							+ messages[3]);
				}
			}
		}
		// The User constructor takes canAddHost before canAddUser, which is the reverse of this
		// method's parameter order.
		this.targetUser = new User(username, password, email, enabled, isSuperUser, canAddHost, canAddUser, canChangePassword, mustChangePassword);
		storeUser(this.targetUser);
		// The creator is recorded as an admin of the new account, so a non-superuser can manage
		// the accounts it creates; for a superuser creator, addUserUserPermissions returns early.
		addUserUserPermissions(this.targetUser, this.user);
		
		return this.targetUser.getUserID().toString();
	}

	public String addSuperUser(String username, String email, String password)
			throws ServerException {
		// Every flag is true, so a caller who is not a superuser is rejected by the isSuperUser
		// check in addUser.
		return addUser(username, email, password, true, true, true, true, true, true);
	}

	public String addBasicUser(String username, String email, String password)
			throws ServerException {
		// Traced into addUser this gives enabled=true, isSuperUser=false, canChangePassword=true,
		// mustChangePassword=true, canAddUser=false, canAddHost=false.
		return addUser(username, email, password, true, false, true, true,false, false);
	}

	public String deleteUser(String userID) throws ServerException {
		loadTargetUser(userID);
		requireAdmin();
		try {
			if (this.targetUser.isSuperUser()) {
				try {
					// Deletion is refused when the lookup's total count is at most 1;
					// OMNotFoundException skips that check.
					Records<User> superUsers = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByFlags(2, 0, 1);
					if (superUsers.getTotalRecordsAvailable()  <= 1) {
						// Not ok.. can't delete last superuser.
						throw new ServerException(messages[18]);
					}
				} catch (OMException ex) {
					throw new ServerException(messages[15], ex);
				} catch (OMNotFoundException ex) {
					// Ok to delete!
				}
			}	
			// Host and volume grants and admin links are removed before the user row, so no
			// permission record is left naming a deleted user.
			removeAllUserUserPermissions(this.targetUser);
			removeAllUserHostPermissions(this.targetUser);
			removeAllUserVolumePermissions(this.targetUser);
			PeerClientFactory.getPeerClientFactory().getUserPeerClient().doDelete(this.targetUser);
			// Returns the ID string that was passed in, not one read back from storage.
			return userID;
		} catch (ServerException ex) {
			// Failures inside the try, including the last-superuser refusal, are logged and
			// rewrapped with a prefix. Failures from loadTargetUser or requireAdmin happen before
			// the try and reach the caller unwrapped.
			logger.error(messages[17], ex);
			throw new ServerException(messages[16] + getMessage(ex), ex);
		}
	}

	/**
	 * Makes adminUserID an admin of accountUserID; if adminUserID is a superuser, nothing is
	 * stored. Always returns 1.
	 */
	public int addAdmin(String accountUserID, String adminUserID)
			throws ServerException {
		loadTargetUser(accountUserID);
		requireAdmin();
		User aUser = getUserByID(adminUserID);
		addUserUserPermissions(this.targetUser, aUser);
		return 1;
	}
	
	/**
	 * Always returns 1, even when no such link existed.
	 */
	public int removeAdmin(String accountUserID, String adminUserID)
			throws ServerException {
		loadTargetUser(accountUserID);
		requireAdmin();
		User aUser = getUserByID(adminUserID);
		removeUserUserPermissions(this.targetUser, aUser);
		return 1;
	}

	/**
	 * Returns the number of links deleted in which this user acts as admin.
	 */
	public int removeAllUserAdminPriveleges(String userID) throws ServerException {
		loadTargetUser(userID);
		requireAdmin();
		return removeAllAdminPermissions(this.targetUser);
	}

	public String getMyId() {
		return this.user.getUserID().toString();
	}
	public String getMe() {
		return this.user.getUserID().toString();
	}

	/**
	 * A superuser receives every user, ordered by username; anyone else receives only the users
	 * they administer. The range 0 to Integer.MAX_VALUE fetches all rows in one call. A not-found
	 * result is thrown again as OMNotFoundException, not wrapped in ServerException.
	 */
	public String[] getUserIds() throws ServerException, OMNotFoundException {
		Records<User> users = null;
		try {
			if (this.user.isSuperUser()) {
				users = PeerClientFactory.getPeerClientFactory()
						.getUserPeerClient().doGetAllOrderByUserName(0,
								Integer.MAX_VALUE);
			} else {
				users = PeerClientFactory
						.getPeerClientFactory()
						.getUserPeerClient()
						.doGetAllUsersByAdmin(this.user.getUserID(), 0,
								Integer.MAX_VALUE);
			}
			// The array size comes from users.size(), the size of the returned page, not from the
			// total count.
			String[] userIDs = new String[users.size()];
			int i = 0;
			for (User user : users) {
				userIDs[i++] = user.getUserID().toString();
			}
			return userIDs;
		} catch (OMException ex) {
			throw new ServerException(messages[25] + getMessage(ex), ex);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[26], e);
		}
	}

	public Object[] getUser(String userID) throws ServerException {
		loadTargetUser(userID);
		// Callers may read their own record without holding admin rights over it.
		if (this.user.equals(this.targetUser) == false) {
			requireAdmin();
		}
		return this.targetUser.toArray();
	}

	/**
	 * Looks the user up by name instead of through loadTargetUser, but sets targetUser the same
	 * way, so requireAdmin still works.
	 */
	public Object[] getUserByUsername(String username) throws ServerException {
		try {
			this.targetUser = PeerClientFactory.getPeerClientFactory()
					.getUserPeerClient().doGetByUsername(username);
		} catch (OMException ex) {
			throw new ServerException(messages[8] + getMessage(ex), ex);
		} catch (OMNotFoundException e) {
			throw new OMNotFoundException(messages[9], e);
		}
		if (this.user.equals(this.targetUser) == false) {
			requireAdmin();
		}
		return this.targetUser.toArray();
	}

	public String setUsername(String targetUserID, String newUsername)
			throws ServerException {
		loadTargetUser(targetUserID);
		requireAdmin();
		String oldUsername = this.targetUser.getUsername();
		// The duplicate check is skipped when the name is unchanged, because the lookup would
		// otherwise find the user itself. For example, renaming "ann" to "ann" passes, while
		// renaming "ann" to "bob" fails if "bob" exists.
		boolean isUsernameModified = !oldUsername.equals(newUsername);
		validateUsername(newUsername, isUsernameModified);
		this.targetUser.setUsername(newUsername);
		storeUser(this.targetUser);
		return oldUsername;
	}

	
	/**
	 * Users may change their own password without admin rights; the new value must still pass
	 * validatePassword.
	 */
	public String setPassword(String targetUserID, String password)
			throws ServerException {
		loadTargetUser(targetUserID);
		if (this.user.equals(this.targetUser) == false) {
			requireAdmin();
		}
		validatePassword(password);
		this.targetUser.setPassword(password);
		storeUser(this.targetUser);
		return password;
	}

	public String setEmailAddress(String targetUserID, String email)
			throws ServerException {
		loadTargetUser(targetUserID);
		if (this.user.equals(this.targetUser) == false) {
			requireAdmin();
		}
		validateEmailAddress(email);
		String oldEmail = this.targetUser.getEmailAddress();
		this.targetUser.setEmailAddress(email);
		storeUser(this.targetUser);
		return oldEmail;
	}

	public boolean setEnabled(String targetUserID, boolean isEnabled)
			throws ServerException {
		loadTargetUser(targetUserID);
		requireAdmin();
		// This setter and the ones after it return the value held before the change.
		boolean oldIsEnabled = this.targetUser.isEnabled();
		this.targetUser.setEnabled(isEnabled);
		storeUser(this.targetUser);
		return oldIsEnabled;
	}

	public boolean setIsSuperUser(String targetUserID, boolean isSuperUser)
			throws ServerException {
		loadTargetUser(targetUserID);
		requireAdmin();
		// Changing the superuser flag requires both admin rights over the target and superuser
		// status for the caller.
		if (!this.user.isSuperUser()) {
			throw new ServerException("" + this.user.getUsername()
					+ messages[6]);
		}
		boolean lastVal = this.targetUser.isSuperUser();
		this.targetUser.setIsSuperUser(isSuperUser);
		storeUser(this.targetUser);
		return lastVal;
	}
	
	public boolean setCanChangePassword(String targetUserID, boolean canChangePassword) throws ServerException {
		loadTargetUser(targetUserID);
		requireAdmin();
		// The caller must hold canChangePassword to set it on anyone, either on or off.
		if (!this.user.getCanChangePassword()) {
			throw new ServerException("" + this.user.getUsername()
					+ messages[11]);
		}
		boolean lastVal = this.targetUser.getCanChangePassword();
		this.targetUser.setCanChangePassword(canChangePassword);
		storeUser(this.targetUser);
		return lastVal;
	}
	
	public boolean setMustChangePassword(String targetUserID, boolean mustChangePassword) throws ServerException {
		loadTargetUser(targetUserID);
		requireAdmin();
		boolean lastVal = this.targetUser.getMustChangePassword();
		this.targetUser.setMustChangePassword(mustChangePassword);
		storeUser(this.targetUser);
		return lastVal;
	}
	
	public boolean setCanAddUser(String targetUserID, boolean canAddUser) throws ServerException {
		loadTargetUser(targetUserID);
		requireAdmin();
		// As with the other flag setters, the caller must hold canAddUser to change this flag on
		// another account.
		if (!this.user.getCanAddUser()) {
			throw new ServerException("" + this.user.getUsername()
					+ messages[3]);
		}
		boolean lastVal = this.targetUser.getCanAddUser();
		this.targetUser.setCanAddUser(canAddUser);
		storeUser(this.targetUser);
		return lastVal;
	}
	

	public boolean setCanAddHost(String targetUserID, boolean canAddHost) throws ServerException {
		loadTargetUser(targetUserID);
		requireAdmin();
		if (!this.user.getCanAddHost()) {
			throw new ServerException("" + this.user.getUsername()
					+ messages[10]);
		}
		boolean lastVal = this.targetUser.getCanAddHost();
		this.targetUser.setCanAddHost(canAddHost);
		storeUser(this.targetUser);
		return lastVal;
	}

	/**
	 * All persistence in this class goes through here, so every OMException from a save surfaces
	 * as ServerException with messages[28] as its prefix.
	 */
	protected void storeUser(User user) throws ServerException {
		try {
			user.save();
		} catch (OMException ex) {
			throw new ServerException(messages[28]
					+ getMessage(ex), ex);
		}
	}

	protected void addUserUserPermissions(User user, User admin)
			throws ServerException {
		if (admin.isSuperUser()) {
			// No need to do this...
			return;
		}
		// A successful lookup by (user, admin) key means the link already exists and nothing is
		// written. Only OMNotFoundException leads to creating it.
		try {
			PeerClientFactory.getPeerClientFactory()
					.getUserUserPermissionsPeerClient()
					.doGetByPK(user.getUserID(), admin.getUserID());
			// This user already has admin! Skip him.
		} catch (OMException ex) {
			throw new ServerException(messages[0]
					+ admin.getUsername() + messages[1]
					+ user.getUsername() + messages[2] + getMessage(ex), ex);
		} catch (OMNotFoundException ex) {
			new UserUserPermissions(user, admin).save();
		}
	}

	/**
	 * A missing link counts as success, so removing an admin twice is harmless.
	 */
	protected void removeUserUserPermissions(User user, User admin)
			throws ServerException {
		try {
			UserUserPermissions permissions = PeerClientFactory
					.getPeerClientFactory()
					.getUserUserPermissionsPeerClient()
					.doGetByPK(user.getUserID(), admin.getUserID());
			PeerClientFactory.getPeerClientFactory()
					.getUserUserPermissionsPeerClient()
					.doDelete(permissions);
		} catch (OMException ex) {
			throw new ServerException(messages[5]
					+ admin.getUsername() + messages[4]
					+ user.getUsername() + messages[2] + getMessage(ex), ex);
		} catch (OMNotFoundException ex) {
			// Not a big deal. Our job is to make sure he doesn't have
			// permissions

		}
	}

	protected int removeAllAdminPermissions(User admin) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getUserUserPermissionsPeerClient()
					.doDeleteAllByAdmin(admin.getUserID());
		} catch (OMException ex) {
			throw new ServerException(messages[12]
					+ admin.getUsername() + messages[2] + getMessage(ex), ex);
		}
	}

	/**
	 * This deletes links where the user is on either side, so a deleted account leaves no record
	 * of it as a managed user or as an admin.
	 */
	protected int removeAllUserUserPermissions(User user) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getUserUserPermissionsPeerClient()
					.doDeleteAllByUserOrAdmin(user.getUserID());
		} catch (OMException ex) {
			throw new ServerException(messages[21]
					+ user.getUsername() + messages[2] + getMessage(ex), ex);
		}
	}

	
	protected int removeAllUserHostPermissions(User user) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getUserHostPermissionsPeerClient().doDeleteAllByUser(user.getUserID());
		} catch (OMException ex) {
			throw new ServerException(messages[24]
					+ user.getUsername() + messages[2] + getMessage(ex), ex);
		}
	}
	
	protected int removeAllUserVolumePermissions(User user) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getUserVolumePermissionsPeerClient().doDeleteAllByUser(user.getUserID());
		} catch (OMException ex) {
			throw new ServerException(messages[7]
					+ user.getUsername() + messages[2] + getMessage(ex), ex);
		}
	}
	
	/**
	 * Lengths from 2 to 50 inclusive are accepted. A one-letter name fails on length before any
	 * database lookup; the duplicate lookup runs only when requested.
	 */
	protected void validateUsername(String username, boolean isDuplicateCheckRequired) throws ServerException {
		if (username.length() >= 2 && username.length() <= 50) {
			if (isDuplicateCheckRequired && isDuplicateUsername(username)) {
				throw new ServerException(messages[14]);
			}
		} else {
			throw new ServerException(messages[13]);
		}
	}
	
	/**
	 * A record found under this name means the name is taken. Only OMNotFoundException means the
	 * name is free.
	 */
	protected boolean isDuplicateUsername(String username) throws ServerException {
		try {
			PeerClientFactory.getPeerClientFactory()
					.getUserPeerClient().doGetByUsername(username);
			return true;
		} catch (OMException ex1) {
			throw new ServerException(messages[20] + getMessage(ex1));
		} catch (OMNotFoundException ex2) {
			return false;
		}
	}
	
	/**
	 * Accepts 6 to 50 characters, so a 5-character value is rejected and a 6-character one passes.
	 */
	protected void validatePassword(String password) throws ServerException {
		if (password.length() >= 6 && password.length() <= 50) {
			// Ok
		} else {
			throw new ServerException(messages[19]);
		}
	}

	protected void validateEmailAddress(String emailAddress) throws ServerException {
		// A blank or whitespace-only address is accepted and stored as given. The length check
		// below counts untrimmed characters, so " a " counts as 3 and passes.
		if (emailAddress.trim().length() == 0)  {			
			return;
		}
		if (emailAddress.length() >= 3 && emailAddress.length() <= 255) {
			// OK
		} else {
			throw new ServerException(messages[22]);
		}
	}
	
	/**
	 * Admin rights are decided by User.canAdminUser. targetUser must already be loaded, or the
	 * check runs against a stale or unset target.
	 */
	protected void requireAdmin() throws ServerException {
		if (!this.user.canAdminUser(this.targetUser)) {
			throw new ServerException("" + this.user.getUsername()
					+ messages[23] + this.targetUser.getUsername() + "");
		}
		
	}
	
	/**
	 * Only the caller's own flag is checked; no target user is involved.
	 */
	protected void requireCanAddUser() throws ServerException {
		if (!this.user.getCanAddUser()) {
			throw new ServerException("" + this.user.getUsername()
					+ messages[27]);
		}
	}

	/**
	 * Methods read entries by fixed index, up to 28, so the encoded table must keep its order and
	 * size.
	 */
	private static final String[] messages;

	// Message texts are stored XOR-encoded and decoded once when the class loads.
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			messages[i] = decode(encoded[i]);
		}
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each character is XORed with the key for its position, so applying the same step
			// twice restores the input.
			chars[i] = (char) (chars[i] ^ keyAt(i));
		}
		// Interning lets decoded texts that are equal share one String instance.
		return new String(chars).intern();
	}

	private static int keyAt(int index) {
		// The key repeats every five positions. Index 7 gives 7 % 5 = 2 and uses the same value as
		// index 2.
		switch (index % 5) {
			case 0:
				return 2;
			case 1:
				return 114;
			case 2:
				return 59;
			case 3:
				return 2;
			default:
				return 35;
		}
	}
}
