/*
 * Maps rows of one database table to BaseIncremental objects and back over JDBC. Each row is keyed
 * by an incremental ID, a set ID, a device path and the two 64-bit halves of a host UUID. A static
 * block calls setup once, and setup builds every SQL string from this class's column names,
 * fragments in the strings table and key columns read from HostPeer, VolumePeer, SetPeer and
 * PartitionPeer. Most public static do* methods come in pairs: one opens an embedded DataEngine
 * connection and closes it, and the other takes the caller's Connection, prepares one of those
 * statements and binds parameters by position in the order the builder listed the columns. The
 * instance overrides let the Peer base class convert between objects, prepared statements and
 * result rows.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Peer subclass whose instances hold no state of their own; all SQL text lives in static fields,
 * and instances are created only so Peer's generic select and insert helpers can call back into
 * the overrides below.
 */
public class IncrementalPeer extends Peer {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Table of SQL and message fragments produced by decodeStr and picked by index throughout
	 * setup and the error paths. Removing or reordering an entry shifts every later index the
	 * builders and exception messages depend on. It is declared above the static block, which
	 * matters because Java runs static initialisers in textual order and setup reads this array.
	 */
	@SuppressWarnings("all")
	private static final String[] strings = new String[]{
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""),
		decodeStr(""), decodeStr(""), decodeStr(""), decodeStr(""), decodeStr("")
	};
	
	/**
	 * Used only for debug output in the key lookups, each call guarded by isDebugEnabled so the
	 * message concatenation is skipped when debug logging is off.
	 */
	private static Logger logger = Logger.getLogger(IncrementalPeer.class.getName());
	
	// Table Name definition
	@SuppressWarnings("all")
	protected static String TABLE_NAME = decodeStr("");
	
	// column name definition
	@SuppressWarnings("all")
	protected static String INCREMENTAL_ID_COL = decodeStr("");
	/**
	 * The bare column names like this one are what rs2Obj passes to the ResultSet getters, while
	 * the table-qualified forms built further down go into SQL text.
	 */
	@SuppressWarnings("all")
	protected static String SET_ID_COL = decodeStr("");
	/**
	 * The device column holds the device path as text; every key binding sets it with setString,
	 * not as a number.
	 */
	@SuppressWarnings("all")
	protected static String DEVICE_COL = decodeStr("");	
	/**
	 * A host UUID is stored as two BIGINT columns, most and least significant 64 bits, and every
	 * key lookup in this class binds both halves, most first.
	 */
	@SuppressWarnings("all")
	protected static String HOST_ID_MOST_COL = decodeStr("");
	@SuppressWarnings("all")
	protected static String HOST_ID_LEAST_COL = decodeStr("");
	/**
	 * Written as a Timestamp built from the getter's millisecond value and read back with
	 * getTimestamp.
	 */
	@SuppressWarnings("all")
	protected static String TIME_INCREMENTAL_CREATED_COL = decodeStr("");
	/**
	 * An int bit field; doSetIncrementalIsDeleted toggles the value 8 here, and the where-clause
	 * builders in setup embed the values 8 and 1 next to this column.
	 */
	@SuppressWarnings("all")
	protected static String FLAGS_COL = decodeStr("");
	/**
	 * Written with setLong and read with getLong, so it holds a 64-bit byte count.
	 */
	@SuppressWarnings("all")
	protected static String DIRTY_BYTES_COL = decodeStr("");
	/**
	 * The scheduled task UUID is a nullable pair of columns; obj2Statement writes SQL NULL to both
	 * when there is no task, and rs2Obj treats NULL in either one as no task.
	 */
	@SuppressWarnings("all")
	protected static String SCHEDULED_TASK_ID_MOST_COL = decodeStr("");
	@SuppressWarnings("all")
	protected static String SCHEDULED_TASK_ID_LEAST_COL = decodeStr("");

	// fully qualified names for columns
	@SuppressWarnings("all")
	protected static String INCREMENTAL_ID = TABLE_NAME + "" + INCREMENTAL_ID_COL;
	/**
	 * Each qualified name is TABLE_NAME concatenated with the bare column name; because field
	 * initialisers run top to bottom, TABLE_NAME and the matching *_COL field must stay declared
	 * above these lines or the concatenation would read null.
	 */
	@SuppressWarnings("all")
	protected static String SET_ID = TABLE_NAME + "" + SET_ID_COL;
	@SuppressWarnings("all")
	protected static String DEVICE = TABLE_NAME + "" + DEVICE_COL;
	/**
	 * The qualified host halves appear in nearly every clause, both as filter parameters and
	 * paired against the host columns of HostPeer, SetPeer and PartitionPeer.
	 */
	@SuppressWarnings("all")
	protected static String HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
	@SuppressWarnings("all")
	protected static String HOST_ID_LEAST =  TABLE_NAME + "" + HOST_ID_LEAST_COL;
	
	/**
	 * First entry of COLUMNS, so it is bind position 1 in INSERT_STATEMENT and obj2Statement.
	 */
	@SuppressWarnings("all")
	protected static String TIME_INCREMENTAL_CREATED = TABLE_NAME + "" + TIME_INCREMENTAL_CREATED_COL;
	@SuppressWarnings("all")
	protected static String FLAGS = TABLE_NAME + "" + FLAGS_COL;
	@SuppressWarnings("all")
	protected static String DIRTY_BYTES = TABLE_NAME + "" + DIRTY_BYTES_COL;

	/**
	 * Used both in the non-key column list and as the filter in the scheduled-task query and in
	 * the statement that clears task references.
	 */
	@SuppressWarnings("all")
	protected static String SCHEDULED_TASK_ID_MOST = TABLE_NAME + "" + SCHEDULED_TASK_ID_MOST_COL;
	@SuppressWarnings("all")
	protected static String SCHEDULED_TASK_ID_LEAST = TABLE_NAME + "" + SCHEDULED_TASK_ID_LEAST_COL;
	
	// number of columns
	protected static int numColumns = 5;
	
	// column array
	protected static String[] COLUMNS =  null;
	/**
	 * These clause and statement fields stay null until the static block calls setup, so anything
	 * reading them earlier in static initialisation would see null.
	 */
	protected static String WHERE_CLAUSE = null;
	/**
	 * Differs from SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE only in opening with the FLAGS fragment
	 * carrying the value 8; the parameter order is the same in both.
	 */
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;
	/**
	 * Names just the five key columns, in the order psSetPK binds them, and holds no FLAGS
	 * fragment.
	 */
	protected static String DELETE_PK_WHERE_CLAUSE = null;

	// statements
	private static String INSERT_STATEMENT = null;
	/**
	 * Built by the inherited initUpdateStatement from the instance created in setup.
	 */
	protected static String UPDATE_STATEMENT = null;
	protected static String DELETE_STATEMENT = null;
	/**
	 * Shared prefix of most queries here: it names this table and the host, volume, set and
	 * partition tables, and the where clauses appended later supply the column pairings that tie
	 * them together.
	 */
	protected static String SELECT_STATEMENT = null;
	
	protected static String SELECT_STATMENT_COUNT = null;
	/**
	 * Built by the inherited initSelectPKStatement; doGetByPK binds its five key parameters
	 * through doGetByPKPSByIDS.
	 */
	protected static String SELECT_PK_STATEMENT = null;
	/**
	 * Used only by doGetByPKIncludeDeleted; same five key parameters as SELECT_PK_STATEMENT.
	 */
	protected static String SELECT_PK_INCLUDE_DELETED_STATEMENT = null;
	/**
	 * Four parameters in this order: set ID, device path, host most, host least.
	 */
	protected static String SELECT_ALL_PARTITION_SET_ID_STATEMENT = null;
	/**
	 * Five parameters: incremental ID first, then set ID, device path and the two host halves.
	 */
	protected static String SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;
	/**
	 * Six parameters: the four of the set-and-device query followed by the scheduled task's most
	 * and least halves.
	 */
	protected static String SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT = null;
	/**
	 * Three parameters: device path and the two host halves; there is no set filter.
	 */
	protected static String SELECT_ALL_BY_PARTITION_STATEMENT = null;
	/**
	 * Count query over this table alone with four parameters: set ID, device path, host most, host
	 * least.
	 */
	protected static String SELECT_COUNT_BY_PARTITION_STATEMENT = null;
	/**
	 * Same count with a fifth parameter, the incremental ID, placed after the host halves.
	 */
	protected static String SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = null;
	/**
	 * Three parameters: set ID and the two host halves, covering every device in the set.
	 */
	protected static String SELECT_ALL_BY_SET_ID_STATEMENT = null;
	/**
	 * Delete with three parameters: set ID and the two host halves.
	 */
	protected static String DELETE_ALL_SET_STATEMENT = null;
	/**
	 * Eight parameters: set ID, device path and the host halves twice, first for the inner part
	 * over TABLE_NAME and then for the outer filter.
	 */
	protected static String SELECT_LAST_PARTITION_SET_ID_STATEMENT = null;
	/**
	 * Selects from INCREMENTAL_ID for a set and host; doGetLastSet reads only the first column of
	 * the first row.
	 */
	protected static String SELECT_LAST_SET_ID_STATEMENT = null;
	/**
	 * Four parameters: set ID, a group ID bound where INCREMENTAL_ID sits, then the host halves;
	 * no device is bound, so rows for every device of the set can match.
	 */
	protected static String SELECT_GROUP_STATEMENT = null;
	/**
	 * Same eight parameters as the last-partition query; its inner part adds the FLAGS fragment
	 * carrying the value 1.
	 */
	protected static String SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT = null;
	/**
	 * Eight parameters laid out like the last-partition query.
	 */
	protected static String SELECT_FIRST_PARTITION_SET_ID_STATEMENT = null;
	/**
	 * Nine parameters: the current incremental ID first, then set, device and host values twice.
	 */
	protected static String SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;
	/**
	 * Nine parameters in the same layout as the next-incremental query.
	 */
	protected static String SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;
	
	/**
	 * Six parameters each: the flag value first, then the five key columns in psSetPK order.
	 */
	protected static String SET_INCREMENTAL_FLAGS_STATEMENT = null;
	protected static String UNSET_INCREMENTAL_FLAGS_STATEMENT = null;
	/**
	 * Two parameters: the scheduled task UUID's most and least halves.
	 */
	protected static String SET_SCHEDULED_TASK_ID_NULL_STATEMENT = null;

	/**
	 * Passed by getIncrementalGroup as the max argument of doGetGroupSetByID.
	 */
	protected static int MAX_SUPPORTED_PARTITIONS = 64;
	/**
	 * Built last in setup; it binds no parameters, and the flag value 8 is written into its text.
	 */
	private static String UNSET_ALL_DELETED_FLAGS_STATMENT;
	static {
		// Runs after every field initialiser above, so all column names and the strings table
		// exist when setup reads them; reading HostPeer, VolumePeer, SetPeer and PartitionPeer
		// names here also triggers those classes' own static initialisation.
		setup();
	}
	
	/**
	 * Assembles every statement once. Callers bind parameters strictly by position, so any change
	 * to the columns a builder lists must be mirrored in the set* calls of the method that uses
	 * that statement.
	 */
	protected static void setup() {
		Peer p = null;
		// An instance is needed because initUpdateStatement and initSelectPKStatement take a Peer
		// argument.
		p = new IncrementalPeer();
		// COLUMNS holds only the five non-key columns; the five key columns follow them in
		// INSERT_STATEMENT, giving the ten positions obj2Statement binds.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = TIME_INCREMENTAL_CREATED;
		COLUMNS[1] = FLAGS;
		COLUMNS[2] = DIRTY_BYTES;
		COLUMNS[3] = SCHEDULED_TASK_ID_MOST;
		COLUMNS[4] = SCHEDULED_TASK_ID_LEAST;
		
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = initSelectPKIncludeDeletedWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(p);
		DELETE_PK_WHERE_CLAUSE = initDeletePKWhereClause();
		// The delete where clause has no FLAGS fragment, so the delete matches by key alone.
		DELETE_STATEMENT = strings[44] + TABLE_NAME + " " + DELETE_PK_WHERE_CLAUSE;
		SELECT_STATEMENT = strings[31] + TABLE_NAME+strings[17] + HostPeer.TABLE_NAME+strings[17]+VolumePeer.TABLE_NAME+strings[17]+SetPeer.TABLE_NAME+strings[17]+PartitionPeer.TABLE_NAME;
		// Column order here fixes obj2Statement's bind positions: 1 to 5 are the COLUMNS entries,
		// 6 to 10 are incremental ID, set ID, device path, host most and host least.
		INSERT_STATEMENT = strings[39] + TABLE_NAME + strings[5] + TIME_INCREMENTAL_CREATED + strings[17] + FLAGS
							+ strings[17] + DIRTY_BYTES + strings[17] + SCHEDULED_TASK_ID_MOST + strings[17]
							+ SCHEDULED_TASK_ID_LEAST + strings[17] + INCREMENTAL_ID + strings[17] + SET_ID + strings[17] + DEVICE + strings[17]
							+ HOST_ID_MOST + strings[17] + HOST_ID_LEAST + strings[32];
		SELECT_PK_STATEMENT = initSelectPKStatement(p);
		
		// Prefix plus the clause without the FLAGS value-8 fragment, giving the statement
		// doGetByPKIncludeDeleted uses.
		StringBuffer buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE);
		SELECT_PK_INCLUDE_DELETED_STATEMENT = buf.toString();
		
		
		// This block and most that follow share one shape: prefix, optional FLAGS fragment with 8,
		// the filter columns that become the parameters, the pairings of host, volume, set and
		// partition columns with this table, and INCREMENTAL_ID after strings[10]. This one
		// filters on set ID and the host halves.
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(strings[38]);
		buf.append(strings[4] + FLAGS + strings[17] + 8 + strings[12]);
		buf.append(strings[27]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[36]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);buf.append(DEVICE);buf.append(strings[21]);
		buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);buf.append(strings[10]);buf.append(INCREMENTAL_ID);buf.append(strings[2]);
		SELECT_ALL_BY_SET_ID_STATEMENT = buf.toString();
		
		// Same shape as the set query with DEVICE added after SET_ID, so device path becomes
		// parameter 2 and the host halves move to 3 and 4.
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(strings[38]);
		buf.append(strings[4] + FLAGS + strings[17] + 8 + strings[12]);
		buf.append(strings[27]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);
		buf.append(HOST_ID_MOST);buf.append(strings[36]);buf.append(HOST_ID_LEAST);buf.append(strings[36]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);buf.append(DEVICE);buf.append(strings[21]);
		buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);buf.append(strings[10]);buf.append(INCREMENTAL_ID);buf.append(strings[2]);
		SELECT_ALL_PARTITION_SET_ID_STATEMENT = buf.toString();
		
		// Adds INCREMENTAL_ID in front of SET_ID, so the incremental ID is parameter 1 and the
		// other four shift by one.
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(strings[38]);
		buf.append(strings[4] + FLAGS + strings[17] + 8 + strings[12]);
		buf.append(strings[27]);
		buf.append(INCREMENTAL_ID);buf.append(strings[36]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);
		buf.append(HOST_ID_MOST);buf.append(strings[36]);buf.append(HOST_ID_LEAST);buf.append(strings[36]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);buf.append(DEVICE);buf.append(strings[21]);
		buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);buf.append(strings[10]);buf.append(INCREMENTAL_ID);buf.append(strings[2]);
		SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT = buf.toString();
		
		// Extends the set-and-device query with both scheduled task halves after the host halves,
		// as parameters 5 and 6.
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(strings[38]);
		buf.append(strings[4] + FLAGS + strings[17] + 8 + strings[12]);
		buf.append(strings[27]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);
		buf.append(HOST_ID_MOST);buf.append(strings[36]);buf.append(HOST_ID_LEAST);buf.append(strings[36]);
		buf.append(SCHEDULED_TASK_ID_MOST);buf.append(strings[36]);buf.append(SCHEDULED_TASK_ID_LEAST);buf.append(strings[36]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);buf.append(DEVICE);buf.append(strings[21]);
		buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);buf.append(strings[10]);buf.append(INCREMENTAL_ID);buf.append(strings[2]);
		SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT = buf.toString();
		
		// Has no FLAGS fragment and no SET_ID filter; the device path and host halves are its only
		// parameters, though SET_ID still appears in the pairing with SetPeer.
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(strings[38]);
		buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[36]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);buf.append(DEVICE);buf.append(strings[21]);
		buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);buf.append(strings[10]);buf.append(INCREMENTAL_ID);buf.append(strings[2]);
		SELECT_ALL_BY_PARTITION_STATEMENT = buf.toString();
		
		// Count over TABLE_NAME alone, without the joined tables, so it needs no pairing section;
		// strings[7] closes it after the host halves.
		buf = new StringBuffer(strings[8]);
		buf.append(INCREMENTAL_ID).append(strings[11]).append(strings[13]).append(TABLE_NAME);
		buf.append(strings[16]);buf.append(SET_ID);buf.append(strings[36]);
		buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[7]);
		SELECT_COUNT_BY_PARTITION_STATEMENT = buf.toString();
		
		// Adds INCREMENTAL_ID as a fifth filter column, closed with strings[34] instead of
		// strings[7].
		buf = new StringBuffer(strings[8]);
		buf.append(INCREMENTAL_ID).append(strings[11]).append(strings[13]).append(TABLE_NAME);
		buf.append(strings[16]);buf.append(SET_ID);buf.append(strings[36]);
		buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[36]);buf.append(INCREMENTAL_ID);buf.append(strings[34]);
		SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = buf.toString();
		
		// Delete keyed on set ID and the host halves only, so it covers every device and
		// incremental of that set.
		buf = new StringBuffer(strings[44]);
		buf.append(TABLE_NAME).append(" ").append(strings[38]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[3]);
		DELETE_ALL_SET_STATEMENT = buf.toString();
		
		// INCREMENTAL_ID, strings[29], INCREMENTAL_ID and TABLE_NAME come before the first run of
		// set, device and host columns, so parameters 1 to 4 belong to that inner part and 5 to 8
		// to the outer filter; doGetLastSetBaseDevice binds the same four values twice for that
		// reason.
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(strings[38]);
		buf.append(INCREMENTAL_ID);buf.append(strings[29]);buf.append(INCREMENTAL_ID);buf.append(strings[24]);buf.append(TABLE_NAME);
		buf.append(strings[19]);buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[6]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[36]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);buf.append(DEVICE);buf.append(strings[21]);
		buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);buf.append(strings[10]);buf.append(INCREMENTAL_ID);buf.append(strings[2]);
		SELECT_LAST_PARTITION_SET_ID_STATEMENT = buf.toString();
		
		// Single-table query with three parameters: set ID and the host halves; no device filter
		// and no joined tables.
		buf = new StringBuffer(strings[23]);
		buf.append(INCREMENTAL_ID).append(strings[24]);buf.append(TABLE_NAME).append(strings[19]);
		buf.append(SET_ID).append(strings[36]).append(HOST_ID_MOST).append(strings[36]).append(HOST_ID_LEAST);
		buf.append(strings[33]);
		SELECT_LAST_SET_ID_STATEMENT = buf.toString();
	
		// Puts INCREMENTAL_ID second among the filter columns, so doGetGroupSetByID binds the
		// group ID at position 2. Unlike the list queries it ends after the last pairing with no
		// INCREMENTAL_ID tail.
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(strings[38]);
		buf.append(SET_ID).append(strings[36]).append(INCREMENTAL_ID).append(strings[36]).append(HOST_ID_MOST)
		   .append(strings[36]).append(HOST_ID_LEAST).append(strings[3]);
		buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(DEVICE);buf.append(strings[21]);buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);
		buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);
		SELECT_GROUP_STATEMENT = buf.toString();

		// Built like the last-partition query except strings[18] takes the place of strings[29]
		// after the first INCREMENTAL_ID; the eight parameters are the same.
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(strings[38]);
		buf.append(INCREMENTAL_ID);buf.append(strings[18]);buf.append(INCREMENTAL_ID);
		buf.append(strings[24]);buf.append(TABLE_NAME);buf.append(strings[19]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[6]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[36]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);buf.append(DEVICE);buf.append(strings[21]);
		buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);buf.append(strings[10]);buf.append(INCREMENTAL_ID);buf.append(strings[2]);
		SELECT_FIRST_PARTITION_SET_ID_STATEMENT = buf.toString();
		
		// Like the first-partition query but adds INCREMENTAL_ID and strings[26] before the inner
		// filter, so the current incremental's ID is parameter 1 and the rest shift to positions 2
		// to 9.
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(strings[38]);
		buf.append(INCREMENTAL_ID);buf.append(strings[18]);buf.append(INCREMENTAL_ID);
		buf.append(strings[24]);buf.append(TABLE_NAME);buf.append(strings[19]);
		buf.append(INCREMENTAL_ID).append(strings[26]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[6]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[36]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);buf.append(DEVICE);buf.append(strings[21]);
		buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);buf.append(strings[10]);buf.append(INCREMENTAL_ID);buf.append(strings[2]);
		SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT= buf.toString();
		
		// Matches the next-incremental builder in layout, with strings[29] and strings[42] in the
		// two places where that one uses strings[18] and strings[26].
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(strings[38]);
		buf.append(INCREMENTAL_ID);buf.append(strings[29]);buf.append(INCREMENTAL_ID);
		buf.append(strings[24]);buf.append(TABLE_NAME);buf.append(strings[19]);
		buf.append(INCREMENTAL_ID).append(strings[42]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[6]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[36]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);buf.append(DEVICE);buf.append(strings[21]);
		buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);buf.append(strings[10]);buf.append(INCREMENTAL_ID);buf.append(strings[2]);
		SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT= buf.toString();
		
		// Like the last-partition query, but the inner part begins with the FLAGS fragment
		// carrying 1 instead of 8, joined to the set filter by strings[27].
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(strings[38]);
		buf.append(INCREMENTAL_ID);buf.append(strings[29]);buf.append(INCREMENTAL_ID);buf.append(strings[24]);buf.append(TABLE_NAME);
		buf.append(strings[19]);buf.append(strings[4] + FLAGS + strings[17] + 1 + strings[20]);
		buf.append(strings[27]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[6]);
		buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[36]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);buf.append(DEVICE);buf.append(strings[21]);
		buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);buf.append(strings[10]);buf.append(INCREMENTAL_ID);buf.append(strings[2]);
		SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT= buf.toString();
		
		// Rewrites FLAGS_COL from its current value and the single flag parameter using
		// strings[35] and strings[30], then filters on the five key columns; the unset variant
		// below differs only by using strings[14] and strings[15].
		buf = new StringBuffer(strings[1]);
		buf.append(TABLE_NAME).append(strings[40]);
		buf.append(FLAGS_COL).append(strings[35]).append(FLAGS_COL).append(strings[30]);
		buf.append(strings[28]);buf.append(INCREMENTAL_ID);buf.append(strings[36]);buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);
		buf.append(HOST_ID_MOST);buf.append(strings[36]);buf.append(HOST_ID_LEAST);buf.append(strings[41]);
		SET_INCREMENTAL_FLAGS_STATEMENT = buf.toString();
		
		buf = new StringBuffer(strings[1]);
		buf.append(TABLE_NAME).append(strings[40]);
		buf.append(FLAGS_COL).append(strings[14]).append(FLAGS_COL).append(strings[15]);
		buf.append(strings[28]);buf.append(INCREMENTAL_ID);buf.append(strings[36]);buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);
		buf.append(HOST_ID_MOST);buf.append(strings[36]);buf.append(HOST_ID_LEAST);buf.append(strings[41]);
		UNSET_INCREMENTAL_FLAGS_STATEMENT = buf.toString();
		
		// Sets both scheduled task columns via strings[37] and strings[9], and filters on those
		// same columns, so only rows pointing at the bound task change.
		buf = new StringBuffer(strings[1]);
		buf.append(TABLE_NAME).append(" ").append(strings[25]);
		buf.append(SCHEDULED_TASK_ID_MOST);buf.append(strings[37]);buf.append(SCHEDULED_TASK_ID_LEAST);
		buf.append(strings[9]);
		buf.append(strings[38]);buf.append(SCHEDULED_TASK_ID_MOST);buf.append(strings[36]);buf.append(SCHEDULED_TASK_ID_LEAST);
		buf.append(strings[7]);
		SET_SCHEDULED_TASK_ID_NULL_STATEMENT = buf.toString();
		
		// Applies the flag value 8 to FLAGS_COL with strings[14] and strings[43], the same pair of
		// operators the unset statement uses, with no key filter and no parameters.
		buf = new StringBuffer(strings[1]);
		buf.append(TABLE_NAME).append(strings[40]);
		buf.append(FLAGS_COL).append(strings[14]).append(FLAGS_COL).append(strings[43]).append(8).append(strings[22]);
		UNSET_ALL_DELETED_FLAGS_STATMENT= buf.toString();
	}

	/**
	 * Clause for single-row lookups: FLAGS value-8 fragment, the five key columns as parameters 1
	 * to 5 in psSetPK order, then the same table pairings the list queries use, with no ordering
	 * tail.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer buf = new StringBuffer(strings[38]);
		buf.append(strings[4] + FLAGS + strings[17] + 8 + strings[12]);
		buf.append(strings[27]);buf.append(INCREMENTAL_ID);buf.append(strings[36]);buf.append(SET_ID);buf.append(strings[36]);
		buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[36]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);buf.append(DEVICE);buf.append(strings[21]);
		buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);
		buf.append("");
		return buf.toString();
	}
	
	/**
	 * Same as initSelectPKWhereClause without the FLAGS fragment; the parameter order is
	 * unchanged, so doGetByPKPSByIDS can bind either statement.
	 */
	protected static String initSelectPKIncludeDeletedWhereClause() {
		StringBuffer buf = new StringBuffer(strings[38]);
		buf.append(INCREMENTAL_ID);buf.append(strings[36]);buf.append(SET_ID);buf.append(strings[36]);
		buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);buf.append(strings[36]);
		buf.append(HOST_ID_LEAST);buf.append(strings[36]);
		buf.append(HostPeer.HOST_ID_MOST);buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);
		buf.append(HostPeer.HOST_ID_LEAST);buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_MOST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_MOST);buf.append(strings[27]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);buf.append(strings[21]);buf.append(HostPeer.VOLUME_ID_LEAST);buf.append(strings[27]);buf.append(SET_ID);
		buf.append(strings[21]);buf.append(SetPeer.SET_ID);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_MOST);
		buf.append(strings[21]);buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(strings[21]);buf.append(HOST_ID_LEAST);buf.append(strings[27]);buf.append(DEVICE);buf.append(strings[21]);
		buf.append(PartitionPeer.DEVICE_PATH);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_MOST);buf.append(strings[21]);
		buf.append(HOST_ID_MOST);buf.append(strings[27]);buf.append(PartitionPeer.HOST_ID_LEAST);buf.append(strings[21]);
		buf.append(HOST_ID_LEAST);
		buf.append("");
		return buf.toString();
	}
	
	/**
	 * Key-only clause with the FLAGS value-8 fragment and without any joined-table pairings, for
	 * statements that touch TABLE_NAME alone.
	 */
	protected static String initWhereClause() {
		StringBuffer buf = new StringBuffer(strings[38]);
		buf.append(strings[4] + FLAGS + strings[17] + 8 + strings[12]);
		buf.append(strings[27]);buf.append(INCREMENTAL_ID);buf.append(strings[36]);buf.append(SET_ID);
		buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);buf.append(HOST_ID_MOST);
		buf.append(strings[36]);buf.append(HOST_ID_LEAST);buf.append(strings[33]);
		buf.append("");
		return buf.toString();
	}
	
	/**
	 * Key-only clause with no FLAGS test, used for DELETE_STATEMENT.
	 */
	protected static String initDeletePKWhereClause() {
		StringBuffer buf = new StringBuffer(strings[38]);
		buf.append(INCREMENTAL_ID);buf.append(strings[36]);buf.append(SET_ID);buf.append(strings[36]);buf.append(DEVICE);buf.append(strings[36]);
		buf.append(HOST_ID_MOST);buf.append(strings[36]);buf.append(HOST_ID_LEAST);
		buf.append(strings[33]);
		buf.append("");
		return buf.toString();
	}
	
	@Override
	protected BaseObject newObject() {
		// Gives Peer a blank Incremental with ID -1 to fill through rs2Obj when it needs a fresh
		// object per row.
		return new Incremental(-1);
	}
	
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps)
			throws SQLException {
		// Binds all ten INSERT_STATEMENT positions. The object must have a creation time, a set
		// with a host and host ID, and a device; each getter result is dereferenced without a null
		// check.
		BaseIncremental incre = (BaseIncremental) obj;
		// getTimeIncrementalCreated must be non-null here, or calling getTime throws
		// NullPointerException.
		ps.setTimestamp(1, new Timestamp(incre.getTimeIncrementalCreated().getTime()));
		ps.setInt(2, incre.getFlags());
		ps.setLong(3, incre.getDirtyBytes());
		// Both task halves are written or both are set to SQL NULL, so a row never holds only one
		// half from this path.
		if( incre.getScheduledTaskID() != null ) {
			ps.setLong(4, incre.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(5, incre.getScheduledTaskID().getLeastSignificantBits());
		} else {
			ps.setNull(4, Types.BIGINT);
			ps.setNull(5, Types.BIGINT);
		}
		// Positions 6 to 10 are the key columns in the same order as psSetPK, matching the tail of
		// INSERT_STATEMENT.
		ps.setLong(6, incre.getIncrementalID());
		ps.setLong(7, incre.getSet().getSetID());
		ps.setString(8, incre.getDevice().getDevicePath());
		ps.setLong(9, incre.getSet().getHost().getHostID().getMostSignificantBits());
		ps.setLong(10, incre.getSet().getHost().getHostID().getLeastSignificantBits());
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		// Fills the incremental, then builds its Set and device from the same row; this is why
		// SELECT_STATEMENT pulls in the set, host, volume and partition tables.
		BaseIncremental incre = (BaseIncremental) obj;
		Set dset = new Set(-1);
		Peer peer = null;
		long tms,tls;
		tms = -1;
		tls = -1;
		tms = 0;
		tls = 0;
		// Columns are read by name rather than position, so reordering the select list in
		// SELECT_STATEMENT does not affect this method.
		incre.incrementalID = rs.getLong(INCREMENTAL_ID_COL);
		incre.setTimeIncrementalCreated(rs.getTimestamp(TIME_INCREMENTAL_CREATED_COL));
		incre.setFlags(rs.getInt(FLAGS_COL));
		incre.setDirtyBytes(rs.getLong(DIRTY_BYTES_COL));
		// wasNull must follow each getLong directly, since getLong returns 0 for SQL NULL and
		// wasNull reports only the last column read.
		tms = rs.getLong(SCHEDULED_TASK_ID_MOST_COL);
		boolean mwn = rs.wasNull();
		tls = rs.getLong(SCHEDULED_TASK_ID_LEAST_COL);
		boolean lwn = rs.wasNull();
		
		// A NULL in either half means no scheduled task; both halves are needed to rebuild the
		// UUID.
		if( mwn || lwn ) {
			incre.hasScheduledTask = false;
			incre.setScheduledTaskID(null);
		}
		else {
			incre.hasScheduledTask = true;
			incre.setScheduledTaskID(new UUID(tms,tls));
		}
		
		peer = dset.getPeer();
		// The Set's own peer reads its fields from the same row before the Set is attached to the
		// incremental.
		peer.rs2Obj(dset, rs);
		incre.set = dset;
		BaseDevice device;
		// BaseDevicePeer chooses the device object from the row, and that device's own peer then
		// fills it from the same row.
		device = BaseDevicePeer.newBaseDeviceForRS(rs);
		peer = device.getPeer();
		peer.rs2Obj(device, rs);
		incre.device = device;
		// Runs a separate count query on a new embedded connection for every row mapped,
		// independent of the connection the row came from.
		incre.incrementalCount = doCountAllSetBaseDeviceByIncremental(incre.set,incre.device,incre.incrementalID);
		// Marked saved only after every field, the set, the device and the count have been read,
		// so a failure part way leaves it unmarked.
		markObjectSaved(obj);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps)
			throws SQLException {
		// Binds the five key parameters in the order every primary-key clause here lists them:
		// incremental ID, set ID, device path, host most, host least.
		BaseIncremental incre = (BaseIncremental) obj;
		ps.setLong(1, incre.getIncrementalID());
		ps.setLong(2, incre.getSet().getSetID());
		ps.setString(3, incre.getDevice().getDevicePath());	
		ps.setLong(4, incre.getSet().getHost().getHostID().getMostSignificantBits());
		ps.setLong(5, incre.getSet().getHost().getHostID().getLeastSignificantBits());
	}

	/**
	 * These getters let Peer's shared code reach this class's static SQL and column data;
	 * DATABASE_NAME and PRIMARYKEY are not declared here and come through Peer.
	 */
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
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps)
			throws OMException {
		// Binds through obj2Statement and runs the insert; a SQLException becomes OMException with
		// message strings[62], and markObjectSaved runs only after executeUpdate succeeds.
		BaseIncremental incre = (BaseIncremental) obj;
		try {
			obj2Statement(incre,ps);
			ps.executeUpdate();
		}catch(SQLException e) {
			throw new OMException(strings[62],e);
		}
		markObjectSaved(obj);
	}
	
	/**
	 * Pattern shared by the connection-opening wrappers: get an embedded connection, delegate to
	 * the overload that takes a Connection, close it in finally. A SQLException from getting the
	 * connection is wrapped with strings[46]; OMNotFoundException from the delegate passes through
	 * unchanged.
	 */
	public static Incremental doGetByPKIncludeDeleted(long incrementalID, Set set, BaseDevice device) throws OMException, OMNotFoundException {
		Incremental incremental = null;
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			if( logger.isDebugEnabled() ) 
				logger.debug(strings[51]);
			incremental = doGetByPKIncludeDeleted(incrementalID,set,device,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		return incremental;
	}
	
	/**
	 * When debug is on it logs the statement and the key values; set, its host and the device are
	 * dereferenced in that log line, so they must be non-null there as well as for the binding.
	 */
	public static Incremental doGetByPKIncludeDeleted(long incrementalID, Set set, BaseDevice device, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Incremental incre = null;
		try {
			if( logger.isDebugEnabled() ) {
				logger.debug(strings[58] + SELECT_PK_INCLUDE_DELETED_STATEMENT);
				logger.debug(strings[57] +Long.toString(incrementalID)+
						strings[17]+Long.toString(set.getSetID())+
						strings[17]+device.getDevicePath()+
						strings[17]+set.getHost().getHostID().toString()+"");
			}
			// Uses the statement without the FLAGS value-8 test, so rows come back whatever that
			// bit holds.
			ps = Peer.prepareSelectStatement(conn, SELECT_PK_INCLUDE_DELETED_STATEMENT);
			incre = doGetByPKPS(incrementalID,set,device,ps);
		} catch (SQLException e) {
			throw new OMException(strings[56],e);
		} finally {
			closePreparedStmt(ps);
		}
		return incre;
	}
	
	/**
	 * Connection-opening form of the object-keyed lookup; only the connection is closed here, the
	 * statement is closed by the overload.
	 */
	public static Incremental doGetByPK(long incrementalID, Set set, BaseDevice device) throws OMException, OMNotFoundException {
		Incremental incremental = null;
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			if( logger.isDebugEnabled() ) 
				logger.debug(strings[51]);
			incremental = doGetByPK(incrementalID,set,device,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		return incremental;
	}
	
	/**
	 * Uses SELECT_PK_STATEMENT, whose clause keeps the FLAGS value-8 fragment that the
	 * include-deleted lookup drops.
	 */
	public static Incremental doGetByPK(long incrementalID, Set set, BaseDevice device, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Incremental incre = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			incre = doGetByPKPS(incrementalID,set,device,ps);
		} catch (SQLException e) {
			throw new OMException(strings[52],e);
		} finally {
			closePreparedStmt(ps);
		}
		return incre;
	}
	
	/**
	 * Variant taking the raw key values, for callers that have no Set or device object.
	 */
	public static Incremental doGetByPK(long incrementalID, long setID, String devicePath, long hostIDMost, long hostIDLeast) throws OMException, OMNotFoundException {
		Connection conn = null;
		Incremental incremental = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			if( logger.isDebugEnabled() ) 
				logger.debug(strings[51]);
			incremental = doGetByPK(incrementalID,setID,devicePath,hostIDMost,hostIDLeast,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		return incremental;
	}

	/**
	 * Shares doGetByPKPSByIDS with the object-keyed form, so both bind the five keys identically.
	 */
	public static Incremental doGetByPK(long incrementalID, long setID, String devicePath, long hostIDMost, long hostIDLeast, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Incremental incre = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			incre = doGetByPKPSByIDS(incrementalID,setID,devicePath,hostIDMost,hostIDLeast,ps);
		} catch (SQLException e) {
			throw new OMException(strings[52],e);
		} finally {
			closePreparedStmt(ps);
		}
		return incre;
	}
	

	/**
	 * Partition-typed entry points that forward to the BaseDevice versions and add no logic of
	 * their own.
	 */
	public static Records doGetAllSetPartition(Set dset, Partition partition, int startIdx, int max) throws OMException, OMNotFoundException {
		Records records = null;
		records = doGetAllSetBaseDevice(dset,partition,startIdx,max);
		return records;
	}
	
	public static Records doGetAllByPartition(Partition partition, int startIdx, int max) throws OMException, OMNotFoundException {
		Records records = null;
		records = doGetAllByBaseDevice(partition,startIdx,max);
		return records;
	}
	
	public static Incremental doGetLastSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException {
		Incremental incremental = doGetLastSetBaseDevice(set, partition);
		return incremental;
	}

	public static Incremental doGetLastFinishedSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException {
		Incremental incremental = doGetLastFinishedSetBaseDevice(set, partition);
		return incremental;
	}

	public static Incremental doGetFirstSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException {
		Incremental incremental = doGetFirstSetBaseDevice(set, partition);
		return incremental;
	}
	
	public static Incremental doGetNextIncrementalSetPartition(Incremental incremental, Set set, Partition partition) throws OMException, OMNotFoundException {
		Incremental nextIncremental = doGetNextIncrementalSetBaseDevice(incremental,set,partition);
		return nextIncremental;
	}

	public static Incremental doGetPreviousIncrementalSetPartition(Incremental incremental, Set set, Partition partition) throws OMException, OMNotFoundException {
		Incremental previousIncremental = doGetPreviousIncrementalSetBaseDevice(incremental,set,partition);
		return previousIncremental;
	}
	
	private static Incremental doGetByPKPS(long incrementalID, Set set, BaseDevice device, PreparedStatement ps) throws OMException, OMNotFoundException {
		// Unpacks the Set, its host and the device into raw key values so both lookup styles go
		// through one binder.
		Incremental incremental = doGetByPKPSByIDS(incrementalID,set.getSetID(),device.getDevicePath(),set.getHost().getHostID().getMostSignificantBits(),
				set.getHost().getHostID().getLeastSignificantBits(),ps);
		return incremental;
	}
	
	private static Incremental doGetByPKPSByIDS(long incrementalID, long setID, String devicePath, long hostIDMost, long hostIDLeast, PreparedStatement ps) throws OMException, OMNotFoundException {
		// The result carries the requested ID from the start and _doSelect fills the rest; the
		// statement's five parameters must be the key columns in psSetPK order, which both
		// primary-key statements satisfy.
		Incremental incre = new Incremental(incrementalID);
		try {
			ps.setLong(1, incrementalID);
			ps.setLong(2, setID);
			ps.setString(3, devicePath);
			ps.setLong(4, hostIDMost);
			ps.setLong(5, hostIDLeast);
			_doSelect(incre,ps);
		}catch(SQLException e) {
			throw new OMException(strings[61],e);
		}
		return incre;
	}

	/**
	 * Lists every incremental of a set, across all devices, on its own connection.
	 */
	public static Records doGetAllSet(Set dset, int startIdx, int max) throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			Records records = doGetAllSet(dset, con, startIdx, max);
			return records;
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(con);
		}
	}
	
	public static Records doGetAllSet(Set dset, Connection con, int startIdx, int max) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records rs = null;
		try {
			// Binds set ID and the host halves, then pages through _doMultipleSelect using
			// startIdx and max; a new IncrementalPeer is passed so each row is mapped through
			// rs2Obj.
			ps = Peer.prepareSelectStatement(con, SELECT_ALL_BY_SET_ID_STATEMENT);
			ps.setLong(1,dset.getSetID());
			ps.setLong(2, dset.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, dset.getHost().getHostID().getLeastSignificantBits());
			Peer peer = new IncrementalPeer();
			rs = peer._doMultipleSelect(peer, ps, startIdx, max);
		}catch(SQLException e) {
			throw new OMException(strings[54],e);
		}finally {
			closePreparedStmt(ps);
		}
		return rs;
	}
	
	/**
	 * Lists the incrementals of one set on one device, on its own connection.
	 */
	public static Records doGetAllSetBaseDevice(Set dset, BaseDevice device, int startIdx, int max) throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			Records records = doGetAllSetBaseDevice(dset, device, con, startIdx, max);
			return records;
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(con);
		}
	}
	
	public static Records doGetAllSetBaseDevice(Set dset, BaseDevice device, Connection con, int startIdx, int max) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records rs = null;
		try {
			// Four parameters in the builder's order: set ID, device path, host most, host least.
			ps = Peer.prepareSelectStatement(con, SELECT_ALL_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1,dset.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3, dset.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, dset.getHost().getHostID().getLeastSignificantBits());
			Peer peer = new IncrementalPeer();
			rs = peer._doMultipleSelect(peer, ps, startIdx, max);
		}catch(SQLException e) {
			throw new OMException(strings[0],e);
		}finally {
			closePreparedStmt(ps);
		}
		return rs;
	}
	
	/**
	 * Connection-opening form of the scheduled-task listing.
	 */
	public static Records doGetAllSetBaseDeviceScheduledTask(Set dset, BaseDevice device, ScheduledTask scheduledTask, int startIdx, int max) throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			Records records = doGetAllSetBaseDeviceScheduledTask(dset, device, scheduledTask, con, startIdx, max);
			return records;
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(con);
		}
	}

	public static Records doGetAllSetBaseDeviceScheduledTask(Set dset, BaseDevice device, ScheduledTask scheduledTask, Connection con, int startIdx, int max) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records rs = null;
		try {			
			// Parameters 1 to 4 match the set-and-device query and 5 to 6 carry the task UUID;
			// scheduledTask and its ID must be non-null.
			ps = Peer.prepareSelectStatement(con, SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT);
			ps.setLong(1,dset.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3, dset.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, dset.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, scheduledTask.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(6, scheduledTask.getScheduledTaskID().getLeastSignificantBits());
			
			Peer peer = new IncrementalPeer();
			rs = peer._doMultipleSelect(peer, ps, startIdx, max);
		}catch(SQLException e) {
			throw new OMException(strings[65],e);
		}finally {
			closePreparedStmt(ps);
		}
		return rs;
	}
	
	
	/**
	 * Connection-opening form of the device-wide listing.
	 */
	public static Records doGetAllByBaseDevice(BaseDevice device, int startIdx, int max) throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			Records records = doGetAllByBaseDevice(device, con, startIdx, max);
			return records;
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(con);
		}
	}
	
	public static Records doGetAllByBaseDevice(BaseDevice device, Connection con, int startIdx, int max) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records rs = null;
		try {
			// Only the device and its host are bound, so incrementals from every set on that
			// device can be returned.
			ps = Peer.prepareSelectStatement(con, SELECT_ALL_BY_PARTITION_STATEMENT);
			ps.setString(1,device.getDevicePath());
			ps.setLong(2,device.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3,device.getHost().getHostID().getLeastSignificantBits());
			Peer peer = new IncrementalPeer();
			rs = peer._doMultipleSelect(peer, ps, startIdx, max);
		}catch(SQLException e) {
			throw new OMException(strings[0],e);
		}finally {
			closePreparedStmt(ps);
		}
		return rs;
	}
	
	/**
	 * Connection-opening form of the latest-incremental lookup for one set and device.
	 */
	public static Incremental doGetLastSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException {
		Incremental incremental = null;
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			incremental = doGetLastSetBaseDevice(set,device,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		return incremental;
	}
	
	/**
	 * Connection-opening form of the lookup by set, device and incremental ID.
	 */
	public static Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice device, long incrementalID) throws OMException, OMNotFoundException {
		Connection conn = null;
		Incremental incremental = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			incremental = doGetBySetBaseDeviceIncrementalID(set, device, incrementalID, conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		return incremental;
	}
	
	public static Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice device, long incrementalID, Connection conn) throws OMException, OMNotFoundException {
		Incremental incremental = null;
		PreparedStatement ps = null;
		// Starts as a blank Incremental with ID -1 that _doSelect fills from the matching row.
		incremental = new Incremental(-1);
		try {
			// The incremental ID goes first because the builder placed INCREMENTAL_ID ahead of
			// SET_ID for this statement.
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1,incrementalID);
			ps.setLong(2, set.getSetID());
			ps.setString(3, device.getDevicePath());
			ps.setLong(4, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(5, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(incremental,ps);
		} catch (SQLException e) {
			throw new OMException(strings[48],e);
		} finally {
			closePreparedStmt(ps);
		}
		
		return incremental;
	}
	
	public static Incremental doGetLastSetBaseDevice(Set set, BaseDevice device, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Incremental incremental = null;
		// Blank result with ID -1; _doSelect fills it from the row the query returns.
		incremental = new Incremental(-1);
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_LAST_PARTITION_SET_ID_STATEMENT);
			// The same four values are bound at positions 1 to 4 and again at 5 to 8, matching the
			// two runs of filter columns in SELECT_LAST_PARTITION_SET_ID_STATEMENT.
			ps.setLong(1, set.getSetID());
			ps.setString(2,device.getDevicePath());
			ps.setLong(3,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4,set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, set.getSetID());
			ps.setString(6,device.getDevicePath());
			ps.setLong(7,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(8,set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(incremental,ps);
		} catch (SQLException e) {
			throw new OMException(strings[63],e);
		} finally {
			closePreparedStmt(ps);
		}
		return incremental;
	}
	
	/**
	 * Returns the value read by the connection-taking overload; the -1 start value is never
	 * returned, because that overload either yields a value or throws.
	 */
	public static long doGetLastSet(Set set) throws OMException, OMNotFoundException {
		Connection conn = null;
		long lastID = -1;
		try {
			conn = DataEngine.getEmbeddedConnection();
			lastID = doGetLastSet(set,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		return lastID;
	}
	
	public static long doGetLastSet(Set set, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		long setID = -1;
		ResultSet rs = null;
		try {
			// setMaxRows(1) makes the driver return at most the first row. No row, or NULL in the
			// first column, raises OMNotFoundException rather than returning a value;
			// startNewIncrementalGroup relies on that exception to start numbering at 0.
			ps = Peer.prepareSelectStatement(conn, SELECT_LAST_SET_ID_STATEMENT);
			ps.setLong(1,set.getSetID());
			ps.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
			ps.setMaxRows(1);
			rs = ps.executeQuery();
			boolean hasResults = rs.next();
			
			if( !hasResults ) {
				throw Peer.getOMNFE();
			}
			setID = rs.getLong(1);
			// wasNull is checked after getLong because an aggregate over no matching rows can come
			// back as SQL NULL, which getLong would turn into 0.
			if( rs.wasNull() ) {
				throw Peer.getOMNFE();
			}
		}catch(SQLException e) {
			throw new OMException(strings[50],e);
		}finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return setID;
	}
	
	/**
	 * Finishes with commitAndCloseConnection even though it only reads.
	 */
	public static Records doGetGroupSetByID(Set set, Long groupID, int max) throws OMException, OMNotFoundException {
		Records records = null;
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			records = doGetGroupSetByID(set,groupID,max,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			commitAndCloseConnection(conn);
		}
		return records;
	}
	
	/**
	 * A group is the rows of one set and host that share an incremental ID, across devices; this
	 * form passes max but no start index to _doMultipleSelect.
	 */
	public static Records doGetGroupSetByID(Set set, Long groupID, int max, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records rs = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_GROUP_STATEMENT);
			ps.setLong(1, set.getSetID());
			// groupID is a Long unboxed for setLong, so a null group ID throws
			// NullPointerException before the query runs.
			ps.setLong(2, groupID);
			ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			Peer peer = new IncrementalPeer();
			rs = peer._doMultipleSelect(peer, ps, max);
		}catch(SQLException e) {
			throw new OMException(strings[47],e);
		}finally {
			closePreparedStmt(ps);
		}
		return rs;
	}
	
	/**
	 * Connection-opening form of the latest-finished lookup.
	 */
	public static Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException {
		Incremental incremental= null;
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			incremental = doGetLastFinishedSetBaseDevice(set,device,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		return incremental;
	}
	
	public static Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice device, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Incremental incremental = null;
		// Binding matches the last-partition lookup; only the FLAGS value-1 fragment inside the
		// statement differs.
		incremental = new Incremental(-1);
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4,set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, set.getSetID());
			ps.setString(6,device.getDevicePath());
			ps.setLong(7,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(8,set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(incremental,ps);
		} catch (SQLException e) {
			throw new OMException(strings[63],e);
		} finally {
			closePreparedStmt(ps);
		}
		return incremental;
	}

	/**
	 * Connection-opening form of the earliest-incremental lookup.
	 */
	public static Incremental doGetFirstSetBaseDevice(Set set, BaseDevice device) throws OMException, OMNotFoundException {
		Connection conn = null;
		Incremental incremental= null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			incremental = doGetFirstSetBaseDevice(set,device,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		return incremental;
	}
	
	public static Incremental doGetFirstSetBaseDevice(Set set, BaseDevice device, Connection conn) throws OMException, OMNotFoundException {	
		PreparedStatement ps = null;
		Incremental incremental = null;
		incremental = new Incremental(-1);
		try {
			// Same eight-parameter layout as the last-partition lookup, with the two runs of set,
			// device and host values bound in the same order.
			ps = Peer.prepareSelectStatement(conn, SELECT_FIRST_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4,set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, set.getSetID());
			ps.setString(6,device.getDevicePath());
			ps.setLong(7,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(8,set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(incremental,ps);
		} catch (SQLException e) {
			throw new OMException(strings[53],e);
		} finally {
			closePreparedStmt(ps);
		}
		return incremental;
	}
	
	/**
	 * Connection-opening form of the next-incremental lookup.
	 */
	public static Incremental doGetNextIncrementalSetBaseDevice(Incremental incremental, Set set, BaseDevice device) throws OMException, OMNotFoundException {
		Connection conn = null;
		Incremental nextIncremental = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			nextIncremental = doGetNextIncrementalSetBaseDevice(incremental,set,device,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		
		return nextIncremental;
	}
	
	public static Incremental doGetNextIncrementalSetBaseDevice(Incremental incremental, Set set, BaseDevice device, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Incremental nextIncremental = null;
		nextIncremental = new Incremental(-1);
		// The null check runs before any statement is prepared, so null input does no database
		// work; the error carries a new NullPointerException as its cause.
		if( incremental == null )
			throw new OMException(strings[66],new NullPointerException());
		
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT);
			// The current incremental's ID is parameter 1; positions 2 to 5 and 6 to 9 repeat the
			// set, device and host values for the two filter runs.
			ps.setLong(1,incremental.getIncrementalID());
			ps.setLong(2,set.getSetID());
			ps.setString(3, device.getDevicePath());
			ps.setLong(4, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(5, set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(6, set.getSetID());
			ps.setString(7, device.getDevicePath());
			ps.setLong(8, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(9, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(nextIncremental,ps);
		} catch (SQLException e) {
			throw new OMException(strings[67],e);
		} finally {
			closePreparedStmt(ps);
		}
		
		return nextIncremental;
	}
	
	/**
	 * Connection-opening form of the previous-incremental lookup.
	 */
	public static Incremental doGetPreviousIncrementalSetBaseDevice(Incremental incremental,Set set, BaseDevice device) throws OMException, OMNotFoundException {
		Connection conn = null;
		Incremental prevIncremental = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			prevIncremental = doGetPreviousIncrementalSetBaseDevice(incremental,set,device,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		
		return prevIncremental;
	}
	
	public static Incremental doGetPreviousIncrementalSetBaseDevice(Incremental incremental,Set set, BaseDevice device, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Incremental prevIncremental = null;
		prevIncremental = new Incremental(-1);
		// Same null guard as the next-incremental lookup, with its own message strings[60].
		if( incremental == null )
			throw new OMException(strings[60],new NullPointerException());
		
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT);
			// Parameter layout is identical to the next-incremental lookup; only the statement
			// differs.
			ps.setLong(1,incremental.getIncrementalID());
			ps.setLong(2,set.getSetID());
			ps.setString(3, device.getDevicePath());
			ps.setLong(4, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(5, set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(6, set.getSetID());
			ps.setString(7, device.getDevicePath());
			ps.setLong(8, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(9, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(prevIncremental,ps);
		} catch (SQLException e) {
			throw new OMException(strings[59],e);
		} finally {
			closePreparedStmt(ps);
		}
		
		return prevIncremental;
	}

	/**
	 * Calls commitAndCloseConnection in finally, so it runs on both the success and the failure
	 * path.
	 */
	public static int doDeleteAllBySet(Set set) throws OMException {
		Connection conn = null;
		int numDeleted = 0;
		try {
			conn = DataEngine.getEmbeddedConnection();
			numDeleted = doDeleteAllBySet(set,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			commitAndCloseConnection(conn);
		}
		
		return numDeleted;
	}
	
	/**
	 * Returns the executeUpdate row count, which is 0 when the set had no rows.
	 */
	public static int doDeleteAllBySet(Set set, Connection conn) throws OMException {
		PreparedStatement ps = null;
		int numDeleted= 0;
		try {
			ps = Peer.prepareSelectStatement(conn, DELETE_ALL_SET_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
			numDeleted = ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[47],e);
		} finally {
			closePreparedStmt(ps);
		}
		
		return numDeleted;
	}
	
	/**
	 * Connection-opening form; failure to get the connection is wrapped with strings[69], and the
	 * connection is committed and closed in finally.
	 */
	public static void doSetIncrementalFlags(long incrementalID, Set set, BaseDevice device, int flags, boolean set2True) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			doSetIncrementalFlags(incrementalID,set,device,flags,set2True,conn);
		} catch (SQLException e) {
			throw new OMException(strings[69],e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}
	
	public static void doSetIncrementalFlags(long incrementalID, Set set, BaseDevice device, int flags, boolean set2True, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			// set2True picks between the statements that set and unset the given bits; both take
			// the same six parameters.
			if( set2True ) {
				ps = Peer.prepareStatement(conn, SET_INCREMENTAL_FLAGS_STATEMENT);
			}
			else {
				ps = Peer.prepareStatement(conn, UNSET_INCREMENTAL_FLAGS_STATEMENT);
			}
			// The flag value is bound first and the five key columns follow in psSetPK order.
			ps.setInt(1, flags);
			ps.setLong(2, incrementalID);
			ps.setLong(3,set.getSetID());
			ps.setString(4,device.getDevicePath());
			ps.setLong(5, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(6, set.getHost().getHostID().getLeastSignificantBits());
			int numUpdated;
			numUpdated = ps.executeUpdate();
			// Zero updated rows raises OMNotFoundException, so a key that matches nothing is
			// reported rather than silently ignored.
			if( numUpdated < 1 ) {
				throw Peer.getOMNFE();
			}
		} catch (SQLException e) {
			throw new OMException(strings[68],e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	
	public static void doSetIncrementalIsDeleted(Incremental incremental, boolean set2True) throws OMException, OMNotFoundException {
		// The incremental's set and device supply the rest of the key, so both must be non-null.
		doSetIncrementalIsDeleted(incremental.getIncrementalID(),incremental.getSet(),incremental.getDevice(),set2True);
	}
	
	public static void doSetIncrementalIsDeleted(long incrementalID, Set set, BaseDevice device, boolean set2True) throws OMException, OMNotFoundException {
		// flag bit marking an incremental as deleted
		int flags = 8;
		// Goes through the connection-opening overload, so each call runs and commits on its own
		// connection.
		doSetIncrementalFlags(incrementalID,set,device,flags,set2True);
	}
	
	/**
	 * Commits explicitly before closing; if the update throws, commit is skipped and the
	 * connection is only closed.
	 */
	public static int doRemoveAllFromScheduledTask(ScheduledTask scheduledTask) throws OMException {
		int numUpdated;
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			numUpdated = doRemoveAllFromScheduledTask(scheduledTask,conn);
			conn.commit();
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		return numUpdated;
	}
	
	/**
	 * Clears the task reference on every row that points at the given task and returns the number
	 * of rows changed; the task and its ID must be non-null.
	 */
	public static int doRemoveAllFromScheduledTask(ScheduledTask scheduledTask, Connection conn) throws OMException {
		int numUpdated = 0;
		PreparedStatement ps = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SET_SCHEDULED_TASK_ID_NULL_STATEMENT);
			ps.setLong(1, scheduledTask.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, scheduledTask.getScheduledTaskID().getLeastSignificantBits());
			numUpdated = ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[64],e);
		} finally {
			closePreparedStmt(ps);
		}
		return numUpdated;
	}
	
	/**
	 * Connection-opening form of the per-set, per-device count.
	 */
	public static long doCountAllSetBaseDevice(Set set, BaseDevice device) throws OMException {
		Connection conn = null;
		long numIncrementals = 0;
		try {
			conn = DataEngine.getEmbeddedConnection();
			numIncrementals = doCountAllSetBaseDevice(set,device,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		return numIncrementals;
	}
	
	public static long doCountAllSetBaseDevice(Set set, BaseDevice device, Connection conn) throws OMException {
		PreparedStatement ps = null;
		ResultSet rs= null;
		long numIncrementals = 0;
		try {
			// Reads the first column of the first row if there is one; with no row the count stays
			// 0.
			ps = Peer.prepareSelectStatement(conn,SELECT_COUNT_BY_PARTITION_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			
			rs = ps.executeQuery();
			if( rs.next() ) {
				numIncrementals = rs.getLong(1);
			}
		} catch (SQLException e) {
			throw new OMException(strings[45],e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return numIncrementals;
	}
	
	/**
	 * Connection-opening form used by rs2Obj for every mapped row.
	 */
	public static long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice device, long incrementalID) throws OMException {
		Connection conn = null;
		long cc = 0;
		try {
			conn = DataEngine.getEmbeddedConnection();
			cc = doCountAllSetBaseDeviceByIncremental(set,device,incrementalID,conn);
		} catch (SQLException e) {
			throw new OMException(strings[46],e);
		} finally {
			closeConnection(conn);
		}
		return cc;
	}
	
	public static long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice device, long incrementalID, Connection conn) throws OMException {
		PreparedStatement ps = null;
		ResultSet rs= null;
		long numIncrementals = 0;
		try {
			// Same as the per-device count with the incremental ID bound last at position 5.
			ps = Peer.prepareSelectStatement(conn,SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL);
			ps.setLong(1, set.getSetID());
			ps.setString(2, device.getDevicePath());
			ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, incrementalID);
			
			rs = ps.executeQuery();
			if( rs.next() ) {
				numIncrementals = rs.getLong(1);
			}
		} catch (SQLException e) {
			throw new OMException(strings[45],e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return numIncrementals;
	}
	
	/**
	 * Numbers a new group one past the last value doGetLastSet finds. For example, if the highest
	 * is 4 the group gets 5; if the set has no rows, OMNotFoundException is caught and the group
	 * gets 0. Other OMException failures propagate.
	 */
	public static IncrementalGroup startNewIncrementalGroup(Set set) throws OMException {
		long nextID = -1;
		try {
			nextID = doGetLastSet(set) + 1;
		} catch(OMNotFoundException e) {
			nextID = 0;
		}
		return new IncrementalGroup(nextID);
	}
	
	public static IncrementalGroup getIncrementalGroup(Set set, Long groupID) throws OMException, OMNotFoundException {
		// Builds the group from rows matching the set, host and group ID, asking for at most
		// MAX_SUPPORTED_PARTITIONS of them.
		IncrementalGroup incrementalGroup = new IncrementalGroup(groupID);
		Records records = IncrementalPeer.doGetGroupSetByID(set, groupID, MAX_SUPPORTED_PARTITIONS);
		// Records is cast to Iterable<Incremental>, so every element must be an Incremental or the
		// loop throws ClassCastException.
		for (Incremental child : (Iterable<Incremental>) records) {
			incrementalGroup.addIncremental(child);
		}
		return incrementalGroup;
	}
	
	/**
	 * Connection-opening form; connection errors are wrapped with strings[49], and
	 * commitAndCloseConnection runs in finally.
	 */
	protected static void doUnsetAllDeletedFlags() throws OMException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			doUnsetAllDeletedFlags(conn);
		} catch (SQLException e) {
			throw new OMException(strings[49],e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}
	
	protected static void doUnsetAllDeletedFlags(Connection conn) throws OMException {
		PreparedStatement ps = null;
		try {
			// No parameters are bound; the statement's text carries everything it needs.
			ps = Peer.prepareStatement(conn, UNSET_ALL_DELETED_FLAGS_STATMENT);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[55],e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Produces each entry of the strings table and the table and column names: decodeToChars
	 * handles the single-character case, then decodeToString transforms every character.
	 */
	private static String decodeStr(final String s) {
		return decodeToString(decodeToChars(s));
	}

	// a single character is masked first; longer strings pass through unchanged
	private static char[] decodeToChars(final String s) {
		char[] cArray = s.toCharArray();
		int len;
		do {
			len = cArray.length;
			// A zero-length or multi-character array is returned unchanged on the first pass, so
			// the loop body runs once.
			if (len >= 2 || len == 0) {
				return cArray;
			}
		} while (len == 0);
		// Reached only for a one-character input, whose character is XORed with 0x53 before
		// decodeToString applies its own key.
		cArray[0] ^= 0x53;
		return cArray;
	}

	private static String decodeToString(final char[] cArray) {
		int len = cArray.length;
		// tArray aliases cArray, so the input array is changed in place; decodeStr passes a fresh
		// array from toCharArray, so no String is affected.
		char[] tArray = cArray;
		int end2 = 0;
		if (len == 0) return "";
		do {
			int key;
			// The key repeats every five positions: index 0 uses the first entry, index 7 uses the
			// third, since 7 % 5 is 2.
			switch (end2 % 5) {
			case 0:
				key = 0x1A;
				break;
			case 1:
				key = 0x38;
				break;
			case 2:
				key = 0x60;
				break;
			case 3:
				key = 0x51;
				break;
			default:
				key = 0x53;
				break;
			}
			tArray[end2] ^= key;
			end2++;
		} while (end2 < len);

		// Interning makes repeated results share one pooled String instance.
		return new String(tArray).intern();
	}

	
}
