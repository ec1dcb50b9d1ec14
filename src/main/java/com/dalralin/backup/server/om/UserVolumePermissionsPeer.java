package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UserVolumePermissionsPeer extends Peer {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger
			.getLogger(UserVolumePermissionsPeer.class.getName());

	// Table Name
	protected static String TABLE_NAME;

	// Columns in the database
	protected static String USER_ID_MOST_COL;
	protected static String USER_ID_LEAST_COL;
	protected static String VOLUME_ID_MOST_COL;
	protected static String VOLUME_ID_LEAST_COL;

	// Columns in the database, prefixed with the table name
	protected static String USER_ID_MOST;
	protected static String USER_ID_LEAST;
	protected static String VOLUME_ID_MOST;
	protected static String VOLUME_ID_LEAST;

	protected static int numColumns;
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_BY_USER_ID_STATEMENT;
	protected static String SELECT_ALL_BY_VOLUME_ID_STATEMENT;
	protected static String SELECT_BY_USER_VOLUME_STATEMENT;
	protected static String DELETE_ALL_BY_USER_ID_STATEMENT;
	protected static String DELETE_ALL_BY_VOLUME_ID_STATEMENT;

	private static final String[] decodedStrings;
	static {
		String[] x;
		x = new String[28];
		x[0] = decodeToString(decodeToChars(""));
		x[1] = decodeToString(decodeToChars(""));
		x[2] = decodeToString(decodeToChars(""));
		x[3] = decodeToString(decodeToChars(""));
		x[4] = decodeToString(decodeToChars(""));
		x[5] = decodeToString(decodeToChars(""));
		x[6] = decodeToString(decodeToChars(""));
		x[7] = decodeToString(decodeToChars(""));
		x[8] = decodeToString(decodeToChars(""));
		x[9] = decodeToString(decodeToChars(""));
		x[10] = decodeToString(decodeToChars(""));
		x[11] = decodeToString(decodeToChars(""));
		x[12] = decodeToString(decodeToChars(""));
		x[13] = decodeToString(decodeToChars(""));
		x[14] = decodeToString(decodeToChars(""));
		x[15] = decodeToString(decodeToChars(""));
		x[16] = decodeToString(decodeToChars(""));
		x[17] = decodeToString(decodeToChars(""));
		x[18] = decodeToString(decodeToChars(""));
		x[19] = decodeToString(decodeToChars(""));
		x[20] = decodeToString(decodeToChars(""));
		x[21] = decodeToString(decodeToChars(""));
		x[22] = decodeToString(decodeToChars(""));
		x[23] = decodeToString(decodeToChars(""));
		x[24] = decodeToString(decodeToChars(""));
		x[25] = decodeToString(decodeToChars(""));
		x[26] = decodeToString(decodeToChars(""));
		x[27] = decodeToString(decodeToChars(""));
		decodedStrings = x;
	}

	static {

		TABLE_NAME = decodeToString(decodeToChars(""));
		USER_ID_MOST_COL = decodeToString(decodeToChars(""));
		USER_ID_LEAST_COL = decodeToString(decodeToChars(""));
		VOLUME_ID_MOST_COL = decodeToString(decodeToChars(""));
		VOLUME_ID_LEAST_COL = decodeToString(decodeToChars(""));

		USER_ID_MOST = TABLE_NAME + "" + USER_ID_MOST_COL;
		USER_ID_LEAST = TABLE_NAME + "" + USER_ID_LEAST_COL;
		VOLUME_ID_MOST = TABLE_NAME + "" + VOLUME_ID_MOST_COL;
		VOLUME_ID_LEAST = TABLE_NAME + "" + VOLUME_ID_LEAST_COL;

		numColumns = 0;

		COLUMNS = null;

		WHERE_CLAUSE = null;

		SELECT_PK_WHERE_CLAUSE = null;

		INSERT_STATEMENT = null;

		UPDATE_STATEMENT = null;

		DELETE_STATEMENT = null;

		SELECT_STATEMENT = null;

		SELECT_PK_STATEMENT = null;

		SELECT_ALL_BY_USER_ID_STATEMENT = null;

		SELECT_ALL_BY_VOLUME_ID_STATEMENT = null;

		SELECT_BY_USER_VOLUME_STATEMENT = null;

		DELETE_ALL_BY_USER_ID_STATEMENT = null;

		DELETE_ALL_BY_VOLUME_ID_STATEMENT = null;

		setup();
	}

	protected static void setup() {

		UserVolumePermissionsPeer aPeer = null;
		aPeer = new UserVolumePermissionsPeer();

		COLUMNS = new String[numColumns];

		WHERE_CLAUSE = initWhereClause();

		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

		UPDATE_STATEMENT = initUpdateStatement(aPeer);

		DELETE_STATEMENT = initDeleteStatement(aPeer);

		SELECT_STATEMENT = (decodedStrings[21] + TABLE_NAME + "");

		INSERT_STATEMENT = (decodedStrings[26] + TABLE_NAME + decodedStrings[23] + ""
				+ USER_ID_MOST + decodedStrings[25] + USER_ID_LEAST + decodedStrings[25]
				+ VOLUME_ID_MOST + decodedStrings[25] + VOLUME_ID_LEAST
				+ decodedStrings[27]);

		SELECT_PK_STATEMENT = initSelectPKStatement(aPeer);

		StringBuffer sb = null;

		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(decodedStrings[20]);
		sb.append(decodedStrings[23] + USER_ID_MOST + decodedStrings[6]);
		sb.append(decodedStrings[24] + USER_ID_LEAST + decodedStrings[6]);
		sb.append(decodedStrings[19]);

		SELECT_ALL_BY_USER_ID_STATEMENT = sb.toString();

		sb = null;

		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(decodedStrings[20]);
		sb.append(decodedStrings[23] + VOLUME_ID_MOST + decodedStrings[6]);
		sb.append(decodedStrings[24] + VOLUME_ID_LEAST + decodedStrings[6]);
		sb.append(decodedStrings[19]);

		SELECT_ALL_BY_VOLUME_ID_STATEMENT = sb.toString();

		sb = null;

		sb = new StringBuffer(decodedStrings[22]);
		sb.append(TABLE_NAME);
		sb.append(decodedStrings[20]);
		sb.append(decodedStrings[23] + USER_ID_MOST + decodedStrings[6]);
		sb.append(decodedStrings[24] + USER_ID_LEAST + decodedStrings[6]);
		sb.append(decodedStrings[19]);

		DELETE_ALL_BY_USER_ID_STATEMENT = sb.toString();

		sb = null;

		sb = new StringBuffer(decodedStrings[22]);
		sb.append(TABLE_NAME);
		sb.append(decodedStrings[20]);
		sb.append(decodedStrings[23] + VOLUME_ID_MOST + decodedStrings[6]);
		sb.append(decodedStrings[24] + VOLUME_ID_LEAST + decodedStrings[6]);
		sb.append(decodedStrings[19]);

		DELETE_ALL_BY_VOLUME_ID_STATEMENT = sb.toString();

	}

	protected static String initSelectPKWhereClause() {

		StringBuffer sb = new StringBuffer(decodedStrings[5]);
		sb.append(USER_ID_MOST + decodedStrings[7] + USER_ID_LEAST + decodedStrings[7]
				+ VOLUME_ID_MOST + decodedStrings[7] + VOLUME_ID_LEAST + decodedStrings[6]);
		sb.append("");
		return sb.toString();
	}

	protected static String initWhereClause() {

		StringBuffer sb = new StringBuffer(decodedStrings[5]);
		sb.append(USER_ID_MOST + decodedStrings[7] + USER_ID_LEAST + decodedStrings[7]
				+ VOLUME_ID_MOST + decodedStrings[7] + VOLUME_ID_LEAST + decodedStrings[17]);
		return sb.toString();
	}

	@Override
	protected BaseObject newObject() {
		UserVolumePermissions userPerm = new UserVolumePermissions(null, null);
		return userPerm;
	}

	/**
	 * Get a collection of all UserVolumePermissions from the database for a
	 * given Volume.
	 * 
	 * @param aVolume
	 *            Get all settings for this volume
	 * @param start
	 *            Return from this position in the Records collection
	 * @param count
	 *            Maximum amount of records to search for
	 * @return Records in the collection
	 * @exception OMException
	 *                Error creating the collection
	 * @exception OMNotFoundException
	 *                No results
	 */
	public static Records doGetByVolume(Volume aVolume, int start, int count)
			throws OMException, OMNotFoundException {

		return (UserVolumePermissionsPeer.doGetByVolume(aVolume.getVolumeID(), start, count));
	}

	/**
	 * Get a collection of all UserVolumePermissions from the database for a
	 * given Volume id.
	 * 
	 * @param aVolumeID
	 *            Get all settings for this volume id
	 * @param start
	 *            Return from this position in the Records collection
	 * @param count
	 *            Maximum amount of records to search for
	 * @return Records in the collection
	 * @exception OMException
	 *                Error creating the collection
	 * @exception OMNotFoundException
	 *                No results
	 */
	public static Records doGetByVolume(UUID aVolumeID, int start, int count)
			throws OMException, OMNotFoundException {

		Connection myConn = null;
		Records results = null;

		try {
			myConn = DataEngine.getEmbeddedConnection();
			results = UserVolumePermissionsPeer.doGetByVolume(aVolumeID, myConn,
					start, count);

		}
		catch (SQLException e) {

			throw (new OMException(decodedStrings[0], e));

		}
		finally {
			closeConnection(myConn);
		}

		return (results);
	}

	/**
	 * Get a collection of all UserVolumePermissions from the database for a
	 * given Volume id.
	 * 
	 * @param aVolumeID
	 *            Get all settings for this volume id
	 * @param myConn
	 *            The database connection to query on
	 * @param start
	 *            Return from this position in the Records collection
	 * @param count
	 *            Maximum amount of records to search for
	 * @return Records in the collection
	 * @exception OMException
	 *                Error creating the collection
	 * @exception OMNotFoundException
	 *                No results
	 */
	public static Records doGetByVolume(UUID aVolumeID, Connection myConn,
			int start, int count) throws OMException, OMNotFoundException {

		PreparedStatement myStmt = null;
		Records results = null;

		try {

			// Prepare a statement to query by volume ID
			myStmt = Peer.prepareSelectStatement(myConn,
					SELECT_ALL_BY_VOLUME_ID_STATEMENT);

			// VOLUME_ID:
			myStmt.setLong(1, aVolumeID.getMostSignificantBits());
			myStmt.setLong(2, aVolumeID.getLeastSignificantBits());

			UserVolumePermissionsPeer aPeer = new UserVolumePermissionsPeer();

			results = _doMultipleSelect(aPeer, myStmt, start, count);

		}
		catch (SQLException e) {

			throw (new OMException(decodedStrings[2], e));

		}
		finally {
			closePreparedStmt(myStmt);
		}

		return (results);
	}

	/**
	 * Get a collection of all UserVolumePermissions from the database for a
	 * given User.
	 * 
	 * @param aUser
	 *            Get all permissions for this user
	 * @param start
	 *            Return from this position in the Records collection
	 * @param count
	 *            Maximum amount of records to search for
	 * @return Records in the collection
	 * @exception OMException
	 *                Error creating the collection
	 * @exception OMNotFoundException
	 *                No results
	 */
	public static Records doGetByUser(User aUser, int start, int count)
			throws OMException, OMNotFoundException {

		return (doGetByUser(aUser.getUserID(), start, count));
	}

	/**
	 * Get a collection of all UserVolumePermissions from the database for a
	 * given User id.
	 * 
	 * @param aUserID
	 *            Get all permissions for this user id
	 * @param start
	 *            Return from this position in the Records collection
	 * @param count
	 *            Maximum amount of records to search for
	 * @return Records in the collection
	 * @exception OMException
	 *                Error creating the collection
	 * @exception OMNotFoundException
	 *                No results
	 */
	public static Records doGetByUser(UUID aUserID, int start, int count)
			throws OMException, OMNotFoundException {

		Connection myConn = null;
		Records results = null;

		try {
			myConn = DataEngine.getEmbeddedConnection();
			results = doGetByUser(aUserID, myConn, start, count);

		}
		catch (SQLException e) {

			throw (new OMException(decodedStrings[0], e));

		}
		finally {
			closeConnection(myConn);
		}

		return (results);
	}

	/**
	 * Get a collection of all UserVolumePermissions from the database for a
	 * given User id.
	 * 
	 * @param aUserID
	 *            Get all permissions for this user id
	 * @param myConn
	 *            The database connection to query on
	 * @param start
	 *            Return from this position in the Records collection
	 * @param count
	 *            Maximum amount of records to search for
	 * @return Records in the collection
	 * @exception OMException
	 *                Error creating the collection
	 * @exception OMNotFoundException
	 *                No results
	 */
	public static Records doGetByUser(UUID aUserID, Connection myConn,
			int start, int count) throws OMException, OMNotFoundException {

		PreparedStatement myStmt = null;
		Records results = null;

		try {

			// Prepare a statement to query by user ID
			myStmt = Peer.prepareSelectStatement(myConn,
					SELECT_ALL_BY_USER_ID_STATEMENT);

			// USER_ID:
			myStmt.setLong(1, aUserID.getMostSignificantBits());
			myStmt.setLong(2, aUserID.getLeastSignificantBits());

			UserVolumePermissionsPeer aPeer = new UserVolumePermissionsPeer();

			results = _doMultipleSelect(aPeer, myStmt, start, count);

		}
		catch (SQLException e) {

			throw (new OMException(decodedStrings[1], e));

		}
		finally {
			closePreparedStmt(myStmt);
		}

		return (results);
	}

	/**
	 * Get a specified UserVolumePermission from the database.
	 * 
	 * @param aUser
	 *            Get the permissions for this user
	 * @param aVolume
	 *            Get the permissions for this volume
	 * @return UserVolumePermission from the db
	 * @exception OMException
	 *                Error creating the object from the db
	 * @exception OMNotFoundException
	 *                Object not in db
	 */
	public static UserVolumePermissions doGetByUserVolume(User aUser,
			Volume aVolume) throws OMException, OMNotFoundException {

		return (UserVolumePermissionsPeer.doGetByPK(aUser.getUserID(), aVolume
				.getVolumeID()));
	}

	/**
	 * Get a specified UserVolumePermissions from the database.
	 * 
	 * @param aUserID
	 *            Get the permissions by this user ID
	 * @param aVolumeID
	 *            Get the permissions for this volume ID
	 * @return UserVolumePermissions from the db
	 * @exception OMException
	 *                Error creating the object from the db
	 * @exception OMNotFoundException
	 *                Object not in db
	 */
	public static UserVolumePermissions doGetByPK(UUID aUserID, UUID aVolumeID)
			throws OMException, OMNotFoundException {

		Connection myConn = null;
		UserVolumePermissions results = null;

		try {
			myConn = DataEngine.getEmbeddedConnection();
			results = doGetByPK(aUserID, aVolumeID, myConn);

		}
		catch (SQLException e) {

			String tmp;

			tmp = decodedStrings[0];

			throw (new OMException(tmp, e));

		}
		finally {
			closeConnection(myConn);
		}

		return (results);
	}

	/**
	 * Get a specified UserVolumePermissions from the database.
	 * 
	 * @param aUserID
	 *            Get the permissions by this user ID
	 * @param aVolumeID
	 *            Get the permissions for this volume ID
	 * @param myConn
	 *            The database connection to query on.
	 * @return UserVolumePermissions from the db
	 * @exception OMException
	 *                Error creating the object from the db
	 * @exception OMNotFoundException
	 *                Object not in db
	 */
	public static UserVolumePermissions doGetByPK(UUID aUserID,
			UUID aVolumeID, Connection myConn) throws OMException,
			OMNotFoundException {

		PreparedStatement myStmt = null;
		UserVolumePermissions results = null;

		try {

			// Prepare a statement to query based on the Primary Key in the
			// database
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[10] + SELECT_PK_STATEMENT);
			}
			myStmt = Peer.prepareSelectStatement(myConn, SELECT_PK_STATEMENT);
			results = doGetByPKPS(aUserID, aVolumeID, myStmt);

		}
		catch (SQLException e) {

			throw (new OMException(decodedStrings[9], e));

		}
		finally {
			closePreparedStmt(myStmt);
		}

		return (results);
	}

	/**
	 * Get a specified UserVolumePermissions from the database.
	 * 
	 * @param aUserID
	 *            Get the permissions by this user ID
	 * @param aVolumeID
	 *            Get the permissions for this volume ID
	 * @param myStmt
	 *            The prepared statement used to query with.
	 * @return UserVolumePermissions from the db
	 * @exception OMException
	 *                Error creating the object from the db
	 * @exception OMNotFoundException
	 *                Object not in db
	 */
	private static UserVolumePermissions doGetByPKPS(UUID aUserID, UUID aVolumeID,
			PreparedStatement myStmt) throws OMException, OMNotFoundException {

		UserVolumePermissions results = new UserVolumePermissions(
				new User(aUserID), new Volume(aVolumeID));

		String tmp;
		tmp = decodedStrings[12];

		if (logger.isDebugEnabled()) {
			logger.debug(tmp + aUserID.toString() + decodedStrings[11] + aVolumeID.toString() + "");
		}

		try {

			results.getPeer().psSetPK(results, myStmt);

			_doSelect(results, myStmt);

		}
		catch (SQLException e) {

			throw (new OMException(decodedStrings[13], e));
		}

		return (results);
	}

	/**
	 * This method will delete all settings for a given VolumeID.
	 * 
	 * @param aVolumeID
	 *            Delete all user settings for this volume ID
	 * @return int Number of rows deleted from the database
	 * @exception OMException
	 *                Error deleting rows from the database
	 */
	public static int doDeleteAllByVolume(UUID aVolumeID)
			throws OMException {

		Connection conn = null;
		int rowsDeleted = 0;

		try {
			// Worker method takes care of the SQLExceptions
			conn = DataEngine.getEmbeddedConnection();
			rowsDeleted = doDeleteAllByVolume(aVolumeID, conn);

		}
		catch (SQLException te) {

			throw (new OMException(decodedStrings[8], te));

		}
		finally {
			commitAndCloseConnection(conn);
		}

		return (rowsDeleted);
	}

	/**
	 * This method will delete all settings for a given VolumeID.
	 * 
	 * @param aVolumeID
	 *            Delete all user settings for this volume ID
	 * @param conn
	 *            The database connection to query on.
	 * @return int Number of rows deleted from the database
	 * @exception OMException
	 *                Error deleting rows from the database
	 */
	public static int doDeleteAllByVolume(UUID aVolumeID,
			Connection conn) throws OMException {

		PreparedStatement myStmt = null;
		int rowsDeleted = 0;

		try {

			// Prepare an SQL 'delete' statement.
			myStmt = Peer.prepareSelectStatement(conn,
					DELETE_ALL_BY_VOLUME_ID_STATEMENT);

			// VOLUME_ID:
			myStmt.setLong(1, aVolumeID.getMostSignificantBits());
			myStmt.setLong(2, aVolumeID.getLeastSignificantBits());

			// Complete the query, and get the results back.
			rowsDeleted = myStmt.executeUpdate();

		}
		catch (SQLException e) {
			throw (new OMException(decodedStrings[18], e));

		}
		finally {
			closePreparedStmt(myStmt);
		}

		return (rowsDeleted);
	}

	/**
	 * This method will delete all Volume Permissions for a given User ID.
	 * 
	 * @param aUserID
	 *            Delete all volume settings for this user ID
	 * @return int Number of rows deleted from the database
	 * @exception OMException
	 *                Error deleting rows from the database
	 */
	public static int doDeleteAllByUser(UUID aUserID)
			throws OMException {

		Connection conn = null;
		int rowsDeleted = 0;

		try {
			// Worker method takes care of the SQLExceptions
			conn = DataEngine.getEmbeddedConnection();
			rowsDeleted = doDeleteAllByUser(aUserID, conn);

		}
		catch (SQLException te) {

			throw (new OMException(decodedStrings[14], te));

		}
		finally {
			commitAndCloseConnection(conn);
		}

		return (rowsDeleted);
	}

	/**
	 * This method will delete all Volume Permissions for a given User ID.
	 * 
	 * @param aUserID
	 *            Delete all volume settings for this user ID
	 * @param conn
	 *            The database connection to query on
	 * @return int Number of rows deleted from the database
	 * @exception OMException
	 *                Error deleting rows from the database
	 */
	public static int doDeleteAllByUser(UUID aUserID, Connection conn)
			throws OMException {

		PreparedStatement myStmt = null;
		int rowsDeleted = 0;

		try {

			// Prepare an SQL 'delete' statement.
			myStmt = Peer.prepareSelectStatement(conn,
					DELETE_ALL_BY_USER_ID_STATEMENT);

			// USER_ID:
			myStmt.setLong(1, aUserID.getMostSignificantBits());
			myStmt.setLong(2, aUserID.getLeastSignificantBits());

			// Complete the query, and get the results back.
			rowsDeleted = myStmt.executeUpdate();

		}
		catch (SQLException e) {
			throw (new OMException(decodedStrings[3], e));

		}
		finally {
			closePreparedStmt(myStmt);
		}

		return (rowsDeleted);

	}

	/**
	 * Takes in an Object, and converts it into it's component fields so that it
	 * can be saved in the database.
	 * 
	 * @param aUserVolumePermission
	 * @param myStmt
	 * @exception SQLException
	 */
	@Override
	protected void obj2Statement(BaseObject aUserVolumePermission,
			PreparedStatement myStmt) throws SQLException {

		BaseUserVolumePermissions aVol = (BaseUserVolumePermissions) aUserVolumePermission;

		myStmt.setLong(1, aVol.getUser().getUserID().getMostSignificantBits());
		myStmt.setLong(2, aVol.getUser().getUserID().getLeastSignificantBits());
		myStmt.setLong(3, aVol.getVolume().getVolumeID().getMostSignificantBits());
		myStmt.setLong(4, aVol.getVolume().getVolumeID().getLeastSignificantBits());

	}

	/*
	 * Handle setting up the object from the database - fill the fields with the
	 * data from the db.
	 */
	@Override
	protected void rs2Obj(BaseObject aUserVolumePermission, ResultSet rs)
			throws OMException, SQLException {

		UUID userID;
		UUID volumeID;
		BaseUserVolumePermissions aVol = (BaseUserVolumePermissions) aUserVolumePermission;
		User aUser = new User(new UUID());
		Volume aVolume = new Volume(new UUID());

		// First get the user
		long uIDMost = rs.getLong(USER_ID_MOST_COL);
		long uIDLeast = rs.getLong(USER_ID_LEAST_COL);
		userID = new UUID(uIDMost, uIDLeast);

		try {
			aUser = UserPeer.doGetByPK(userID);
		}
		catch (OMNotFoundException e) {
			throw (new OMException(decodedStrings[16], e));
		}

		aVol.setUser(aUser);

		// Now get the Volume
		long vIDMost = rs.getLong(VOLUME_ID_MOST_COL);
		long vIDLeast = rs.getLong(VOLUME_ID_LEAST_COL);
		volumeID = new UUID(vIDMost, vIDLeast);

		try {
			aVolume = VolumePeer.doGetByPK(volumeID);
		}
		catch (OMNotFoundException e) {
			throw (new OMException(decodedStrings[15], e));
		}

		aVol.setVolume(aVolume);

		// this object has just been created/refreshed.
		markObjectSaved(aUserVolumePermission);
	}

	/*
	 * Take aUserVolumePermission Object, get the Primary Key (which is here the
	 * Volume Permissions' Volume ID AND User ID), and put that info in the
	 * statement
	 */
	@Override
	protected void psSetPK(BaseObject aUserVolumePermission,
			PreparedStatement myStmt) throws SQLException {
		BaseUserVolumePermissions aVol = (BaseUserVolumePermissions) aUserVolumePermission;

		myStmt.setLong(1, aVol.getUser().getUserID().getMostSignificantBits());
		myStmt.setLong(2, aVol.getUser().getUserID().getLeastSignificantBits());
		myStmt.setLong(3, aVol.getVolume().getVolumeID().getMostSignificantBits());
		myStmt.setLong(4, aVol.getVolume().getVolumeID().getLeastSignificantBits());
	}

	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}

	@Override
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}

	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}

	@Override
	protected int getNumColumns() {
		return numColumns;
	}

	@Override
	protected String getPRIMARYKEY() {
		return PRIMARYKEY;
	}

	@Override
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}

	@Override
	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}

	@Override
	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}

	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	@Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}

	@Override
	protected void _doInsertPS(BaseObject aUserVolumePermission,
			PreparedStatement myStmt) throws OMException {

		BaseUserVolumePermissions aVol = (BaseUserVolumePermissions) aUserVolumePermission;

		try {

			obj2Statement(aVol, myStmt);
			myStmt.executeUpdate();

		}
		catch (SQLException se) {

			throw (new OMException(decodedStrings[4], se));
		}

		// Set saved state in the object, so it's not inserted again.
		markObjectSaved(aUserVolumePermission);
		return;
	}

	// First stage of string decoding: a single-character string gets its only
	// character masked.
	private static char[] decodeToChars(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x5f;
		}
		return chars;
	}

	// Second stage of string decoding: each character is XORed with a key that
	// repeats every five positions.
	private static String decodeToString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 73;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 42;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 95;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
