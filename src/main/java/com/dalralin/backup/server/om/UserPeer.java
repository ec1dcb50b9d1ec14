package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * This class represents the object/relational mapping
 * between <b>Users</b> and <code>User</code>.
 * This class is responsible for all database interaction and insures
 * that all PreparedStatements and Connections it opens are closed.
 * 
 * The UserPeer class is very similar to the User class,
 * the major difference being the explicit handling
 * of database connectivity and object persistence.
 */
public class UserPeer extends Peer
{
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger(  UserPeer.class.getName() );
	
	//************************* TABLE NAME *************************
	
	protected static  String TABLE_NAME = decodeToString( decodeToChars( "" ) );
	
	//************************* TABLE COLUMN NAMES *************************
	
	protected static  String USER_ID_MOST_COL = decodeToString( decodeToChars( "" ) );
	protected static  String USER_ID_LEAST_COL = decodeToString( decodeToChars( "" ) );
	protected static  String USERNAME_COL = decodeToString( decodeToChars( "" ) );
	protected static  String EMAIL_ADDRESS_COL = decodeToString( decodeToChars( "" ) );
	protected static  String PASSWORD_COL = decodeToString( decodeToChars( "" ) );
	protected static  String FLAGS_COL = decodeToString( decodeToChars( "" ) );
	
	
	//************************* FULL TABLE COLUMN NAMES *************************
	
	protected static  String USER_ID_MOST = TABLE_NAME+""+USER_ID_MOST_COL;
	protected static  String USER_ID_LEAST = TABLE_NAME+""+USER_ID_LEAST_COL;
	protected static  String USERNAME = TABLE_NAME+""+USERNAME_COL;
	protected static  String EMAIL_ADDRESS = TABLE_NAME+""+EMAIL_ADDRESS_COL;
	protected static  String PASSWORD = TABLE_NAME+""+PASSWORD_COL;
	protected static  String FLAGS = TABLE_NAME+""+FLAGS_COL;
	
	protected static int numColumns =4;
	
	
	protected static String[] COLUMNS = null;
	
	/** Where Clause */
	protected static String WHERE_CLAUSE = null;
	
	/** SELECT WHERE Primary Key clause */
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	
	/** INSERT Statement*/
	protected static String INSERT_STATEMENT = null;
	
	/**UPDATE Statement*/	
	protected static String UPDATE_STATEMENT = null;
	
	/** DELETE Statement*/
	protected static String DELETE_STATEMENT = null;
	
	/** General Select Statement */
	protected static String SELECT_STATEMENT = null;

	/** Select By Primary Key (PK) Statement */
	protected static String SELECT_PK_STATEMENT = null;
	
	/** SELECT ALL Users Assigned To a Volume statement */
	protected static String SELECT_ALL_BY_VOLUME_STATEMENT = null;
	
	/** SELECT ALL Users With host permission statement */
	protected static String SELECT_ALL_BY_HOST_STATEMENT = null;
	
	/** SELECT ALL Users Assigned To Administrator statement */
	protected static String SELECT_ALL_USERS_BY_ADMIN_STATEMENT = null;
	
	/** SELECT ALL Administrators Assigned To User statement */
	protected static String SELECT_ALL_ADMINS_BY_USER_STATEMENT = null;
	
	/** SELECT ALL Users By Flags  statement */
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT = null;
	
	/** SELECT User by Username */
	protected static String SELECT_USERNAME_STATEMENT = decodeToString( decodeToChars( "" ) ) + TABLE_NAME
		+ decodeToString( decodeToChars( "" ) ) + USERNAME + decodeToString( decodeToChars( "" ) );
	
	/**SEARCH BY User Name Statement */
	protected static String SEARCH_BY_USER_NAME_STATEMENT = decodeToString( decodeToChars( "" ) ) + TABLE_NAME
		+ decodeToString( decodeToChars( "" ) ) + USERNAME + decodeToString( decodeToChars( "" ) );
	
	/**SELECT ALL Order by Name Statement */
	protected static String SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT = null;
	
	/** Set User Flags Statement */
	protected static String SET_USER_FLAGS_STATEMENT = null;
	
	/** Unset User Flags Statement */
	protected static String UNSET_USER_FLAGS_STATEMENT = null;
	
	/**Optimized User Select Statement */
	protected static String OPTIMIZED_FILTER_SELECT_STATEMENT = null;
	

	/** PreparedStatement select operation for Primary Key lookup */
	private static User doGetByPKPS( UUID userID, PreparedStatement ps ) throws OMException, OMNotFoundException
	{
		User u = new User( userID );
		doGetByPKPS( u, ps );
		return u;
	}
	
	/** PreparedStatement select operation for Primary Key lookup */
	private static BaseUser doGetByPKPS( BaseUser user, PreparedStatement ps ) throws OMException, OMNotFoundException
	{
		if( user.getUserID() == null )
			throw new OMException(decodedStrings[6]);

		if( logger.isDebugEnabled() )
		{
			logger.debug(decodedStrings[5]+user.getUserID().toString());
		}
		try
		{
			ps.setLong(1,user.getUserID().getMostSignificantBits() );
			ps.setLong(2, user.getUserID().getLeastSignificantBits());

			_doSelect( user, ps );
		}
		catch( SQLException sqle )
		{
			throw new OMException( decodedStrings[4], sqle);
		}
		
		return user;
	}
	/**
	 * Builds the column list and the SQL statements used by this Peer.
	 */
	protected static void setup()
	{
		Object writeMethod  = null;
		UserPeer mp = new UserPeer();
		
		COLUMNS = new String[numColumns];
		COLUMNS[0] = USERNAME;
		COLUMNS[1] = EMAIL_ADDRESS;
		COLUMNS[2] = PASSWORD;
		COLUMNS[3] = FLAGS;
		
		WHERE_CLAUSE = initWhereClause();
		
		SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;

		//UPDATE Statement
		UPDATE_STATEMENT = decodedStrings[33] + TABLE_NAME + decodedStrings[45] + 
		USERNAME + decodedStrings[29]+
		EMAIL_ADDRESS + decodedStrings[28]+
		PASSWORD + decodedStrings[28]+
		FLAGS + decodedStrings[40]+
		WHERE_CLAUSE;

		DELETE_STATEMENT = initDeleteStatement(mp);
		
		SELECT_STATEMENT = initSelectStatement(mp);
		
		//INSERT Statement
		INSERT_STATEMENT = decodedStrings[35] +
		TABLE_NAME + decodedStrings[23] +
		USERNAME + decodedStrings[24] +
		EMAIL_ADDRESS + decodedStrings[24] +
		PASSWORD + decodedStrings[24] +
		FLAGS + decodedStrings[24] +
		USER_ID_MOST + decodedStrings[24] +
		USER_ID_LEAST +
		decodedStrings[21]+ decodedStrings[25] +
		decodedStrings[38] + decodedStrings[31];
		
		SELECT_PK_STATEMENT = initSelectPKStatement( mp );
		
		/* ==========================
		 * Create the SELECT_ALL_BY_VOLUME_STATEMENT String
		 */
		StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(decodedStrings[46]);
		sb.append(UserVolumePermissionsPeer.TABLE_NAME);
		sb.append(" ");
		sb.append(decodedStrings[9]);
		
		//Volume ID columns
		sb.append(UserVolumePermissionsPeer.VOLUME_ID_MOST);
		sb.append(decodedStrings[8]);
		sb.append(UserVolumePermissionsPeer.VOLUME_ID_LEAST);
		sb.append(decodedStrings[40]);
		
		//User ID columns
		sb.append(decodedStrings[44]);
		sb.append(UserVolumePermissionsPeer.USER_ID_MOST);
		sb.append(decodedStrings[34]);
		sb.append(USER_ID_MOST);
		sb.append(decodedStrings[44]);
		sb.append(UserVolumePermissionsPeer.USER_ID_LEAST);
		sb.append(decodedStrings[34]);
		sb.append(USER_ID_LEAST);
		
		sb.append(decodedStrings[32]);
		sb.append(USERNAME+"");
		
		//Set Static Variable to String from StringBuffer
		SELECT_ALL_BY_VOLUME_STATEMENT = sb.toString();
		
		/* ==========================
		 * Create the SELECT_ALL_BY_HOST_STATEMENT String
		 */
		StringBuffer sb1 = new StringBuffer(SELECT_STATEMENT);
		sb1.append(decodedStrings[46]);
		sb1.append(UserHostPermissionsPeer.TABLE_NAME);
		sb1.append(" ");
		sb1.append(decodedStrings[9]);
		
		//Host ID columns
		sb1.append(UserHostPermissionsPeer.HOST_ID_MOST);
		sb1.append(decodedStrings[8]);
		sb1.append(UserHostPermissionsPeer.HOST_ID_LEAST);
		sb1.append(decodedStrings[40]);
		
		//User ID columns
		sb1.append(decodedStrings[44]);
		sb1.append(UserHostPermissionsPeer.USER_ID_MOST);
		sb1.append(decodedStrings[34]);
		sb1.append(USER_ID_MOST);
		sb1.append(decodedStrings[44]);
		sb1.append(UserHostPermissionsPeer.USER_ID_LEAST);
		sb1.append(decodedStrings[34]);
		sb1.append(USER_ID_LEAST);
		
		sb1.append(decodedStrings[32]);
		sb1.append(USERNAME+"");
		
		//Set Static Variable to String from StringBuffer
		SELECT_ALL_BY_HOST_STATEMENT = sb1.toString();
		
		/* ==========================
		 * Create the SELECT_ALL_USERS_BY_ADMIN_STATEMENT String
		 */
		StringBuffer sb2 = new StringBuffer(decodedStrings[30]);
		sb2.append(TABLE_NAME);
		sb2.append(decodedStrings[43]);
		sb2.append(decodedStrings[37]);
		sb2.append(TABLE_NAME);
		sb2.append(decodedStrings[46]);
		sb2.append(UserUserPermissionsPeer.TABLE_NAME);
		sb2.append(" ");
		sb2.append(decodedStrings[9]);
		
		//Administrator ID columns
		sb2.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
		sb2.append(decodedStrings[8]);
		sb2.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
		sb2.append(decodedStrings[40]);
		
		//User ID columns
		sb2.append(decodedStrings[44]);
		sb2.append(UserUserPermissionsPeer.USER_ID_MOST);
		sb2.append(decodedStrings[34]);
		sb2.append(USER_ID_MOST);
		sb2.append(decodedStrings[44]);
		sb2.append(UserUserPermissionsPeer.USER_ID_LEAST);
		sb2.append(decodedStrings[34]);
		sb2.append(USER_ID_LEAST);
		
		sb2.append(decodedStrings[32]);
		sb2.append(USERNAME+"");
	
		//Set Static Variable to String from StringBuffer
		SELECT_ALL_USERS_BY_ADMIN_STATEMENT = sb2.toString();
		
		/* ==========================
		 * Create the SELECT_ALL_ADMINS_BY_USER_STATEMENT String
		 */
		StringBuffer sb3 = new StringBuffer(decodedStrings[30]);
		sb3.append(TABLE_NAME);
		sb3.append(decodedStrings[43]);
		sb3.append(decodedStrings[37]);
		sb3.append(TABLE_NAME);
		sb3.append(decodedStrings[46]);
		sb3.append(UserUserPermissionsPeer.TABLE_NAME);
		sb3.append(" ");
		sb3.append(decodedStrings[9]);
		
		//User ID columns
		sb3.append(UserUserPermissionsPeer.USER_ID_MOST);
		sb3.append(decodedStrings[8]);
		sb3.append(UserUserPermissionsPeer.USER_ID_LEAST);
		sb3.append(decodedStrings[40]);
		
		//Administrator ID columns
		sb3.append(decodedStrings[44]);
		sb3.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
		sb3.append(decodedStrings[34]);
		sb3.append(USER_ID_MOST);
		sb3.append(decodedStrings[44]);
		sb3.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
		sb3.append(decodedStrings[34]);
		sb3.append(USER_ID_LEAST);
		
		sb3.append(decodedStrings[32]);
		sb3.append(USERNAME+"");
	
		//Set Static Variable to String from StringBuffer
		SELECT_ALL_ADMINS_BY_USER_STATEMENT = sb3.toString();
		
		SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT =  SELECT_STATEMENT + " "+ decodedStrings[41] + USERNAME + "";
		
		SELECT_ALL_BY_FLAGS_STATEMENT =  SELECT_STATEMENT + decodedStrings[39] + decodedStrings[26] 
		+ FLAGS + decodedStrings[27] + decodedStrings[40] + "";
		
		//Build Set User Flags Statement
		StringBuffer SQL_SetUserFlags = new StringBuffer(decodedStrings[33]);		
		SQL_SetUserFlags.append(TABLE_NAME);
		SQL_SetUserFlags.append(decodedStrings[45]);
		SQL_SetUserFlags.append(FLAGS_COL);
		SQL_SetUserFlags.append(decodedStrings[36] + FLAGS_COL + decodedStrings[27]);
		
		SQL_SetUserFlags.append(decodedStrings[22]);
		SQL_SetUserFlags.append(USER_ID_MOST);
		SQL_SetUserFlags.append(decodedStrings[8]);
		SQL_SetUserFlags.append(USER_ID_LEAST);
		SQL_SetUserFlags.append(decodedStrings[42]);
		SET_USER_FLAGS_STATEMENT= SQL_SetUserFlags.toString();
		
		//Build Unset User Flags Statement
		StringBuffer SQL_UnsetUserFlags = new StringBuffer(decodedStrings[33]);		
		SQL_UnsetUserFlags.append(TABLE_NAME);
		SQL_UnsetUserFlags.append(decodedStrings[45]);
		SQL_UnsetUserFlags.append(FLAGS_COL);
		SQL_UnsetUserFlags.append(decodedStrings[19] + FLAGS_COL + decodedStrings[20]);
		
		SQL_UnsetUserFlags.append(decodedStrings[22]);
		SQL_UnsetUserFlags.append(USER_ID_MOST);
		SQL_UnsetUserFlags.append(decodedStrings[8]);
		SQL_UnsetUserFlags.append(USER_ID_LEAST);
		SQL_UnsetUserFlags.append(decodedStrings[42]);
		UNSET_USER_FLAGS_STATEMENT= SQL_UnsetUserFlags.toString();
		
		/* Begin Optimized User Select Statement */
		StringBuffer SQL_OptimizedUserSelect = new StringBuffer(decodedStrings[30]);

		SQL_OptimizedUserSelect.append(USER_ID_MOST).append("").append(USER_ID_LEAST);
		
		SQL_OptimizedUserSelect.append(decodedStrings[37]).append(TABLE_NAME);
		
		OPTIMIZED_FILTER_SELECT_STATEMENT = SQL_OptimizedUserSelect.toString();
	}
	
	protected static String initWhereClause()
	{
		StringBuffer where = new StringBuffer(decodedStrings[9]);
		where.append(USER_ID_MOST);
		where.append(decodedStrings[8]);
		where.append(USER_ID_LEAST);
		where.append(decodedStrings[7]);
		return where.toString();
	}
	
	@Override
	protected BaseObject newObject() 
	{
		return new User((UUID)null);
	}
	
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps)	throws SQLException 
	{
		BaseUser tgt = (BaseUser)obj;
		ps.setString(1,tgt.getUsername() );
		ps.setString(2, tgt.getEmailAddress());
		ps.setString(3, tgt.getPassword());
		ps.setInt(4, tgt.getFlags());
		ps.setLong(5, tgt.getUserID().getMostSignificantBits());
		ps.setLong(6, tgt.getUserID().getLeastSignificantBits());
	}
	
	
	@Override
	protected void rs2Obj(BaseObject base, ResultSet rs)
			throws OMException, SQLException {
		
		BaseUser user = (BaseUser)base;
		
		user.userID = new UUID(rs.getLong(USER_ID_MOST_COL),rs.getLong(USER_ID_LEAST_COL));
		user.setUsername(rs.getString(USERNAME_COL));
		user.setEmailAddress(rs.getString(EMAIL_ADDRESS_COL));
		user.setPassword(rs.getString(PASSWORD_COL));
		user.setFlags(rs.getInt(FLAGS_COL));
		
		markObjectSaved(base);
	}
	
	@Override
	protected void psSetPK(BaseObject o, PreparedStatement ps)	throws SQLException {
		BaseUser user = (BaseUser)o;
		ps.setLong(1, user.getUserID().getMostSignificantBits());
		ps.setLong(2, user.getUserID().getLeastSignificantBits());
	}
	
	/** 
	 * This method returns the columns for this Object.
	 */
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}
	
	/** 
	 * This method returns the name of the database for this Object.
	 */
	@Override
	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}
	
	/** 
	 * This method returns the deletion statement.
	 */
	@Override
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}
	
	/** 
	 * This method returns the Insertion Statement for this object.
	 */
	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}
	
	@Override
	protected int getNumColumns(){
		return numColumns;
	}
	
	@Override
	protected String getPRIMARYKEY(){
		return PRIMARYKEY;
	}
	/** 
	 * This method returns the Primary Key Select Statement for this object.
	 */
	@Override
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}

	/** 
	 * This method returns the select statement for this object.
	 */
	@Override
	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}
	
	/** 
	 * This method returns the table name for this object.
	 */
	@Override
	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}
	
	/** 
	 * This method returns the update statement for this object.
	 */
	@Override
	protected String getUPDATE_STATEMENT() {
		if( logger.isDebugEnabled() )
			logger.debug(decodedStrings[50] + UPDATE_STATEMENT);
		return UPDATE_STATEMENT;
	}
	
	@Override
	protected String getWHERE_CLAUSE(){
		return WHERE_CLAUSE;
	}
		
	@Override
	protected String getSELECT_PK_WHERE_CLAUSE(){
		return SELECT_PK_WHERE_CLAUSE;
	}
	
	/** PreparedStatement insert operation */
	@Override
	protected void _doInsertPS(BaseObject bo,PreparedStatement ps) throws OMException {
		BaseUser user = (BaseUser)bo;
	
		try {
			obj2Statement(user, ps);
			ps.executeUpdate();
		}
		catch (SQLException sqle) {
			throw new OMException(decodedStrings[12], sqle);
		}
		
		markObjectSaved(bo);
	}
	/**
	 * Primary Key (PK) select method.
	 * 
	 * It will provide simple PK lookup for the given database object, in this case
	 * Users.
	 * 
	 * @param userID
	 * 			The primary key
	 * @return 
	 * 			<code>User</code>
	 * @throws 
	 * 			OMNotFoundException
	 * 			OMException
	 */
	public static User doGetByPK( UUID userID) throws OMException, OMNotFoundException
	{
		Connection conn = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(userID, conn);
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[10],sqle);
		}
		finally
		{
			closeConnection( conn );
		}
	}
	

	/**
	 * Primary Key (PK) select method.
	 * 
	 * It will provide simple PK lookup for the given database object, in this case
	 * Users.
	 * 
	 * @param userID
	 * 			The primary key
	 * @param conn
	 * 			The existing connection to use
	 * @return 
	 * 			<code>User</code>
	 * @throws 
	 * 			OMNotFoundException
	 * 			OMException
	 */
	public static User doGetByPK( UUID userID, Connection conn ) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		User user = null; 
		
		try
		{
			ps = prepareSelectStatement(conn, SELECT_PK_STATEMENT );
			user = doGetByPKPS( userID , ps );
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[18], sqle);
		}
		finally
		{
			closePreparedStmt( ps );
		}
	
		return user;
	}
	
	
	/**
	 * Primary Key (PK) select method.
	 * 
	 * It will provide simple PK lookup for the given database object, in this case
	 * Users.
	 * 
	 * @param u
	 * 			The BaseUser Object to read back from the database w/Primary Key Set
	 * @return 
	 * 			BaseUser the Object that was passed in.
	 * @throws  
	 * 			OMException
	 * 			OMNotFoundException
	 */
	protected BaseUser doGetByPK( BaseUser u ) throws OMException, OMNotFoundException
	{
		Connection conn = null;
		
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK( u, conn);
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[10],sqle);
		}
		finally
		{
			closeConnection(conn);
		}
	}
	
	/**
	 * Primary Key (PK) select method.
	 * 
	 * It will provide simple PK lookup for the given database object, in this case
	 * Users.
	 * 
	 * @param u
	 * 			The BaseUser Object to read back from the database w/Primary Key Set
	 * @param conn
	 * 			The existing connection to use
	 * @return 
	 * 			<code>BaseUser</code> the Object that was passed in.
	 * @throws 
	 * 			OMNotFoundException
	 * 			OMException
	 */
	protected BaseUser doGetByPK( BaseUser u, Connection conn )throws OMException, OMNotFoundException 
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = prepareSelectStatement(conn, SELECT_PK_STATEMENT );
			doGetByPKPS( u , ps );
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[18], sqle);
		}
		finally
		{
			closePreparedStmt( ps );
		}
		return u;
	}
	
	/**
	 * This method returns the <code>User</code> with the given username.
	 * 
	 * @param username  - The username.
	 * @return The User Object.
	 * @throws OMException
	 * @throws OMNotFoundException 
	 */
	public static User doGetByUsername( String username ) throws OMException, OMNotFoundException
	{
		Connection conn = null;
				
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByUsername(username, conn);
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[10],sqle);
		}
		finally
		{
			closeConnection( conn );
		}
	}
	
	/**
	 * This method returns the <code>User</code> with the given username.
	 * 
	 * @param _username  - The username.
	 * @param conn - The existing Connection Object passed in.
	 * @return 	<code>User</code>
	 * @throws OMException
	 * @throws OMNotFoundException 
	 */
	public static User doGetByUsername( String _username, Connection conn ) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		User user = null;
		
		user = new User(null);
		
		try
		{
			ps = prepareSelectStatement( conn, SELECT_USERNAME_STATEMENT );
			ps.setString(1, _username);
		
			_doSelect(user,ps);
			
		}
		catch( SQLException sqle )
		{
			throw new OMException( decodedStrings[49], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return user;
	}
	
		
	/**
	 * This method returns the <code>Users</code> ordered by user name.
	 * 
	 * @param offset  - The record to begin read back from.
	 * @param limit - The number of records to request back from the database.
	 * @return records
	 * @throws OMException
	 * @throws OMNotFoundException 
	 */
	
	public static Records doGetAllOrderByUserName( int offset, int limit ) throws OMException, OMNotFoundException
	{
		Connection conn = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByUserName( conn, offset, limit );
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[10],sqle);
		}
		finally
		{
			closeConnection( conn );
		}
	}
	
	/**
	 * This method returns the <code>Users</code> ordered by user name.
	 * 
	 * @param conn - The existing Connection Object passed in.
	 * @param offset  - The record to begin read back from.
	 * @param limit - The number of records to request back from the database.
	 * @return 	<code>Records</code>
	 * @throws OMException
	 * @throws OMNotFoundException 
	 */
	public static Records doGetAllOrderByUserName( Connection conn, int offset, int limit  ) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records ve = null;
		
		try
		{
			ps = prepareSelectStatement( conn, SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT );
			ve = _doMultipleSelect(new UserPeer(), ps, offset, limit );
		}
		catch( SQLException sqle )
		{
			throw new OMException( decodedStrings[13], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return ve;
	}
	
	public static Records doGetByFlags( int flags, int offset, int limit ) throws OMException, OMNotFoundException
	{
		Connection conn = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByFlags( flags, conn, offset, limit );
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[10],sqle);
		}
		finally
		{
			closeConnection( conn );
		}
	}

	public static Records doGetByFlags( int flags, Connection conn, int offset, int limit  ) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records ve = null;
		
		try
		{
			ps = prepareSelectStatement( conn, SELECT_ALL_BY_FLAGS_STATEMENT );
			
			if( logger.isDebugEnabled() )
			{
				logger.debug(decodedStrings[2] + SELECT_ALL_BY_FLAGS_STATEMENT );
				logger.debug(decodedStrings[3] + ps.getParameterMetaData().getParameterCount() );
			}
			
			ps.setInt(1, flags);
			ps.setInt(2,flags);
			
			ve = _doMultipleSelect(new UserPeer(), ps, offset, limit );
		}
		catch( SQLException sqle )
		{
			throw new OMException( decodedStrings[1], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return ve;
	}
	
	/**
	 * This method returns the <code>Users</code> matching a user name.
	 * 
	 * @param param_user_name  - The user name to match for records.
	 * @param offset  - The record to begin read back from.
	 * @param limit - The number of records to request back from the database.
	 * @return records
	 * @throws OMException
	 * @throws OMNotFoundException 
	 */
	
	public static Records doSearchByUserName( String param_user_name, int offset, int limit ) throws OMException, OMNotFoundException
	{
		Connection conn = null;
	
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doSearchByUserName( param_user_name, conn, offset, limit );
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[10],sqle);
		}
		finally
		{
			closeConnection( conn );
		}
	}
	
	/**
	 * This method returns the <code>Users</code> matching a user name.
	 * 
	 * @param param_user_name  - The user name to match for records.
	 * @param conn - The existing Connection Object passed in.
	 * @param offset  - The record to begin read back from.
	 * @param limit - The number of records to request back from the database.
	 * @return 	<code>Records</code>
	 * @throws OMException
	 * @throws OMNotFoundException 
	 */
	public static Records doSearchByUserName( String param_user_name, Connection conn, int offset, int limit  ) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records ve = null;
		
		try
		{
			ps = prepareSelectStatement( conn, SEARCH_BY_USER_NAME_STATEMENT );
		
			if( logger.isDebugEnabled() )
			{
				logger.debug(decodedStrings[16] + SEARCH_BY_USER_NAME_STATEMENT );
				logger.debug(decodedStrings[3] + ps.getParameterMetaData().getParameterCount() );
			}
			
			ps.setString( 1,"" + param_user_name + "" );
			
			
			ve = _doMultipleSelect( new UserPeer(), ps, offset, limit);
		}
		catch( SQLException sqle )
		{
			throw new OMException( decodedStrings[17], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return ve;
	}
	
	/**
	 * Get All Users By The Volume Object
	 * 
	 * @param volume - The Volume Object
	 * @param offset - The Record offset to begin retrieval with
	 * @param limit -  The record amount to retrive in the Records Object
	 * @return Records
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByVolume( Volume volume, int offset, int limit ) throws OMException, OMNotFoundException
	{
		return doGetAllByVolume( volume.getVolumeID(), offset, limit );
	}
	
	/**
	 * Get All Users By The Volume UUID Object
	 *
	 * @param volumeID - The Volume UUID
	 * @param offset - The Record offset to begin retrieval with
	 * @param limit -  The record amount to retrive in the Records Object
	 * @return Records
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByVolume( UUID volumeID, int offset, int limit ) throws OMException, OMNotFoundException
	{
		Connection conn = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByVolume( volumeID, conn, offset, limit );
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[10],sqle);
		}
		finally
		{
			closeConnection( conn );
		}
	}
	
	/**
	 * Get All Users By The Volume ID
	 *
	 * @param volumeID - The Volume UUID
	 * @param conn - Existing Database Connection
	 * @param offset - The Record offset to begin retrieval with
	 * @param limit -  The record amount to retrive in the Records Object
	 * @return Records
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByVolume( UUID volumeID, Connection conn, int offset, int limit  ) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records us = null;
		
		try
		{
			ps = prepareSelectStatement( conn , SELECT_ALL_BY_VOLUME_STATEMENT );
			
			ps.setLong(1, volumeID.getMostSignificantBits() );
			ps.setLong(2, volumeID.getLeastSignificantBits() );
			
			us = _doMultipleSelect(new UserPeer(), ps, offset, limit );
		}
		catch( SQLException sqle )
		{
			throw new OMException( decodedStrings[0], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return us;
	}
	/**
	 * Get All Users Assigned To An Administrator
	 *
	 * @param admin - The Administrator Object
	 * @param offset - The Record offset to begin retrieval with
	 * @param limit -  The record amount to retrive in the Records Object
	 * @return Records
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllUsersByAdmin( User admin, int offset, int limit ) throws OMException, OMNotFoundException
	{
		return doGetAllUsersByAdmin( admin.getUserID(), offset, limit );
	}
	
	/**
	 * Get All Users Assigned To An Administrator
	 *
	 * @param adminID - The Administrator UUID
	 * @param offset - The Record offset to begin retrieval with
	 * @param limit -  The record amount to retrive in the Records Object
	 * @return Records
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllUsersByAdmin( UUID adminID, int offset, int limit ) throws OMException, OMNotFoundException
	{
		Connection conn = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllUsersByAdmin( adminID, conn, offset, limit );
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[10],sqle);
		}
		finally
		{
			closeConnection( conn );
		}
	}
	
	/**
	 * Get All Users Assigned To An Administrator
	 *
	 * @param adminID - The Administrator UUID
	 * @param conn - Existing Database Connection
	 * @param offset - The Record offset to begin retrieval with
	 * @param limit -  The record amount to retrive in the Records Object
	 * @return Records
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllUsersByAdmin( UUID adminID, Connection conn, int offset, int limit  ) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records us = null;
		
		try
		{
			ps = prepareSelectStatement( conn , SELECT_ALL_USERS_BY_ADMIN_STATEMENT );
			
			ps.setLong(1, adminID.getMostSignificantBits() );
			ps.setLong(2, adminID.getLeastSignificantBits() );
			us = _doMultipleSelect(new UserPeer(), ps, offset, limit );	
		}
		catch( SQLException sqle )
		{
			throw new OMException( decodedStrings[47], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return us;
	}
	
	/**
	 * Get All Administrators Assigned To User
	 *
	 * @param user - The User Object
	 * @param offset - The Record offset to begin retrieval with
	 * @param limit -  The record amount to retrive in the Records Object
	 * @return Records
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllAdminsByUser( User user, int offset, int limit ) throws OMException, OMNotFoundException
	{
		return doGetAllAdminsByUser( user.getUserID(), offset, limit );
	}
	
	/**
	 * Get All Administrators Assigned To User
	 *
	 * @param userID - The User UUID
	 * @param offset - The Record offset to begin retrieval with
	 * @param limit -  The record amount to retrive in the Records Object
	 * @return Records
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllAdminsByUser( UUID userID, int offset, int limit ) throws OMException, OMNotFoundException
	{
		Connection conn = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllAdminsByUser( userID, conn, offset, limit );
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[10],sqle);
		}
		finally
		{
			closeConnection( conn );
		}
	}
	
	/**
	 * Get All Administrators Assigned To User
	 *
	 * @param userID - The User UUID
	 * @param conn - Existing Connection
	 * @param offset - The Record offset to begin retrieval with
	 * @param limit -  The record amount to retrive in the Records Object
	 * @return Records
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllAdminsByUser( UUID userID, Connection conn, int offset, int limit  ) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records us = null;
		
		try
		{
			ps = prepareSelectStatement( conn , SELECT_ALL_ADMINS_BY_USER_STATEMENT );
			
			ps.setLong(1, userID.getMostSignificantBits() );
			ps.setLong(2, userID.getLeastSignificantBits() );
			us = _doMultipleSelect(new UserPeer(), ps, offset, limit );	
		}
		catch( SQLException sqle )
		{
			throw new OMException( decodedStrings[47], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return us;
	}
	/**
	 * Returns All Users with a Host Permission  by the Host
	 * 
	 * @param host - The Host to match against
	 * @param offset - The rowcount offset to return records from
	 * @param limit - The limit range of records to return
	 * @return Records
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByHost( Host host, int offset, int limit ) throws OMException, OMNotFoundException
	{
		return doGetAllByHost( host.getHostID(), offset, limit );
	}
	
	/**
	 * Returns All Users with a Host Permission  by the Host UUID
	 * 
	 * @param hostID - The Host UUID to match against
	 * @param offset - The rowcount offset to return records from
	 * @param limit - The limit range of records to return
	 * @return Records
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByHost( UUID hostID, int offset, int limit ) throws OMException, OMNotFoundException
	{
		Connection conn = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByHost( hostID, conn, offset, limit );
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[10],sqle);
		}
		finally
		{
			closeConnection( conn );
		}
	}
	
	/**
	 * Returns All Users with a Host Permission  by the Host UUID
	 * 
	 * @param hostID - The Host UUID to match against
	 * @param conn - Existing Database Connection
	 * @param offset - The rowcount offset to return records from
	 * @param limit - The limit range of records to return
	 * @return Records
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByHost( UUID hostID, Connection conn, int offset, int limit  ) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records us = null;
		
		try
		{
			ps = prepareSelectStatement( conn , SELECT_ALL_BY_HOST_STATEMENT );
			
			ps.setLong(1, hostID.getMostSignificantBits() );
			ps.setLong(2, hostID.getLeastSignificantBits() );
			us = _doMultipleSelect(new UserPeer(), ps, offset, limit );	
		}
		catch( SQLException sqle )
		{
			throw new OMException( decodedStrings[15], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return us;
	}
	
	/**
	 * Sets the flags value of the user
	 * 
	 * @param userID - UUID of the User
	 * @param flags - The flags to set by
	 * @param setFlag - True (set the flag), False (unset the flag )
	 * @throws OMNotFoundException 
	 * @throws OMException
	 */
	public static void doSetUserFlags( UUID userID, int flags, boolean setFlag) throws OMException, OMNotFoundException
	{
		Connection conn = null;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			doSetUserFlags( userID, flags, setFlag, conn );
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[14],sqle);
		}
		finally
		{
			commitAndCloseConnection(conn);
		}
	}
	
	/**
	 * Sets the flags value of the user
	 * 
	 * @param userID - UUID of the User
	 * @param flags - The flags to set by
	 * @param setFlag - True (set the flag), False (unset the flag )
	 * @param conn - Existing Database Connection
	 * @throws OMException
	 * @throws OMNotFoundException If no user was updated
	 */
	public static void doSetUserFlags( UUID userID, int flags, boolean setFlag, Connection conn ) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		
		try
		{
			if( setFlag )
			{
				ps = prepareStatement( conn, SET_USER_FLAGS_STATEMENT );
			}
			else
			{
				ps = prepareStatement( conn, UNSET_USER_FLAGS_STATEMENT );
			}
			
			ps.setInt(1, flags );
			ps.setLong(2, userID.getMostSignificantBits());
			ps.setLong(3, userID.getLeastSignificantBits());
			
			int numUpdated = ps.executeUpdate();
			if( numUpdated < 1 )
				throw getOMNFE();	
				
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[48],sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
	}

	/**
	 * Fetches Users using the UsersFilter class to specify the criteria of a filter.
	 *		
	 *	If no users are found at the offset/limit position then OMNFE is thrown. 
	 *	
	 * @param filter The filter used to select the users
	 * @param offset The range limit offset to the first record retrieved
	 * @param limit The total number of records to return back to the caller
	 * @return Records of users requested in filter
	 * @throws OMException If there was a problem with database connectivity
	 * @throws OMNotFoundException If there were no users found at the offset/limit position
	 */
	public static Records doGetByUsersFilter( UsersFilter filter, int offset, int limit ) throws OMException, OMNotFoundException
	{
		Connection conn = null;	
		try
		{			
			conn = DataEngine.getEmbeddedConnection();
			return doGetByUsersFilter( filter, conn, offset, limit );
		}
		catch( SQLException sqle )
		{
			throw new OMException(decodedStrings[11],sqle);
		}
		finally
		{
			closeConnection( conn );
		}
	}
	
	/**
	 * Fetches Users using the UsersFilter class to specify the criteria of a filter.
	 *		
	 *	If no users are found at the offset/limit position then OMNFE is thrown. 
	 *
	 * @param filter The filter used to select the users
	 * @param conn A existing connection passed in for use if needed prior to method call
	 * @param offset The range limit offset to the first record retrieved
	 * @param limit The total number of records to return back to the caller
	 * @return Records of users requested in filter
	 * @throws OMException If there was a problem with database connectivity
	 * @throws OMNotFoundException If there were no users found at the offset/limit position
	 */
	public static Records doGetByUsersFilter( UsersFilter filter, Connection conn, int offset, int limit )   
									throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;
		Records rs = new Records( 10 );
		User user = null;
		ResultSet rs2 = null;
	
		assert ( offset >= 0 );
		assert ( limit > 0 );
		
		String strFilter = filter.getFilterString();

		try 
		{					
			//
			// First select the IDs of the Users fitting the criteria
			//
			StringBuffer sbFilterSQL = new StringBuffer(OPTIMIZED_FILTER_SELECT_STATEMENT);
		
			if( filter.getUser() != null )
				sbFilterSQL.append("").append(UserUserPermissionsPeer.TABLE_NAME);
			
			if( !strFilter.equals( "" ) || filter.getUser() != null )
			{
				sbFilterSQL.append(decodedStrings[39]);
			
				if( !strFilter.equals("" ))
					sbFilterSQL.append(strFilter);
				
				if( filter.getUser() != null )
				{
					User admin = filter.getUser();
					
					if( !strFilter.equals("") )
						sbFilterSQL.append(decodedStrings[53]);
					
					sbFilterSQL.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
					sbFilterSQL.append(decodedStrings[34]);
					sbFilterSQL.append(admin.getUserID().getMostSignificantBits());
					sbFilterSQL.append(decodedStrings[44]);
					sbFilterSQL.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
					sbFilterSQL.append(decodedStrings[34]);
					sbFilterSQL.append(admin.getUserID().getLeastSignificantBits());		
					
					sbFilterSQL.append(decodedStrings[44]);
					sbFilterSQL.append(UserUserPermissionsPeer.USER_ID_MOST);
					sbFilterSQL.append(decodedStrings[34]);
					sbFilterSQL.append(USER_ID_MOST);
					
					sbFilterSQL.append(decodedStrings[44]);
					sbFilterSQL.append(UserUserPermissionsPeer.USER_ID_LEAST);
					sbFilterSQL.append(decodedStrings[34]);
					sbFilterSQL.append(USER_ID_LEAST);
					
					if( !strFilter.equals("") )
						sbFilterSQL.append("");
				}			
				
				sbFilterSQL.append("");
			}		
			
			sbFilterSQL.append(filter.getOrderByString());

			if( logger.isDebugEnabled() )
			{
				logger.debug( decodedStrings[51] + sbFilterSQL.toString() + "" );
			}

			ps = prepareSelectStatement( conn,  sbFilterSQL.toString() );
			
			//
			// Prepare second Statement for returning the full fetched user
			//
			ps2 = prepareSelectStatement( conn,  SELECT_PK_STATEMENT );
				
			rs2 = ps.executeQuery();
			
			if( !rs2.absolute( offset + 1 ) )
				throw getOMNFE();
			
			while( ( rs.size() != limit ) )
			{
				//Fetch Full User Object
				UUID userID = new UUID(rs2.getLong(USER_ID_MOST_COL), rs2.getLong(USER_ID_LEAST_COL));

				try
				{
					user = doGetByPKPS( userID, ps2 );
					rs.add( user );
				}
				catch( OMNotFoundException omnfe )
				{
					// User no longer exists; skip it
				}
				if( !rs2.next() )  //Moves the cursor forward one row from its current position
					break;
			}
				
			//
			// Ensure Records exist...
			//
			if( rs.size() == 0 )
				throw getOMNFE();
			
			rs2.last();  //cursor at last row of ResultSet
			rs.setTotalRecordsAvailable( rs2.getRow() );
		}
		catch( SQLException sqle )
		{
			throw new OMException( decodedStrings[52], sqle );
		}
		finally
		{
			closeResultSet( rs2 );
		
			closePreparedStmt( ps );
			closePreparedStmt( ps2 );
		}
		
		return rs;
	}
	

	/** Strings of two or more characters pass unchanged; a single character is masked. */
	private static char[] decodeToChars(String encoded) {
		char[] array = encoded.toCharArray();
		int length;
		do {
			length = array.length;
			if (length >= 2 || length == 0) {
				return array;
			}
		} while (length == 0);
		array[0] ^= 'W';
		return array;
	}


	/** XORs each character with a five-character repeating key; an empty array gives "". */
	private static String decodeToString(char[] array) {
		int i = 0;
		if (array.length == 0) return "";
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 'l';
					break;
				case 1:
					key = '&';
					break;
				case 2:
					key = 'j';
					break;
				case 3:
					key = 'G';
					break;
				default:
					key = 'W';
					break;
			}
			array[i] ^= key;
			i++;
		} while (i < array.length);
		return new String( array ).intern();
	}


	private static final String decodedStrings[] = new String[ 54 ];

	static {
		String[] array = decodedStrings;
		
				//0
				array[0] = decodeToString( decodeToChars( "" ));
				//1
				array[1] = decodeToString( decodeToChars( "" ));
				//2
				array[2] = decodeToString( decodeToChars( "" ));
				//3
				array[3] = decodeToString( decodeToChars( "" ));
				//4
				array[4] = decodeToString( decodeToChars( "" ));
				//5
				array[5] = decodeToString( decodeToChars( "" ));
				//6
				array[6] = decodeToString( decodeToChars( "" ));
				//7
				array[7] = decodeToString( decodeToChars( "" ));
				//8
				array[8] = decodeToString( decodeToChars( "" ));
				//9
				array[9] = decodeToString( decodeToChars( "" ));
				//10
				array[10] = decodeToString( decodeToChars( "" ));
				//11
				array[11] = decodeToString( decodeToChars( "" ));
				//12
				array[12] = decodeToString( decodeToChars( "" ));
				//13
				array[13] = decodeToString( decodeToChars( "" ));
				//14
				array[14] = decodeToString( decodeToChars( "" ));
				//15
				array[15] = decodeToString( decodeToChars( "" ));
				//16
				array[16] = decodeToString( decodeToChars( "" ));
				//17
				array[17] = decodeToString( decodeToChars( "" ));
				//18
				array[18] = decodeToString( decodeToChars( "" ));
				//19
				array[19] = decodeToString( decodeToChars( "" ));
				//20
				array[20] = decodeToString( decodeToChars( "" ));
				//21
				array[21] = decodeToString( decodeToChars( "" ));
				//22
				array[22] = decodeToString( decodeToChars( "" ));
				//23
				array[23] = decodeToString( decodeToChars( "" ));
				//24
				array[24] = decodeToString( decodeToChars( "" ));
				//25
				array[25] = decodeToString( decodeToChars( "" ));
				//26
				array[26] = decodeToString( decodeToChars( "" ));
				//27
				array[27] = decodeToString( decodeToChars( "" ));
				//28
				array[28] = decodeToString( decodeToChars( "" ));
				//29
				array[29] = decodeToString( decodeToChars( "" ));
				//30
				array[30] = decodeToString( decodeToChars( "" ));
				//31
				array[31] = decodeToString( decodeToChars( "" ));
				//32
				array[32] = decodeToString( decodeToChars( "" ));
				//33
				array[33] = decodeToString( decodeToChars( "" ));
				//34
				array[34] = decodeToString( decodeToChars( "" ));
				//35
				array[35] = decodeToString( decodeToChars( "" ));
				//36
				array[36] = decodeToString( decodeToChars( "" ));
				//37
				array[37] = decodeToString( decodeToChars( "" ));
				//38
				array[38] = decodeToString( decodeToChars( "" ));
				//39
				array[39] = decodeToString( decodeToChars( "" ));
				//40
				array[40] = decodeToString( decodeToChars( "" ));
				//41
				array[41] = decodeToString( decodeToChars( "" ));
				//42
				array[42] = decodeToString( decodeToChars( "" ));
				//43
				array[43] = decodeToString( decodeToChars( "" ));
				//44
				array[44] = decodeToString( decodeToChars( "" ));
				//45
				array[45] = decodeToString( decodeToChars( "" ));
				//46
				array[46] = decodeToString( decodeToChars( "" ));
				//47
				array[47] = decodeToString( decodeToChars( "" ));
				//48
				array[48] = decodeToString( decodeToChars( "" ));
				//49
				array[49] = decodeToString( decodeToChars( "" ));
				//50
				array[50] = decodeToString( decodeToChars( "" ));
				//51
				array[51] = decodeToString( decodeToChars( "" ));
				//52
				array[52] = decodeToString( decodeToChars( "" ));
				//53
				array[53] = decodeToString( decodeToChars( "" ));

		// The statements are built from the decoded fragments
		setup();
	}



}
