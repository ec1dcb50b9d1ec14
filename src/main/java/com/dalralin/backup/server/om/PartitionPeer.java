/*
 * Maps partition rows of the embedded database to Partition objects and back, on top of the
 * inherited device peer. A static initializer builds the column list and every SQL text once, at
 * class load, from inherited column names, HostPeer and VolumePeer column names and a table of
 * string pieces, so all statements exist before any query runs. Each public query has two
 * overloads: one takes a connection from DataEngine and closes it, the other prepares a statement
 * on the caller's connection and binds host id halves, flags, file-system type or paths in
 * statement order. Most then hand the statement to inherited select helpers, while the path query
 * pages its result set by hand. Each SQLException is wrapped in an OMException whose message comes
 * from the string table.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Instances hold no state of their own; the base peer reaches the partition-specific statics
 * through the overridden getters below.
 */
public  class PartitionPeer extends BaseDevicePeer {
	private static final long serialVersionUID = 1L;
	/**
	 * Used only inside isDebugEnabled checks, so message strings are not built when debug logging
	 * is off.
	 */
	private static Logger logger = Logger.getLogger(PartitionPeer.class.getName());
	
	//COLUMNS
	protected static String FS_TYPE_COL;
	
	/**
	 * Bare column name, used for ResultSet lookups in rs2Obj, while the qualified
	 * PARENT_DEVICE_PATH goes into SQL text.
	 */
	protected static String PARENT_DEVICE_PATH_COL;
	
	/**
	 * Qualified with TABLE_NAME in the static block; appears in COLUMNS, in INSERT_STATEMENT and
	 * in the two file-system-type filters.
	 */
	protected static String FS_TYPE;

	/**
	 * Qualified name that the parent-device query filters on.
	 */
	protected static String PARENT_DEVICE_PATH;
	/**
	 * The number of columns in the table.
	 */
	protected static int numColumns;
	/**
	 * A String array of the columns in the table.
	 */
	protected static String[] COLUMNS;
	/**
	 * Where clause predicate for SQL statements.
	 */
	protected static String WHERE_CLAUSE;
	/**
	 * WHERE clause predicate for a SELECT of a Primary key.
	 */
	protected static String SELECT_PK_WHERE_CLAUSE;
	/**
	 * PreparedStatement for SELECTing by primary key.
	 */
	protected static String SELECT_PK_STATEMENT;
	/**
	 * Lists nine columns: the six of COLUMNS, then device path and the two host id halves,
	 * matching parameter positions 1 to 9 set by obj2Statement.
	 */
	private static String INSERT_STATEMENT;
	/**
	 * Built in setup by the inherited initUpdateStatement from a fresh PartitionPeer instance.
	 */
	protected static String UPDATE_STATEMENT;
	/**
	 * PreparedStatement for SELECTing all for a Host.
	 */
	protected static String SELECT_ALL_HOST_ID_STATEMENT;
	/**
	 * Bound by doGetAllHostEnabled: two values for the flags fragment, then the host id most and
	 * least bits.
	 */
	protected static String SELECT_ALL_HOST_ID_FLAGS_STATEMENT;
	/**
	 * Binding order: the flags pair at 1 and 2, the file-system type at 3, then host id halves at
	 * 4 and 5.
	 */
	protected static String SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT;
	/**
	 * Same binding order as the type statement; only the piece after FS_TYPE differs (STRINGS[10]
	 * instead of STRINGS[6]).
	 */
	protected static String SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT;
	/**
	 * Takes only the flags pair; it has no parameter for this table's host id, so it can match
	 * partitions of any host.
	 */
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT;
	/**
	 * Binds the parent device path at 1 and the host id halves at 2 and 3.
	 */
	protected static String SELECT_ALL_PARENT_DEVICE_STATEMENT;
	/**
	 * Only a prefix; doGetByCPUser appends a per-call fragment holding one parameter per user
	 * directory before preparing it.
	 */
	protected static String SELECT_ALL_BY_CP_USER_STATEMENT;
	/**
	 * Selects the bare device path column from this table alone, with no host or volume join, so
	 * each row yields just a path string.
	 */
	protected static String SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT;
	// Scrambled string table, decoded once at class load
	private static final String[] STRINGS;
	
	static {
		// Holds 33 entries, indexes 0 to 32. Each entry is referenced by its index as an SQL piece
		// or an exception or log message, so reordering or removing entries changes every
		// statement and message that uses them.
		STRINGS = new String[] {
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars(""))
		};
		// These bare names must exist before the qualified names below and before setup, which
		// depend on them.
		FS_TYPE_COL = decodeChars(prepareChars(""));
		PARENT_DEVICE_PATH_COL = decodeChars(prepareChars(""));
		// The superclass is initialized before this block runs, so the inherited TABLE_NAME is
		// already set here.
		FS_TYPE = TABLE_NAME + "" + FS_TYPE_COL;
		PARENT_DEVICE_PATH = TABLE_NAME + "" + PARENT_DEVICE_PATH_COL;
		// Must equal the number of COLUMNS assignments in setup, six, or the array there overflows
		// or leaves null slots.
		numColumns = 6;
		// Runs last because it needs STRINGS, the qualified names and numColumns.
		setup();
	}
	/**
	 * Rebuilds every statement string from the current statics. A second call simply overwrites
	 * them with the same text.
	 */
	protected static void setup() {
		// Created while PartitionPeer is still initializing. This is allowed because the
		// constructor runs in the initializing thread.
		Peer peer = new PartitionPeer();
		
		int i = 0;
		
		// Index order 0 to 5 matches parameter positions 1 to 6 in obj2Statement and the first six
		// INSERT columns.
		COLUMNS = new String[numColumns];
		COLUMNS[i++] = DEVICE_TYPE;
		COLUMNS[i++] = DEVICE_FLAGS;
		COLUMNS[i++] = FS_TYPE;
		COLUMNS[i++] = DEVICE_SIZE;
		COLUMNS[i++] = PARENT_DEVICE_PATH;
		COLUMNS[i++] = DEVICE_MOUNT_POINT;
		
		WHERE_CLAUSE = initWhereClause();
		// Must run before initSelectPKStatement, which appends SELECT_PK_WHERE_CLAUSE.
		// StringBuffer would otherwise append the text "null".
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		SELECT_PK_STATEMENT = initSelectPKStatement();
		
		// One buffer is reused for every statement and cleared with delete(0, length) before each
		// new one.
		StringBuffer b = new StringBuffer();
		b.append(STRINGS[4]);
		b.append(TABLE_NAME);
		b.append(STRINGS[18]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[3]);
		b.append(DEVICE_FLAGS);
		b.append(STRINGS[3]);
		b.append(FS_TYPE);
		b.append(STRINGS[3]);
		b.append(DEVICE_SIZE);
		b.append(STRINGS[3]);
		b.append(PARENT_DEVICE_PATH);
		b.append(STRINGS[3]);
		b.append(DEVICE_MOUNT_POINT);
		b.append(STRINGS[3]);		
		// Device path and the host id halves follow the six data columns, giving parameter
		// positions 7, 8 and 9.
		b.append(DEVICE_PATH);
		b.append(STRINGS[3]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[3]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[14]);

		INSERT_STATEMENT = b.toString();
		
		b.delete(0, b.length());
		b.append(SELECT_STATEMENT);
		b.append(" ");
		b.append(STRINGS[5]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[16]);
		// The device type test writes the literal 1 into the text instead of a parameter, so it
		// uses no parameter index.
		b.append(1);
		b.append(STRINGS[8]);
		
		// This table's host id halves take parameters 1 and 2, which doGetAllHost binds.
		b.append(HOST_ID_MOST);
		b.append(STRINGS[6]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[6]);
		// Joins this table's host id to HostPeer, and the host's volume id to VolumePeer. Each row
		// then also carries the host columns that rs2Obj passes to the Host peer.
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[7]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[2]);	

		
		SELECT_ALL_HOST_ID_STATEMENT = b.toString();
		
		b.delete(0, b.length());
		b.append(SELECT_STATEMENT);
		b.append(" ");
		b.append(STRINGS[5]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[16]);
		b.append(1);
		b.append(STRINGS[8]);
		
		// The flags column sits inside a fragment that takes two parameters, bound at positions 1
		// and 2 by the flag-based queries.
		b.append(STRINGS[13] + DEVICE_FLAGS + STRINGS[17]);
		b.append(STRINGS[6]);
		
		b.append(HOST_ID_MOST);
		b.append(STRINGS[6]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[6]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[7]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[2]);
		
		SELECT_ALL_HOST_ID_FLAGS_STATEMENT =  b.toString();
		
		b.delete(0, b.length());
		// Builds its own select list around DEVICE_PATH_COL instead of using SELECT_STATEMENT, and
		// names only this table.
		b.append(STRINGS[12]);
		b.append(DEVICE_PATH_COL);
		b.append(STRINGS[15]);
		b.append(TABLE_NAME);
		b.append(" ");
		b.append(STRINGS[5]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[16]);
		b.append(1);
		b.append(STRINGS[8]);
		
		b.append(STRINGS[13] + DEVICE_FLAGS + STRINGS[17]);
		b.append(STRINGS[6]);
		
		// Host id halves take positions 3 and 4 here, after the flags pair.
		b.append(HOST_ID_MOST);
		b.append(STRINGS[6]);		
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[11]);
		b.append(STRINGS[7]);
		
		b.append(DEVICE_PATH);
		b.append(STRINGS[2]);	
		
		SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = b.toString();
		
		
		
		b.delete(0, b.length());
		b.append(SELECT_STATEMENT);
		b.append(" ");
		b.append(STRINGS[5]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[16]);
		b.append(1);
		b.append(STRINGS[8]);
		
		b.append(STRINGS[13] + DEVICE_FLAGS + STRINGS[17]);
		b.append(STRINGS[6]);
		
		// File-system type is parameter 3, between the flags pair and the host id halves.
		b.append(FS_TYPE);
		b.append(STRINGS[6]);
		
		b.append(HOST_ID_MOST);
		b.append(STRINGS[6]);		
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[6]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[7]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[2]);
		
		SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT =  b.toString();
		
		
		
		b.delete(0, b.length());
		b.append(SELECT_STATEMENT);
		b.append(" ");
		b.append(STRINGS[5]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[16]);
		b.append(1);
		b.append(STRINGS[8]);
		
		b.append(STRINGS[13] + DEVICE_FLAGS + STRINGS[17]);
		b.append(STRINGS[6]);
		
		b.append(FS_TYPE);
		// This piece is the only difference from the type statement built above.
		b.append(STRINGS[10]);
		
		b.append(HOST_ID_MOST);
		b.append(STRINGS[6]);		
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[6]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[7]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[2]);
		
		SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT =  b.toString();
		
		
		
		
		// SELECT_ALL_BY_FLAGS_STATEMENT
		b.delete(0, b.length());
		
		b.append(SELECT_STATEMENT);
		b.append(" ");
		b.append(STRINGS[5]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[16]);
		b.append(1);
		b.append(STRINGS[8]);
		
		b.append(STRINGS[13] + DEVICE_FLAGS + STRINGS[17]);
		b.append(STRINGS[6]);
		
		// Goes straight from the flags fragment to the join conditions, with no host id
		// parameters.
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[7]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[2]);
		
		SELECT_ALL_BY_FLAGS_STATEMENT =  b.toString();
		
		
		b.delete(0, b.length());
		b.append(SELECT_STATEMENT);
		b.append(" ");
		b.append(STRINGS[5]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[16]);
		b.append(1);
		b.append(STRINGS[8]);
		
		// Parent device path is parameter 1, ahead of the host id halves.
		b.append(PARENT_DEVICE_PATH);
		b.append(STRINGS[6]);
		
		b.append(HOST_ID_MOST);
		b.append(STRINGS[6]);		
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[6]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[7]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[2]);
		
		SELECT_ALL_PARENT_DEVICE_STATEMENT =  b.toString();		
		
		
		b.delete(0, b.length());
		b.append(SELECT_STATEMENT);
		// Omits the device type test; host id halves are parameters 1 and 2, and the directory
		// parameters that doGetByCPUser appends follow from 3.
		b.append(STRINGS[1]);		
		b.append(HOST_ID_MOST);
		b.append(STRINGS[6]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[6]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[8]);
		
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[16]);
		b.append(HostPeer.VOLUME_ID_LEAST);		
		b.append(STRINGS[8]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[9]);

		SELECT_ALL_BY_CP_USER_STATEMENT= b.toString();
	}
	/**
	 * Returned by getWHERE_CLAUSE. Its three parameters, device path then host id most and least,
	 * follow the same order as positions 7 to 9 in obj2Statement.
	 */
	protected static String initWhereClause() {
		StringBuffer whereClause = new StringBuffer(STRINGS[5]);
		whereClause.append(DEVICE_PATH);
		whereClause.append(STRINGS[6]);
		whereClause.append(HOST_ID_MOST);
		whereClause.append(STRINGS[6]);
		whereClause.append(HOST_ID_LEAST);
		whereClause.append(STRINGS[28]);
		whereClause.append("");
		return whereClause.toString();
	}
	/**
	 * Same three keys as WHERE_CLAUSE plus the host and volume joins, so a primary-key select
	 * returns the host columns that rs2Obj needs.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer whereClause = new StringBuffer(STRINGS[5]);
		whereClause.append(DEVICE_PATH);
		whereClause.append(STRINGS[6]);
		whereClause.append(HOST_ID_MOST);
		whereClause.append(STRINGS[6]);
		whereClause.append(HOST_ID_LEAST);
		whereClause.append(STRINGS[6]);
		whereClause.append(HostPeer.HOST_ID_MOST);
		whereClause.append(STRINGS[16]);
		whereClause.append(HOST_ID_MOST);
		whereClause.append(STRINGS[8]);
		whereClause.append(HostPeer.HOST_ID_LEAST);
		whereClause.append(STRINGS[16]);
		whereClause.append(HOST_ID_LEAST);
		whereClause.append(STRINGS[8]);
		whereClause.append(VolumePeer.VOLUME_ID_MOST);
		whereClause.append(STRINGS[16]);
		whereClause.append(HostPeer.VOLUME_ID_MOST);
		whereClause.append(STRINGS[8]);
		whereClause.append(VolumePeer.VOLUME_ID_LEAST);
		whereClause.append(STRINGS[16]);
		whereClause.append(HostPeer.VOLUME_ID_LEAST);		
		whereClause.append("");
		return whereClause.toString();
	}
	/**
	 * Depends on SELECT_PK_WHERE_CLAUSE already being set, which setup ensures by ordering.
	 */
	protected static String initSelectPKStatement() {
		StringBuffer selectStatement = new StringBuffer(SELECT_STATEMENT);
		selectStatement.append(" ");
		selectStatement.append(SELECT_PK_WHERE_CLAUSE);
		return selectStatement.toString();
	}
	/**
	 * Each object starts with a null device path, which rs2Obj then fills from the row.
	 */
	@Override
	protected BaseObject newObject() {
		return new Partition((String) null);
	}
	@Override
	protected void obj2Statement(BaseObject bo, PreparedStatement ps) throws SQLException {
		BasePartition dbo = (BasePartition) bo;

		
		ps.setInt(1, dbo.getDeviceType());
	
		ps.setInt(2, dbo.getFlags());
		ps.setInt(3, dbo.getFSType());
		ps.setLong(4, dbo.getSize());
		if (dbo.getParentDevicePath() != null ) {
			ps.setString(5, dbo.getParentDevicePath());
		} else {
			ps.setNull(5, Types.VARCHAR);
		}
		
		if (dbo.getDeviceMountPoint() != null) {
			ps.setString(6, dbo.getDeviceMountPoint());
		} else {
			ps.setNull(6, Types.VARCHAR);
		}
		
		ps.setString(7, dbo.getDevicePath());
		ps.setLong(8, dbo.getHost().getHostID().getMostSignificantBits());
		ps.setLong(9, dbo.getHost().getHostID().getLeastSignificantBits());	
	}
	@Override
	protected void rs2Obj(BaseObject bo, ResultSet rs) throws OMException, SQLException {
		BasePartition dbo = (BasePartition) bo;
		Host cp = new Host(new UUID());
		dbo.setDevicePath(rs.getString(DEVICE_PATH_COL));
		dbo.setFlags(rs.getInt(DEVICE_FLAGS_COL));
		dbo.setFSType(rs.getInt(FS_TYPE_COL));
		dbo.setDeviceType(rs.getInt(DEVICE_TYPE_COL));
		dbo.setSize(rs.getLong(DEVICE_SIZE_COL));
		dbo.setParentDevicePath(rs.getString(PARENT_DEVICE_PATH_COL));
		dbo.setDeviceMountPoint(rs.getString(DEVICE_MOUNT_POINT_COL));		
		cp.getPeer().rs2Obj(cp, rs);		
		dbo.setHost(cp);
		markObjectSaved(bo);
	}	
	/**
	 * These getters expose this class's statics to the inherited peer code.
	 */
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}
	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}
	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}
	@Override
	protected int getNumColumns() {
		return numColumns;
	}
	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}
	/**
	 * Binds device path, then host id most and least, in the order of SELECT_PK_WHERE_CLAUSE.
	 * _doSelect fills the Partition created with the requested path.
	 */
	private static Partition doGetByPKPS(String device_path, Host host, PreparedStatement ps) throws OMException, OMNotFoundException {
		Partition disk = new Partition(device_path);
		
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[30] + device_path + STRINGS[3] + host.getHostID().toString() + "");
		}
		try {
			ps.setString(1, device_path);
			ps.setLong(2, host.getHostID().getMostSignificantBits());
			ps.setLong(3, host.getHostID().getLeastSignificantBits());
			_doSelect(disk, ps);
			return disk;
			
		} catch (SQLException E) {
			throw new OMException(STRINGS[29], E);
		}
	}
	/**
	 * If getEmbeddedConnection throws, connection is still null when the finally block passes it
	 * to closeConnection.
	 */
	public static Partition doGetByPK(String device_path, Host host)  throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByPK(device_path, host, connection);
		} catch (SQLException E) {
			throw new OMException(STRINGS[23], E);
		} finally {
			closeConnection(connection);
		}
		
	}
	/**
	 * The caller owns the connection; only the prepared statement is closed here.
	 */
	public static Partition doGetByPK(String device_path, Host host, Connection connection)  throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Partition p = null;
		try {
			ps = prepareSelectStatement(connection, SELECT_PK_STATEMENT);			
			p = doGetByPKPS(device_path, host, ps);
			return p;
		} catch (SQLException E) {
			throw new OMException(STRINGS[31], E);
		} finally {
			closePreparedStmt(ps);
		}
	}	
	public static Records doGetAllDisk(Disk disk, int offset, int limit) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllDisk(disk, connection, offset, limit);
		} catch (SQLException E) {
			throw new OMException(STRINGS[23], E);
		} finally {
			closeConnection(connection);
		}		
	}
	/**
	 * A disk's partitions are found by its device path as parent path, within the disk's host.
	 */
	public static Records doGetAllDisk(Disk disk, Connection connection, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = prepareSelectStatement(connection, SELECT_ALL_PARENT_DEVICE_STATEMENT);
			
			ps.setString(1, disk.getDevicePath());				
			ps.setLong(2, disk.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, disk.getHost().getHostID().getLeastSignificantBits());				
			
			// The inherited helper receives a PartitionPeer along with offset and limit, which it
			// applies to the result.
			return _doMultipleSelect(new PartitionPeer(), ps, offset, limit);
			
		} catch (SQLException E) {
			throw new OMException(STRINGS[0], E);
		} finally {
			closePreparedStmt(ps);
		}
	}
	public static Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllHost(host, connection, offset, limit);
		} catch (SQLException E) {
			throw new OMException(STRINGS[23], E);
		} finally {
			closeConnection(connection);
		}
		
	}
	public static Records doGetAllHost(Host host, Connection connection, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = prepareSelectStatement(connection, SELECT_ALL_HOST_ID_STATEMENT);
			
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new PartitionPeer(), ps, offset, limit);
			
		} catch (SQLException E) {
			throw new OMException(STRINGS[22], E);
		} finally {
			closePreparedStmt(ps);
		}
	}	
	public static Records doGetAllPathsByHostEnabled(Host host, int offset, int limit) throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllPathsByHostEnabled(host, connection, offset, limit);
		} catch (SQLException E) {
			throw new OMException(STRINGS[23], E);
		} finally {
			closeConnection(connection);
		}
		
	}
	/**
	 * Pages by hand. absolute(offset + 1) moves to the first wanted row: with 7 rows, offset 2 and
	 * limit 3, rows 3, 4 and 5 are added, and last() then reports 7 as the total. An offset past
	 * the end or a limit of 0 returns empty Records with no total set. absolute and last need a
	 * scrollable result set; JDBC raises SQLException otherwise, and that is wrapped here.
	 */
	public static Records doGetAllPathsByHostEnabled(Host host, Connection connection, int offset, int limit) throws OMException {
		PreparedStatement ps = null;
	
		Records records = new Records();
		 
		try {
			ps = prepareSelectStatement(connection, SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT);
			
			// Both values of the flags fragment are 1 for the enabled queries.
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			
			ps.setLong(3, host.getHostID().getMostSignificantBits());
			ps.setLong(4, host.getHostID().getLeastSignificantBits());
			ResultSet rs = ps.executeQuery();
			
			if (rs.absolute(offset + 1)) {
				while (true) {
					// Checked before adding, so a limit of 0 adds nothing, and a negative limit
					// never matches and reads to the end.
					if (records.size() == limit)
						break;					
					records.add(rs.getString(DEVICE_PATH_COL));					
					if (!rs.next())					
						break;
				}				
			}	
			if (records.size() > 0) {
				rs.last();
				records.setTotalRecordsAvailable(rs.getRow());				
			}
			return records;
			
		} catch (SQLException E) {
			throw new OMException(STRINGS[24], E);
		} finally {
			closePreparedStmt(ps);
		}
	}
	public static Records doGetAllHostEnabled(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllHostEnabled(host, connection, offset, limit);
		} catch (SQLException E) {
			throw new OMException(STRINGS[23], E);
		} finally {
			closeConnection(connection);
		}
		
	}
	/**
	 * Same flags binding as the path query, but full partitions are returned through the inherited
	 * helper.
	 */
	public static Records doGetAllHostEnabled(Host host, Connection connection, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = prepareSelectStatement(connection, SELECT_ALL_HOST_ID_FLAGS_STATEMENT);
			
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			
			ps.setLong(3, host.getHostID().getMostSignificantBits());
			ps.setLong(4, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new PartitionPeer(), ps, offset, limit);
			
		} catch (SQLException E) {
			throw new OMException(STRINGS[32], E);
		} finally {
			closePreparedStmt(ps);
		}
	}	
	public static Records doGetAllHostEnabledType(Host host, int fs_type, int offset, int limit) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllHostEnabledType(host, fs_type, connection, offset, limit);
		} catch (SQLException E) {
			throw new OMException(STRINGS[23], E);
		} finally {
			closeConnection(connection);
		}
		
	}
	/**
	 * fs_type is bound after the fixed flags pair, at position 3.
	 */
	public static Records doGetAllHostEnabledType(Host host, int fs_type, Connection connection, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = prepareSelectStatement(connection, SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT);
			
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			ps.setInt(3, fs_type);
			
			ps.setLong(4, host.getHostID().getMostSignificantBits());
			ps.setLong(5, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new PartitionPeer(), ps, offset, limit);
			
		} catch (SQLException E) {
			throw new OMException(STRINGS[27], E);
		} finally {
			closePreparedStmt(ps);
		}
	}
	public static Records doGetAllHostEnabledNotType(Host host, int fs_type, int offset, int limit) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllHostEnabledNotType(host, fs_type, connection, offset, limit);
		} catch (SQLException E) {
			throw new OMException(STRINGS[23], E);
		} finally {
			closeConnection(connection);
		}		
	}
	/**
	 * Same parameters as doGetAllHostEnabledType; only the statement text differs.
	 */
	public static Records doGetAllHostEnabledNotType(Host host, int fs_type, Connection connection, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = prepareSelectStatement(connection, SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT);
			
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			ps.setInt(3, fs_type);
			
			ps.setLong(4, host.getHostID().getMostSignificantBits());
			ps.setLong(5, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new PartitionPeer(), ps, offset, limit);
			
		} catch (SQLException E) {
			throw new OMException(STRINGS[27], E);
		} finally {
			closePreparedStmt(ps);
		}
	}
	public static Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByFlags(flags, connection, offset, limit);
		} catch (SQLException E) {
			throw new OMException(STRINGS[23], E);
		} finally {
			closeConnection(connection);
		}
		
	}
	public static Records doGetByFlags(int flags, Connection connection, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = prepareSelectStatement(connection, SELECT_ALL_BY_FLAGS_STATEMENT);
			// getParameterMetaData is called only when debug logging is on, so non-debug runs
			// avoid that call.
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[21] + SELECT_ALL_BY_FLAGS_STATEMENT);			
				logger.debug(STRINGS[20] + ps.getParameterMetaData().getParameterCount());
			}
			// The same flags value fills both parameters of the flags fragment.
			ps.setInt(1, flags);
			ps.setInt(2, flags);
			return _doMultipleSelect(new PartitionPeer(), ps, offset, limit);
			
		} catch (SQLException E) {
			throw new OMException(STRINGS[19], E);
		} finally {
			closePreparedStmt(ps);
		}		
	}
	public static Records doGetByCPUser(CPUser user, Host host, int offset, int limit) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByCPUser(user, host, connection, offset, limit);
		} catch (SQLException E) {
			throw new OMException(STRINGS[23], E);
		} finally {
			closeConnection(connection);
		}
		
	}
	/**
	 * Statement text is built per call because the parameter count depends on the user's directory
	 * count. With three directories, STRINGS[26] separates the three entries and parameters 3, 4
	 * and 5 take each directory's device.
	 */
	public static Records doGetByCPUser(CPUser user, Host host, Connection connection, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		StringBuffer device_path_in = new StringBuffer(STRINGS[18]);
		CPUserDir userDirs[] = user.getUserDirs();
		// Null or empty directories raise the not-found exception before any statement is
		// prepared.
		if (userDirs == null || userDirs.length ==  0) { 
			throw getOMNFE();
		} else {
			for (int i = 0; i < userDirs.length; i++) {
				if (i != 0 ) device_path_in.append(STRINGS[26]);
				device_path_in.append("");
			}
			device_path_in.append(STRINGS[7]);
			device_path_in.append(DEVICE_PATH);
			device_path_in.append(STRINGS[2]);			
		}
		try {
			ps = prepareSelectStatement(connection, SELECT_ALL_BY_CP_USER_STATEMENT + device_path_in.toString());
			
			//HOSTID:
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			//Existing user all user directories:
			for (int i = 0; i < userDirs.length; i++) {
				// Offset by 3 because the host id halves occupy positions 1 and 2.
				ps.setString(3 + i, userDirs[i].getDevice());
			}
			return _doMultipleSelect(new PartitionPeer(), ps, offset, limit);
			
		} catch (SQLException E) {
			throw new OMException(STRINGS[25], E);
		} finally {
			closePreparedStmt(ps);
		}
	}
	/**
	 * Returns a new char array. A one-character string gets an extra XOR with 0x47 here before
	 * decodeChars applies its own key.
	 */
	private static char[] prepareChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x47;
		}
		return chars;
	}
	/**
	 * XORs each char in place with a key picked by index modulo 5 from five constants. Index 7
	 * gives 7 % 5 = 2, key 92. The array passed in is modified.
	 */
	private static String decodeChars(char[] chars) {
		int index = 0;
		// Needed because the do-while below would otherwise read chars[0] of an empty array.
		if (chars.length == 0) return "";
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 102;
					break;
				case 1:
					key = 3;
					break;
				case 2:
					key = 92;
					break;
				case 3:
					key = 104;
					break;
				default:
					key = 71;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		// Interned, so equal results share one String instance.
		return new String(chars).intern();
	}
}
