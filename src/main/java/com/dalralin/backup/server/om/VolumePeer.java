/*
 * Reads and writes volume records in a relational table through JDBC, on top of the shared
 * persistence routines inherited from Peer. A static initializer builds every SQL text once from
 * table and column names and from a position-indexed table of string fragments; the query methods
 * then only bind values. Most public operations come in pairs: one overload opens an embedded
 * connection, delegates, and closes it (committing after writes), while the other works on a
 * caller-supplied connection so that several calls can share one transaction. Row mapping goes
 * through obj2Statement, rs2Obj and psSetPK, whose bind positions must stay in step with the
 * assembled statements.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class VolumePeer extends Peer {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Fragments for the SQL texts and the log and error messages, addressed only by index.
	 * Changing the order of entries changes every statement and message that refers to them. It
	 * must be declared above the other static fields because static initialization runs in textual
	 * order and setup reads it.
	 */
	private static final String[] STRINGS = {
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))
	};
	
	private static Logger logger = Logger.getLogger(VolumePeer.class.getName());
	
	/**
	 * Bare column names are used with ResultSet getters in rs2Obj and in the statements that name
	 * columns of this table only. The table-qualified names below are used wherever another table
	 * is joined.
	 */
	protected static String TABLE_NAME = decode(prepare(""));
	protected static String VOLUME_NAME_COL = decode(prepare(""));
	protected static String VOLUME_ID_MOST_COL = decode(prepare(""));
	protected static String VOLUME_ID_LEAST_COL = decode(prepare(""));
	protected static String QUOTA_COL 			= decode(prepare(""));
	protected static String DISK_USAGE_COL 		= decode(prepare(""));
	protected static String MAX_LINUX_HOSTS_COL = decode(prepare(""));
	protected static String MAX_LINUX_CP_HOSTS_COL = decode(prepare(""));
	protected static String MAX_WINDOWS_HOSTS_COL = decode(prepare(""));
	protected static String MAX_CDP_FOR_MYSQL_ADDONS_COL = decode(prepare(""));
	protected static String MAX_ARCHIVING_ADDONS_COL = decode(prepare(""));
	protected static String STORAGE_POOL_ID_MOST_COL	= decode(prepare(""));
	protected static String STORAGE_POOL_ID_LEAST_COL	= decode(prepare(""));
	protected static String FLAGS_COL 			= decode(prepare(""));

	
	/**
	 * Each qualified name is the table name followed by the column name, so changing TABLE_NAME or
	 * any column name renames the column everywhere in the assembled SQL.
	 */
	protected static String VOLUME_NAME         = TABLE_NAME + "" + VOLUME_NAME_COL;
	protected static String VOLUME_ID_MOST		= TABLE_NAME + "" + VOLUME_ID_MOST_COL;
	protected static String VOLUME_ID_LEAST		= TABLE_NAME + "" + VOLUME_ID_LEAST_COL;
	protected static String QUOTA           	= TABLE_NAME + "" + QUOTA_COL;
	protected static String DISK_USAGE			= TABLE_NAME + "" + DISK_USAGE_COL;
	protected static String MAX_LINUX_HOSTS		= TABLE_NAME + "" + MAX_LINUX_HOSTS_COL;
	protected static String MAX_LINUX_CP_HOSTS	= TABLE_NAME + "" + MAX_LINUX_CP_HOSTS_COL;
	protected static String MAX_WINDOWS_HOSTS   = TABLE_NAME + "" + MAX_WINDOWS_HOSTS_COL;
	protected static String MAX_CDP_FOR_MYSQL_ADDONS = TABLE_NAME + "" + MAX_CDP_FOR_MYSQL_ADDONS_COL;
	protected static String MAX_ARCHIVING_ADDONS = TABLE_NAME + "" + MAX_ARCHIVING_ADDONS_COL;
	protected static String STORAGE_POOL_ID_MOST 	= TABLE_NAME + "" + STORAGE_POOL_ID_MOST_COL;
	protected static String STORAGE_POOL_ID_LEAST 	= TABLE_NAME + "" + STORAGE_POOL_ID_LEAST_COL;
	protected static String FLAGS				= TABLE_NAME + "" + FLAGS_COL;
	
	
	
	/**
	 * Must equal the number of entries that setup puts into COLUMNS; the two volume id columns are
	 * not counted.
	 */
	protected static int numColumns = 11;
	
	
	/**
	 * These are all assigned by setup; they are null until the static initializer has run.
	 */
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_ORDER_BY_NAME_STATEMENT;
	protected static String SELECT_ALL_STORAGE_POOL_ID_STATEMENT;
	protected static String SELECT_VOLUME_NAME_STATEMENT;
	protected static String SELECT_ALL_BY_USER_STATEMENT;
	protected static String LOAD_USAGE_AND_QUOTA_STATEMENT;
	protected static String CHANGE_USAGE_STATEMENT;
	protected static String SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT;
	protected static String SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT;
	protected static String CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT;
	/**
	 * This initial value is replaced by setup, which runs later in the static initializer.
	 */
	protected static String OPTIMIZED_FILTER_SELECT_STATEMENT = "";

	
	static {
		
		// Runs after all static field initializers above it, so the name constants and STRINGS are
		// already set when setup reads them.
		setup();
	}
	
	/**
	 * Builds every statement text from the current values of the name constants. Because it is
	 * protected and reassigns the shared statics, calling it again after the names change rebuilds
	 * all statements for every user of this class.
	 */
	protected static void setup() {
		// The instance is handed only to the inherited builders for the update, delete and
		// primary-key statements.
		VolumePeer dummy = new VolumePeer();

		// The order here is the order of bind positions 1 to 11 in obj2Statement; the volume id
		// columns are left out and bound after these.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = VOLUME_NAME;
		COLUMNS[1] = QUOTA;
		COLUMNS[2] = DISK_USAGE;
		COLUMNS[3] = MAX_LINUX_HOSTS;
		COLUMNS[4] = MAX_LINUX_CP_HOSTS;
		COLUMNS[5] = MAX_WINDOWS_HOSTS;
		COLUMNS[6] = MAX_CDP_FOR_MYSQL_ADDONS;
		COLUMNS[7] = MAX_ARCHIVING_ADDONS;
		COLUMNS[8] = STORAGE_POOL_ID_MOST;
		COLUMNS[9] = STORAGE_POOL_ID_LEAST;
		COLUMNS[10] = FLAGS;
		
		// Both clauses name the volume id's most-significant column before its least-significant
		// one, which is the order psSetPK and doGetByPKPS bind them in.
		WHERE_CLAUSE 	 = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		
		UPDATE_STATEMENT = initUpdateStatement(dummy);
		DELETE_STATEMENT = initDeleteStatement(dummy);
		
		SELECT_STATEMENT = STRINGS[9] + TABLE_NAME;
		
		
		// Column order in this insert text is the eleven COLUMNS entries followed by the volume id
		// pair. obj2Statement binds positions 1 to 13 in exactly this order, so a column added
		// here needs a matching bind there.
		INSERT_STATEMENT = STRINGS[32] + TABLE_NAME + STRINGS[11]
				+ VOLUME_NAME + STRINGS[29]
				+ QUOTA + STRINGS[29]
				+ DISK_USAGE + STRINGS[29]
				+ MAX_LINUX_HOSTS + STRINGS[29]
				+ MAX_LINUX_CP_HOSTS + STRINGS[29]
				+ MAX_WINDOWS_HOSTS + STRINGS[29]
				+ MAX_CDP_FOR_MYSQL_ADDONS + STRINGS[29]
				+ MAX_ARCHIVING_ADDONS + STRINGS[29]
				+ STORAGE_POOL_ID_MOST + STRINGS[29]
				+ STORAGE_POOL_ID_LEAST + STRINGS[29]
				+ FLAGS + STRINGS[29]
				+ VOLUME_ID_MOST + STRINGS[29]
				+ VOLUME_ID_LEAST + STRINGS[21];
		
		SELECT_PK_STATEMENT = initSelectPKStatement(dummy);
		
		// Used by doGetAllOrderByName, which binds no parameters, so this text must contain no
		// placeholders.
		SELECT_ALL_ORDER_BY_NAME_STATEMENT = SELECT_STATEMENT + " " + STRINGS[33] + VOLUME_NAME + "";
		
		// Joins the storage pool table on both halves of the pool id and orders by volume name.
		// doGetByStoragePool binds the pool id's most-significant half at position 1 and its
		// least-significant half at position 2.
		StringBuffer tmp =  new StringBuffer(SELECT_STATEMENT);
		tmp.append(STRINGS[14]);
		tmp.append(StoragePoolPeer.TABLE_NAME);
		tmp.append(" ");
		tmp.append(STRINGS[7]);
		tmp.append(STORAGE_POOL_ID_MOST);
		tmp.append(STRINGS[19]);
		tmp.append(STORAGE_POOL_ID_LEAST);
		tmp.append(STRINGS[26]);
		tmp.append(STRINGS[1]);
		tmp.append(StoragePoolPeer.STORAGE_POOL_ID_MOST);
		tmp.append(STRINGS[4]);
		tmp.append(STORAGE_POOL_ID_MOST);
		tmp.append(STRINGS[1]);
		tmp.append(StoragePoolPeer.STORAGE_POOL_ID_LEAST);
		tmp.append(STRINGS[4]);
		tmp.append(STORAGE_POOL_ID_LEAST);
		tmp.append(STRINGS[20]);
		tmp.append(VOLUME_NAME);
		tmp.append(STRINGS[23]);
		SELECT_ALL_STORAGE_POOL_ID_STATEMENT = tmp.toString();
		
		// Filters on the qualified volume name; doGetByVolumeName binds the name at position 1.
		SELECT_VOLUME_NAME_STATEMENT = SELECT_STATEMENT + STRINGS[6] + VOLUME_NAME + STRINGS[30];
		
		
		// Joins the user-volume permissions table on both halves of the volume id. doGetAllByUser
		// binds the user id at positions 1 and 2, most-significant half first.
		tmp = new StringBuffer(SELECT_STATEMENT);
		tmp.append(STRINGS[14]);
		tmp.append(UserVolumePermissionsPeer.TABLE_NAME);
		tmp.append(" ");
		tmp.append(STRINGS[7]);
		tmp.append(UserVolumePermissionsPeer.USER_ID_MOST);
		tmp.append(STRINGS[19]);
		tmp.append(UserVolumePermissionsPeer.USER_ID_LEAST);
		tmp.append(STRINGS[26]);
		tmp.append(STRINGS[1]);
		tmp.append(UserVolumePermissionsPeer.VOLUME_ID_MOST);
		tmp.append(STRINGS[4]);
		tmp.append(VOLUME_ID_MOST);
		tmp.append(STRINGS[1]);
		tmp.append(UserVolumePermissionsPeer.VOLUME_ID_LEAST);
		tmp.append(STRINGS[4]);
		tmp.append(VOLUME_ID_LEAST);
		tmp.append(STRINGS[20]);
		tmp.append(VOLUME_NAME);
		tmp.append(STRINGS[23]);
		SELECT_ALL_BY_USER_STATEMENT = tmp.toString();
		
		
		// Selects only the disk usage and quota columns of one row chosen by volume id.
		// doLoadUsageAndQuota reads them back by the bare column names appended here.
		tmp = new StringBuffer(STRINGS[24]);
		tmp.append(DISK_USAGE_COL);
		tmp.append(STRINGS[29]);
		tmp.append(QUOTA_COL);
		tmp.append(STRINGS[18]);
		tmp.append(TABLE_NAME);
		tmp.append(STRINGS[6]);
		tmp.append(VOLUME_ID_MOST);
		tmp.append(STRINGS[19]);
		tmp.append(VOLUME_ID_LEAST);
		tmp.append(STRINGS[28]);
		
		LOAD_USAGE_AND_QUOTA_STATEMENT = tmp.toString();
		
		// The disk usage column is named twice, on either side of a fragment. doChangeUsage binds
		// the change amount at position 1 and the volume id at positions 2 and 3, so the change
		// must remain the first placeholder in this text.
		tmp = new StringBuffer(STRINGS[25]);
		tmp.append(TABLE_NAME);
		tmp.append(STRINGS[16]);
		tmp.append(DISK_USAGE_COL);
		tmp.append(STRINGS[4]);
		tmp.append(DISK_USAGE_COL);
		tmp.append(STRINGS[15]);
		tmp.append(STRINGS[31]);
		tmp.append(VOLUME_ID_MOST);
		tmp.append(STRINGS[19]);
		tmp.append(VOLUME_ID_LEAST);
		tmp.append(STRINGS[28]);
		
		CHANGE_USAGE_STATEMENT = tmp.toString();
		
		// The host table's disk usage column and its volume id pair appear twice, and this table's
		// volume id pair appears once. doSyncDiskUsageWithHosts binds the same volume id into all
		// three pairs, so the pairs may be reordered as long as each pair keeps the
		// most-significant half first.
		tmp = new StringBuffer(STRINGS[25]);
		tmp.append(TABLE_NAME);
		tmp.append(STRINGS[16]);
		tmp.append(DISK_USAGE_COL);
		tmp.append(STRINGS[4]);
		tmp.append(STRINGS[12]);
		tmp.append(HostPeer.DISK_USAGE_COL);
		tmp.append(STRINGS[35]);
		tmp.append(HostPeer.TABLE_NAME);
		tmp.append(STRINGS[31]);
		tmp.append(HostPeer.VOLUME_ID_MOST);
		tmp.append(STRINGS[19]);
		tmp.append(HostPeer.VOLUME_ID_LEAST);
		tmp.append(STRINGS[28]);
		tmp.append("");
		tmp.append(STRINGS[31]);
		tmp.append(VOLUME_ID_MOST);
		tmp.append(STRINGS[19]);
		tmp.append(VOLUME_ID_LEAST);
		tmp.append(STRINGS[19]);
		tmp.append(STRINGS[12]);
		tmp.append(HostPeer.DISK_USAGE_COL);
		tmp.append(STRINGS[35]);
		tmp.append(HostPeer.TABLE_NAME);
		tmp.append(STRINGS[31]);
		tmp.append(HostPeer.VOLUME_ID_MOST);
		tmp.append(STRINGS[19]);
		tmp.append(HostPeer.VOLUME_ID_LEAST);
		tmp.append(STRINGS[28]);
		tmp.append("");
		tmp.append(STRINGS[10]);

		
		SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT = tmp.toString();
		
		// Used with rs.getLong(1), so the aggregate must be the first selected column.
		tmp = new StringBuffer(STRINGS[13]);
		tmp.append(DISK_USAGE_COL);
		tmp.append(STRINGS[35]);
		tmp.append(TABLE_NAME);
		SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT = tmp.toString();
		
		// The literal 1 is concatenated into the text between references to the flags column
		// rather than bound. doConvertMaxLinuxControlPanelHosts binds nothing, so every value this
		// statement needs must be written into the text.
		tmp = new StringBuffer(STRINGS[25]);
		tmp.append(TABLE_NAME);
		tmp.append(STRINGS[16]);
		tmp.append(FLAGS_COL);
		tmp.append(STRINGS[17] + FLAGS_COL + STRINGS[29] + 1 + STRINGS[27]);
		tmp.append(STRINGS[29]);
		tmp.append(MAX_LINUX_CP_HOSTS_COL);
		tmp.append(STRINGS[4]);
		tmp.append(STRINGS[22]);
		tmp.append(STRINGS[31]);
		tmp.append(MAX_LINUX_CP_HOSTS);
		tmp.append(STRINGS[34]);
		
		CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT = tmp.toString();
		
		// Selects only the two volume id columns. doGetByVolumesFilter appends optional joins,
		// conditions and ordering to it, then loads each full row separately by primary key.
		tmp = new StringBuffer(STRINGS[24]);
		tmp.append(VOLUME_ID_MOST).append("").append(VOLUME_ID_LEAST);
		tmp.append(STRINGS[18]).append(TABLE_NAME);
		OPTIMIZED_FILTER_SELECT_STATEMENT = tmp.toString();
	}
	
	
	/**
	 * Builds the same text as initWhereClause; the two are kept separate because Peer asks for
	 * each through its own getter.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer buf = new StringBuffer(STRINGS[7]);
		buf.append(VOLUME_ID_MOST);
		buf.append(STRINGS[8]);
		buf.append(STRINGS[1]);
		buf.append(VOLUME_ID_LEAST);
		buf.append(STRINGS[8]);
		buf.append("");
		
		return buf.toString();
	}
	
	protected static String initWhereClause() {
		StringBuffer buf = new StringBuffer(STRINGS[7]);
		buf.append(VOLUME_ID_MOST);
		buf.append(STRINGS[8]);
		buf.append(STRINGS[1]);
		buf.append(VOLUME_ID_LEAST);
		buf.append(STRINGS[8]);
		buf.append("");
		
		return buf.toString();
	}
	
	/**
	 * The volume starts without an id; rs2Obj later sets the id from the row it reads.
	 */
	@Override
	protected BaseObject newObject() {
		return new Volume((UUID)null);
	}
	
	/**
	 * Connection-owning wrapper: a failure to obtain the connection becomes an OMException, and
	 * the connection is closed without a commit because this path only reads.
	 */
	public static Records doGetAllOrderByName(int fromIndex, int numberOfRecords) throws OMException, OMNotFoundException {
		Connection db = null;
		try
		{
			db = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByName(db, fromIndex, numberOfRecords);
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[0], e);
		}
		finally
		{
			closeConnection(db);
		}
	}
	
	public static Records doGetAllOrderByName(Connection db, int fromIndex, int numberOfRecords) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		Records results = null;
		try
		{
			if(logger.isDebugEnabled())
			{
			    logger.debug(STRINGS[53] + SELECT_ALL_ORDER_BY_NAME_STATEMENT);
			}
			pstmt = prepareSelectStatement(db, SELECT_ALL_ORDER_BY_NAME_STATEMENT);
			// fromIndex and numberOfRecords are passed through to the inherited paging routine
			// unchanged; a fresh peer instance supplies the row mapping.
			results = _doMultipleSelect(new VolumePeer(), pstmt, fromIndex, numberOfRecords);
		}
		catch (SQLException e) 
		{
			throw new OMException(STRINGS[52], e);
		} finally
		{
			closePreparedStmt(pstmt);
		}
		return results;
	}
	
	/**
	 * Same wrapper pattern as doGetAllOrderByName: read-only, so the connection is closed without
	 * a commit.
	 */
	public static Volume doGetByPK(UUID pk) throws OMException, OMNotFoundException {
		Connection db = null;
		try
		{
			db = DataEngine.getEmbeddedConnection();
			return doGetByPK(pk, db);
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[0], e);
		}
		finally
		{
			closeConnection(db);
		}
	}
	
	/**
	 * Prepares the primary-key select and delegates to doGetByPKPS; the statement is closed
	 * afterwards even when the lookup fails.
	 */
	public static Volume doGetByPK(UUID pk, Connection db) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		Volume vol = null;
		try
		{
			if(logger.isDebugEnabled())
			{
			    logger.debug(STRINGS[55] + SELECT_PK_STATEMENT);
			}
			pstmt = prepareSelectStatement(db, SELECT_PK_STATEMENT);
			vol = doGetByPKPS(pk, pstmt);
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[54], e);
		}
		finally
		{
			closePreparedStmt(pstmt);
		}
		return vol;
	}
	
	/**
	 * Takes an already prepared primary-key statement so that doGetByVolumesFilter can reuse one
	 * statement for many lookups. Both parameters are set again on every call, so values from an
	 * earlier call never leak into the next. pk must be non-null: it is dereferenced when it is
	 * bound, and also when debug logging is on.
	 */
	private static Volume doGetByPKPS(UUID pk, PreparedStatement pstmt) throws OMException, OMNotFoundException  {
		
		// The volume is created with the requested id before the query, so the returned object
		// carries the key that was asked for.
		Volume vol = new Volume(pk);
		
		if(logger.isDebugEnabled())
		{
		    logger.debug(STRINGS[39] + pk.toString() + "");
		}
		
		try
		{
			pstmt.setLong(1, pk.getMostSignificantBits());
			pstmt.setLong(2, pk.getLeastSignificantBits());
			
			_doSelect(vol, pstmt);
			
			if(logger.isDebugEnabled())
			{
			    logger.debug(STRINGS[41] + vol.getVolumeName());
			}
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[40], e);
		}
		
		return vol;
	}
	
	/**
	 * Passes only the pool's id on; storagePool must be non-null.
	 */
	public static Records doGetByStoragePool(StoragePool storagePool, int fromIndex, int numberOfRecords) throws OMException, OMNotFoundException {
		return doGetByStoragePool(storagePool.getStoragePoolID(), fromIndex, numberOfRecords);
	}
	
	public static Records doGetByStoragePool(UUID pk, int fromIndex, int numberOfRecords) throws OMException, OMNotFoundException {
		Connection db = null;
		try
		{
			db = DataEngine.getEmbeddedConnection();
			return doGetByStoragePool(pk, db, fromIndex, numberOfRecords);
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[0], e);
		}
		finally
		{
			closeConnection(db);
		}
	}
	
	/**
	 * The pool id is bound most-significant half first, matching the join text built in setup.
	 */
	public static Records doGetByStoragePool(UUID pk, Connection db, int fromIndex, int numberOfRecords) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		try
		{
			pstmt = prepareSelectStatement(db, SELECT_ALL_STORAGE_POOL_ID_STATEMENT);
			pstmt.setLong(1, pk.getMostSignificantBits());
			pstmt.setLong(2, pk.getLeastSignificantBits());
			return _doMultipleSelect(new VolumePeer(), pstmt, fromIndex, numberOfRecords);
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[46], e);
		}
		finally
		{
			closePreparedStmt(pstmt);
		}
	}
	
	
	/**
	 * Read-only wrapper that closes its connection without committing.
	 */
	public static Volume doGetByVolumeName(String volName) throws OMException, OMNotFoundException {
		Volume vol;
		Connection db = null;
		try
		{
			db  = DataEngine.getEmbeddedConnection();
			vol = doGetByVolumeName(volName, db);
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[0], e);
		}
		finally
		{
			closeConnection(db);
		}
		
		return vol;
	}
	
	public static Volume doGetByVolumeName(String volName, Connection db) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		// The volume starts without an id; the selected row supplies the id and all other fields.
		Volume vol = new Volume((UUID)null);
		try
		{
			pstmt = prepareSelectStatement(db, SELECT_VOLUME_NAME_STATEMENT);
			pstmt.setString(1, volName);
			_doSelect(vol, pstmt);
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[57], e);
		}
		finally
		{
			closePreparedStmt(pstmt);
		}
		return vol;
	}
	
	/**
	 * Positions follow INSERT_STATEMENT: 1 to 11 are the COLUMNS entries and 12 and 13 are the
	 * volume id. The volume must have a non-null quota, storage pool and volume id, because each
	 * is dereferenced here.
	 */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement pstmt)
			throws SQLException {
		BaseVolume vol = (BaseVolume)obj;
		
		pstmt.setString(1, vol.getVolumeName());
		pstmt.setLong(2, vol.getQuota().getQuota());
		pstmt.setLong(3, vol.getDiskUsage());
		pstmt.setInt(4, vol.getMaxLinuxTypeHosts());
		// The Linux control-panel host limit is always written as 0, whatever the volume holds.
		pstmt.setInt(5, 0);
		pstmt.setInt(6, vol.getMaxWindowsTypeHosts());
		pstmt.setInt(7, vol.getMaxCdpForMySqlAddons());
		pstmt.setInt(8, vol.getMaxArchivingAddons());
		pstmt.setLong(9, vol.getStoragePool().getStoragePoolID().getMostSignificantBits());
		pstmt.setLong(10, vol.getStoragePool().getStoragePoolID().getLeastSignificantBits());
		pstmt.setInt(11, vol.getFlags());
		pstmt.setLong(12, vol.getVolumeID().getMostSignificantBits());
		pstmt.setLong(13, vol.getVolumeID().getLeastSignificantBits());
	}

	/**
	 * Copies one result row into the volume by bare column name, then marks it saved so that later
	 * saves are treated as changes to an existing row. The Linux control-panel host column is not
	 * read.
	 */
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseVolume vol = (BaseVolume)obj;
		UUID uuid;
		long mostSigBits;
		long leastSigBits;
		// A new Quota object is built for every row, so volumes never share a quota instance.
		Quota quota = new Quota();
		vol.setVolumeName(rs.getString(VOLUME_NAME_COL));
		if(logger.isDebugEnabled())
		{
		    logger.debug(STRINGS[44] + rs.getString(VOLUME_NAME_COL));
		}
		quota.setQuota(rs.getLong(QUOTA_COL));
		vol.setQuota(quota);
		vol.setDiskUsage(rs.getLong(DISK_USAGE_COL));
		vol.setMaxLinuxTypeHosts(rs.getInt(MAX_LINUX_HOSTS_COL));
		vol.setMaxWindowsTypeHosts(rs.getInt(MAX_WINDOWS_HOSTS_COL));
		vol.setMaxCdpForMySqlAddons(rs.getInt(MAX_CDP_FOR_MYSQL_ADDONS_COL));
		vol.setMaxArchivingAddons(rs.getInt(MAX_ARCHIVING_ADDONS_COL));
		// The volume id is rebuilt from its two stored halves; the storage pool id below is
		// rebuilt the same way.
		vol.setVolumeID(new UUID(rs.getLong(VOLUME_ID_MOST_COL), rs.getLong(VOLUME_ID_LEAST_COL)));
		mostSigBits = rs.getLong(STORAGE_POOL_ID_MOST_COL);
		leastSigBits = rs.getLong(STORAGE_POOL_ID_LEAST_COL);
		uuid = new UUID(mostSigBits, leastSigBits);
		StoragePool pool = null;
		// A pool lookup that fails or finds nothing leaves the volume with a null storage pool
		// instead of failing the whole row. obj2Statement would then throw when that volume is
		// saved.
		try {
			pool = StoragePoolPeer.doGetByPK(uuid);
		} catch(OMException e) {
			pool = null;
		} catch(OMNotFoundException e) {
			pool = null;
		}
		vol.setStoragePool(pool);
		vol.setFlags(rs.getInt(FLAGS_COL));
		
		markObjectSaved(vol);
	}

	/**
	 * Binds the volume id at positions 1 and 2 in the same order as the primary-key where clauses.
	 */
	@Override
	protected void psSetPK(BaseObject pk, PreparedStatement pstmt)
			throws SQLException {
		BaseVolume vol = (BaseVolume)pk;
		pstmt.setLong(1, vol.getVolumeID().getMostSignificantBits());
		pstmt.setLong(2, vol.getVolumeID().getLeastSignificantBits());
	}

	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	/**
	 * DATABASE_NAME and PRIMARYKEY are not declared in this class, so these getters return values
	 * inherited from the superclass.
	 */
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
	
	/**
	 * Binds every column through obj2Statement and marks the object saved only after executeUpdate
	 * returns. When the insert fails, the OMException is thrown before that, so the object stays
	 * unsaved.
	 */
	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement pstmt) throws OMException {
		BaseVolume vol = (BaseVolume)obj;
		
		try
		{
			obj2Statement(vol, pstmt);
			pstmt.executeUpdate();
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[51], e);
		}
		
		markObjectSaved(obj);
	}
	
	
	
	/**
	 * Passes only the user's id on; user must be non-null.
	 */
	public static Records doGetAllByUser(User user, int fromIndex, int numberOfRecords) throws OMException, OMNotFoundException {
		return doGetAllByUser(user.getUserID(), fromIndex, numberOfRecords);
	}
	
	public static Records doGetAllByUser(UUID userID, int fromIndex, int numberOfRecords) throws OMException, OMNotFoundException {
		Connection db = null;
		try
		{
			db = DataEngine.getEmbeddedConnection();
			return doGetAllByUser(userID, db, fromIndex, numberOfRecords);
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[0], e);
		}
		finally
		{
			closeConnection(db);
		}
	}
	
	/**
	 * The user id is bound most-significant half first to match the join text built in setup.
	 */
	public static Records doGetAllByUser(UUID userID, Connection db, int fromIndex, int numberOfRecords) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		
		Records results = null;
		try
		{
			
			pstmt = prepareSelectStatement(db, SELECT_ALL_BY_USER_STATEMENT);
			
			pstmt.setLong(1, userID.getMostSignificantBits());
			pstmt.setLong(2, userID.getLeastSignificantBits());
			results = _doMultipleSelect(new VolumePeer(), pstmt, fromIndex, numberOfRecords);
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[49], e);
		}
		finally
		{
			closePreparedStmt(pstmt);
		}
		return results;
	}
	
	/**
	 * Unlike the other read wrappers, this one commits before closing its connection.
	 */
	public static Volume doLoadUsageAndQuota(Volume vol) throws OMException, OMNotFoundException {
		Connection db = null;
		try
		{
			db = DataEngine.getEmbeddedConnection();
			return doLoadUsageAndQuota(vol, db);
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[37], e);
		}
		finally
		{
			commitAndCloseConnection(db);
		}
	}
	
	/**
	 * Refreshes only disk usage and quota on the given volume object, which is also the return
	 * value; no other field changes. If no row matches the volume id, OMNotFoundException is
	 * thrown.
	 */
	public static Volume doLoadUsageAndQuota(Volume vol, Connection db) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try
		{
			pstmt = prepareStatement(db, LOAD_USAGE_AND_QUOTA_STATEMENT);
			pstmt.setLong(1, vol.getVolumeID().getMostSignificantBits());
			pstmt.setLong(2, vol.getVolumeID().getLeastSignificantBits());
			rs = pstmt.executeQuery();
			
			// Only the first row is read; the lookup is by full primary key.
			if(rs.next())
			{
				vol.setDiskUsage(rs.getLong(DISK_USAGE_COL));
				long quota = rs.getLong(QUOTA_COL);
				vol.setQuota(new Quota(quota));
			}
			else
			{
				throw getOMNFE();
			}
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[58], e);
		}
		finally
		{
			closeResultSet(rs);
			closePreparedStmt(pstmt);
		}
		return vol;
	}
	
	/**
	 * Commits and closes in the finally block, so the connection is committed and closed even when
	 * the update throws.
	 */
	public static void doChangeUsage(Volume vol, long change) throws OMException, OMNotFoundException {
		Connection db = null;
	
	
		try
		{
			db = DataEngine.getEmbeddedConnection();
			doChangeUsage(vol, change, db);
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[56], e);
		}
		finally
		{
			commitAndCloseConnection(db);
		}
	}
	
	/**
	 * Leaves the volume object itself unchanged; a caller that needs the new value must reload it,
	 * for example with doLoadUsageAndQuota.
	 */
	public static void doChangeUsage(Volume vol, long change, Connection db) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
	
		try
		{
			pstmt = prepareStatement(db, CHANGE_USAGE_STATEMENT);
			pstmt.setLong(1, change);
			pstmt.setLong(2, vol.getVolumeID().getMostSignificantBits());
			pstmt.setLong(3, vol.getVolumeID().getLeastSignificantBits());
			// An update count of zero means no row had this volume id, which is reported as not
			// found instead of silently succeeding.
			if(pstmt.executeUpdate() < 1)
			{
				throw getOMNFE();
			}
		}
		catch(SQLException e)
		{
			throw new OMException(STRINGS[36], e);
		}
		finally
		{
			closePreparedStmt(pstmt);
		}
	}
	
	/**
	 * Protected wrapper that commits and closes its connection even when the update fails.
	 */
	protected static void doSyncDiskUsageWithHosts(Volume vol) throws OMException
	{
		Connection db = null;
		try
		{
			db = DataEngine.getEmbeddedConnection();
			doSyncDiskUsageWithHosts(vol, db);
		} catch(SQLException e)
		{
			throw new OMException(STRINGS[47], e);
		} finally
		{
			commitAndCloseConnection(db);
		}
	}
	
	
	/**
	 * No row count is checked, so a volume id with no matching row passes silently.
	 */
	public static void doSyncDiskUsageWithHosts(Volume vol, Connection db) throws OMException
	{
		PreparedStatement pstmt = null;
		try
		{
			pstmt = prepareStatement(db, SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT);
			// The same id fills all three id pairs in the statement; positions 1-2, 3-4 and 5-6
			// are each a most/least pair.
			pstmt.setLong(1, vol.getVolumeID().getMostSignificantBits());
			pstmt.setLong(2, vol.getVolumeID().getLeastSignificantBits());
			pstmt.setLong(3, vol.getVolumeID().getMostSignificantBits());
			pstmt.setLong(4, vol.getVolumeID().getLeastSignificantBits());
			pstmt.setLong(5, vol.getVolumeID().getMostSignificantBits());
			pstmt.setLong(6, vol.getVolumeID().getLeastSignificantBits());
			pstmt.executeUpdate();
		} catch(SQLException e)
		{
			throw new OMException(STRINGS[45], e);
		} finally
		{
			closePreparedStmt(pstmt);
		}
		
	}
	/**
	 * The wrapper commits even though the operation only reads.
	 */
	public static long doSumDiskUsageAllVolumes() throws OMException
	{
		Connection db = null;
		try
		{
			db = DataEngine.getEmbeddedConnection();
			return doSumDiskUsageAllVolumes(db);
		} catch(SQLException e)
		{
			throw new OMException(STRINGS[38], e);
		} finally
		{
			commitAndCloseConnection(db);
		}
	}
	
	/**
	 * Returns 0 when the query yields no row. Because getLong maps SQL NULL to 0, an empty table
	 * also yields 0.
	 */
	protected static long doSumDiskUsageAllVolumes(Connection db) throws OMException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long total = 0;
		try
		{
			pstmt = prepareStatement(db, SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT);
			rs = pstmt.executeQuery();
			// An aggregate query returns at most one row here, so a single next() is enough.
			if(rs.next())
			{
				total = rs.getLong(1);
			}
		} catch(SQLException e)
		{
			throw new OMException(STRINGS[43], e);
		} finally
		{
			closeResultSet(rs);
			closePreparedStmt(pstmt);
		}
		return total;
	}
	
	/**
	 * Commits explicitly only after a successful conversion; on failure the connection is closed
	 * without a commit.
	 */
	protected static void doConvertMaxLinuxControlPanelHosts() throws OMException
	{
		Connection db = null;
		try
		{
			db = DataEngine.getEmbeddedConnection();
			doConvertMaxLinuxControlPanelHosts(db);
			db.commit();
		} catch(SQLException e)
		{
			throw new OMException(STRINGS[42], e);
		} finally
		{
			closeConnection(db);
		}
	}
	
	
	/**
	 * Runs the statement through execute() with no parameters, so it does not report how many rows
	 * changed.
	 */
	protected static void doConvertMaxLinuxControlPanelHosts(Connection db) throws OMException
	{
		PreparedStatement pstmt = null;
		try
		{
			pstmt = prepareSelectStatement(db, CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT);
			pstmt.execute();
		} catch(SQLException e)
		{
			throw new OMException(STRINGS[48], e);
		} finally
		{
			closePreparedStmt(pstmt);
		}
	}
	
	/**
	 * Read-only wrapper that closes its connection without committing.
	 */
	public static Records doGetByVolumesFilter(VolumesFilter volFilter, int fromIndex, int numberOfRecords) throws OMException, OMNotFoundException
	{
		Connection db = null;
		try
		{
			db = DataEngine.getEmbeddedConnection();
			return doGetByVolumesFilter(volFilter, db, fromIndex, numberOfRecords);
		} catch(SQLException e)
		{
			throw new OMException(STRINGS[50], e);
		} finally
		{
			closeConnection(db);
		}
	}
	
	/**
	 * Returns one page of volumes whose total count is set from the whole result. The filter
	 * string is added as raw SQL text, and the user id halves are added as numbers, not bound.
	 * First only volume ids are selected; then each full volume is loaded through a single reused
	 * primary-key statement.
	 */
	public static Records doGetByVolumesFilter(VolumesFilter volFilter, Connection db, int fromIndex, int numberOfRecords) throws OMException, OMNotFoundException
	{
		PreparedStatement pstmtRoot = null;
		PreparedStatement pstmtVolume = null;
		Records recs = new Records(10);
		ResultSet rs = null;
		Volume vol = null;
		// These checks run only when assertions are enabled; otherwise a negative fromIndex makes
		// rs.absolute position relative to the end.
		assert(fromIndex >= 0);
		assert(numberOfRecords > 0);
		
		// An empty filter string and no user means no where section is appended, so the query
		// selects every volume id in the given order.
		String filterStr = volFilter.getFilterString();
		long userMost;
		long userLeast;
	
		try
		{
			StringBuffer buf = new StringBuffer(OPTIMIZED_FILTER_SELECT_STATEMENT);
			
			// The permissions table joins the from list only when a user is set; the user
			// conditions added below depend on it.
			if(volFilter.getUser() != null)
			{
				buf.append("").append(UserVolumePermissionsPeer.TABLE_NAME);
			}
			
			// The shared where fragment is appended once, and the joining fragment in STRINGS[3]
			// is added only when both a filter string and a user condition are present.
			if(filterStr.equals("") == false || volFilter.getUser() != null)
			{
				buf.append(STRINGS[6]);
				if(filterStr.equals("") == false)
				{
					buf.append(filterStr);
				}
				
				if(volFilter.getUser() != null)
				{
					User user = volFilter.getUser();
					if(filterStr.equals("") == false)
					{
						buf.append(STRINGS[3]);
					}
					userMost = user.getUserID().getMostSignificantBits();
					userLeast = user.getUserID().getLeastSignificantBits();
					
					// Besides restricting to the user's id, these conditions tie the permissions
					// row to this table's volume id pair, so each volume shows up once per
					// matching permission row.
					buf.append(UserVolumePermissionsPeer.USER_ID_MOST).append(STRINGS[4]).append(userMost).append(STRINGS[1]);
					buf.append(UserVolumePermissionsPeer.USER_ID_LEAST).append(STRINGS[4]).append(userLeast).append(STRINGS[1]);
					buf.append(UserVolumePermissionsPeer.VOLUME_ID_MOST).append(STRINGS[4]).append(VOLUME_ID_MOST).append(STRINGS[1]);
					buf.append(UserVolumePermissionsPeer.VOLUME_ID_LEAST).append(STRINGS[4]).append(VOLUME_ID_LEAST);
					if(filterStr.equals("") == false)
					{
						buf.append("");
					}
				}
				buf.append("");
			}
			// The ordering comes entirely from the filter object and is appended even when no
			// conditions were added.
			buf.append(volFilter.getOrderByString());
			if(logger.isDebugEnabled())
			{
				logger.debug(STRINGS[5] + buf.toString() + "");
			}
			// rs.absolute and rs.last below need a scrollable result set, so the statement
			// returned by prepareSelectStatement must give one.
			pstmtRoot = prepareSelectStatement(db, buf.toString());
			pstmtVolume = prepareSelectStatement(db, SELECT_PK_STATEMENT);
			
			rs = pstmtRoot.executeQuery();
			

			
			// absolute is 1-based, so fromIndex 0 lands on the first row. For example, fromIndex
			// 20 with numberOfRecords 10 starts at row 21 and reads on until 10 volumes have been
			// collected or the rows run out.
			if(rs.absolute(fromIndex + 1) )
			{
				do 
				{
					UUID volID = new UUID(rs.getLong(VOLUME_ID_MOST_COL), rs.getLong(VOLUME_ID_LEAST_COL));

					// A volume that disappears between the id query and its primary-key lookup is
					// skipped, so later rows fill the page in its place. The page can therefore
					// end beyond row fromIndex + numberOfRecords.
					try
					{
						vol = doGetByPKPS(volID, pstmtVolume);
						recs.add(vol);
					} catch(OMNotFoundException e) {}

					// The check comes after the add, so the loop stops as soon as the page is full
					// without moving past the current row.
					if(recs.size() == numberOfRecords)
					{
						break;
					}
				} while(rs.next());
				
				// If rows existed from fromIndex on but every lookup failed, the result is
				// reported as not found rather than as an empty page.
				if(recs.size() == 0)
				{
					throw getOMNFE();
				}
				// The total is the row number of the last row, so it counts every id row the query
				// matched, including those that no longer load.
				rs.last();
				recs.setTotalRecordsAvailable(rs.getRow());
				
			}
			else
			{
				// no volumes match the filter
				throw getOMNFE();
			}
		} catch(SQLException e)
		{
			throw new OMException(STRINGS[2], e);
		} finally
		{
			closeResultSet(rs);
			closePreparedStmt(pstmtRoot);
			closePreparedStmt(pstmtVolume);
		}
		
		
		
		return recs;
	}
	
	// First step of decoding an embedded string literal: single-character literals get their first char flipped.
	private static char[] prepare(String s)
	{
		// The loop body runs once: lengths 0 and 2 or more return unchanged, so only a
		// one-character array reaches the change below.
		char[] chars = s.toCharArray();
		int length;
		do
		{
			length = chars.length;
			if(length >= 2 || length == 0)
			{
				return chars;
			}
		} while(length == 0);
		chars[0] ^= 3;
		return chars;
	}
	
	// Second step: XOR every char with a five-value repeating key and intern the result.
	private static String decode(char[] chars)
	{
		int index = 0;
		// This early return is needed because the do-while body runs before its test and would
		// index chars[0] on an empty array.
		if(chars.length == 0) return "";
		do
		{
			int key;
			// The key depends only on the position modulo 5, so the key values repeat every five
			// characters.
			switch(index % 5)
			{
				case 0:
					key = 117;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 104;
					break;
				case 3:
					key = 97;
					break;
				default:
					key = 3;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
			index++;
		} while(index < chars.length);
		return new String(chars).intern();
	}
}
