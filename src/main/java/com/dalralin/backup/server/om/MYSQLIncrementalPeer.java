/*
 * Maps rows of the table that links a MySQL instance to an incremental, keyed by seven values: the
 * instance and host UUIDs each split into two longs, plus the incremental id, set id and device
 * path. The static initializer fills a string table, derives the table and column names from it,
 * then calls setup() to assemble every statement from those names. The overridden hooks bind
 * parameters (obj2Statement for inserts, psSetPK for key lookups) and rebuild objects from rows
 * (rs2Obj). Each public finder has two overloads: one opens an embedded connection from DataEngine
 * and closes it itself, and one works on a caller's connection and closes only its own
 * PreparedStatement.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Peer subclass whose overridden getters hand the statements built in setup() to the shared Peer
 * routines, while its static finders run the other statements directly.
 */
public class MYSQLIncrementalPeer extends Peer  {

	private static final long serialVersionUID = 1L;
	/**
	 * Used only for debug lines that log the statement text and the key values before a delete.
	 */
	private static Logger logger = Logger.getLogger(MYSQLIncrementalPeer.class.getName());

	// Encoded string table used by the statements and messages below.
	private static final String[] STRINGS;

	/**
	 * Read by every builder in setup(), so it must be assigned before setup() runs.
	 */
	protected static String TABLE_NAME;
	
	/**
	 * Bare column names; rs2Obj reads result columns by these names.
	 */
	protected static String MYSQLINSTANCE_ID_MOST_COL, MYSQLINSTANCE_ID_LEAST_COL;
	protected static String HOST_ID_MOST_COL, HOST_ID_LEAST_COL;
	protected static String INCREMENTAL_ID_COL;
	protected static String SET_ID_COL;
	protected static String DEVICE_PATH_ID;
	protected static String FLAGS_COL;


	/**
	 * Each combined name joins TABLE_NAME and its bare column through the literal between them;
	 * statements refer to columns through these combined names.
	 */
	protected static String MYSQLINSTANCE_ID_MOST, MYSQLINSTANCE_ID_LEAST;
	protected static String HOST_ID_MOST, HOST_ID_LEAST;
	protected static String INCREMENTAL_ID, SET_ID, DEVICE_PATH, FLAGS;

	// This is the number of columns and the names of the columns.
	protected static int numColumns = 1;
	/**
	 * Sized from numColumns, so it has one slot, which setup() fills with the combined flags name.
	 */
	protected static String[] COLUMNS;

	// These are the where clauses.
	protected static String WHERE_CLAUSE;
	/**
	 * Assigned twice in setup(): first from initWhereClause, then replaced by
	 * initSelectPKWhereClause after the primary-key select is built.
	 */
	protected static String SELECT_PK_WHERE_CLAUSE;
	protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;
	protected static String DELETE_PK_WHERE_CLAUSE;
	
	// These are the static DML statements.
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String DELETE_INCREMENTAL_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_COUNT_STATEMENT;
	protected static String SELECT_STATMENT_COUNT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_BY_HOST_STATEMENT;
	protected static String SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT;
	protected static String SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT;
	protected static String SET_DELETE_ALL_BY_INCRMENTAL;
	protected static String SELECT_COUNT_BY_HOST_STATEMENT;
	protected static String SELECT_ALL_BY_PARTITION_STATEMENT;
	protected static String SELECT_COUNT_BY_PARTITION_STATEMENT;
	protected static String SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL;
	protected static String SET_INCREMENTAL_FLAGS_STATEMENT;
	protected static String UNSET_INCREMENTAL_FLAGS_STATEMENT;
	protected static String SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT;
	protected static String SELECT_ALL_BY_INCRMENTAL;
	protected static String SELECT_ALL_BY_INSTANCE_INCRMENTAL;
	protected static String SELECT_ALL_BY_INSTANCE;
	protected static String SELECT_ALL_BY_HOST_SET;





	// This is the static initializer.
	static
	{
		// Filled first because setup() and all error messages index into this array; running
		// setup() earlier would hit a null array.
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

		// Every combined name below is built from this, so it has to be set before them.
		TABLE_NAME = decodeChars(prepareChars(""));
		
		
		
		MYSQLINSTANCE_ID_MOST_COL = decodeChars(prepareChars(""));
		MYSQLINSTANCE_ID_LEAST_COL = decodeChars(prepareChars(""));
		HOST_ID_MOST_COL = decodeChars(prepareChars(""));
		HOST_ID_LEAST_COL = decodeChars(prepareChars(""));
		INCREMENTAL_ID_COL = decodeChars(prepareChars(""));
		SET_ID_COL = decodeChars(prepareChars(""));
		DEVICE_PATH_ID = decodeChars(prepareChars(""));
		FLAGS_COL = decodeChars(prepareChars(""));

		
		// Combined names are derived only after both TABLE_NAME and the bare columns exist;
		// reordering these blocks would build names from nulls.
		MYSQLINSTANCE_ID_MOST = TABLE_NAME+""+MYSQLINSTANCE_ID_MOST_COL;
		MYSQLINSTANCE_ID_LEAST = TABLE_NAME+""+MYSQLINSTANCE_ID_LEAST_COL;
		HOST_ID_MOST = TABLE_NAME+""+HOST_ID_MOST_COL;
		HOST_ID_LEAST = TABLE_NAME+""+HOST_ID_LEAST_COL;
		INCREMENTAL_ID = TABLE_NAME+""+INCREMENTAL_ID_COL;
		SET_ID = TABLE_NAME+""+SET_ID_COL;
		DEVICE_PATH = TABLE_NAME+""+DEVICE_PATH_ID;
		FLAGS = TABLE_NAME+""+FLAGS_COL;
		// Called last in the initializer because every statement it builds reads STRINGS,
		// TABLE_NAME and the combined names set above.
		setup();
		

	}
	
	
	/**
	 * Builds every statement string from the names set by the static initializer;
	 * SELECT_STATEMENT, SELECT_COUNT_STATEMENT and DELETE_INCREMENTAL_STATEMENT are assigned
	 * before the builders that start from them.
	 */
	protected static void setup()
	{
		// This instance is passed to the inherited builders for the update, delete and primary-key
		// select statements.
		MYSQLIncrementalPeer peer = null;
		peer = new MYSQLIncrementalPeer();
		

		// numColumns is already 1 here because its field initializer appears before the static
		// block and so runs first.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = FLAGS;
		// Both clauses list all seven key columns in the order psSetPK binds them.
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		DELETE_STATEMENT = initDeleteStatement(peer);
		
		// Base statements; the StringBuffer builders below copy these as prefixes, so they must be
		// set first.
		SELECT_STATEMENT=STRINGS[36]+TABLE_NAME+"";
		SELECT_COUNT_STATEMENT=STRINGS[21]+TABLE_NAME+"";
		DELETE_INCREMENTAL_STATEMENT=STRINGS[34]+TABLE_NAME+"";
		
		// Columns appear as instance most and least, host most and least, device path, incremental
		// id, set id; obj2Statement binds positions 1 to 7 in exactly that order, so reordering
		// either side mismatches values and columns.
		INSERT_STATEMENT = STRINGS[28]+TABLE_NAME+STRINGS[33]+MYSQLINSTANCE_ID_MOST+""+MYSQLINSTANCE_ID_LEAST+STRINGS[25]+HOST_ID_MOST+STRINGS[25]+HOST_ID_LEAST+STRINGS[25]+DEVICE_PATH+STRINGS[25]+INCREMENTAL_ID+STRINGS[25]+SET_ID+STRINGS[38];
		
		// SELECT_PK_WHERE_CLAUSE already holds the initWhereClause value at this point and is
		// replaced just after.
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

		// Conditions on the two host halves, bound as parameters 1 and 2 by doGetAllHost.
		StringBuffer buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(' ');
		buffer.append(STRINGS[18]);
		buffer.append(HOST_ID_MOST);
		buffer.append(STRINGS[17]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(STRINGS[27]);
		buffer.append(STRINGS[20]);
		buffer.append(INCREMENTAL_ID);
		buffer.append(STRINGS[32]);

		SELECT_ALL_BY_HOST_STATEMENT = buffer.toString();
		
		// Five conditions in the order instance most, instance least, host most, host least, set
		// id, matching parameters 1 to 5 in doGetAllByInstanceHostSet.
		StringBuffer selAllByInstanceHostSetSt = new StringBuffer(SELECT_STATEMENT);
		selAllByInstanceHostSetSt.append(' ');
		selAllByInstanceHostSetSt.append(STRINGS[18]);
		selAllByInstanceHostSetSt.append(MYSQLINSTANCE_ID_MOST);
		selAllByInstanceHostSetSt.append(STRINGS[17]);
		selAllByInstanceHostSetSt.append(MYSQLINSTANCE_ID_LEAST);
		selAllByInstanceHostSetSt.append(STRINGS[17]);
		selAllByInstanceHostSetSt.append(HOST_ID_MOST);
		selAllByInstanceHostSetSt.append(STRINGS[17]);
		selAllByInstanceHostSetSt.append(HOST_ID_LEAST);
		selAllByInstanceHostSetSt.append(STRINGS[17]);
		selAllByInstanceHostSetSt.append(SET_ID);
		selAllByInstanceHostSetSt.append(STRINGS[27]);
		selAllByInstanceHostSetSt.append(STRINGS[20]);
		selAllByInstanceHostSetSt.append(INCREMENTAL_ID);
		selAllByInstanceHostSetSt.append(STRINGS[31]);
		
		SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT = selAllByInstanceHostSetSt.toString();
		
		// Same five conditions as the list query above, built on the count statement without the
		// trailing INCREMENTAL_ID part, so doGetCountByInstanceHostSet binds the same five
		// parameters.
		StringBuffer selCountAllByInstanceHostSetSt = new StringBuffer(SELECT_COUNT_STATEMENT);
		selCountAllByInstanceHostSetSt.append(' ');
		selCountAllByInstanceHostSetSt.append(STRINGS[18]);
		selCountAllByInstanceHostSetSt.append(MYSQLINSTANCE_ID_MOST);
		selCountAllByInstanceHostSetSt.append(STRINGS[17]);
		selCountAllByInstanceHostSetSt.append(MYSQLINSTANCE_ID_LEAST);
		selCountAllByInstanceHostSetSt.append(STRINGS[17]);
		selCountAllByInstanceHostSetSt.append(HOST_ID_MOST);
		selCountAllByInstanceHostSetSt.append(STRINGS[17]);
		selCountAllByInstanceHostSetSt.append(HOST_ID_LEAST);
		selCountAllByInstanceHostSetSt.append(STRINGS[17]);
		selCountAllByInstanceHostSetSt.append(SET_ID);
		selCountAllByInstanceHostSetSt.append(STRINGS[27]);
		selCountAllByInstanceHostSetSt.append(""); //this is added just to append a string
		SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT = selCountAllByInstanceHostSetSt.toString();
		
		// Host most, host least, set id and device path become parameters 1 to 4; the flags
		// expression that follows accounts for parameters 5 and 6, which
		// doGetAllByHostPartitionSetNotFlags binds to the flags argument and 0.
		StringBuffer selAllByHostDeviceSetFlagsSt = new StringBuffer(SELECT_STATEMENT);
		selAllByHostDeviceSetFlagsSt.append(' ');
		selAllByHostDeviceSetFlagsSt.append(STRINGS[18]);
		selAllByHostDeviceSetFlagsSt.append(HOST_ID_MOST);
		selAllByHostDeviceSetFlagsSt.append(STRINGS[17]);
		selAllByHostDeviceSetFlagsSt.append(HOST_ID_LEAST);
		selAllByHostDeviceSetFlagsSt.append(STRINGS[17]);
		selAllByHostDeviceSetFlagsSt.append(SET_ID);
		selAllByHostDeviceSetFlagsSt.append(STRINGS[17]);
		selAllByHostDeviceSetFlagsSt.append(DEVICE_PATH);
		selAllByHostDeviceSetFlagsSt.append(STRINGS[17]);
		// The expression uses the bare FLAGS_COL, not the combined FLAGS name.
		selAllByHostDeviceSetFlagsSt.append(STRINGS[30]+FLAGS_COL+STRINGS[22]);
		selAllByHostDeviceSetFlagsSt.append(STRINGS[39]);
		SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT = selAllByHostDeviceSetFlagsSt.toString();
		
		// Conditions run incremental id, host most, host least, set id, device path;
		// doDeleteAllByIncremental binds its five parameters in that order.
		StringBuffer setDeleteAllByIncrementalSt = new StringBuffer(DELETE_INCREMENTAL_STATEMENT);
		setDeleteAllByIncrementalSt.append(' ');
		setDeleteAllByIncrementalSt.append(STRINGS[18]);
		setDeleteAllByIncrementalSt.append(INCREMENTAL_ID);
		setDeleteAllByIncrementalSt.append(STRINGS[17]);
		setDeleteAllByIncrementalSt.append(HOST_ID_MOST);
		setDeleteAllByIncrementalSt.append(STRINGS[17]);
		setDeleteAllByIncrementalSt.append(HOST_ID_LEAST);
		setDeleteAllByIncrementalSt.append(STRINGS[17]);
		setDeleteAllByIncrementalSt.append(SET_ID);
		setDeleteAllByIncrementalSt.append(STRINGS[17]);
		setDeleteAllByIncrementalSt.append(DEVICE_PATH);
		setDeleteAllByIncrementalSt.append(STRINGS[29]);

		SET_DELETE_ALL_BY_INCRMENTAL = setDeleteAllByIncrementalSt.toString();
		
		// Same five conditions and order as the delete above, so doGetAllByIncremental binds
		// parameters the same way as doDeleteAllByIncremental.
		StringBuffer selectAllByIncrementalSt = new StringBuffer(SELECT_STATEMENT);
		selectAllByIncrementalSt.append(' ');
		selectAllByIncrementalSt.append(STRINGS[18]);
		selectAllByIncrementalSt.append(INCREMENTAL_ID);
		selectAllByIncrementalSt.append(STRINGS[17]);
		selectAllByIncrementalSt.append(HOST_ID_MOST);
		selectAllByIncrementalSt.append(STRINGS[17]);
		selectAllByIncrementalSt.append(HOST_ID_LEAST);
		selectAllByIncrementalSt.append(STRINGS[17]);
		selectAllByIncrementalSt.append(SET_ID);
		selectAllByIncrementalSt.append(STRINGS[17]);
		selectAllByIncrementalSt.append(DEVICE_PATH);
		selectAllByIncrementalSt.append(STRINGS[29]);

		SELECT_ALL_BY_INCRMENTAL = selectAllByIncrementalSt.toString();
		
		// Three parameters: host most, host least, set id, as bound by doGetAllByHostSet.
		StringBuffer selAllByHostSetSt = new StringBuffer(SELECT_STATEMENT);
		selAllByHostSetSt.append(' ');
		selAllByHostSetSt.append(STRINGS[18]);
		selAllByHostSetSt.append(HOST_ID_MOST);
		selAllByHostSetSt.append(STRINGS[17]);
		selAllByHostSetSt.append(HOST_ID_LEAST);
		selAllByHostSetSt.append(STRINGS[17]);
		selAllByHostSetSt.append(SET_ID);
		selAllByHostSetSt.append(STRINGS[29]);

		SELECT_ALL_BY_HOST_SET = selAllByHostSetSt.toString();
		
		// Seven parameters: instance most and least, then incremental id, host most, host least,
		// set id, device path, matching doGetByInstanceIncremental.
		StringBuffer selAllByInstanceIncrementalSt = new StringBuffer(SELECT_STATEMENT);
		selAllByInstanceIncrementalSt.append(' ');
		selAllByInstanceIncrementalSt.append(STRINGS[18]);
		selAllByInstanceIncrementalSt.append(MYSQLINSTANCE_ID_MOST);
		selAllByInstanceIncrementalSt.append(STRINGS[17]);
		selAllByInstanceIncrementalSt.append(MYSQLINSTANCE_ID_LEAST);
		selAllByInstanceIncrementalSt.append(STRINGS[17]);
		selAllByInstanceIncrementalSt.append(INCREMENTAL_ID);
		selAllByInstanceIncrementalSt.append(STRINGS[17]);
		selAllByInstanceIncrementalSt.append(HOST_ID_MOST);
		selAllByInstanceIncrementalSt.append(STRINGS[17]);
		selAllByInstanceIncrementalSt.append(HOST_ID_LEAST);
		selAllByInstanceIncrementalSt.append(STRINGS[17]);
		selAllByInstanceIncrementalSt.append(SET_ID);
		selAllByInstanceIncrementalSt.append(STRINGS[17]);
		selAllByInstanceIncrementalSt.append(DEVICE_PATH);
		selAllByInstanceIncrementalSt.append(STRINGS[29]);

		SELECT_ALL_BY_INSTANCE_INCRMENTAL = selAllByInstanceIncrementalSt.toString();
		
		// Two parameters, the instance UUID halves, as bound by doGetAllByInstance.
		StringBuffer selAllByInstanceSt = new StringBuffer(SELECT_STATEMENT);
		selAllByInstanceSt.append(' ');
		selAllByInstanceSt.append(STRINGS[18]);
		selAllByInstanceSt.append(MYSQLINSTANCE_ID_MOST);
		selAllByInstanceSt.append(STRINGS[17]);
		selAllByInstanceSt.append(MYSQLINSTANCE_ID_LEAST);
		selAllByInstanceSt.append(STRINGS[29]);

		SELECT_ALL_BY_INSTANCE = selAllByInstanceSt.toString();
		
		
		
		// Starts from a different table entry and TABLE_NAME, writes an expression on FLAGS_COL,
		// then adds conditions on all seven key columns in the primary-key where clause order.
		StringBuffer setIncrementalFlagsSt = new StringBuffer(STRINGS[24]);
		setIncrementalFlagsSt.append(TABLE_NAME);
		setIncrementalFlagsSt.append(STRINGS[40]);
		setIncrementalFlagsSt.append(FLAGS_COL);
		setIncrementalFlagsSt.append(STRINGS[35]+FLAGS_COL+STRINGS[22]);
		setIncrementalFlagsSt.append(STRINGS[37]);
		setIncrementalFlagsSt.append(MYSQLINSTANCE_ID_MOST);
		setIncrementalFlagsSt.append(STRINGS[17]);
		setIncrementalFlagsSt.append(MYSQLINSTANCE_ID_LEAST);
		setIncrementalFlagsSt.append(STRINGS[17]);
		setIncrementalFlagsSt.append(HOST_ID_MOST);
		setIncrementalFlagsSt.append(STRINGS[17]);
		setIncrementalFlagsSt.append(HOST_ID_LEAST);
		setIncrementalFlagsSt.append(STRINGS[17]);
		setIncrementalFlagsSt.append(INCREMENTAL_ID);
		setIncrementalFlagsSt.append(STRINGS[17]);
		setIncrementalFlagsSt.append(SET_ID);
		setIncrementalFlagsSt.append(STRINGS[17]);
		setIncrementalFlagsSt.append(DEVICE_PATH);
		setIncrementalFlagsSt.append(STRINGS[16]);
		setIncrementalFlagsSt.append("");

		SET_INCREMENTAL_FLAGS_STATEMENT = setIncrementalFlagsSt.toString();
		
		
		// Shares its prefix and key conditions with the set statement above; only the flags
		// expression differs, and no separate entry is appended between that expression and the
		// first key column.
		StringBuffer unsetIncrementalFlagsSt = new StringBuffer(STRINGS[24]);
		unsetIncrementalFlagsSt.append(TABLE_NAME);
		unsetIncrementalFlagsSt.append(STRINGS[40]);
		unsetIncrementalFlagsSt.append(FLAGS_COL);
		unsetIncrementalFlagsSt.append(STRINGS[23]+FLAGS_COL+STRINGS[26]);
		
		unsetIncrementalFlagsSt.append(MYSQLINSTANCE_ID_MOST);
		unsetIncrementalFlagsSt.append(STRINGS[17]);
		unsetIncrementalFlagsSt.append(MYSQLINSTANCE_ID_LEAST);
		unsetIncrementalFlagsSt.append(STRINGS[17]);
		unsetIncrementalFlagsSt.append(HOST_ID_MOST);
		unsetIncrementalFlagsSt.append(STRINGS[17]);
		unsetIncrementalFlagsSt.append(HOST_ID_LEAST);
		unsetIncrementalFlagsSt.append(STRINGS[17]);
		unsetIncrementalFlagsSt.append(INCREMENTAL_ID);
		unsetIncrementalFlagsSt.append(STRINGS[17]);
		unsetIncrementalFlagsSt.append(SET_ID);
		unsetIncrementalFlagsSt.append(STRINGS[17]);
		unsetIncrementalFlagsSt.append(DEVICE_PATH);
		unsetIncrementalFlagsSt.append(STRINGS[16]);
		unsetIncrementalFlagsSt.append("");

		UNSET_INCREMENTAL_FLAGS_STATEMENT = unsetIncrementalFlagsSt.toString();
		
	}
	
	
	
	/**
	 * Seven conditions ending with device path, so with one placeholder per condition a caller
	 * binds device path seventh, as psSetPK and doGetByPKPS do with setString(7, ...).
	 */
	protected static String initSelectPKWhereClause()
	{
		StringBuffer buffer = new StringBuffer(STRINGS[18]);
		buffer.append(MYSQLINSTANCE_ID_MOST);
		buffer.append(STRINGS[17]);
		buffer.append(MYSQLINSTANCE_ID_LEAST);
		buffer.append(STRINGS[17]);
		buffer.append(HOST_ID_MOST);
		buffer.append(STRINGS[17]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(STRINGS[17]);
		buffer.append(INCREMENTAL_ID);
		buffer.append(STRINGS[17]);
		buffer.append(SET_ID);
		buffer.append(STRINGS[17]);
		buffer.append(DEVICE_PATH);
		buffer.append(STRINGS[16]);
		buffer.append("");
		return buffer.toString();
	}
	
	/**
	 * Produces the same seven-condition sequence as initSelectPKWhereClause; setup() stores the
	 * result as WHERE_CLAUSE.
	 */
	protected static String initWhereClause()
	{
		StringBuffer buffer = new StringBuffer(STRINGS[18]);
		buffer.append(MYSQLINSTANCE_ID_MOST);
		buffer.append(STRINGS[17]);
		buffer.append(MYSQLINSTANCE_ID_LEAST);
		buffer.append(STRINGS[17]);
		buffer.append(HOST_ID_MOST);
		buffer.append(STRINGS[17]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(STRINGS[17]);
		buffer.append(INCREMENTAL_ID);
		buffer.append(STRINGS[17]);
		buffer.append(SET_ID);
		buffer.append(STRINGS[17]);
		buffer.append(DEVICE_PATH);
		buffer.append(STRINGS[16]);
		buffer.append("");
		return buffer.toString();
	}
	
	
	/**
	 * Our overridden _doInsertPS.
	 *
	 * @param obj  The BaseObject that we are going to insert.
	 * @exception OMException  Thrown if there is any sort of SQLException.
	 */
	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps)
		throws OMException
	{
		// A BaseObject of any other type fails here with ClassCastException before any binding.
		BaseMYSQLIncremental bobj = (BaseMYSQLIncremental) obj;


		try
		{
			
			// Fill in the statement's ? placeholders.
			obj2Statement(bobj, ps);
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			// Covers both the isNew check in obj2Statement and a failed executeUpdate; in either
			// case markObjectSaved below is skipped.
			throw new OMException(STRINGS[1], e);
		}

		// Mark the object as saved.
		markObjectSaved(obj);
	}



	
	/**
	 * The getters below hand the statics built in setup() to the Peer base class.
	 */
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}
	
	/**
	 * DATABASE_NAME is not declared in this class, so this returns the inherited field.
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

	/**
	 * PRIMARYKEY is likewise the inherited field.
	 */
	@Override
	protected String getPRIMARYKEY() {
		return PRIMARYKEY;
	}
	
	@Override
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}
	
	@Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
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
	
	/**
	 * Returns the concrete class, while the hooks below cast to its BaseMYSQLIncremental type.
	 */
	@Override
	protected BaseObject newObject()
	{
		return new MYSQLIncremental();
	}
	
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps)
		throws SQLException
	{
		// Used only for inserts: it binds the seven columns in INSERT_STATEMENT order, where
		// device path is fifth, unlike the key order used by psSetPK.
		BaseMYSQLIncremental mu = (BaseMYSQLIncremental) obj;
		
		// sanity check

		if (!mu.isNew())
		{
			// Objects that are not new are rejected, so an already saved object cannot be inserted
			// through this path.
			throw new SQLException(STRINGS[19]);
		}
		
		// Each UUID goes in as two longs, most significant bits first; the host comes from the
		// instance's host, not from the incremental.
		ps.setLong(1, mu.getMysqlInstance().getMysqlInstanceID().getMostSignificantBits());
		ps.setLong(2, mu.getMysqlInstance().getMysqlInstanceID().getLeastSignificantBits());
		ps.setLong(3, mu.getMysqlInstance().getHost().getHostID().getMostSignificantBits());
		ps.setLong(4, mu.getMysqlInstance().getHost().getHostID().getLeastSignificantBits());
		ps.setString(5, mu.getIncremental().getDevice().getDevicePath());
		ps.setLong(6, mu.getIncremental().getIncrementalID());
		ps.setLong(7, mu.getIncremental().getSet().getSetID());
	}

	
	/**
	 * Our psSetPK.
	 *
	 * @param ps The statement which we are setting.
	 * @exception java.sql.SQLException It is up to the subclass to catch the SQLException.
	 */
	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps)
		throws SQLException
	{
		// Binds the key in where clause order: instance halves, host halves, incremental id (5),
		// set id (6), device path (7). For example, an instance UUID splits into positions 1 and 2
		// and the host UUID into 3 and 4.
		BaseMYSQLIncremental mu = (BaseMYSQLIncremental) obj;
		
		ps.setLong(1, mu.getMysqlInstance().getMysqlInstanceID().getMostSignificantBits());
		ps.setLong(2, mu.getMysqlInstance().getMysqlInstanceID().getLeastSignificantBits());
		ps.setLong(3, mu.getMysqlInstance().getHost().getHostID().getMostSignificantBits());
		ps.setLong(4, mu.getMysqlInstance().getHost().getHostID().getLeastSignificantBits());
		ps.setLong(5, mu.getIncremental().getIncrementalID());
		ps.setLong(6, mu.getIncremental().getSet().getSetID());
		ps.setString(7, mu.getIncremental().getDevice().getDevicePath());
	}
	
	/**
	 * Rebuilds a row by loading the related instance and incremental through their own peers; the
	 * row's host columns are never read, because the host is taken from the loaded instance.
	 */
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs)
		throws OMException,
			   SQLException
	{
		BaseMYSQLIncremental mysqli = (BaseMYSQLIncremental) obj;
		MYSQLInstance mysql = null;
		Incremental i = null;
		Partition d = null;
		Set s = null;

		
		// Values are read by bare column names, so the result set must expose these unqualified
		// labels.
		UUID mysqlInstanceID = new UUID(rs.getLong(MYSQLINSTANCE_ID_MOST_COL), rs.getLong(MYSQLINSTANCE_ID_LEAST_COL));
		long incrementalID = rs.getLong(INCREMENTAL_ID_COL);
		long setID = rs.getLong(SET_ID_COL);
		String devicePath = rs.getString(DEVICE_PATH_ID);
		
		try {
			// The instance must be loaded first, because the incremental lookup below needs its
			// host.
			mysql = MYSQLInstancePeer.doGetByPK(mysqlInstanceID);
		} catch (OMNotFoundException e) {
			// A missing instance becomes an OMException whose message holds the instance id; the
			// not-found exception is not attached as a cause.
			throw new OMException(STRINGS[14]+mysqlInstanceID+STRINGS[15]);
		}
		
		mysqli.setMysqlInstance(mysql);
		
		try {
			// The incremental key is incremental id, set id, device path and the host halves of
			// the instance loaded above.
			i = IncrementalPeer.doGetByPK(
					incrementalID, 
					setID, 
					devicePath, 
					mysql.getHost().getHostID().getMostSignificantBits(),
					mysql.getHost().getHostID().getLeastSignificantBits()
				);
			
		} catch (OMNotFoundException e) {
			throw new OMException(STRINGS[13]+incrementalID+STRINGS[15]);
		}
		
		mysqli.setIncremental(i);
		// The device path from this row is also stored directly on the object, next to the
		// incremental that carries its own device.
		mysqli.setDevicePath(devicePath);
		
		// Marks the loaded object saved, as _doInsertPS does after a successful insert.
		this.markObjectSaved(mysqli);
	}
	

	/**
	 * Opens an embedded connection, delegates, and closes it in finally even when the lookup
	 * throws; only an SQLException is rewrapped here, so OMNotFoundException reaches the caller
	 * unchanged.
	 */
	public static MYSQLIncremental doGetByPK(MYSQLInstance mysqlInstance, Partition device, Incremental incremental, Set set)
	throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(mysqlInstance,device,incremental, set, conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[2], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Same as the object overload but takes the key as raw values, in the order instance halves,
	 * host halves, device path, incremental id, set id.
	 */
	public static MYSQLIncremental doGetByPK(long mysqKInstanceIDMost,long mysqKInstanceIDLeast, long hostIDMost,long hostIDLeast,String devicePath, long incrementalID,long setID)
	throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(mysqKInstanceIDMost,mysqKInstanceIDLeast, hostIDMost,hostIDLeast, devicePath, incrementalID,setID,conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[2], e);
		} finally {
			closeConnection(conn);
		}
	}
	
	/**
	 * Runs on the caller's connection and closes only its own statement; the connection stays open
	 * for the caller.
	 */
	public static MYSQLIncremental doGetByPK(MYSQLInstance mysqlInstance, Partition partition, Incremental incremental, Set set, Connection conn)
	throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		MYSQLIncremental mysqli = null;

		try {
			// The text is built only when debug is enabled.
			if (logger.isDebugEnabled())
				logger.debug(STRINGS[6] + SELECT_PK_STATEMENT);
			
			// SELECT_PK_STATEMENT comes from initSelectPKStatement in setup().
			ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			
			mysqli = doGetByPKPS(mysqlInstance, partition, incremental, set, ps);
			return mysqli;
		} catch (SQLException e) {
			throw new OMException(STRINGS[5], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Raw-value twin of the overload above; note the parameter order differs from the binding
	 * order used in doGetByPKPS.
	 */
	public static MYSQLIncremental doGetByPK(long mysqKInstanceIDMost,long mysqKInstanceIDLeast, long hostIDMost,long hostIDLeast,String devicePath, long incrementalID,long setID,Connection conn)
	throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		MYSQLIncremental mysqli = null;

		try {
			if (logger.isDebugEnabled())
				logger.debug(STRINGS[6] + SELECT_PK_STATEMENT);
			
			ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			mysqli = doGetByPKPS(mysqKInstanceIDMost,mysqKInstanceIDLeast, hostIDMost,hostIDLeast, devicePath, incrementalID,setID, ps);
			return mysqli;
		} catch (SQLException e) {
			throw new OMException(STRINGS[5], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	
	
	/**
	 * Unpacks the objects into the seven raw values; the host halves come from the instance's
	 * host, so a partition or set from another host is not checked here.
	 */
	private static MYSQLIncremental doGetByPKPS(MYSQLInstance mysqlInstance, Partition partition, Incremental incremental, Set set, PreparedStatement ps)
	throws OMException, OMNotFoundException {
		return doGetByPKPS(
				mysqlInstance.getMysqlInstanceID().getMostSignificantBits(), 
				mysqlInstance.getMysqlInstanceID().getLeastSignificantBits(), 
				mysqlInstance.getHost().getHostID().getMostSignificantBits(), 
				mysqlInstance.getHost().getHostID().getLeastSignificantBits(), 
				partition.getDevicePath(),
				incremental.getIncrementalID(),
				set.getSetID(),
				ps
			);
	}

	/**
	 * Binds the key in psSetPK order and fills a fresh object through _doSelect.
	 */
	private static MYSQLIncremental doGetByPKPS(long mysqKInstanceIDMost,long mysqKInstanceIDLeast, long hostIDMost,long hostIDLeast,String devicePath, long incrementalID,long setID, PreparedStatement ps)
	throws OMException, OMNotFoundException {
		MYSQLIncremental mysqli = new MYSQLIncremental();
		try {
			ps.setLong(1, mysqKInstanceIDMost);
			ps.setLong(2, mysqKInstanceIDLeast);
			ps.setLong(3, hostIDMost);
			ps.setLong(4, hostIDLeast);
			// Parameters 5 to 7 follow the where clause order (incremental, set, device path), not
			// this method's argument order, in which device path comes before incremental id.
			ps.setLong(5, incrementalID);
			ps.setLong(6, setID);
			ps.setString(7, devicePath);
			_doSelect(mysqli,ps);
			return mysqli;
		} catch (SQLException e) {
			throw new OMException(STRINGS[3], e);
		}
	}
	
	
	
	
	
	/**
	 * Opens and closes an embedded connection around the connection-taking overload; start and
	 * records give the paging window.
	 */
	public static Records doGetAllHost(Host host,int start, int records) 
	throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHost(host,conn, start, records);
		} catch (SQLException e) {
			throw new OMException(STRINGS[2], e);
		} finally {
			closeConnection(conn);
		}
	}
	
	
	/**
	 * Lists rows for one host on the caller's connection; only the statement is closed here.
	 */
	public static Records doGetAllHost(Host host,Connection conn , int start, int records) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records ret = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_HOST_STATEMENT);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			// The paging window start and records is passed through to the shared multiple-select
			// routine together with a new peer instance.
			ret = _doMultipleSelect(new MYSQLIncrementalPeer(), ps, start, records);
			return ret;

		} catch (SQLException e) {
			throw new OMException(STRINGS[4], e);
		} finally {
			closePreparedStmt(ps);
		}
	}	
	
	
	
	/**
	 * Object overload that opens its own embedded connection and closes it in finally.
	 */
	public static Records doGetAllByInstanceHostSet(MYSQLInstance mysqlInstance, Host host,Set set,int start, int records) 
	throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByInstanceHostSet(mysqlInstance, host,set,conn, start, records);
		} catch (SQLException e) {
			throw new OMException(STRINGS[2], e);
		} finally {
			closeConnection(conn);
		}
	}
	
	/**
	 * Raw-value overload with the same connection handling as the one above.
	 */
	public static Records doGetAllByInstanceHostSet(long mysqKInstanceIDMost,long mysqKInstanceIDLeast, long hostIDMost,long hostIDLeast,long setID ,int start, int records) 
	throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByInstanceHostSet(mysqKInstanceIDMost,mysqKInstanceIDLeast, hostIDMost,hostIDLeast,setID,conn, start, records);
		} catch (SQLException e) {
			throw new OMException(STRINGS[2], e);
		} finally {
			closeConnection(conn);
		}
	}
	

	/**
	 * Converts the objects to raw values and delegates; the caller's connection is neither
	 * committed nor closed here.
	 */
	public static Records doGetAllByInstanceHostSet(MYSQLInstance mysqlInstance, Host host,Set set,Connection conn , int start, int records) throws OMException, OMNotFoundException {		
		return doGetAllByInstanceHostSet(
			mysqlInstance.getMysqlInstanceID().getMostSignificantBits(),
			mysqlInstance.getMysqlInstanceID().getLeastSignificantBits(),
			host.getHostID().getMostSignificantBits(), 
			host.getHostID().getLeastSignificantBits(), 
			set.getSetID(), 
			conn,
			start,
			records
		);
	}
	
	/**
	 * Binds five parameters in SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT order and returns one
	 * page of rows.
	 */
	public static Records doGetAllByInstanceHostSet(long mysqKInstanceIDMost,long mysqKInstanceIDLeast, long hostIDMost,long hostIDLeast,long setID, Connection conn , int start, int records) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records ret = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT);
			
			ps.setLong(1, mysqKInstanceIDMost);
			ps.setLong(2, mysqKInstanceIDLeast);
			
			ps.setLong(3, hostIDMost);
			ps.setLong(4, hostIDLeast);
			ps.setLong(5, setID);
			
			
			ret = _doMultipleSelect(new MYSQLIncrementalPeer(), ps, start, records);
			return ret;

		} catch (SQLException e) {
			throw new OMException(STRINGS[7], e);
		} finally {
			closePreparedStmt(ps);
		}
	}	
	
	
	
	
	/**
	 * Opens and closes its own connection; start and records are passed through to the overload
	 * below.
	 */
	public static int doGetCountByInstanceHostSet(MYSQLInstance mysqlInstance, Host host,Set set,int start, int records) 
	throws OMException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetCountByInstanceHostSet(mysqlInstance, host,set,conn, start, records);
		} catch (SQLException e) {
			throw new OMException(STRINGS[2], e);
		} finally {
			closeConnection(conn);
		}
	}
	
	
	
	/**
	 * Binds the same five parameters as the list query and reads one integer from the first row.
	 */
	public static int doGetCountByInstanceHostSet(MYSQLInstance mysqlInstance, Host host,Set set,Connection conn , int start, int records) throws OMException {		
		PreparedStatement ps = null;
		int ret = 0;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT);
			ps.setLong(1, mysqlInstance.getMysqlInstanceID().getMostSignificantBits());
			ps.setLong(2, mysqlInstance.getMysqlInstanceID().getLeastSignificantBits());
			ps.setLong(3, host.getHostID().getMostSignificantBits());
			ps.setLong(4, host.getHostID().getLeastSignificantBits());
			ps.setLong(5, set.getSetID());
		ResultSet rs = ps.executeQuery();
		// If the query returns no row the count stays 0; otherwise it is the first column of the
		// first row.
		if (rs.next()) 
			ret = rs.getInt(1);
		return ret;
		} catch (SQLException e) {
			
			throw new OMException(STRINGS[7], e);
		} finally {
			closePreparedStmt(ps);
		}
		
	}

	/**
	 * Wraps the connection overload with its own embedded connection; note the connection is the
	 * last argument of that overload.
	 */
	public static Records doGetAllByHostPartitionSetNotFlags(Host host,Set set,Partition partition,int flags,int start, int records) 
	throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByHostPartitionSetNotFlags(host,set,partition,flags,start, records,conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[2], e);
		} finally {
			closeConnection(conn);
		}
	}
	
	/**
	 * Binds host halves, set id and device path, then the flags argument and a fixed 0 for the
	 * flags expression's two parameters.
	 */
	public static Records doGetAllByHostPartitionSetNotFlags(Host host,Set set,Partition partition,int flags,int start, int records,Connection conn ) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records ret = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			ps.setLong(3, set.getSetID());
			ps.setString(4, partition.getDevicePath());
			ps.setInt(5, flags);
			ps.setInt(6, 0);
			ret = _doMultipleSelect(new MYSQLIncrementalPeer(), ps, start, records);
			return ret;
		} catch (SQLException e) {
			throw new OMException(STRINGS[12], e);
		} finally {
			closePreparedStmt(ps);
		}
	}	
	
	//incremental
	
	
	public static Records doGetAllByIncremental(Incremental incremental,int start, int records) 
	throws OMException, OMNotFoundException {
		// Unlike doGetByPK and doGetAllHost, this wrapper finishes with commitAndCloseConnection
		// instead of closeConnection.
		Connection conn = null;
		logger.debug(STRINGS[41]);
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByIncremental(incremental,start, records,conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[2], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}
	
	/**
	 * The host, set and device all come from the incremental itself, so one argument supplies all
	 * five parameters.
	 */
	public static Records doGetAllByIncremental(Incremental incremental,int start, int records,Connection conn )  throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		 Records ret = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_INCRMENTAL);
			ps.setLong(1, incremental.getIncrementalID());
			ps.setLong(2, incremental.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, incremental.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(4, incremental.getSet().getSetID());
			ps.setString(5, incremental.getDevice().getDevicePath());
			ret = _doMultipleSelect(new MYSQLIncrementalPeer(), ps, start, records);
			return ret;

		} catch (SQLException e) {
			throw new OMException(STRINGS[42], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	
	
	/**
	 * Opens an embedded connection, runs the delete, and ends with commitAndCloseConnection in
	 * finally.
	 */
	public static int doDeleteAllByIncremental(Incremental incremental) 
	throws OMException, OMNotFoundException {
		Connection conn = null;
		logger.debug(STRINGS[43]);
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doDeleteAllByIncremental(incremental,conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[2], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}
	
	
	/**
	 * Deletes the rows matching the incremental's five key values on the caller's connection and
	 * returns how many rows were affected, 0 when none match.
	 */
	public static int doDeleteAllByIncremental(Incremental incremental,Connection conn )  throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		int ret = 0;
		try {
			// The delete text is prepared through the same prepareSelectStatement helper the
			// finders use.
			ps = Peer.prepareSelectStatement(conn, SET_DELETE_ALL_BY_INCRMENTAL);
			// Logs the connection's auto-commit state and the five key values before binding.
			logger.debug(STRINGS[11]+conn.getAutoCommit()+STRINGS[8]);
			logger.debug(STRINGS[10]+incremental.getIncrementalID()+STRINGS[9]+incremental.getHost().getHostID().getMostSignificantBits()+STRINGS[9]+incremental.getHost().getHostID().getLeastSignificantBits()+STRINGS[9]+incremental.getSet().getSetID()+STRINGS[9]+incremental.getDevice().getDevicePath()+STRINGS[8]);
			ps.setLong(1, incremental.getIncrementalID());
			ps.setLong(2, incremental.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, incremental.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(4, incremental.getSet().getSetID());
			ps.setString(5, incremental.getDevice().getDevicePath());
		   // The update count from executeUpdate is what the method returns.
		   ret = ps.executeUpdate();
		   return ret;

		} catch (SQLException e) {
			throw new OMException(STRINGS[7], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	
	
	/**
	 * Single-row lookup with its own connection, finished with commitAndCloseConnection.
	 */
	public static MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, Incremental incremental)
	throws OMException,OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByInstanceIncremental(instance,incremental,conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[2], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}
	
	/**
	 * Fills one object through _doSelect from seven parameters: the instance halves, then the
	 * incremental's id, host halves, set id and device path.
	 */
	public static MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, Incremental incremental,Connection conn)
	throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		MYSQLIncremental mysqli = new MYSQLIncremental();
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_INSTANCE_INCRMENTAL);
			
			ps.setLong(1, instance.getMysqlInstanceID().getMostSignificantBits());
			ps.setLong(2, instance.getMysqlInstanceID().getLeastSignificantBits());
			
			// The host halves here come from the incremental, not from the instance, so the
			// instance's own host is not consulted.
			ps.setLong(3, incremental.getIncrementalID());
			ps.setLong(4, incremental.getHost().getHostID().getMostSignificantBits());
			ps.setLong(5, incremental.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(6, incremental.getSet().getSetID());
			ps.setString(7, incremental.getDevice().getDevicePath());
			_doSelect(mysqli,ps);
			return mysqli;
		} catch (SQLException e) {
			throw new OMException(STRINGS[42], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Paged list for one instance, opening and finishing its own connection with
	 * commitAndCloseConnection.
	 */
	public static Records doGetAllByInstance(MYSQLInstance instance,int start, int records) 
	throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByInstance(instance,start, records,conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[2], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}
	
	/**
	 * Binds only the two instance halves, so rows from every host, set and incremental of that
	 * instance are returned.
	 */
	public static Records doGetAllByInstance(MYSQLInstance instance,int start, int records,Connection conn )  throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		 Records ret = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_INSTANCE);
			ps.setLong(1, instance.getMysqlInstanceID().getMostSignificantBits());
			ps.setLong(2, instance.getMysqlInstanceID().getLeastSignificantBits());
			
			ret = _doMultipleSelect(new MYSQLIncrementalPeer(), ps, start, records);
			return ret;

		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Paged list for one host and set with its own connection, finished with
	 * commitAndCloseConnection.
	 */
	public static Records doGetAllByHostSet(Host host,Set set,int start, int records) 
	throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByHostSet(host,set,start, records,conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[2], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}
	
	/**
	 * Binds host halves and set id; the device path and incremental id are not constrained.
	 */
	public static Records doGetAllByHostSet(Host host,Set set,int start, int records,Connection conn )  throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		 Records ret = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_HOST_SET);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			ps.setLong(3, set.getSetID());
			ret = _doMultipleSelect(new MYSQLIncrementalPeer(), ps, start, records);
			return ret;

		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	// Turns an encoded literal into its characters; a single character gets an extra key.
	private static char[] prepareChars(String s)
	{
		// toCharArray gives a new array, so the in-place changes here and in decodeChars never
		// touch the literal.
		char[] chars = s.toCharArray();
		int length;
		// The loop body runs only once: a length of 0 or 2 and more returns at once, and a length
		// of 1 fails the while test and drops to the XOR below.
		do {
			length = chars.length;
			if (length >= 2 || length == 0) {
				return chars;
			}
		} while (length == 0);
		// Reached only for a single-character input, whose one character gets this key before
		// decodeChars applies its own key for index 0.
		chars[0] ^= 0x6f;
		return chars;
	}

	// XORs each character with a repeating five-value key and interns the result.
	private static String decodeChars(char[] chars)
	{
		// The key depends only on the index modulo 5; for example index 7 gives 7 % 5 = 2 and so
		// key 16.
		int i = 0;
		// The do-while would otherwise read chars[0] of an empty array and throw
		// ArrayIndexOutOfBoundsException.
		if (chars.length == 0) return "";
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 28;
					break;
				case 1:
					key = 70;
					break;
				case 2:
					key = 16;
					break;
				case 3:
					key = 38;
					break;
				default:
					key = 111;
					break;
			}
			// XOR is applied in place; the cast back to char keeps the value within 16 bits.
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		// Interning means equal decoded results share one String instance.
		return new String(chars).intern();
	}
}
