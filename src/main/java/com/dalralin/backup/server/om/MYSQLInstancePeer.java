/*
 * Maps MySQL instance records between a database table and BaseMYSQLInstance objects. All table,
 * column and statement text lives in static state: the strings table and the column names are
 * decoded when the class loads, then the static block calls setup(), which builds COLUMNS and the
 * statement strings from those pieces. The instance methods override Peer methods: obj2Statement
 * and psSetPK bind parameters, and rs2Obj rebuilds an object from a row, resolving its Host and
 * Partition through their own peers. Each public static lookup or delete comes in a pair: one
 * borrows an embedded connection and closes it, and the other runs on a connection the caller
 * passes in.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MYSQLInstancePeer extends Peer {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(MYSQLInstancePeer.class
			.getName());

	// Start SQL CONSTANTS
	// Encoded SQL fragments and messages, decoded at class load
	private static final String[] strings = new String[] {
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")) };

	/**
	 * The table-qualified names further down concatenate this value, so it must stay declared
	 * above them, because Java runs static initializers in textual order and rejects forward
	 * references.
	 */
	protected static String TABLE_NAME = decode(toChars(""));
	// columns

	protected static String MYSQLINSTANCE_ID_MOST_COL = decode(toChars(""));
	/**
	 * The instance UUID is stored as two long columns holding its most and least significant bits;
	 * these two form the key and are left out of COLUMNS.
	 */
	protected static String MYSQLINSTANCE_ID_LEAST_COL = decode(toChars(""));
	/**
	 * The owning host's UUID is split the same way, and rs2Obj joins the halves again to look the
	 * Host up.
	 */
	protected static String HOST_ID_MOST_COL = decode(toChars(""));
	protected static String HOST_ID_LEAST_COL = decode(toChars(""));
	/**
	 * Holds the partition's device path, which rs2Obj uses together with the resolved host to find
	 * the Partition.
	 */
	protected static String DEVICEPATH_COL = decode(toChars(""));
	protected static String MYSQLSOCKET_COL = decode(toChars(""));
	protected static String SOCKET_TYPE_COL = decode(toChars(""));
	protected static String MYSQL_PORT_COL = decode(toChars(""));
	protected static String MYSQL_USER_COL = decode(toChars(""));
	protected static String MYSQL_PASS_COL = decode(toChars(""));
	protected static String MYSQL_DATA_DIR_COL = decode(toChars(""));
	protected static String MYSQL_START_COMMAND_COL = decode(toChars(""));
	protected static String MYSQL_STOP_COMMAND_COL = decode(toChars(""));
	protected static String INNO_DATA_DIR_COL = decode(toChars(""));
	protected static String INNO_LOG_DIR_COL = decode(toChars(""));
	protected static String MYSQL_DATA_OVERRIDE_DIR_COL = decode(toChars(""));
	protected static String DESCRIPTION_COL = decode(toChars(""));
	protected static String FLAGS_COL = decode(toChars(""));

	// Columns with tablename
	protected static String MYSQLINSTANCE_ID_MOST = TABLE_NAME + "" + MYSQLINSTANCE_ID_MOST_COL;
	/**
	 * COLUMNS and the statements use these table-qualified forms, while rs2Obj reads row values by
	 * the bare _COL names.
	 */
	protected static String MYSQLINSTANCE_ID_LEAST = TABLE_NAME + "" + MYSQLINSTANCE_ID_LEAST_COL;
	protected static String HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
	protected static String DEVICEPATH = TABLE_NAME + "" + DEVICEPATH_COL;
	protected static String MYSQLSOCKET = TABLE_NAME + "" + MYSQLSOCKET_COL;
	protected static String SOCKET_TYPE = TABLE_NAME + "" + SOCKET_TYPE_COL;
	protected static String MYSQL_PORT = TABLE_NAME + "" + MYSQL_PORT_COL;
	protected static String MYSQL_USER = TABLE_NAME + "" + MYSQL_USER_COL;
	protected static String MYSQL_PASS = TABLE_NAME + "" + MYSQL_PASS_COL;
	protected static String MYSQL_DATA_DIR = TABLE_NAME + "" + MYSQL_DATA_DIR_COL;
	protected static String MYSQL_START_COMMAND = TABLE_NAME + "" + MYSQL_START_COMMAND_COL;
	protected static String MYSQL_STOP_COMMAND = TABLE_NAME + "" + MYSQL_STOP_COMMAND_COL;
	protected static String INNO_DATA_DIR = TABLE_NAME + "" + INNO_DATA_DIR_COL;
	protected static String INNO_LOG_DIR = TABLE_NAME + "" + INNO_LOG_DIR_COL;
	protected static String MYSQL_DATA_OVERRIDE_DIR = TABLE_NAME + "" + MYSQL_DATA_OVERRIDE_DIR_COL;
	protected static String DESCRIPTION = TABLE_NAME + "" + DESCRIPTION_COL;
	protected static String FLAGS = TABLE_NAME + "" + FLAGS_COL;

	/**
	 * Number of columns this table has
	 */
	protected static int numColumns = 16;

	/**
	 * List of columns for this table
	 */
	protected static String[] COLUMNS = null;

	// Statement strings
	/**
	 * WHERE CLAUSE
	 */
	protected static String WHERE_CLAUSE = null;

	/**
	 * PK WHERE CLAUSE
	 */
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;

	/**
	 * DELETE PK Statement
	 */
	protected static String DELETE_PK_WHERE_CLAUSE = null;

	/**
	 * INSERT Statement
	 */
	private static String INSERT_STATEMENT = null;

	/**
	 * UPDATE Statement
	 */
	protected static String UPDATE_STATEMENT = null;

	/**
	 * DELETE STATEMENT
	 */
	protected static String DELETE_STATEMENT = null;

	/**
	 * SELECT STATEMENT
	 */
	protected static String SELECT_STATEMENT = null;
	protected static String SELECT_STATMENT_COUNT = null;

	/**
	 * PK SELECT STATEMENT
	 */
	protected static String SELECT_PK_STATEMENT = null;
	protected static String SELECT_ALL_BY_HOST_STATEMENT = null;
	protected static String SELECT_COUNT_BY_HOST_STATEMENT = null;
	protected static String SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT = null;
	protected static String SELECT_ALL_BY_PARTITION_STATEMENT = null;
	protected static String SELECT_COUNT_BY_PARTITION_STATEMENT = null;
	protected static String SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = null;
	/**
	 * Delete all mysqlinstances for a host
	 */
	protected static String DELETE_ALL_HOST_ID_STATEMENT = null;

	static {
		// This block comes after every field initializer above, so the null defaults on the
		// statement fields are already applied when setup() replaces them; placed earlier, those
		// later initializers would overwrite setup's results with null.
		setup();
	}

	/**
	 * It must run only after the strings table and all column names exist, which the position of
	 * the static block guarantees.
	 */
	protected static void setup() {

		// This instance exists only to be handed to the inherited update and delete builders,
		// which take a peer instance.
		MYSQLInstancePeer db = new MYSQLInstancePeer();

		// The array is sized by numColumns, which must equal the sixteen entries assigned here.
		// This order also fixes parameter indexes 1 to 16 in obj2Statement: for example,
		// COLUMNS[9], DEVICEPATH, is bound at index 10.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = MYSQLSOCKET;
		COLUMNS[1] = SOCKET_TYPE;
		COLUMNS[2] = MYSQL_PORT;
		COLUMNS[3] = MYSQL_USER;
		COLUMNS[4] = MYSQL_PASS;
		COLUMNS[5] = MYSQL_DATA_DIR;
		COLUMNS[6] = MYSQL_START_COMMAND;
		COLUMNS[7] = MYSQL_STOP_COMMAND;
		COLUMNS[8] = DESCRIPTION;
		COLUMNS[9] = DEVICEPATH;
		COLUMNS[10] = HOST_ID_MOST;
		COLUMNS[11] = HOST_ID_LEAST;
		COLUMNS[12] = INNO_DATA_DIR;
		COLUMNS[13] = INNO_LOG_DIR;
		COLUMNS[14] = MYSQL_DATA_OVERRIDE_DIR;
		COLUMNS[15] = FLAGS;

		WHERE_CLAUSE = initWhereClause();

		UPDATE_STATEMENT = initUpdateStatement(db);

		DELETE_STATEMENT = initDeleteStatement(db);

		// Both SELECT_ALL statements below copy this base into a buffer and append their
		// conditions to it.
		SELECT_STATEMENT = strings[10] + TABLE_NAME + "";

		// The column list follows COLUMNS order and ends with the two instance-id columns,
		// matching the key bound at indexes 17 and 18 in obj2Statement.
		INSERT_STATEMENT = strings[3] + TABLE_NAME + strings[7]
				+ MYSQLSOCKET + strings[1] + SOCKET_TYPE + strings[1]
				+ MYSQL_PORT + strings[1] + MYSQL_USER + ""
				+ MYSQL_PASS + "" + MYSQL_DATA_DIR + ""
				+ MYSQL_START_COMMAND + "" + MYSQL_STOP_COMMAND + ""
				+ DESCRIPTION + "" + DEVICEPATH + strings[1]
				+ HOST_ID_MOST + strings[1] + HOST_ID_LEAST + strings[1]
				+ INNO_DATA_DIR + "" + INNO_LOG_DIR + ""
				+ MYSQL_DATA_OVERRIDE_DIR + "" + FLAGS + "" + MYSQLINSTANCE_ID_MOST
				+ "" + MYSQLINSTANCE_ID_LEAST + strings[9];

		// doGetByPKPS fills the two placeholders of SELECT_PK_STATEMENT with the instance id
		// halves.
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		SELECT_PK_STATEMENT = initSelectPKStatement(db);

		// SELECT_ALL_BY_HOST_STATEMENT
		StringBuffer buf = new StringBuffer(SELECT_STATEMENT);
		// The result has two placeholders, the host id's most and least significant bits, which
		// doGetAllHost binds; after them come a further fragment and the DESCRIPTION column.
		buf.append(" ");
		buf.append(strings[2]);
		buf.append(HOST_ID_MOST);
		buf.append(strings[5]);
		buf.append(HOST_ID_LEAST);
		buf.append(strings[8]);
		buf.append(strings[11]);
		buf.append(DESCRIPTION);
		buf.append(strings[4]);
		SELECT_ALL_BY_HOST_STATEMENT = buf.toString();

		// SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT
		buf = new StringBuffer(SELECT_STATEMENT);
		// Same host condition as above, plus a third placeholder for the device path, which
		// doGetAllHostPartitionPath binds as a string.
		buf.append(" ");
		buf.append(strings[2]);
		buf.append(HOST_ID_MOST);
		buf.append(strings[5]);
		buf.append(HOST_ID_LEAST);
		buf.append(strings[5]);
		buf.append(DEVICEPATH);
		buf.append(strings[8]);
		buf.append("");

		SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT = buf.toString();

		// DELETE_ALL_HOST_ID_STATEMENT
		DELETE_ALL_HOST_ID_STATEMENT = strings[0] + TABLE_NAME + strings[6]
				+ HOST_ID_MOST + strings[5] + HOST_ID_LEAST + strings[8] + "";

	}

	/**
	 * Initialize the where clause
	 * 
	 * @return WHERE CLAUSE
	 */
	protected static String initWhereClause() {
		// Produces two placeholders for the instance id, most significant bits first, then least;
		// initSelectPKWhereClause below builds identical text.
		StringBuffer buf = new StringBuffer(strings[2]);
		buf.append(MYSQLINSTANCE_ID_MOST);
		buf.append(strings[5]);
		buf.append(MYSQLINSTANCE_ID_LEAST);
		buf.append(strings[15]);
		buf.append("");
		return buf.toString();
	}

	/**
	 * Initialize the PK where clause for statement
	 * 
	 * @return PK WHERE CLAUSE
	 */
	protected static String initSelectPKWhereClause() {
		// doGetByPKPS binds the instance id halves in this same order, most at 1 and least at 2.
		StringBuffer buf = new StringBuffer(strings[2]);
		buf.append(MYSQLINSTANCE_ID_MOST);
		buf.append(strings[5]);
		buf.append(MYSQLINSTANCE_ID_LEAST);
		buf.append(strings[15]);
		buf.append("");
		return buf.toString();
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps)
			throws OMException {
		// Any object that is not a BaseMYSQLInstance makes this cast throw ClassCastException
		// before anything is bound.
		BaseMYSQLInstance p = (BaseMYSQLInstance) obj;
		try {
			obj2Statement(p, ps);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new OMException(strings[23], ex);
		}
		// This is reached only after executeUpdate returns; an SQLException is rethrown as
		// OMException and the object is not marked saved.
		markObjectSaved(obj);
	}

	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME() {
		// DATABASE_NAME is not declared in this class, so it resolves to an inherited field.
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
		// PRIMARYKEY is likewise inherited, as this class does not declare it.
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

	// /////////////////////////////////////////////////////////////
	// BaseObject Specific Methods
	// ////////////////////////////////////////////////////////////

	@Override
	protected BaseObject newObject() {
		// Produces a blank instance with a null id; rs2Obj later sets the real id from the row's
		// two key columns.
		return new MYSQLInstance((UUID) null);
	}

	// //////////////////////////////////////////////////////
	// Overridden java.sql specific helper methods
	// /////////////////////////////////////////////////////
	@Override
	protected void obj2Statement(BaseObject o, PreparedStatement insertSTMT)
			throws SQLException {
		// Binds parameters 1 to 16 in COLUMNS order and the instance id at 17 and 18, matching
		// INSERT_STATEMENT. The partition, host, host id and instance id must be non-null, or
		// these getter chains throw NullPointerException before the statement runs.
		BaseMYSQLInstance mysqlinstance = (BaseMYSQLInstance) o;
		insertSTMT.setString(1, mysqlinstance.getMysqlSocket());
		insertSTMT.setInt(2, mysqlinstance.getSocketType());
		insertSTMT.setInt(3, mysqlinstance.getMysqlPort());
		insertSTMT.setString(4, mysqlinstance.getMysqlUser());
		insertSTMT.setString(5, mysqlinstance.getMysqlPass());
		insertSTMT.setString(6, mysqlinstance.getMysqlDataDir());
		insertSTMT
				.setString(7, mysqlinstance.getMysqlStartCommand());
		insertSTMT.setString(8, mysqlinstance.getMysqlStopCommand());
		insertSTMT.setString(9, mysqlinstance.getDescription());
		insertSTMT.setString(10, mysqlinstance.getPartition()
				.getDevicePath());
		// The host UUID is split into two longs, the same way rs2Obj joins it again.
		insertSTMT.setLong(11, mysqlinstance.getHost().getHostID()
				.getMostSignificantBits());
		insertSTMT.setLong(12, mysqlinstance.getHost().getHostID()
				.getLeastSignificantBits());
		insertSTMT.setString(13, mysqlinstance.getInnoDataDir());
		insertSTMT.setString(14, mysqlinstance.getInnoLogDir());
		insertSTMT.setString(15,
				mysqlinstance.getMysqlDataOverrideDir());
		insertSTMT.setInt(16, mysqlinstance.getFlags());
		insertSTMT.setLong(17, mysqlinstance.getMysqlInstanceID()
				.getMostSignificantBits());
		insertSTMT.setLong(18, mysqlinstance.getMysqlInstanceID()
				.getLeastSignificantBits());
	}

	// Primary Key
	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps)
			throws SQLException {
		// Binds only parameters 1 and 2, so it fits statements whose first two placeholders are
		// the key halves.
		BaseMYSQLInstance cha = (BaseMYSQLInstance) obj;
		ps.setLong(1, cha.getMysqlInstanceID().getMostSignificantBits());
		ps.setLong(2, cha.getMysqlInstanceID().getLeastSignificantBits());
	}

	@Override
	protected void rs2Obj(BaseObject o, ResultSet rs) throws OMException,
			SQLException {
		BaseMYSQLInstance m = (BaseMYSQLInstance) o;

		// Set the object Instance key
		UUID id = null;
		UUID host_id = null;
		String devicepath_id = null;

		// Rebuilds the instance UUID from its two long halves, reversing the split done in
		// obj2Statement.
		id = new UUID(rs.getLong(MYSQLINSTANCE_ID_MOST_COL), rs
				.getLong(MYSQLINSTANCE_ID_LEAST_COL));
		m.setMysqlInstanceID(id);
		m.setMysqlSocket(rs.getString(MYSQLSOCKET_COL));
		m.setSocketType(rs.getInt(SOCKET_TYPE_COL));
		m.setMysqlPort(rs.getInt(MYSQL_PORT_COL));
		m.setMysqlUser(rs.getString(MYSQL_USER_COL));
		m.setMysqlPass(rs.getString(MYSQL_PASS_COL));
		m.setMysqlDataDir(rs.getString(MYSQL_DATA_DIR_COL));
		m.setMysqlStartCommand(rs.getString(MYSQL_START_COMMAND_COL));
		m.setMysqlStopCommand(rs.getString(MYSQL_STOP_COMMAND_COL));
		m.setInnoDataDir(rs.getString(INNO_DATA_DIR_COL));
		m.setInnoLogDir(rs.getString(INNO_LOG_DIR_COL));
		m.setMysqlDataOverrideDir(rs.getString(MYSQL_DATA_OVERRIDE_DIR_COL));
		m.setDescription(rs.getString(DESCRIPTION_COL));
		m.setFlags(rs.getInt(FLAGS_COL));
		// Host
		Host host;
		try {
			// The host is resolved first, deleted hosts included, because the partition lookup
			// below needs it. A missing host becomes an OMException whose message carries the host
			// id, and the partition is then never looked up.
			host_id = new UUID(rs.getLong(HOST_ID_MOST_COL), rs
					.getLong(HOST_ID_LEAST_COL));
			host = HostPeer.doGetByPKIncludeDeleted(host_id);
		} catch (OMNotFoundException e) {
			throw new OMException(new StringBuilder().append(
					strings[19]).append(host_id).append(
					strings[18]).toString());
		}
		m.setHost(host);

		// Partition
		Partition partition;
		try {
			// The partition is looked up by device path within the resolved host, and if it is not
			// found, that also ends in an OMException carrying the path.
			devicepath_id = rs.getString(DEVICEPATH_COL);
			partition = PartitionPeer.doGetByPK(devicepath_id, host);
		} catch (OMNotFoundException e) {
			throw new OMException(new StringBuilder().append(
					strings[17]).append(devicepath_id).append(
					strings[18]).toString());
		}
		m.setPartition(partition);

		// The object is marked saved only after every field, the host and the partition are set,
		// so a row whose lookup fails leaves it unmarked.
		markObjectSaved(m);
	}

	/**
	 * Get a MYSQLInstance by MYSQLInstanceID
	 * 
	 * @param MYSQLInstanceID
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static MYSQLInstance doGetByPK(UUID MYSQLInstanceID)
			throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			// Only obtaining the connection can raise SQLException here, because the two-argument
			// form wraps its own; the finally block closes the borrowed connection whether the
			// lookup returns or throws.
			cn = DataEngine.getEmbeddedConnection();
			return doGetByPK(MYSQLInstanceID, cn);
		} catch (SQLException e) {
			throw new OMException(strings[14], e);
		} finally {
			closeConnection(cn);
		}
	}

	/**
	 * Get a MYSQLInstance by MYSQLInstanceID
	 * 
	 * @param MYSQLInstanceID
	 * @param cn
	 *            Connection
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static MYSQLInstance doGetByPK(UUID MYSQLInstanceID,
			Connection cn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			// The guard means the log message is built only when debug logging is on.
			if (logger.isDebugEnabled()) {
				logger.debug(strings[21] + SELECT_PK_STATEMENT);
			}
			// The caller owns cn, so only the statement is closed here.
			ps = prepareSelectStatement(cn, SELECT_PK_STATEMENT);
			return MYSQLInstancePeer.doGetByPKPS(MYSQLInstanceID, ps);
		} catch (SQLException e) {
			throw new OMException(strings[20], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Private method to actually get a MYSQLInstance by object id
	 * 
	 * @param MYSQLInstanceID
	 * @param ps
	 *            PreparedStatement
	 * @return MYSQLInstance Object
	 * @throws OMException
	 * @throws OMNotFoundException
	 * 
	 */
	private static MYSQLInstance doGetByPKPS(UUID MYSQLInstanceID,
			PreparedStatement ps) throws OMException,
			OMNotFoundException {
		// The object is created with the requested id before the query runs, and _doSelect fills
		// the remaining fields into it.
		MYSQLInstance obj = new MYSQLInstance(MYSQLInstanceID);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[13] + MYSQLInstanceID
					+ "");
		}

		try {
			// The parameter order must match the key clause, with the most significant bits at 1
			// and the least at 2.
			ps.setLong(1, MYSQLInstanceID.getMostSignificantBits());
			ps.setLong(2, MYSQLInstanceID.getLeastSignificantBits());
			_doSelect(obj, ps);
		} catch (SQLException e) {
			throw new OMException(strings[12], e);
		}
		return obj;
	}

	/**
	 * Get all mysqlinstance for a host
	 * 
	 * @param h
	 *            Host
	 * @param start
	 *            int
	 * @param max
	 *            int
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllHost(Host h, int start, int max)
			throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			// Like doGetByPK, this borrows an embedded connection and always closes it, and only
			// obtaining it can raise the SQLException caught here.
			cn = DataEngine.getEmbeddedConnection();
			return MYSQLInstancePeer.doGetAllHost(h, cn, start, max);
		} catch (SQLException e) {
			throw new OMException(strings[14], e);
		} finally {
			closeConnection(cn);
		}

	}

	/**
	 * Get all mysqlinstances for a host using the provided db connection
	 * 
	 * @param h
	 *            Hosts
	 * @param cn
	 *            Connection
	 * @param start
	 *            int
	 * @param max
	 *            int
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllHost(Host h, Connection cn, int start,
			int max) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			ps = prepareSelectStatement(cn,
					MYSQLInstancePeer.SELECT_ALL_BY_HOST_STATEMENT);
			// The host id halves fill the two placeholders of SELECT_ALL_BY_HOST_STATEMENT, and
			// start and max pass unchanged to _doMultipleSelect.
			ps.setLong(1, h.getHostID().getMostSignificantBits());
			ps.setLong(2, h.getHostID().getLeastSignificantBits());
			MYSQLInstancePeer peer = new MYSQLInstancePeer();
			return peer._doMultipleSelect(peer, ps, start, max);
		} catch (SQLException e) {
			throw new OMException(strings[16], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Get all mysqlinstance for a host partition
	 * 
	 * @param h
	 *            Host
	 * @param pt
	 *            Partition
	 * @param start
	 *            int
	 * @param max
	 *            int
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllHostPartitionPath(Host h,
			Partition pt, int start, int max) throws OMException,
			OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return MYSQLInstancePeer.doGetAllHostPartitionPath(h, pt, cn,
					start, max);
		} catch (SQLException e) {
			throw new OMException(strings[14], e);
		} finally {
			closeConnection(cn);
		}

	}

	/**
	 * Get all mysqlinstances for a partition using the provided db connection
	 * 
	 * @param h
	 *            Hosts
	 * @param pt
	 *            Partition
	 * @param cn
	 *            Connection
	 * @param start
	 *            int
	 * @param max
	 *            int
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllHostPartitionPath(Host h,
			Partition pt, Connection cn, int start, int max)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			ps = prepareSelectStatement(cn,
					MYSQLInstancePeer.SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT);
			// The third placeholder takes the partition's device path, the same value
			// obj2Statement stores at index 10.
			ps.setLong(1, h.getHostID().getMostSignificantBits());
			ps.setLong(2, h.getHostID().getLeastSignificantBits());
			ps.setString(3, pt.getDevicePath());
			MYSQLInstancePeer peer = new MYSQLInstancePeer();
			return peer._doMultipleSelect(peer, ps, start, max);
		} catch (SQLException e) {
			throw new OMException(strings[16], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Delete all mysqlinstances for a Host
	 * 
	 * @param h
	 *            Host
	 * @return int value
	 * @throws OMException
	 *             upon sql error
	 */
	public static int doDeleteAllHost(Host h) throws OMException {
		Connection cn = null;

		try {
			// This form owns its connection, so it commits and closes it in finally; the
			// two-argument form below does neither, leaving the commit and the close to its
			// caller.
			cn = DataEngine.getEmbeddedConnection();
			return MYSQLInstancePeer.doDeleteAllHost(h, cn);
		} catch (SQLException e) {
			throw new OMException(strings[14], e);
		} finally {
			commitAndCloseConnection(cn);
		}
	}

	/**
	 * Delete all mysqlinstances for a host
	 * 
	 * @param h
	 *            Host
	 * @param cn
	 *            Connection
	 * @return int value
	 * @throws OMException
	 *             upon sql error
	 */
	public static int doDeleteAllHost(Host h, Connection cn)
			throws OMException {
		PreparedStatement ps = null;
		try {
			ps = prepareSelectStatement(cn,
					MYSQLInstancePeer.DELETE_ALL_HOST_ID_STATEMENT);
			ps.setLong(1, h.getHostID().getMostSignificantBits());
			ps.setLong(2, h.getHostID().getLeastSignificantBits());
			// Returns the number of rows removed, which is 0 when the host had no instances.
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[22] + "", e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	// First stage of string decoding: single-character strings get an extra xor
	private static char[] toChars(String s) {
		// toCharArray returns a new array, so decode can overwrite it in place. Only a string of
		// exactly one character gets the extra xor with 4; combined with decode's key of 42 at
		// index 0, that character is xored with 46 in all, while longer strings pass through
		// unchanged.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 4;
		}
		return chars;
	}

	// Second stage of string decoding: xor each character with a rotating key
	private static String decode(char[] chars) {
		// The key cycles through 42, 39, 102, 86 and 4 by index modulo 5: for example, index 7
		// gives 7 % 5 = 2 and key 102. Since xor undoes itself, applying the same sequence again
		// restores the input.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 42;
				break;
			case 1:
				key = 39;
				break;
			case 2:
				key = 102;
				break;
			case 3:
				key = 86;
				break;
			default:
				key = 4;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the canonical String, so equal decoded values share one instance.
		return new String(chars).intern();
	}
}
