/*
 * Stores task runs in one relational table, maps its rows to BaseTaskRun objects and back, and
 * runs that table's queries, updates and deletes together with those on the task log messages that
 * belong to each run. A static initializer first fills a shared string table, then sets the table
 * and column names from it, and finally calls setup(), which builds each fixed SQL statement once
 * into static fields; the filter and log level queries are assembled per call instead. The Peer
 * overrides (obj2Statement, rs2Obj, psSetPK, _doInsertPS and the getters) let the inherited
 * generic code bind and read rows. The public static methods come in pairs: one opens an embedded
 * connection from DataEngine, delegates and closes it, while the overload that takes a Connection
 * never commits or closes it. Host, scheduled task and cluster node ids are each stored as two
 * long columns, most and least significant bits.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class TaskRunPeer extends Peer {
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned in the static initializer after the string table is filled and before setup() runs.
	 * The debug calls in this class test isDebugEnabled first, so their string concatenation is
	 * skipped when debug logging is off.
	 */
	static private Logger logger;
	
	// table name
	static protected String TABLE_NAME;
	// column names
	static protected String TASK_RUN_ID_COL;
	/**
	 * Short column names, used both to read values by name from a ResultSet in rs2Obj and in the
	 * column list of SELECT_STATEMENT. The second block of the static initializer assigns them in
	 * declaration order, except TASK_RUN_ID_COL, which is copied from entry 22 of the string
	 * table; the log message queries read that same entry as a column name.
	 */
	static protected String SCHEDULED_TASK_ID_MOST_COL;
	static protected String SCHEDULED_TASK_ID_LEAST_COL;
	static protected String HOST_ID_MOST_COL;
	static protected String HOST_ID_LEAST_COL;
	static protected String TASK_NAME_COL;
	static protected String TASK_DESCRIPTION_COL;
	static protected String RUN_STATE_COL;
	static protected String STATUS_MESSAGE_COL;
	static protected String PROGRESS_COL;
	static protected String TIME_STARTED_COL;
	static protected String TIME_ENDED_COL;
	static protected String TASK_COL;
	static protected String RUN_BY_COL;
	static protected String CLUSTER_NODE_ID_MOST_COL;
	static protected String CLUSTER_NODE_ID_LEAST_COL;
	// full column names
	static protected String TASK_RUN_ID;
	/**
	 * Qualified names, each built in the static initializer from TABLE_NAME and the matching _COL
	 * value. They appear in the WHERE, SET and ordering fragments and in the INSERT column list,
	 * whereas SELECT_STATEMENT lists the short names that rs2Obj reads back.
	 */
	static protected String SCHEDULED_TASK_ID_MOST;
	static protected String SCHEDULED_TASK_ID_LEAST;
	static protected String HOST_ID_MOST;
	static protected String HOST_ID_LEAST;
	static protected String TASK_NAME;
	static protected String TASK_DESCRIPTION;
	static protected String RUN_STATE;
	static protected String STATUS_MESSAGE;
	static protected String PROGRESS;
	static protected String TIME_STARTED;
	static protected String TIME_ENDED;
	static protected String TASK;
	static protected String RUN_BY;
	static protected String CLUSTER_NODE_ID_MOST;
	static protected String CLUSTER_NODE_ID_LEAST;
	// table information
	static protected int numColumns;
	/**
	 * Holds the 15 qualified names of the declared columns other than the task run id, in the
	 * order INSERT_STATEMENT lists them and obj2Statement binds parameters 1 to 15. numColumns,
	 * set to 15 in the static initializer, sizes this array in setup().
	 */
	static protected String[] COLUMNS;
	/**
	 * Both clauses come from initSelectPKWhereClause and pick one row by TASK_RUN_ID through a
	 * single parameter. The progress, run state and cluster node updates append WHERE_CLAUSE at
	 * their end, which is why their methods bind the task run id after the other values.
	 */
	static protected String WHERE_CLAUSE;
	static protected String SELECT_PK_WHERE_CLAUSE;
	/**
	 * The only private statement field, so Peer reaches it solely through getINSERT_STATEMENT. It
	 * names no task run id column; the id is read back from the generated keys in _doInsertPS.
	 */
	static private String INSERT_STATEMENT;
	static protected String UPDATE_STATEMENT;
	static protected String DELETE_STATEMENT;
	static protected String SELECT_STATEMENT;
	/**
	 * Selects only the qualified TASK_RUN_ID from the table. The static initializer sets it once
	 * and setup() replaces it; doGetByTaskRunFilter appends the filter text and its ordering, then
	 * loads each row of the requested page through SELECT_PK_STATEMENT.
	 */
	static protected String OPTIMIZED_FILTER_SELECT_STATEMENT;
	static protected String SELECT_PK_STATEMENT;
	static protected String SELECT_ALL_HOST_ID_STATEMENT;
	static protected String SELECT_ALL_TASK_ID_STATEMENT;
	static protected String SELECT_TASK_LOG_MSGS_STATEMENT;
	static protected String SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT;
	static protected String SELECT_ALL_FINISHED_TASK_ID_STATEMENT;
	static protected String SELECT_ALL_TASK_RUN_STATE_STATEMENT;
	static protected String SET_TASK_ID_NULL_STATEMENT;
	static protected String SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT;
	static protected String SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT;
	static protected String SELECT_LAST_STARTED_HOST_ID_STATEMENT;
	static protected String SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT;
	static protected String SELECT_LAST_ENDED_HOST_ID_STATEMENT;
	static protected String SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT;
	static protected String SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT;
	static protected String SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT;
	static protected String SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT;
	static protected String SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT;
	static protected String SELECT_TASK_BY_TASK_RUN_ID_STATEMENT;
	static protected String DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT;
	static protected String DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT;
	static protected String UPDATE_PROGRESS_STATEMENT;
	static protected String UPDATE_RUN_STATE_STATEMENT;
	static protected String SELECT_UNFINISHED_TASKS;
	static protected String SELECT_UNFINISHED_TASKS_BY_STATE;
	static protected String UPDATE_CLUSTER_NODE_ID_STATEMENT;
	static protected String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT;
	static protected String SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT;
	static protected String SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT;
	static protected String SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT;
	static protected String DELETE_ALL_TASK_RUNS_OLDER_THAN_STATEMENT;
	static protected String DELETE_ALL_TASK_RUNS_OLDER_THAN_BY_HOST_STATEMENT;
	
	/**
	 * These two return only task run ids whose TIME_ENDED passes a test against one bound
	 * timestamp, the second also restricted to a host. The cleanup and listing methods for old
	 * runs use them, deleting each run's log messages before the run itself.
	 */
	static protected String SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT;
	static protected String SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT;

	/**
	 * Shared table of 124 strings, filled by the first block of the static initializer. It
	 * supplies SQL fragments, column names read from result sets, and log and exception messages;
	 * every static field built from it, including all column names and statements, must be
	 * assigned after that block finishes.
	 */
	private static final String[] decodedStrings;
	
	/**
	 * Loads one task run by id through a statement whose only parameter is the primary key, such
	 * as SELECT_PK_STATEMENT. The caller owns ps and closes it, which lets doGetByTaskRunFilter
	 * reuse one prepared statement for every row on a page by rebinding parameter 1. The returned
	 * object is created with the requested id and then filled by the inherited _doSelect; an
	 * SQLException is rewrapped with entry 12 as its message.
	 */
	private static TaskRun doGetByPKPS(long taskRunID, PreparedStatement ps) throws OMException, OMNotFoundException {
		TaskRun obj = new TaskRun(taskRunID);
        if (logger.isDebugEnabled()) {
            logger.debug(decodedStrings[13] + Long.toString(taskRunID) + "");
        }
		try {
			ps.setLong(1, taskRunID);		
			_doSelect(obj, ps);
    		return obj;
		} catch (SQLException e) {
			throw new OMException(decodedStrings[12], e);
		}
    	
    }

	/**
	 * Creates the sql statements that are used by this peer.
	 * Called once from the static initializer.
	 */
	protected static void setup() {
		// Prepare objects for various queries
		BaseTaskRun dummyObj = null;
		// The peer instance exists only to be handed to the inherited init*Statement helpers.
		// COLUMNS, WHERE_CLAUSE and SELECT_PK_WHERE_CLAUSE are filled before those helpers run, so
		// any of them reached through the peer's getters is already set.
		TaskRunPeer dummyPeer = new TaskRunPeer();

		// initialize arrays
		COLUMNS = new String[numColumns];
		// Index order fixes the parameter order used by obj2Statement: COLUMNS[i] is parameter
		// i+1. For example COLUMNS[11] is TASK, bound as parameter 12 from the serialized task,
		// and COLUMNS[13] and COLUMNS[14] are the cluster node halves, bound as 14 and 15.
		COLUMNS[0] = HOST_ID_MOST;
		COLUMNS[1] = HOST_ID_LEAST;
		COLUMNS[2] = SCHEDULED_TASK_ID_MOST;
		COLUMNS[3] = SCHEDULED_TASK_ID_LEAST;
		COLUMNS[4] = TASK_NAME;
		COLUMNS[5] = TASK_DESCRIPTION;
		COLUMNS[6] = RUN_STATE;
		COLUMNS[7] = STATUS_MESSAGE;
		COLUMNS[8] = PROGRESS;
		COLUMNS[9] = TIME_STARTED;
		COLUMNS[10] = TIME_ENDED;
		COLUMNS[11] = TASK;
		COLUMNS[12] = RUN_BY;
		COLUMNS[13] = CLUSTER_NODE_ID_MOST;
		COLUMNS[14] = CLUSTER_NODE_ID_LEAST;

		// where clause stuff
		WHERE_CLAUSE = initWhereClause();
		// Both clauses must exist before the update, delete and primary key statements below are
		// built from them.
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

		// create queries
		UPDATE_STATEMENT = initUpdateStatement(dummyPeer);
		// UPDATE_STATEMENT on the line above and DELETE_STATEMENT here come from inherited helpers
		// that receive the peer. obj2Statement binds a 16th parameter only when a statement
		// declares 16, and deleteTaskRun binds the task run id as parameter 1 of DELETE_STATEMENT.
		DELETE_STATEMENT = initDeleteStatement(dummyPeer);
		
		// SELECT
		StringBuffer sqlSb = new StringBuffer(decodedStrings[74]);
		// The base select lists the short names of every declared column except TASK, so a row
		// loaded through it never carries the serialized task; doGetTaskForTaskRun reads that
		// column with its own query. Entry 52 is the separator written between names, the same
		// entry INSERT_STATEMENT places between its columns.
		sqlSb.append(TASK_RUN_ID_COL).append(decodedStrings[52]);
		sqlSb.append(HOST_ID_MOST_COL).append(decodedStrings[52]);
		sqlSb.append(HOST_ID_LEAST_COL).append(decodedStrings[52]);
		sqlSb.append(SCHEDULED_TASK_ID_MOST_COL).append(decodedStrings[52]);
		sqlSb.append(SCHEDULED_TASK_ID_LEAST_COL).append(decodedStrings[52]);
		sqlSb.append(TASK_NAME_COL).append(decodedStrings[52]);
		sqlSb.append(TASK_DESCRIPTION_COL).append(decodedStrings[52]);
		sqlSb.append(RUN_STATE_COL).append(decodedStrings[52]);
		sqlSb.append(STATUS_MESSAGE_COL).append(decodedStrings[52]);
		sqlSb.append(PROGRESS_COL).append(decodedStrings[52]);
		sqlSb.append(TIME_STARTED_COL).append(decodedStrings[52]);
		sqlSb.append(TIME_ENDED_COL).append(decodedStrings[52]);
		sqlSb.append(RUN_BY_COL).append(decodedStrings[52]);
		sqlSb.append(CLUSTER_NODE_ID_MOST_COL).append(decodedStrings[52]);
		// The last name gets no separator; entry 26 follows, the same entry that precedes
		// TABLE_NAME in the other selects built in this method and in
		// doGetLogMessagesByTaskRunFilter.
		sqlSb.append(CLUSTER_NODE_ID_LEAST_COL);
		sqlSb.append(decodedStrings[26]);
		sqlSb.append(TABLE_NAME);
		// Each custom select below starts from a copy of this string, so it must be complete
		// before any of them is built, and rs2Obj can map the rows of all of them.
		SELECT_STATEMENT = sqlSb.toString();
		
		OPTIMIZED_FILTER_SELECT_STATEMENT = decodedStrings[62] + TASK_RUN_ID + decodedStrings[79] + TABLE_NAME;
		
		// Names the 15 qualified columns in COLUMNS order between TABLE_NAME and the closing entry
		// 57. Keeping this list, COLUMNS and the parameter indexes in obj2Statement aligned is
		// what puts each value in its column; reordering one of them without the others stores
		// values in the wrong columns.
		INSERT_STATEMENT = decodedStrings[56] + TABLE_NAME + decodedStrings[60] + HOST_ID_MOST + decodedStrings[52] + HOST_ID_LEAST + decodedStrings[52] 
		                   + SCHEDULED_TASK_ID_MOST + decodedStrings[52] + SCHEDULED_TASK_ID_LEAST + decodedStrings[52] + TASK_NAME + decodedStrings[52] 
		                   + TASK_DESCRIPTION + decodedStrings[52] + RUN_STATE + decodedStrings[52] + STATUS_MESSAGE + decodedStrings[52] 
		                   + PROGRESS + decodedStrings[52] + TIME_STARTED + decodedStrings[52] + TIME_ENDED + decodedStrings[52] 
		                   + TASK + decodedStrings[52] + RUN_BY + decodedStrings[52]
		                   + CLUSTER_NODE_ID_MOST + decodedStrings[52] + CLUSTER_NODE_ID_LEAST
		                   + decodedStrings[57];
		// SELECT PK
		SELECT_PK_STATEMENT = initSelectPKStatement(dummyPeer);
		
		// Custom query for TaskRun model
		// SELECT ALL MATCHING HOST
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// Each custom select adds a space and entry 67, the same entry that opens the primary key
		// clause, and then its conditions in the order its method binds parameters. Here the host
		// halves are parameters 1 and 2, as doGetAllHost binds them.
		sqlSb.append(" ");
		sqlSb.append(decodedStrings[67]);
		sqlSb.append(HOST_ID_MOST);
		sqlSb.append(decodedStrings[77]);
		sqlSb.append(HOST_ID_LEAST);
		sqlSb.append(decodedStrings[54]);
		// The result is ordered by TIME_STARTED followed by entry 24, the suffix
		// doGetTaskLogMsgsByLevels appends when sortByDateAscending is true.
		sqlSb.append(TIME_STARTED);
		sqlSb.append(decodedStrings[24]);
		SELECT_ALL_HOST_ID_STATEMENT = sqlSb.toString();
		// SELECT ALL MATCHING FINISHED TASK NAME and HOST ID
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		sqlSb.append(" ");
		// The run state in this query is the integer 1 written into the SQL text, not a parameter,
		// so doGetByFinishedTaskNameHost binds only three values: task name, host most and host
		// least, in that order.
		sqlSb.append(decodedStrings[67]);
		//Run state
		sqlSb.append(RUN_STATE).append(decodedStrings[72]).append(1).append(decodedStrings[70]);
		//TaskName
		sqlSb.append(decodedStrings[45]);
		sqlSb.append(TASK_NAME).append("").append(decodedStrings[76]);
		//Host
		sqlSb.append(HOST_ID_MOST);
		sqlSb.append(decodedStrings[77]);
		sqlSb.append(HOST_ID_LEAST);
		sqlSb.append(decodedStrings[54]);
		// Rows of the finished task name query are ordered by TIME_ENDED with the same suffix as
		// the host query.
		sqlSb.append(TIME_ENDED);
		sqlSb.append(decodedStrings[24]);
		SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT = sqlSb.toString();
		
		// SELECT ALL MATCHING RUN STATE
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		sqlSb.append(" ");
		sqlSb.append(decodedStrings[67]);
		// One parameter, the run state bound by doGetAllByRunState; the rows come ordered by
		// TIME_ENDED.
		sqlSb.append(RUN_STATE);
		sqlSb.append(decodedStrings[54]);
		sqlSb.append(TIME_ENDED);
		sqlSb.append(decodedStrings[24]);
		SELECT_ALL_TASK_RUN_STATE_STATEMENT = sqlSb.toString();
		// SELECT ALL MATCHING TASK
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		sqlSb.append(" ");
		sqlSb.append(decodedStrings[67]);
		// The scheduled task halves are parameters 1 and 2, as doGetAllByTask binds them, and rows
		// are ordered by TIME_STARTED.
		sqlSb.append(SCHEDULED_TASK_ID_MOST);
		sqlSb.append(decodedStrings[77]);
		sqlSb.append(SCHEDULED_TASK_ID_LEAST);
		sqlSb.append(decodedStrings[54]);
		sqlSb.append(TIME_STARTED);
		sqlSb.append(decodedStrings[24]);
		SELECT_ALL_TASK_ID_STATEMENT = sqlSb.toString();
		// SELECT ALL MATCHING TASK AND RUN STATE
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		sqlSb.append(" ");
		sqlSb.append(decodedStrings[67]);
		// Three parameters: scheduled task most, scheduled task least and run state. The statement
		// ends with entry 81, the same ending the primary key clause places after its column, and
		// adds no ordering.
		sqlSb.append(SCHEDULED_TASK_ID_MOST);
		sqlSb.append(decodedStrings[77]);
		sqlSb.append(SCHEDULED_TASK_ID_LEAST);
		sqlSb.append(decodedStrings[77]);
		sqlSb.append(RUN_STATE);
		sqlSb.append(decodedStrings[81]);
		SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT = sqlSb.toString();
		// SELECT ALL MATCHING TASK, RUN STATE, TASKRUN NOT SAME
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		sqlSb.append(" ");
		sqlSb.append(decodedStrings[67]);
		// Adds the qualified TASK_RUN_ID as a fourth parameter after the run state;
		// doGetAllByTaskAndRunStateNotSameTaskRun binds the id of the run passed to it there.
		sqlSb.append(SCHEDULED_TASK_ID_MOST);
		sqlSb.append(decodedStrings[77]);
		sqlSb.append(SCHEDULED_TASK_ID_LEAST);
		sqlSb.append(decodedStrings[77]);
		sqlSb.append(RUN_STATE);
		sqlSb.append(decodedStrings[77]);
		sqlSb.append(TASK_RUN_ID);
		sqlSb.append(decodedStrings[48]);
		SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT = sqlSb.toString();
		// SET TASK ID TO NULL
		sqlSb = new StringBuffer(decodedStrings[83]);
		// An update of the table opened with entry 83, the prefix the progress and run state
		// updates also use. Its SET part assigns both scheduled task id columns without
		// parameters, and its WHERE part selects rows by the same two columns, which
		// doRemoveAllFromScheduledTask binds as parameters 1 and 2. The task run rows stay in the
		// table.
		sqlSb.append(TABLE_NAME).append(" ");
		sqlSb.append(decodedStrings[47]);
		sqlSb.append(SCHEDULED_TASK_ID_MOST);
		sqlSb.append(decodedStrings[63]);
		sqlSb.append(SCHEDULED_TASK_ID_LEAST);
		sqlSb.append(decodedStrings[49]);
		sqlSb.append(decodedStrings[67]);
		sqlSb.append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[77]).append(SCHEDULED_TASK_ID_LEAST);
		sqlSb.append(decodedStrings[69]);
		SET_TASK_ID_NULL_STATEMENT = sqlSb.toString();
		// SELECT ALL FINISHED MATCHING TASK
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		sqlSb.append(" ");
		sqlSb.append(decodedStrings[67]);
		// TIME_ENDED is tested with entry 68 before the scheduled task condition, so only the two
		// scheduled task halves are parameters; rows are ordered by TIME_ENDED.
		sqlSb.append(TIME_ENDED).append(decodedStrings[68]).append(decodedStrings[70]).append(SCHEDULED_TASK_ID_MOST);
		sqlSb.append(decodedStrings[77]);
		sqlSb.append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[54]).append(TIME_ENDED).append(decodedStrings[24]);
		SELECT_ALL_FINISHED_TASK_ID_STATEMENT = sqlSb.toString();
		// SELECT LAST STARTED TASK MATCHING HOST
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// Compares TIME_STARTED with a nested select over the same table, filtered by host most
		// and host least, which are the statement's only two parameters. The ordering after it
		// lists TIME_STARTED, TASK_RUN_ID and TIME_ENDED, so rows that tie on the compared time
		// are further ordered by id before a caller takes one of them.
		sqlSb.append(" ").append(decodedStrings[67]).append(TIME_STARTED).append(decodedStrings[46]);
		sqlSb.append(decodedStrings[82]).append(TIME_STARTED).append(decodedStrings[64]).append(TABLE_NAME).append(decodedStrings[43]).append(HOST_ID_MOST);
		sqlSb.append(decodedStrings[77]).append(HOST_ID_LEAST).append(decodedStrings[81]);
		sqlSb.append(decodedStrings[88]).append(decodedStrings[86]);
		sqlSb.append(TIME_STARTED).append(decodedStrings[55]).append(TASK_RUN_ID);
		sqlSb.append(decodedStrings[55]).append(TIME_ENDED).append(decodedStrings[53]);
		SELECT_LAST_STARTED_HOST_ID_STATEMENT = sqlSb.toString();
		// SELECT LAST ENDED TASK MATCHING HOST
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// Same shape as the last started host query with TIME_ENDED and TIME_STARTED swapped in
		// the comparison, the nested select and the ordering; doGetLastEndedByHost binds the host
		// halves as parameters 1 and 2.
		sqlSb.append(" ").append(decodedStrings[67]).append(TIME_ENDED).append(decodedStrings[46]);
		sqlSb.append(decodedStrings[82]).append(TIME_ENDED).append(decodedStrings[64]).append(TABLE_NAME).append(decodedStrings[43]).append(HOST_ID_MOST);
		sqlSb.append(decodedStrings[77]).append(HOST_ID_LEAST).append(decodedStrings[81]);
		sqlSb.append(decodedStrings[88]).append(decodedStrings[86]);
		sqlSb.append(TIME_ENDED).append(decodedStrings[55]).append(TASK_RUN_ID);
		sqlSb.append(decodedStrings[55]).append(TIME_STARTED).append(decodedStrings[53]);
		SELECT_LAST_ENDED_HOST_ID_STATEMENT = sqlSb.toString();
		// SELECT LAST STARTED TASK MATCHING HOST WITH TASK NAME
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// Adds the task name to the nested select ahead of the host halves, giving three
		// parameters in this order: task name, host most, host least.
		sqlSb.append(" ").append(decodedStrings[67]).append(TIME_STARTED).append(decodedStrings[46]);
		sqlSb.append(decodedStrings[82]).append(TIME_STARTED).append(decodedStrings[64]).append(TABLE_NAME).append(decodedStrings[43]).append(TASK_NAME);
		sqlSb.append(decodedStrings[77]).append(HOST_ID_MOST).append(decodedStrings[77]).append(HOST_ID_LEAST).append(decodedStrings[81]);
		sqlSb.append(decodedStrings[88]).append(decodedStrings[86]);
		sqlSb.append(TIME_STARTED).append(decodedStrings[55]).append(TASK_RUN_ID);
		sqlSb.append(decodedStrings[55]).append(TIME_ENDED).append(decodedStrings[53]);
		SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT = sqlSb.toString();
		// SELECT LAST ENDED TASK MATCHING HOST WITH TASK NAME
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// Ended time form of the task name and host query; doGetLastEndedByTaskNameHost binds the
		// same three parameters in the same order.
		sqlSb.append(" ").append(decodedStrings[67]).append(TIME_ENDED).append(decodedStrings[46]);
		sqlSb.append(decodedStrings[82]).append(TIME_ENDED).append(decodedStrings[64]).append(TABLE_NAME).append(decodedStrings[43]).append(TASK_NAME);
		sqlSb.append(decodedStrings[77]).append(HOST_ID_MOST).append(decodedStrings[77]).append(HOST_ID_LEAST).append(decodedStrings[81]);
		sqlSb.append(decodedStrings[88]).append(decodedStrings[86]);
		sqlSb.append(TIME_ENDED).append(decodedStrings[55]).append(TASK_RUN_ID);
		sqlSb.append(decodedStrings[55]).append(TIME_STARTED).append(decodedStrings[53]);
		SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT = sqlSb.toString();
		
		// DELETE ALL MATCHING HOST
		sqlSb = new StringBuffer(decodedStrings[75]);
		// Deletes task run rows selected only by host most and host least. The log message delete
		// built next finds its rows through these task run rows, so doDeleteAllTaskLogMsgsByHost
		// must run before doDeleteAllByHost or the messages are no longer matched.
		sqlSb.append(TABLE_NAME);
		sqlSb.append(decodedStrings[61]);
		sqlSb.append(HOST_ID_MOST).append(decodedStrings[77]).append(HOST_ID_LEAST);
		sqlSb.append(decodedStrings[85]).append("");
		DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT = sqlSb.toString();
		// DELETE ALL LOG MSGS MATCHING HOST
		sqlSb = new StringBuffer(decodedStrings[75]).append(decodedStrings[65]).append(decodedStrings[61]);
		// Deletes from entry 65, the table doGetTaskLogMsgsByLevels reads messages from, the rows
		// whose entry 22 column matches the TASK_RUN_ID_COL values of a nested select on
		// TABLE_NAME. The two parameters are the host halves inside that nested select.
		sqlSb.append(decodedStrings[22]).append(decodedStrings[87]).append(decodedStrings[59]).append(TASK_RUN_ID_COL).append(decodedStrings[26]).append(TABLE_NAME);
		sqlSb.append(decodedStrings[61]).append(HOST_ID_MOST).append(decodedStrings[77]).append(HOST_ID_LEAST);
		sqlSb.append(decodedStrings[85]).append(decodedStrings[51]).append(decodedStrings[58]).append("");
		DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT = sqlSb.toString();
		// SELECT LAST STARTED TASK MATCHING SCHEDULED TASK
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// The four queries from here on are the scheduled task forms of the last started and last
		// ended queries, with the scheduled task halves in place of the host halves. Their methods
		// bind those halves as parameters 1 and 2, or 2 and 3 after the task name.
		sqlSb.append(" ").append(decodedStrings[67]).append(TIME_STARTED).append(decodedStrings[46]);
		sqlSb.append(decodedStrings[82]).append(TIME_STARTED).append(decodedStrings[64]).append(TABLE_NAME).append(decodedStrings[43]).append(SCHEDULED_TASK_ID_MOST);
		sqlSb.append(decodedStrings[77]).append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[81]);
		sqlSb.append(decodedStrings[88]).append(decodedStrings[86]);
		sqlSb.append(TIME_STARTED).append(decodedStrings[55]).append(TASK_RUN_ID);
		sqlSb.append(decodedStrings[55]).append(TIME_ENDED).append(decodedStrings[53]);
		SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT = sqlSb.toString();
		// SELECT LAST ENDED TASK MATCHING SCHEDULED TASK
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// Last ended for a scheduled task; doGetLastEndedByScheduledTask binds the two scheduled
		// task halves.
		sqlSb.append(" ").append(decodedStrings[67]).append(TIME_ENDED).append(decodedStrings[46]);
		sqlSb.append(decodedStrings[82]).append(TIME_ENDED).append(decodedStrings[64]).append(TABLE_NAME).append(decodedStrings[43]).append(SCHEDULED_TASK_ID_MOST);
		sqlSb.append(decodedStrings[77]).append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[81]);
		sqlSb.append(decodedStrings[88]).append(decodedStrings[86]);
		sqlSb.append(TIME_ENDED).append(decodedStrings[55]).append(TASK_RUN_ID);
		sqlSb.append(decodedStrings[55]).append(TIME_STARTED).append(decodedStrings[53]);
		SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT = sqlSb.toString();
		// SELECT LAST STARTED TASK MATCHING SCHEDULED TASK WITH TASK NAME
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// Last started for a task name within a scheduled task; the task name is parameter 1.
		sqlSb.append(" ").append(decodedStrings[67]).append(TIME_STARTED).append(decodedStrings[46]);
		sqlSb.append(decodedStrings[82]).append(TIME_STARTED).append(decodedStrings[64]).append(TABLE_NAME).append(decodedStrings[43]).append(TASK_NAME);
		sqlSb.append(decodedStrings[77]).append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[77]).append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[81]);
		sqlSb.append(decodedStrings[88]).append(decodedStrings[86]);
		sqlSb.append(TIME_STARTED).append(decodedStrings[55]).append(TASK_RUN_ID);
		sqlSb.append(decodedStrings[55]).append(TIME_ENDED).append(decodedStrings[53]);
		SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = sqlSb.toString();
		// SELECT LAST ENDED TASK MATCHING SCHEDULED TASK WITH TASK NAME
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// Last ended for a task name within a scheduled task, with the same three parameters as
		// the previous query.
		sqlSb.append(" ").append(decodedStrings[67]).append(TIME_ENDED).append(decodedStrings[46]);
		sqlSb.append(decodedStrings[82]).append(TIME_ENDED).append(decodedStrings[64]).append(TABLE_NAME).append(decodedStrings[43]).append(TASK_NAME);
		sqlSb.append(decodedStrings[77]).append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[77]).append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[81]);
		sqlSb.append(decodedStrings[88]).append(decodedStrings[86]);
		sqlSb.append(TIME_ENDED).append(decodedStrings[55]).append(TASK_RUN_ID);
		sqlSb.append(decodedStrings[55]).append(TIME_STARTED).append(decodedStrings[53]);
		SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = sqlSb.toString();
		// SELECT ALL UNFINISHED
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// Tests TIME_ENDED with entry 84 and takes no parameters, so doGetAllUnfinished only pages
		// through the result.
		sqlSb.append(" ").append(decodedStrings[67]).append(TIME_ENDED).append(decodedStrings[84]).append(decodedStrings[88]);
		SELECT_UNFINISHED_TASKS = sqlSb.toString();
		// SELECT ALL UNFINISHED BY STATE
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// TIME_ENDED is tested with entry 80, and RUN_STATE is then the single parameter.
		sqlSb.append(" ").append(decodedStrings[67]).append(TIME_ENDED).append(decodedStrings[80]);
		sqlSb.append(RUN_STATE).append(decodedStrings[73]).append(decodedStrings[88]);
		// doGetAllUnfinishedByState binds the run state as parameter 1.
		SELECT_UNFINISHED_TASKS_BY_STATE = sqlSb.toString();
		// SELECT TASK LOG MSGS
		SELECT_TASK_LOG_MSGS_STATEMENT = decodedStrings[44];
		// SELECT TASK BY TASK RUN ID
		SELECT_TASK_BY_TASK_RUN_ID_STATEMENT = decodedStrings[74] + TASK_COL + decodedStrings[26] + TABLE_NAME;
		// With the line above, this reads only the TASK column of one run, the task run id being
		// its only parameter; doGetTaskForTaskRun deserializes that value.
		// SELECT_TASK_LOG_MSGS_STATEMENT, set just before, is one string table entry used as it
		// stands by doGetTaskLogMsgs.
		SELECT_TASK_BY_TASK_RUN_ID_STATEMENT += decodedStrings[61] + TASK_RUN_ID + decodedStrings[81];
		// UPDATE PROGRESS
		UPDATE_PROGRESS_STATEMENT = decodedStrings[83] + TABLE_NAME + decodedStrings[50] + PROGRESS + decodedStrings[85] + WHERE_CLAUSE;
		// UPDATE RUN STATE
		UPDATE_RUN_STATE_STATEMENT = decodedStrings[83] + TABLE_NAME + decodedStrings[50] + RUN_STATE + decodedStrings[85] + WHERE_CLAUSE;
		// UPDATE CLUSTER NODE ID
		UPDATE_CLUSTER_NODE_ID_STATEMENT = decodedStrings[83] + TABLE_NAME + decodedStrings[50] + CLUSTER_NODE_ID_MOST + decodedStrings[71]
		                                   + CLUSTER_NODE_ID_LEAST + decodedStrings[85] + WHERE_CLAUSE;
		// SET CLUSTER NODE ID TO NULL
		sqlSb = new StringBuffer(decodedStrings[83]);
		// Same shape as SET_TASK_ID_NULL_STATEMENT, applied to the cluster node columns;
		// doRemoveAllFromClusterNode binds the node's two halves in the WHERE part.
		sqlSb.append(TABLE_NAME).append(" ");
		sqlSb.append(decodedStrings[47]);
		sqlSb.append(CLUSTER_NODE_ID_MOST);
		sqlSb.append(decodedStrings[63]);
		sqlSb.append(CLUSTER_NODE_ID_LEAST);
		sqlSb.append(decodedStrings[49]);
		sqlSb.append(decodedStrings[67]);
		sqlSb.append(CLUSTER_NODE_ID_MOST).append(decodedStrings[77]).append(CLUSTER_NODE_ID_LEAST);
		sqlSb.append(decodedStrings[69]);
		SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT = sqlSb.toString();
		// SELECT ALL UNFINISHED TASKS BY CLUSTER NODE ID
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// Uses the same entry 84 test on TIME_ENDED as SELECT_UNFINISHED_TASKS, joined by entry 70
		// to the cluster node halves, which are the only two parameters.
		sqlSb.append(" ").append(decodedStrings[67]).append(TIME_ENDED).append(decodedStrings[84]).append(decodedStrings[70]);
		sqlSb.append(CLUSTER_NODE_ID_MOST).append(decodedStrings[77]).append(CLUSTER_NODE_ID_LEAST).append(decodedStrings[73]).append("");
		SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT = sqlSb.toString();
		// SELECT ALL UNFINISHED TASKS BY CLUSTER NODE ID AND STATE
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// Run state is parameter 1 and the cluster node halves are parameters 2 and 3, matching
		// doGetAllUnfinishedByStateAndClusterNode.
		sqlSb.append(" ").append(decodedStrings[67]).append(TIME_ENDED).append(decodedStrings[80]);
		sqlSb.append(RUN_STATE).append(decodedStrings[73]);
		sqlSb.append(decodedStrings[70]);
		sqlSb.append(CLUSTER_NODE_ID_MOST).append(decodedStrings[77]).append(CLUSTER_NODE_ID_LEAST).append(decodedStrings[73]);
		sqlSb.append(decodedStrings[88]);
		SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT = sqlSb.toString();
		// SELECT ALL TASK RUNS BY CLUSTER NODE ID
		sqlSb = new StringBuffer(SELECT_STATEMENT);
		// Restricts only by the cluster node halves, with no run state or time condition;
		// doGetAllClusterNode binds them as parameters 1 and 2.
		sqlSb.append(" ").append(decodedStrings[67]).append(CLUSTER_NODE_ID_MOST).append(decodedStrings[77]).append(CLUSTER_NODE_ID_LEAST);
		sqlSb.append(decodedStrings[73]).append("");
		SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = sqlSb.toString();
		// DELETE ALL TASK RUNS OLDER THAN
		sqlSb = new StringBuffer(decodedStrings[78]);
		// Opens with entry 78 and one TIME_ENDED condition from entry 66; the id select built next
		// uses the same condition, so the ids it returns are the runs this statement's condition
		// covers.
		sqlSb.append(TABLE_NAME).append(decodedStrings[43]).append(TIME_ENDED).append(decodedStrings[66]);
		DELETE_ALL_TASK_RUNS_OLDER_THAN_STATEMENT = sqlSb.toString();
		// Selects only the qualified TASK_RUN_ID for runs whose TIME_ENDED passes the entry 66
		// test against one timestamp parameter.
		sqlSb = new StringBuffer(decodedStrings[74]).append(TASK_RUN_ID).append(decodedStrings[26]).append(TABLE_NAME).append(decodedStrings[43]);
		sqlSb.append(TIME_ENDED).append(decodedStrings[66]);
		SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT = sqlSb.toString();
		// DELETE ALL TASK RUNS OLDER BY HOST
		sqlSb = new StringBuffer(decodedStrings[78]);
		// Host form of the old-run delete: the host halves follow the time test, each joined by
		// entry 70 and closed by entry 85, so parameters run timestamp, host most, host least.
		sqlSb.append(TABLE_NAME).append(decodedStrings[43]);
		sqlSb.append(TIME_ENDED).append(decodedStrings[66]);
		sqlSb.append(decodedStrings[70]).append(HOST_ID_MOST).append(decodedStrings[85]);
		sqlSb.append(decodedStrings[70]).append(HOST_ID_LEAST).append(decodedStrings[85]);
		DELETE_ALL_TASK_RUNS_OLDER_THAN_BY_HOST_STATEMENT = sqlSb.toString();
		// SELECT ALL TASKS OLDER BY HOST
		sqlSb = new StringBuffer(decodedStrings[74]).append(TASK_RUN_ID).append(decodedStrings[26]).append(TABLE_NAME).append(decodedStrings[43]);
		// Same conditions as the host delete above; doDeleteAllOlderThanByHost and
		// doGetTaskRunIDsOlderThanByHost bind timestamp, host most and host least in that order.
		sqlSb.append(TIME_ENDED).append(decodedStrings[66]);
		sqlSb.append(decodedStrings[70]).append(HOST_ID_MOST).append(decodedStrings[85]);
		sqlSb.append(decodedStrings[70]).append(HOST_ID_LEAST).append(decodedStrings[85]);
		SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT = sqlSb.toString();
	}// end setup

	/*
	 * Creates where clause for this model.
	 */
	protected static String initSelectPKWhereClause() {
		// Entry 67 opens the clause, the same entry each custom select appends after
		// SELECT_STATEMENT, and entry 81 follows TASK_RUN_ID. The clause has one parameter, which
		// psSetPK and doGetByPKPS bind as index 1.
		StringBuffer sqlString = new StringBuffer(decodedStrings[67]);
		sqlString.append(TASK_RUN_ID);
		sqlString.append(decodedStrings[81]);
		return sqlString.toString();
	}// end initSelectPKWhereClause

	/*
	 * Creates where clause for this model.
	 */
	protected static String initWhereClause() {
		// Returns the primary key clause unchanged, so updates and deletes built from WHERE_CLAUSE
		// pick rows exactly as the primary key select does.
		StringBuffer sqlString = new StringBuffer("");
		sqlString.append(initSelectPKWhereClause());
		return sqlString.toString();
	}// end initWhereClause

	/*
	 * Creates instance of object
	 */
	@Override
	protected BaseObject newObject() {
		// The placeholder id -1 is replaced when rs2Obj reads TASK_RUN_ID_COL;
		// doGetLastStartedByHost and doGetLastStartedByTaskNameHost start from the same
		// placeholder before _doSelect fills it.
		return new TaskRun(-1);
	}// end newObject

	/*
	 * Create set statement values for an INSERT from an object.
	 */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps)
			throws SQLException {
		// Binds the row values as parameters 1 to 15 in COLUMNS order. The cast requires obj to be
		// a BaseTaskRun, and the has* flags, not null checks on the ids, decide whether an id pair
		// is written.
		BaseTaskRun taskRun = (BaseTaskRun) obj;
		
		// A missing id stores SQL NULL in both halves, which rs2Obj later reads back as a cleared
		// has* flag.
		if (taskRun.hasHost) {
			ps.setLong(1, taskRun.hostID.getMostSignificantBits());
			ps.setLong(2, taskRun.hostID.getLeastSignificantBits());
		} else {
			ps.setNull(1, Types.BIGINT);
			ps.setNull(2, Types.BIGINT);
		}
		if (taskRun.hasScheduledTask) {	
			ps.setLong(3, taskRun.scheduledTaskID.getMostSignificantBits());
			ps.setLong(4, taskRun.scheduledTaskID.getLeastSignificantBits());
		} else {
			ps.setNull(3, Types.BIGINT);
			ps.setNull(4, Types.BIGINT);
		}		
		ps.setString(5, taskRun.getTaskName());
		ps.setString(6, taskRun.getTaskDescription());
		ps.setInt(7, taskRun.getRunState());
		ps.setString(8, taskRun.getStatusMessage());
		ps.setInt(9, taskRun.getProgress());
		// The start time has no null branch, so getTimeStarted() must be set before an insert or
		// update; the end time may be null and is then stored as SQL NULL.
		ps.setTimestamp(10, new Timestamp(taskRun.getTimeStarted().getTime()));
		if (taskRun.getTimeEnded() != null ) {
			ps.setTimestamp(11, new Timestamp(taskRun.getTimeEnded().getTime()));
		} else {
			ps.setNull(11, Types.TIMESTAMP);
		}
		ByteArrayInputStream bais = null;
		try {
			// The task is written with Java serialization into memory. bais.available() is then
			// the number of bytes not yet read, which for a fresh ByteArrayInputStream is the
			// whole array, and is passed as the stream length.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(taskRun.getTask());
			bais = new ByteArrayInputStream(baos.toByteArray());
		} catch (Exception e) {
			// Any serialization failure, such as a task holding an object that is not
			// Serializable, is logged and turned into an SQLException, so callers see the same
			// exception type as for a JDBC error.
			logger.error(decodedStrings[117], e);
			throw new SQLException(decodedStrings[117]);
		}
		ps.setBinaryStream(12, bais, bais.available());
		ps.setString(13, taskRun.getRunBy());
		// Cluster node halves are parameters 14 and 15, following the same flag rule as the host
		// and scheduled task halves.
		if(taskRun.hasClusterNode) {
			ps.setLong(14, taskRun.clusterNodeID.getMostSignificantBits());
			ps.setLong(15, taskRun.clusterNodeID.getLeastSignificantBits());
		} else {
			ps.setNull(14, Types.BIGINT);
			ps.setNull(15, Types.BIGINT);
		}		
		
		// the update statement carries the task run id as an extra parameter
		if(ps.getParameterMetaData().getParameterCount() == 16) {
			// With any parameter count other than 16, the task run id is left unbound.
			ps.setLong(16, taskRun.getTaskRunID());
		}		
	}// end obj2Statement

	/*
	 * Create an object from a result set
	 */
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException,
			SQLException {

		// Copies the current row into a BaseTaskRun by the short column names, which match
		// SELECT_STATEMENT; the TASK column is not read here.
		BaseTaskRun taskRun = (BaseTaskRun) obj;
		long mostSig = 0;
		long leastSig = 0;
		boolean w1 = false;
		boolean w2 = false;
		
		taskRun.setTaskRunID(rs.getLong(TASK_RUN_ID_COL));
		taskRun.setTaskName(rs.getString(TASK_NAME_COL));
		taskRun.setTaskDescription(rs.getString(TASK_DESCRIPTION_COL));
		taskRun.setRunState(rs.getInt(RUN_STATE_COL));
		taskRun.setStatusMessage(rs.getString(STATUS_MESSAGE_COL));
		taskRun.setProgress(rs.getInt(PROGRESS_COL));
		taskRun.setTimeStarted(rs.getTimestamp(TIME_STARTED_COL));
		taskRun.setTimeEnded(rs.getTimestamp(TIME_ENDED_COL));
		taskRun.setHost(null);
		// wasNull must follow each getLong at once, because it reports only the last column read,
		// and getLong turns SQL NULL into 0. For example a row with host most 7 and host least
		// NULL gives leastSig 0 and w2 true, so hasHost becomes false.
		mostSig = rs.getLong(HOST_ID_MOST_COL);
		w1 = rs.wasNull();
		leastSig =rs.getLong(HOST_ID_LEAST_COL);
		w2 = rs.wasNull();
		if( w1 || w2 ) {
			taskRun.hasHost = false;
		} else {
			taskRun.hasHost = true;
			taskRun.hostID = new UUID(mostSig, leastSig);
		}
		taskRun.setScheduledTask(null);
		// scheduledTaskID is cleared before its columns are read, so a row without a scheduled
		// task leaves it null.
		taskRun.scheduledTaskID = null;
		mostSig = rs.getLong(SCHEDULED_TASK_ID_MOST_COL);
		w1 = rs.wasNull();
		leastSig =rs.getLong(SCHEDULED_TASK_ID_LEAST_COL);
		w2 = rs.wasNull();
		if( w1 || w2 ) {
			taskRun.hasScheduledTask = false;
		} else {
			taskRun.hasScheduledTask = true;
			taskRun.scheduledTaskID = new UUID(mostSig, leastSig);
		}
		taskRun.setRunBy(rs.getString(RUN_BY_COL));
		taskRun.setClusterNode(null);
		// Cluster node halves go through the same null test; a row written by doUpdateClusterNode
		// with a null id ends here with hasClusterNode false.
		mostSig = rs.getLong(CLUSTER_NODE_ID_MOST_COL);
		w1 = rs.wasNull();
		leastSig =rs.getLong(CLUSTER_NODE_ID_LEAST_COL);
		w2 = rs.wasNull();
		if( w1 || w2 ) {
			taskRun.hasClusterNode = false;
		} else {
			taskRun.hasClusterNode = true;
			taskRun.clusterNodeID = new UUID(mostSig, leastSig);
		}		
		
		// Called only after every field has been copied, so an SQLException part way through
		// leaves the object unmarked.
		markObjectSaved(obj);
	}// end rs2Obj

	/*
	 * Bind a PK of the object into the PreparedStatement
	 */
	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps)
			throws SQLException {
		// Binds the task run id as parameter 1, the single parameter of SELECT_PK_WHERE_CLAUSE and
		// WHERE_CLAUSE.
		BaseTaskRun taskRun = (BaseTaskRun) obj;
		ps.setLong(1, taskRun.getTaskRunID());
		
	}// end psSetPK

	/**
	 * The getters below give the inherited generic code the statics built by the static
	 * initializer and setup(); they return the fields as they stand, which hold full statements
	 * once class initialization has finished.
	 */
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}// end getCOLUMNS



	/**
	 * DATABASE_NAME is not declared in this class; this getter returns the value visible to it
	 * from its superclass, as getPRIMARYKEY does for PRIMARYKEY.
	 */
	@Override
	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}// end getDATABASE_NAME

	@Override
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}// end getDELETE_STATEMENT

	/**
	 * INSERT_STATEMENT is private, so this getter is Peer's only way to reach it.
	 */
	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}// end getINSERT_STATEMENT

	@Override
	protected int getNumColumns() {
		// Returns numColumns, set to 15 in the static initializer, the same length COLUMNS is
		// given in setup().
		return numColumns;
	}// end getNumColumns

	@Override
	protected String getPRIMARYKEY() {
		return PRIMARYKEY;
	}// end getPRIMARYKEY

	@Override
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}// end getSELECT_PK_STATEMENT

	@Override
	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}// end getSELECT_STATEMENT

	@Override
	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}// end getTABLE_NAME

	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}// end getUPDATE_STATEMENT
	
	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	@Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}// end getSELECT_PK_WHERE_CLAUSE

	/**
	 * Inserts the task run and stores the generated task run id on it.
	 */
	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps)
			throws OMException {
		// make IDE happy
		ResultSet rs = null;
		// Binds the values with obj2Statement, runs the insert and stores the first column of the
		// first generated key row on the object as its task run id.
		BaseTaskRun taskRun = (BaseTaskRun) obj;

		try {
			// Set the values
			obj2Statement(taskRun, ps);
			// Execute the statement
			int rows = ps.executeUpdate();
			
			// get genkeys
			rs = ps.getGeneratedKeys();
			// The result of next() is not used; if the driver returns no key row, getLong throws
			// an SQLException, which is rethrown as an OMException with entry 120.
			rs.next();

			// get taskrun_id
			taskRun.setTaskRunID(rs.getLong(1));
	
		} catch (SQLException e) {
			throw new OMException(decodedStrings[120], e);
		} finally {
			closeResultSet(rs);
		}
		// Reached only after a successful insert and key read, since each failure above leaves by
		// exception; the key result set is closed in either case, while ps stays with the caller.
		markObjectSaved(obj);
	}// end _doInsertPS



	/**
	 * Opens an embedded connection, delegates to the Connection overload and closes the connection
	 * in finally. Failing to get a connection is wrapped with entry 3, the message most of the
	 * connection-opening wrappers here use.
	 */
	public static TaskRun doGetByPK(long taskRunID) throws OMException,
			OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
            connection = DataEngine.getEmbeddedConnection();
		    return doGetByPK(taskRunID, connection);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[3], e);
        } finally {
            closeConnection(connection);
        }
		
	}// end doGetByPK

	/**
	 * Prepares SELECT_PK_STATEMENT on the caller's connection and closes only the statement,
	 * leaving the connection open for the caller.
	 */
	public static TaskRun doGetByPK(long taskRunID, Connection c)
			throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepareSelectStatement(c, SELECT_PK_STATEMENT);
			return doGetByPKPS(taskRunID, ps);

		} catch (SQLException e) {
			throw new OMException(decodedStrings[14], e);
		} finally {
			closePreparedStmt(ps);
		}

	}// end doGetByPK
	
	/**
	 * Connection-opening wrapper; offset and count are passed through unchanged to the paging
	 * overload.
	 */
	public static Records doGetAllHost(Host host, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllHost(host, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetAllHost
	
	/**
	 * Binds the host id halves into SELECT_ALL_HOST_ID_STATEMENT and lets the inherited
	 * _doMultipleSelect page the rows by offset and count, passing it a fresh peer instance.
	 */
	public static Records doGetAllHost(Host host, Connection c, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_ALL_HOST_ID_STATEMENT);
			int cnt = 1;
			// cnt numbers the parameters in binding order, so a condition added to the query has
			// to be bound at its matching position here.
			ps.setLong(cnt++, host.getHostID().getMostSignificantBits());
			ps.setLong(cnt++, host.getHostID().getLeastSignificantBits());
			TaskRunPeer peerHandle =  new TaskRunPeer();
			return _doMultipleSelect(peerHandle, ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[121], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetAllHost
	
	public static Records doGetAllUnfinished(int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllUnfinished(connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetAllUnfinished
		
	/**
	 * No parameters are bound; SELECT_UNFINISHED_TASKS selects by its fixed condition and the
	 * inherited helper pages the rows.
	 */
	public static Records doGetAllUnfinished(Connection c, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_UNFINISHED_TASKS);
			TaskRunPeer peerHandle =  new TaskRunPeer();
			return _doMultipleSelect(peerHandle, ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[119], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetAllUnfinished
	
	public static Records doGetAllUnfinishedByState(int runState, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllUnfinishedByState(runState, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetAllUnfinishedByState
			
	/**
	 * The run state is the only parameter of SELECT_UNFINISHED_TASKS_BY_STATE.
	 */
	public static Records doGetAllUnfinishedByState(int runState, Connection c, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
				
		try {
			ps = prepareSelectStatement(c, SELECT_UNFINISHED_TASKS_BY_STATE);
			ps.setInt(1, runState);
			TaskRunPeer peerHandle =  new TaskRunPeer();
			return _doMultipleSelect(peerHandle, ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[92], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetAllUnfinishedByState
		
	
	public static TaskRun doGetLastStartedByHost(Host host) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetLastStartedByHost(host, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetLastStartedByHost
		
	/**
	 * Fills a placeholder TaskRun from the last started host query through _doSelect; unlike the
	 * other last started and last ended methods, it logs the SQLException before wrapping it.
	 */
	public static TaskRun doGetLastStartedByHost(Host host, Connection c) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		TaskRun taskRun = new TaskRun(-1);
		
		try {
			ps = prepareSelectStatement(c, SELECT_LAST_STARTED_HOST_ID_STATEMENT);
			int cnt = 1;
			ps.setLong(cnt++, host.getHostID().getMostSignificantBits());
			ps.setLong(cnt++, host.getHostID().getLeastSignificantBits());		
			_doSelect(taskRun, ps);
			
		} catch (SQLException e) {
			logger.error(e);
			throw new OMException(TaskRunPeer.decodedStrings[33], e);
		} finally {
			closePreparedStmt(ps);
		}
		return taskRun;
	} // end doGetLastStartedByHost
	
	public static TaskRun doGetLastStartedByTaskNameHost(String taskName, Host host) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetLastStartedByTaskNameHost(taskName, host, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetLastStartedByTaskNameHost
		
	/**
	 * The task name is bound first because it comes first in the nested select, followed by the
	 * host halves.
	 */
	public static TaskRun doGetLastStartedByTaskNameHost(String taskName, Host host, Connection c) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		TaskRun taskRun = new TaskRun(-1);
		
		try {
			ps = prepareSelectStatement(c, SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT);
			int cnt = 1;
			ps.setString(cnt++, taskName);
			ps.setLong(cnt++, host.getHostID().getMostSignificantBits());
			ps.setLong(cnt++, host.getHostID().getLeastSignificantBits());		
			_doSelect(taskRun, ps);
			
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[94], e);
		} finally {
			closePreparedStmt(ps);
		}
		return taskRun;
	} // end doGetLastStartedByTaskNameHost
	
	public static TaskRun doGetLastEndedByHost(Host host) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetLastEndedByHost(host, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetLastEndedByHost
		
	/**
	 * Requests a page of one row from offset 0 through _doMultipleSelect and returns its first
	 * element, rather than filling a placeholder as the last started methods do.
	 */
	public static TaskRun doGetLastEndedByHost(Host host, Connection c) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_LAST_ENDED_HOST_ID_STATEMENT);
			int cnt = 1;
			ps.setLong(cnt++, host.getHostID().getMostSignificantBits());
			ps.setLong(cnt++, host.getHostID().getLeastSignificantBits());		
			TaskRunPeer peerHandle =  new TaskRunPeer();
			Records r = _doMultipleSelect(peerHandle, ps, 0, 1);
			
			//Only one task should be returned, so we can return first item from records
			return (TaskRun)r.get(0);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[1], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetLastEndedByHost
	
	public static TaskRun doGetLastEndedByTaskNameHost(String taskName, Host host) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetLastEndedByTaskNameHost(taskName, host, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetLastEndedByTaskNameHost
		
	/**
	 * Three parameters, task name then host halves; the first row of a one-row page is returned.
	 */
	public static TaskRun doGetLastEndedByTaskNameHost(String taskName, Host host, Connection c) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT);
			int cnt = 1;
			ps.setString(cnt++, taskName);
			ps.setLong(cnt++, host.getHostID().getMostSignificantBits());
			ps.setLong(cnt++, host.getHostID().getLeastSignificantBits());		
			TaskRunPeer peerHandle =  new TaskRunPeer();
			Records r = _doMultipleSelect(peerHandle, ps, 0, 1);
			
			//Only one task should be returned, so we can return first item from records
			return (TaskRun)r.get(0);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[40], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetLastEndedByTaskNameHost
	
	public static TaskRun doGetLastStartedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetLastStartedByScheduledTask(task, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetLastStartedByScheduledTask
		
	/**
	 * Binds the scheduled task halves and returns the first row of a one-row page from offset 0.
	 */
	public static TaskRun doGetLastStartedByScheduledTask(ScheduledTask task, Connection c) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT);
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());			
			TaskRunPeer peerHandle =  new TaskRunPeer();
			Records r = _doMultipleSelect(peerHandle, ps, 0, 1);

			//return first item from records (last started)
			return (TaskRun)r.get(0);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[102], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetLastStartedByScheduledTask
	
	public static TaskRun doGetLastStartedByTaskNameScheduledTask(String taskName, ScheduledTask task) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetLastStartedByTaskNameScheduledTask(taskName, task, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetLastStartedByTaskNameScheduledTask
	
	/**
	 * Task name is parameter 1, ahead of the scheduled task halves, matching the nested select's
	 * order.
	 */
	public static TaskRun doGetLastStartedByTaskNameScheduledTask(String taskName, ScheduledTask task, Connection c) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT);
			ps.setString(1, taskName);
			ps.setLong(2, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(3, task.getScheduledTaskID().getLeastSignificantBits());			
			TaskRunPeer peerHandle =  new TaskRunPeer();
			Records r = _doMultipleSelect(peerHandle, ps, 0, 1);

			//return first item from records (last started)
			return (TaskRun)r.get(0);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[108], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetLastStartedByTaskNameScheduledTask
	
	public static TaskRun doGetLastEndedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetLastEndedByScheduledTask(task, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetLastEndedByScheduledTask
		
	/**
	 * Ended time form; the ordering suffix of its query decides which row comes first when several
	 * share the compared time.
	 */
	public static TaskRun doGetLastEndedByScheduledTask(ScheduledTask task, Connection c) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT);
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());			
			TaskRunPeer peerHandle =  new TaskRunPeer();
			Records r = _doMultipleSelect(peerHandle, ps, 0, 1);
			//return first item from records (last ended)
			return (TaskRun)r.get(0);
			
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[118], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetLastEndedByScheduledTask
	
	public static TaskRun doGetLastEndedByTaskNameScheduledTask(String taskName, ScheduledTask task) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetLastEndedByTaskNameScheduledTask(taskName, task, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetLastEndedByTaskNameScheduledTask
		
	/**
	 * Same three-parameter binding as the task name last started query, against the ended time
	 * statement.
	 */
	public static TaskRun doGetLastEndedByTaskNameScheduledTask(String taskName, ScheduledTask task, Connection c) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT);
			ps.setString(1, taskName);
			ps.setLong(2, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(3, task.getScheduledTaskID().getLeastSignificantBits());			
			TaskRunPeer peerHandle =  new TaskRunPeer();
			Records r = _doMultipleSelect(peerHandle, ps, 0, 1);
			//return first item from records (last ended)
			return (TaskRun)r.get(0);
			
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[123], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetLastEndedByTaskNameScheduledTask
	
	public static Records doGetByFinishedTaskNameHost(String name, Host host, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByFinishedTaskNameHost(name, host, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetByFinishedTaskNameHost
		
	/**
	 * Binds task name, host most and host least; the finished run state is fixed inside the SQL
	 * text, so it is not a parameter here.
	 */
	public static Records doGetByFinishedTaskNameHost(String name, Host host, Connection c, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT);
			int cnt = 1;
			ps.setString(cnt++, name);
			ps.setLong(cnt++, host.getHostID().getMostSignificantBits());
			ps.setLong(cnt++, host.getHostID().getLeastSignificantBits());		
			TaskRunPeer peerHandle =  new TaskRunPeer();
			return _doMultipleSelect(peerHandle, ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[106], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetByFinishedTaskNameHost
	
	/**
	 * Get all finished task runs by scheduled task.
	 */
	public static Records doGetFinishedByScheduledTask(ScheduledTask task, int offset,
			int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		// Connection-opening wrapper for the finished runs of a scheduled task.
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetFinishedByScheduledTask(task, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetFinishedByScheduledTask

	/**
	 * Only the two scheduled task halves are bound; the finished condition on TIME_ENDED is part
	 * of the statement text.
	 */
	public static Records doGetFinishedByScheduledTask(ScheduledTask task, Connection c,
			int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = prepareSelectStatement(c,
					SELECT_ALL_FINISHED_TASK_ID_STATEMENT);
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
			TaskRunPeer peerHandle = new TaskRunPeer();
			return _doMultipleSelect(peerHandle, ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[0], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetFinishedByScheduledTask

	public static Records doGetAllByTask(ScheduledTask task, int offset,
			int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllByTask(task, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetAllByTask

	/**
	 * Pages every run of a scheduled task, finished or not, ordered by TIME_STARTED.
	 */
	public static Records doGetAllByTask(ScheduledTask task, Connection c,
			int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = prepareSelectStatement(c, SELECT_ALL_TASK_ID_STATEMENT);
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
			TaskRunPeer peerHandle = new TaskRunPeer();
			return _doMultipleSelect(peerHandle, ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[122], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetAllByTask

	public static Records doGetTaskLogMsgs(long taskRunID) throws OMException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetTaskLogMsgs(taskRunID, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetTaskLogMsgs

	/**
	 * Reads every log message of a run with SELECT_TASK_LOG_MSGS_STATEMENT and builds each
	 * TaskLogMsg itself. Unlike the task run queries, it returns an empty Records, not a not-found
	 * exception, when the run has no messages.
	 */
	public static Records doGetTaskLogMsgs(long taskRunID, Connection c)
			throws OMException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records records = new Records();

		try {
			ps = prepareSelectStatement(c, SELECT_TASK_LOG_MSGS_STATEMENT);
			ps.setLong(1, taskRunID);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Entry 22 is the same column name as TASK_RUN_ID_COL; the other four entries are
				// read as a long, an int, a timestamp and a string, in the order the TaskLogMsg
				// constructor takes them.
				records.add(new TaskLogMsg(rs.getLong(TaskRunPeer.decodedStrings[22]), 
						rs.getLong(TaskRunPeer.decodedStrings[16]),
						rs.getInt(TaskRunPeer.decodedStrings[23]), 
						rs.getTimestamp(TaskRunPeer.decodedStrings[20]),
						rs.getString(TaskRunPeer.decodedStrings[18])));
			}
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[103], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return records;
	} // end doGetTaskLogMsgs

	public static Records doGetTaskLogMsgsByThreshold(long taskRunID, int levelsBelow, boolean sortByDateAscending)
			throws OMException {
		// Turns a level offset into an explicit array of levels with
		// TaskLogMsg.getThresholdForLevel and hands it to the level query.
		int[] levels = TaskLogMsg.getThresholdForLevel(levelsBelow);
		return doGetTaskLogMsgsByLevels(taskRunID, levels, sortByDateAscending);
	}
	
	public static Records doGetTaskLogMsgsByLevels(long taskRunID, int[] levels, boolean sortByDateAscending) throws OMException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetTaskLogMsgsByLevels(taskRunID, levels, sortByDateAscending, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetTaskLogMsgsByLevels

	/**
	 * Builds its query on each call because the level list varies: the levels are written into the
	 * SQL text and only the task run id is a bound parameter.
	 */
	public static Records doGetTaskLogMsgsByLevels(long taskRunID, int[] levels, boolean sortByDateAscending, Connection c)
			throws OMException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records records = new Records();
		
		try {
			StringBuffer sb = new StringBuffer(TaskRunPeer.decodedStrings[112]);
			sb.append(TaskRunPeer.decodedStrings[65]);
			sb.append(TaskRunPeer.decodedStrings[61]);
			sb.append(TaskRunPeer.decodedStrings[22]).append(TaskRunPeer.decodedStrings[77]).append(TaskRunPeer.decodedStrings[23]).append(TaskRunPeer.decodedStrings[87]);
			// Levels are ints, so each is appended as its decimal text; an empty array adds
			// nothing between the opening entry 87 and the closing entry 88.
			for(int i = 0; i < levels.length; i++) {
				if(i > 0) {
					sb.append("");
				}	
				sb.append(levels[i]);
			}
			sb.append(TaskRunPeer.decodedStrings[88]);
			sb.append(TaskRunPeer.decodedStrings[88]);
			sb.append(TaskRunPeer.decodedStrings[86]).append(TaskRunPeer.decodedStrings[20]);
			// Entry 86 and the message time column set the ordering; entry 24 is appended when
			// sortByDateAscending is true and entry 111 otherwise.
			if(sortByDateAscending) {
				sb.append(TaskRunPeer.decodedStrings[24]);
			} else {
				sb.append(TaskRunPeer.decodedStrings[111]);
			}
			
			ps = prepareSelectStatement(c, sb.toString());
			ps.setLong(1, taskRunID);
			rs = ps.executeQuery();
			while (rs.next()) {
				records.add(new TaskLogMsg(rs.getLong(TaskRunPeer.decodedStrings[22]), 
						rs.getLong(TaskRunPeer.decodedStrings[16]),
						rs.getInt(TaskRunPeer.decodedStrings[23]), 
						rs.getTimestamp(TaskRunPeer.decodedStrings[20]),
						rs.getString(TaskRunPeer.decodedStrings[18])));
			}
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[110], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return records;
	} // end doGetTaskLogMsgsByLevels

	public static Records doGetAllByRunState(int runState, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllByRunState(runState, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetAllByRunState

	/**
	 * The run state is the one parameter; rows come ordered by TIME_ENDED.
	 */
	public static Records doGetAllByRunState(int runState, Connection c, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_ALL_TASK_RUN_STATE_STATEMENT);
			ps.setInt(1, runState);
			TaskRunPeer peerHandle = new TaskRunPeer();
			return _doMultipleSelect(peerHandle, ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[109], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetAllByRunState

	/**
	 * Commits on its own connection once the update returns, then returns the number of rows
	 * changed.
	 */
	public static int doRemoveAllFromScheduledTask(ScheduledTask task) throws OMException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			int cnt = doRemoveAllFromScheduledTask(task, connection);
			connection.commit();
			return cnt;
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doRemoveAllFromScheduledTask

	/**
	 * Runs SET_TASK_ID_NULL_STATEMENT and returns executeUpdate's row count; the task run rows
	 * stay, only their scheduled task id columns are assigned.
	 */
	public static int doRemoveAllFromScheduledTask(ScheduledTask task, Connection c) throws OMException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SET_TASK_ID_NULL_STATEMENT);
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[89], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	public static Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun tr, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllByTaskAndRunStateNotSameTaskRun(task, runState, tr, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetAllByTaskAndRunStateNotSameTaskRun
		

	/**
	 * Parameters in statement order: scheduled task most, scheduled task least, run state and the
	 * task run id of tr. A null task or tr fails with a NullPointerException before the query
	 * runs.
	 */
	public static Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun tr, Connection c, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT);
			int cnt = 1;
			ps.setLong(cnt++, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(cnt++, task.getScheduledTaskID().getLeastSignificantBits());
			ps.setInt(cnt++, runState);
			ps.setLong(cnt++, tr.getTaskRunID());
			TaskRunPeer peerHandle = new TaskRunPeer();
			return _doMultipleSelect(peerHandle, ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[90], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetAllByTaskAndRunStateNotSameTaskRun

	public static Records doGetAllByTaskAndRunState(ScheduledTask task, int runState, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllByTaskAndRunState(task, runState, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetAllByTaskAndRunState
		

	/**
	 * Same binding as the previous method without the fourth parameter; both report failures with
	 * entry 90.
	 */
	public static Records doGetAllByTaskAndRunState(ScheduledTask task, int runState, Connection c, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT);
			int cnt = 1;
			ps.setLong(cnt++, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(cnt++, task.getScheduledTaskID().getLeastSignificantBits());
			ps.setInt(cnt++, runState);
			TaskRunPeer peerHandle = new TaskRunPeer();
			return _doMultipleSelect(peerHandle, ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[90], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetAllByTaskAndRunState
		
	/**
	 * Commits only when the inner update returns normally; when no row has the id, the inner
	 * method raises before the commit, and the connection is closed either way.
	 */
	public static void doUpdateProgress(long taskRunID, int progress)
			throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			doUpdateProgress(taskRunID, progress, connection);
			connection.commit();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[41], e);
		} finally {
			closeConnection(connection);
		}
	} // end doUpdateProgress

	/**
	 * Progress is parameter 1 and the task run id parameter 2, matching UPDATE_PROGRESS_STATEMENT.
	 * A row count below 1 means no row has that id and raises the exception from Peer.getOMNFE().
	 */
	public static void doUpdateProgress(long taskRunID, int progress,
			Connection c) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepareSelectStatement(c, UPDATE_PROGRESS_STATEMENT);
			ps.setInt(1, progress);
			ps.setLong(2, taskRunID);
			int rows = ps.executeUpdate();
			if (rows < 1)
				throw Peer.getOMNFE();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[104], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doUpdateProgress

	/**
	 * Same commit rule as doUpdateProgress, with its own message, entry 91, for SQL failures.
	 */
	public static void doUpdateRunState(long taskRunID, int runState)
			throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			doUpdateRunState(taskRunID, runState, connection);
			connection.commit();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[91], e);
		} finally {
			closeConnection(connection);
		}
	} // end doUpdateRunState

	/**
	 * Run state is parameter 1 and the task run id parameter 2; no matching row raises the
	 * exception from Peer.getOMNFE().
	 */
	public static void doUpdateRunState(long taskRunID, int runState, Connection c)
			throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepareSelectStatement(c, UPDATE_RUN_STATE_STATEMENT);
			ps.setInt(1, runState);
			ps.setLong(2, taskRunID);
			int rows = ps.executeUpdate();
			if (rows < 1)
				throw Peer.getOMNFE();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[15], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doUpdateRunState

	/**
	 * Appends a log message to a task run.
	 * 
	 * @param taskRunID
	 * @param level
	 * @param msgTime
	 * @param msg
	 * @throws OMException
	 */
	public static void appendLogMessage(long taskRunID, int level, long msgTime, String msg) throws OMException {
		// Commits after the insert so the message persists, then closes the connection.
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			appendLogMessage(taskRunID, level, msgTime, msg, connection);
			connection.commit();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[9], e);
		} finally {
			closeConnection(connection);
		}
	} // end appendLogMessage
	
	/**
	 * Prepares entry 10 directly on the connection, not through prepareSelectStatement, and binds
	 * task run id, level, time and text as parameters 1 to 4. msgTime is epoch milliseconds, as
	 * new Timestamp(long) takes, so 1000 is one second after the epoch.
	 */
	public static void appendLogMessage(long taskRunID, int level, long msgTime, String msg, Connection c) throws OMException {
		PreparedStatement ps = null;
		
		try {
			ps = c.prepareStatement(TaskRunPeer.decodedStrings[10]);
			ps.setLong(1, taskRunID);
			ps.setInt(2, level);
			ps.setTimestamp(3, new Timestamp(msgTime));
			ps.setString(4, msg);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[9], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Deletes a task run.
	 * 
	 * @param taskRunID
	 * @throws OMException
	 */
	public static void deleteTaskRun(long taskRunID) throws OMException {
		// Commits after the delete and closes the connection; both this wrapper and the inner
		// method report failures with entry 11.
		Connection connection = null;
		try {
            connection = DataEngine.getEmbeddedConnection();
			deleteTaskRun(taskRunID,connection);
			connection.commit();
		}  catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[11], e);
        } finally {
        	closeConnection(connection);
        }
	}

	/**
	 * Deletes a task run.
	 * 
	 * @param taskRunID
	 * @param c
	 * @throws OMException
	 */
	public static void deleteTaskRun(long taskRunID, Connection c) throws OMException {
		// Binds the id as the one parameter of DELETE_STATEMENT and calls execute(), so the row
		// count is not checked and an id with no row raises nothing. Log messages are left alone,
		// which is why the old-run cleanup calls deleteLogMessages for each id before this.
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement(DELETE_STATEMENT);
			ps.setLong(1, taskRunID);
			ps.execute();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[11], e);
		} finally {
            closePreparedStmt(ps);
        }

	}// end deleteTaskRun

	/**
	 * Deletes all the log messages of a task run.
	 * 
	 * @throws OMException
	 * @return
	 */
	public static int deleteLogMessages(long taskRunID) throws OMException {
		// make IDE happy
		Connection connection = null;
		// Returns the count from the inner delete after the commit succeeds.
		int cnt = 0;
		try {
			connection = DataEngine.getEmbeddedConnection();
			cnt = deleteLogMessages(taskRunID, connection);
			connection.commit();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[27], e);
		} finally {
			closeConnection(connection);
		}
		return cnt;
	}

	/**
	 * Deletes all the log messages of a task run.
	 * 
	 * @throws OMException
	 * @return
	 */
	public static int deleteLogMessages(long taskRunID, Connection c)
			throws OMException {
		// Runs entry 32 with the task run id and returns the number of messages removed;
		// doDeleteAllOlderThan and doDeleteAllOlderThanByHost add these counts up.
		PreparedStatement ps = null;
		int records = 0;
		try {
			ps = c.prepareStatement(TaskRunPeer.decodedStrings[32]);
			ps.setLong(1, taskRunID);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[27], e);
		} finally {
			closePreparedStmt(ps);
		}

	}// end deleteLogMessages

	public static Records doGetByTaskRunFilter(TaskRunFilter filter, int offset,
			int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByTaskRunFilter(filter, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetByTaskRunFilter

	/**
	 * Pages in two steps: a light query returns only the matching ids in the filter's order, and
	 * each id on the page is then loaded in full through one reused primary key statement, psD.
	 */
	public static Records doGetByTaskRunFilter(TaskRunFilter filter, Connection c, int offset,
			int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement psB = null;
		PreparedStatement psD = null;
		Records records = new Records(10);
		ResultSet rs = null;
		// The asserts run only when the JVM enables assertions. Without them, count 0 stops the
		// loop before the first add and ends in the not-found exception, and offset -1 gives
		// absolute(0), before the first row, which returns false and also raises it.
		assert (offset >= 0); 
		assert (count > 0);

		try {
			// The filter's toString supplies the condition text and getOrderByClause its ordering,
			// both joined straight into the SQL string.
			String sqlString = OPTIMIZED_FILTER_SELECT_STATEMENT + " "
					+ filter + filter.getOrderByClause();
			if (logger.isDebugEnabled()) {
				logger.debug(TaskRunPeer.decodedStrings[96] + sqlString + "");
			}
			// select just the pks
			psB = prepareSelectStatement(c, sqlString);
			//PreparedStatement that uses a where clause
			psD = prepareSelectStatement(c, SELECT_PK_STATEMENT);
			// execute statement
			rs = psB.executeQuery();
			// iterate over the result starting at the offset
			if (!rs.absolute(offset + 1))
				throw Peer.getOMNFE();
			// process the records...
			// past the offset point
			while (true) {
				// check if we hit the count
				if (records.size() == count)
					break;
				// Create the record and add it to the results.
				records.add(TaskRunPeer.doGetByPKPS(rs.getLong(TASK_RUN_ID_COL), psD));
				// absolute is 1-based, so offset 20 with count 10 starts on row 21; the size check
				// before each add and this next() stop after row 30 or at the last row, whichever
				// comes first.
				if (!rs.next()) {
					break;
				}
			}
			// if there aren't any rows returned!
			if (records.size() == 0)
				throw Peer.getOMNFE();
			// Set the total records available.
			rs.last();
			// After last(), getRow() is the number of rows the id query matched, for example 57,
			// and is recorded as the total whichever page was read. Both absolute and last require
			// a scrollable result set.
			records.setTotalRecordsAvailable(rs.getRow());
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[97], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(psB);
			closePreparedStmt(psD);
		}
		return records;
	} // end doGetByTaskRunFilter

	public static Records doGetLogMessagesByTaskRunFilter(TaskRunFilter filter, int offset,
			int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetLogMessagesByTaskRunFilter(filter, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetLogMessagesByTaskRunFilter

	/**
	 * Same paging rules as doGetByTaskRunFilter, but one query reads the log message columns
	 * directly, with the filter text after TABLE_NAME and the rows ordered by the message time
	 * column using the entry 24 suffix.
	 */
	public static Records doGetLogMessagesByTaskRunFilter(TaskRunFilter filter, Connection c, int offset,
			int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement psB = null;
		Records records = new Records(10);
		ResultSet rs = null;
		assert (offset >= 0); 
		assert (count > 0);

		try {
			// Only TASK_RUN_ID is named from the task run table here; the message columns are read
			// by the same five entries as in doGetTaskLogMsgs.
			String sqlString = TaskRunPeer.decodedStrings[21] + TASK_RUN_ID + TaskRunPeer.decodedStrings[26]
					            + TABLE_NAME + " " + filter + TaskRunPeer.decodedStrings[25] + TaskRunPeer.decodedStrings[20] + TaskRunPeer.decodedStrings[24];
			if (logger.isDebugEnabled()) {
				logger.debug(TaskRunPeer.decodedStrings[19] + sqlString + "");
			}
			psB = prepareSelectStatement(c, sqlString);
			// execute statement
			rs = psB.executeQuery();
			// iterate over the result starting at the offset
			if (!rs.absolute(offset + 1))
				throw Peer.getOMNFE();
			// process the records...
			// past the offset point
			while (true) {
				// check if we hit the count
				if (records.size() == count)
					break;
				// Create the record and add it to the results.
				records.add(new TaskLogMsg(rs.getLong(TaskRunPeer.decodedStrings[22]), 
						rs.getLong(TaskRunPeer.decodedStrings[16]),
						rs.getInt(TaskRunPeer.decodedStrings[23]), 
						rs.getTimestamp(TaskRunPeer.decodedStrings[20]),
						rs.getString(TaskRunPeer.decodedStrings[18])));
				if (!rs.next()) {
					break;
				}
			}
			// if there aren't any rows returned!
			if (records.size() == 0)
				throw Peer.getOMNFE();
			// Set the total records available.
			rs.last();
			// The total is the row count of the whole query, not of the page returned.
			records.setTotalRecordsAvailable(rs.getRow());
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[17], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(psB);
		}
		return records;
	} // end doGetLogMessagesByTaskRunFilter
	
	
	public static int doDeleteAllOlderThan(int days) throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			// The isolation level is set on the fresh connection before the cleanup runs;
			// commitAndCloseConnection is called in finally only when a connection was obtained.
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			return doDeleteAllOlderThan(days, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[98], e);
		} finally {
			if (connection != null) {
				commitAndCloseConnection(connection);
			}
		}
	}

	/**
	 * Returns the number of log messages deleted, not the number of runs: for two old runs with 3
	 * and 0 messages the result is 3.
	 */
	public static int doDeleteAllOlderThan(int days, Connection c)
			throws OMException {
		if (logger.isDebugEnabled()) {
			logger.debug(TaskRunPeer.decodedStrings[5]);
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<Long> taskList = new ArrayList<Long>();
		
		// get all task run ids to delete
		try {
			// The cutoff is now minus the given number of calendar days in the default time zone:
			// days 30 gives the same clock time 30 days back, and days 0 gives the current time.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, days * -1);
			Timestamp ts = new Timestamp(cal.getTimeInMillis());
			if (logger.isDebugEnabled()) {
				logger.debug(TaskRunPeer.decodedStrings[7] + days + "");
			}
			ps = prepareSelectStatement(c, SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT);
			ps.setTimestamp(1, ts);
			
			rs = ps.executeQuery();
			// Ids are copied into a list and the select is closed in finally before any delete
			// runs, so no delete runs while this cursor over the table is open.
			while (rs.next()) {
				taskList.add(rs.getLong(1));
			}
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[8], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
			if (logger.isDebugEnabled()) {
				logger.debug(TaskRunPeer.decodedStrings[6]);
			}
		}
		
		// delete all task run log messages and task runs
		int recordsDeleted = 0;
		if (taskList != null) {
			// For each id, the run's messages are removed before the run itself, all on the
			// caller's connection with no commit in between.
			for (long taskRunID : taskList) {
				recordsDeleted += deleteLogMessages(taskRunID, c);
				deleteTaskRun(taskRunID, c);
			}
		}
		return recordsDeleted;
	}
	
	
	public static Records doGetTaskRunIDsOlderThan(int days, int offset, int count) throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetTaskRunIDsOlderThan(days, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[95], e);
		} finally {
			commitAndCloseConnection(connection);
		}
	}

	/**
	 * Pages task run ids rather than objects. An offset past the end or an empty match returns an
	 * empty Records with no total set, instead of the not-found exception the filter methods
	 * raise.
	 */
	public static Records doGetTaskRunIDsOlderThan(int days, Connection c, int offset, int count)
			throws OMException {
		if (logger.isDebugEnabled()) {
			logger.debug(TaskRunPeer.decodedStrings[38]);
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records r = new Records();
		
		// get the task run ids older than the given days
		try {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, days * -1);
			Timestamp ts = new Timestamp(cal.getTimeInMillis());
			if (logger.isDebugEnabled()) {
				logger.debug(TaskRunPeer.decodedStrings[37] + days + "");
			}
			ps = prepareSelectStatement(c, SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT);
			ps.setTimestamp(1, ts);
			rs = ps.executeQuery();
			
			// The do-while checks the count before each add, so count 2 over 5 matches from offset
			// 0 adds rows 1 and 2, and the total becomes 5.
			if (rs.absolute(offset + 1)) {
				do {
					if (r.size() == count) {
						break;
					}
					r.add(rs.getLong(TASK_RUN_ID_COL));
				} while (rs.next());
			}
			
			// Set the total records available.
			if (r.size() > 0) {
				rs.last();
				r.setTotalRecordsAvailable(rs.getRow());
			}
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[36], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
			if (logger.isDebugEnabled()) {
				logger.debug(TaskRunPeer.decodedStrings[39]);
			}
		}
		return r;
	}
	
	
	/**
	 * Same isolation setting as doDeleteAllOlderThan; the connection goes to
	 * commitAndCloseConnection in finally.
	 */
	public static int doDeleteAllOlderThanByHost(UUID hostID, int days) throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			return doDeleteAllOlderThanByHost(hostID, days, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[98], e);
		} finally {
			commitAndCloseConnection(connection);
		}
	}

	/**
	 * Host form of doDeleteAllOlderThan: timestamp, host most and host least are bound in that
	 * order, and the return value again counts deleted log messages rather than runs.
	 */
	public static int doDeleteAllOlderThanByHost(UUID hostID, int days, Connection c)
			throws OMException {
		if (logger.isDebugEnabled()) {
			logger.debug(TaskRunPeer.decodedStrings[99]);
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<Long> taskList = new ArrayList<Long>();
		
		// get all task run ids to delete
		try {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, days * -1);
			Timestamp ts = new Timestamp(cal.getTimeInMillis());
			if (logger.isDebugEnabled()) {
				logger.debug(TaskRunPeer.decodedStrings[100] + days + "");
			}
			ps = prepareSelectStatement(c, SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT);
			ps.setTimestamp(1, ts);
			ps.setLong(2, hostID.getMostSignificantBits());
			ps.setLong(3, hostID.getLeastSignificantBits());
			
			rs = ps.executeQuery();
			while (rs.next()) {
				taskList.add(rs.getLong(1));
			}
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[101], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
			if (logger.isDebugEnabled()) {
				logger.debug(TaskRunPeer.decodedStrings[6]);
			}
		}
		
		// delete all task run log messages and task runs
		int recordsDeleted = 0;
		if (taskList != null) {
			for (long taskRunID : taskList) {
				recordsDeleted += deleteLogMessages(taskRunID, c);
				deleteTaskRun(taskRunID, c);
			}
		}
		return recordsDeleted;
	}
	
	
	public static Records doGetTaskRunIDsOlderThanByHost(UUID hostID, int days, int offset, int count) throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetTaskRunIDsOlderThanByHost(hostID, days, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[95], e);
		} finally {
			commitAndCloseConnection(connection);
		}
	}

	/**
	 * Host form of doGetTaskRunIDsOlderThan with the same paging and empty-result rules.
	 */
	public static Records doGetTaskRunIDsOlderThanByHost(UUID hostID, int days, Connection c, int offset, int count)
			throws OMException {
		if (logger.isDebugEnabled()) {
			logger.debug(TaskRunPeer.decodedStrings[114]);
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records r = new Records();
		
		// get the task run ids older than the given days
		try {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, days * -1);
			Timestamp ts = new Timestamp(cal.getTimeInMillis());
			if (logger.isDebugEnabled()) {
				logger.debug(TaskRunPeer.decodedStrings[116] + days + "");
			}
			ps = prepareSelectStatement(c, SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT);
			ps.setTimestamp(1, ts);
			ps.setLong(2, hostID.getMostSignificantBits());
			ps.setLong(3, hostID.getLeastSignificantBits());
			rs = ps.executeQuery();
			
			if (rs.absolute(offset + 1)) {
				
				do {
					if (r.size() == count) {
						break;
					}
					r.add(rs.getLong(TASK_RUN_ID_COL));
				} while (rs.next());
			}
			
			// Set the total records available.
			if (r.size() > 0) {
				rs.last();
				r.setTotalRecordsAvailable(rs.getRow());
			}
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[113], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
			if (logger.isDebugEnabled()) {
				logger.debug(TaskRunPeer.decodedStrings[115]);
			}
		}
		return r;
	}
	
	

	public static int doDeleteAllByHost(Host host) throws OMException {
		// Delegates with the host's id, so host must be non-null.
		return doDeleteAllByHost(host.getHostID());
	}
	
	public static int doDeleteAllByHost(UUID hostID) throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doDeleteAllByHost(hostID, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[4], e);
		} finally {
			commitAndCloseConnection(connection);
		}
	}

	/**
	 * Deletes the host's task run rows in one statement and returns their count.
	 * doDeleteAllTaskLogMsgsByHost should run first, because its statement finds the messages
	 * through these rows.
	 */
	public static int doDeleteAllByHost(UUID hostID, Connection c)
			throws OMException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int rowsDeleted = 0;
		try {
			ps = prepareSelectStatement(c, DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT);
			ps.setLong(1, hostID.getMostSignificantBits());
			ps.setLong(2, hostID.getLeastSignificantBits());
			rowsDeleted = ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[93], e);
		} finally {
			closePreparedStmt(ps);
		}
		return rowsDeleted;
	}

	public static int doDeleteAllTaskLogMsgsByHost(Host host) throws OMException {
		return doDeleteAllTaskLogMsgsByHost(host.getHostID());
	}
	
	public static int doDeleteAllTaskLogMsgsByHost(UUID hostID) throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doDeleteAllTaskLogMsgsByHost(hostID, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[4], e);
		} finally {
			commitAndCloseConnection(connection);
		}
	}

	/**
	 * Returns the number of log messages removed across every run of the host.
	 */
	public static int doDeleteAllTaskLogMsgsByHost(UUID hostID, Connection c)
			throws OMException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int rowsDeleted = 0;
		try {
			ps = prepareSelectStatement(c, DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT);
			ps.setLong(1, hostID.getMostSignificantBits());
			ps.setLong(2, hostID.getLeastSignificantBits());
			rowsDeleted = ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[2], e);
		} finally {
			closePreparedStmt(ps);
		}
		return rowsDeleted;
	}
	
	public static Task doGetTaskForTaskRun(BaseTaskRun obj) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetTaskForTaskRun(obj, connection);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[31], e);
		} finally {
			commitAndCloseConnection(connection);
		}
	}
	
	/**
	 * Loads the serialized task apart from rs2Obj, since SELECT_STATEMENT leaves out the TASK
	 * column.
	 */
	public static Task doGetTaskForTaskRun(BaseTaskRun obj, Connection c) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		Task t = null;
		InputStream bin = null;
		ObjectInputStream ois = null;
		try {
			ps = Peer.prepareSelectStatement(c, SELECT_TASK_BY_TASK_RUN_ID_STATEMENT);
			ps.setLong(1, obj.getTaskRunID());
			rs = ps.executeQuery();
			// No row for the id raises the exception from Peer.getOMNFE().
			if(rs.next()) {
				bin = rs.getBinaryStream(TASK_COL);
				try {
					// Any deserialization failure, including an unknown class or an object that is
					// not a Task, is wrapped in an OMException with entry 34, apart from the SQL
					// failure message, entry 35.
					ois = new ObjectInputStream(bin);
					t = (Task)ois.readObject();
				}catch (Exception e) {
					throw new OMException(TaskRunPeer.decodedStrings[34],e);
				}
				// init() runs before setTaskRun, and the cast requires obj to be a TaskRun, not
				// another BaseTaskRun subclass.
				t.init();
				t.setTaskRun((TaskRun)obj);
			} else {
				throw Peer.getOMNFE();
			}
			
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[35], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return t;
	}
	
	
	/**
	 * Commits once the update returns and returns the number of rows changed.
	 */
	public static int doRemoveAllFromClusterNode(UUID uuid) throws OMException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			int cnt = doRemoveAllFromClusterNode(uuid, connection);
			connection.commit();
			return cnt;
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doRemoveAllFromClusterNode

	/**
	 * Runs SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT with the node's halves and returns the row
	 * count; the task run rows themselves stay.
	 */
	public static int doRemoveAllFromClusterNode(UUID uuid, Connection c) throws OMException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT);
			ps.setLong(1, uuid.getMostSignificantBits());
			ps.setLong(2, uuid.getLeastSignificantBits());
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[29], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	
	public static Records doGetAllClusterNode(UUID uuid, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllClusterNode(uuid, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetAllClusterNode

	/**
	 * Pages every run recorded for the cluster node, finished or not.
	 */
	public static Records doGetAllClusterNode(UUID uuid, Connection c, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
			ps.setLong(1, uuid.getMostSignificantBits());
			ps.setLong(2, uuid.getLeastSignificantBits());
			TaskRunPeer peerHandle = new TaskRunPeer();
			return _doMultipleSelect(peerHandle, ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[42], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetAllClusterNode
	
	
	public static Records doGetAllUnfinishedByClusterNode(UUID uuid, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllUnfinishedByClusterNode(uuid, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetAllUnfinishedByClusterNode
		
	/**
	 * Pages only the unfinished runs of the cluster node, as tested by entry 84 on TIME_ENDED.
	 */
	public static Records doGetAllUnfinishedByClusterNode(UUID uuid, Connection c, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = prepareSelectStatement(c, SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT);
			ps.setLong(1, uuid.getMostSignificantBits());
			ps.setLong(2, uuid.getLeastSignificantBits());
			TaskRunPeer peerHandle =  new TaskRunPeer();
			return _doMultipleSelect(peerHandle, ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[30], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetAllUnfinishedByClusterNode
	
	
	public static Records doGetAllUnfinishedByStateAndClusterNode(int runState, UUID uuid, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllUnfinishedByStateAndClusterNode(runState, uuid, connection, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[3], e);
		} finally {
			closeConnection(connection);
		}
	} // end doGetAllUnfinishedByStateAndClusterNode
			
	/**
	 * Run state first, then the cluster node halves, matching the order built in setup().
	 */
	public static Records doGetAllUnfinishedByStateAndClusterNode(int runState, UUID uuid, Connection c, int offset, int count) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
				
		try {
			ps = prepareSelectStatement(c, SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT);
			ps.setInt(1, runState);
			ps.setLong(2, uuid.getMostSignificantBits());
			ps.setLong(3, uuid.getLeastSignificantBits());
			TaskRunPeer peerHandle =  new TaskRunPeer();
			return _doMultipleSelect(peerHandle, ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[28], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doGetAllUnfinishedByStateAndClusterNode

	/**
	 * Commits only after the inner update returns; a missing id raises before the commit, and the
	 * connection is closed either way.
	 */
	public static void doUpdateClusterNode(long taskRunID, UUID clusterNodeID) throws OMException, OMNotFoundException {
		// make IDE happy
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			doUpdateClusterNode(taskRunID, clusterNodeID, connection);
			connection.commit();
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[107], e);
		} finally {
			closeConnection(connection);
		}
	} // end doUpdateClusterNode

	public static void doUpdateClusterNode(long taskRunID, UUID clusterNodeID, Connection c) throws OMException, OMNotFoundException {
		// make IDE happy
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepareSelectStatement(c, UPDATE_CLUSTER_NODE_ID_STATEMENT);
			// A null clusterNodeID stores SQL NULL in both halves, which rs2Obj later reads as
			// hasClusterNode false; the task run id is parameter 3 after the two halves.
			if(clusterNodeID != null) {
				ps.setLong(1, clusterNodeID.getMostSignificantBits());
				ps.setLong(2, clusterNodeID.getLeastSignificantBits());
			} else {
				ps.setNull(1, Types.BIGINT);
				ps.setNull(2, Types.BIGINT);
			}	
			ps.setLong(3, taskRunID);
			int rows = ps.executeUpdate();
			if (rows < 1) {
				throw Peer.getOMNFE();
			}
		} catch (SQLException e) {
			throw new OMException(TaskRunPeer.decodedStrings[105], e);
		} finally {
			closePreparedStmt(ps);
		}
	} // end doUpdateClusterNode

	/*
	 * Decodes the string table and the column names, then builds the statements.
	 */
	static {
		// Fills all 124 entries of the string table in order: state -1 writes index 0, each later
		// state k writes index k+1 and moves to state k+1, and state 122 writes index 123 and
		// leaves the loop.
		decodedStrings = new String[124];
		{
			int index = 0;

			String input = "";
			// Each entry goes through decodeToChars and then decodeToString; input and array are
			// set afresh before the next pass, because decodeToString changes its array in place.
			char[] array = decodeToChars(input);
			int state = -1;

			while (true) {
				String output = decodeToString(array);
				switch (state) {
				case -1:
					decodedStrings[index] = output;
					index = 1;
					input = "";
					array = decodeToChars(input);
					state = 0;
					continue;
				case 0:
					decodedStrings[index] = output;
					index = 2;
					input = "";
					array = decodeToChars(input);
					state = 1;
					continue;
				case 1:
					decodedStrings[index] = output;
					index = 3;
					input = "";
					array = decodeToChars(input);
					state = 2;
					continue;
				case 2:
					decodedStrings[index] = output;
					index = 4;
					input = "";
					array = decodeToChars(input);
					state = 3;
					continue;
				case 3:
					decodedStrings[index] = output;
					index = 5;
					input = "";
					array = decodeToChars(input);
					state = 4;
					continue;
				case 4:
					decodedStrings[index] = output;
					index = 6;
					input = "";
					array = decodeToChars(input);
					state = 5;
					continue;
				case 5:
					decodedStrings[index] = output;
					index = 7;
					input = "";
					array = decodeToChars(input);
					state = 6;
					continue;
				case 6:
					decodedStrings[index] = output;
					index = 8;
					input = "";
					array = decodeToChars(input);
					state = 7;
					continue;
				case 7:
					decodedStrings[index] = output;
					index = 9;
					input = "";
					array = decodeToChars(input);
					state = 8;
					continue;
				case 8:
					decodedStrings[index] = output;
					index = 10;
					input = "";
					array = decodeToChars(input);
					state = 9;
					continue;
				case 9:
					decodedStrings[index] = output;
					index = 11;
					input = "";
					array = decodeToChars(input);
					state = 10;
					continue;
				case 10:
					decodedStrings[index] = output;
					index = 12;
					input = "";
					array = decodeToChars(input);
					state = 11;
					continue;
				case 11:
					decodedStrings[index] = output;
					index = 13;
					input = "";
					array = decodeToChars(input);
					state = 12;
					continue;
				case 12:
					decodedStrings[index] = output;
					index = 14;
					input = "";
					array = decodeToChars(input);
					state = 13;
					continue;
				case 13:
					decodedStrings[index] = output;
					index = 15;
					input = "";
					array = decodeToChars(input);
					state = 14;
					continue;
				case 14:
					decodedStrings[index] = output;
					index = 16;
					input = "";
					array = decodeToChars(input);
					state = 15;
					continue;
				case 15:
					decodedStrings[index] = output;
					index = 17;
					input = "";
					array = decodeToChars(input);
					state = 16;
					continue;
				case 16:
					decodedStrings[index] = output;
					index = 18;
					input = "";
					array = decodeToChars(input);
					state = 17;
					continue;
				case 17:
					decodedStrings[index] = output;
					index = 19;
					input = "";
					array = decodeToChars(input);
					state = 18;
					continue;
				case 18:
					decodedStrings[index] = output;
					index = 20;
					input = "";
					array = decodeToChars(input);
					state = 19;
					continue;
				case 19:
					decodedStrings[index] = output;
					index = 21;
					input = "";
					array = decodeToChars(input);
					state = 20;
					continue;
				case 20:
					decodedStrings[index] = output;
					index = 22;
					input = "";
					array = decodeToChars(input);
					state = 21;
					continue;
				case 21:
					decodedStrings[index] = output;
					index = 23;
					input = "";
					array = decodeToChars(input);
					state = 22;
					continue;
				case 22:
					decodedStrings[index] = output;
					index = 24;
					input = "";
					array = decodeToChars(input);
					state = 23;
					continue;
				case 23:
					decodedStrings[index] = output;
					index = 25;
					input = "";
					array = decodeToChars(input);
					state = 24;
					continue;
				case 24:
					decodedStrings[index] = output;
					index = 26;
					input = "";
					array = decodeToChars(input);
					state = 25;
					continue;
				case 25:
					decodedStrings[index] = output;
					index = 27;
					input = "";
					array = decodeToChars(input);
					state = 26;
					continue;
				case 26:
					decodedStrings[index] = output;
					index = 28;
					input = "";
					array = decodeToChars(input);
					state = 27;
					continue;
				case 27:
					decodedStrings[index] = output;
					index = 29;
					input = "";
					array = decodeToChars(input);
					state = 28;
					continue;
				case 28:
					decodedStrings[index] = output;
					index = 30;
					input = "";
					array = decodeToChars(input);
					state = 29;
					continue;
				case 29:
					decodedStrings[index] = output;
					index = 31;
					input = "";
					array = decodeToChars(input);
					state = 30;
					continue;
				case 30:
					decodedStrings[index] = output;
					index = 32;
					input = "";
					array = decodeToChars(input);
					state = 31;
					continue;
				case 31:
					decodedStrings[index] = output;
					index = 33;
					input = "";
					array = decodeToChars(input);
					state = 32;
					continue;
				case 32:
					decodedStrings[index] = output;
					index = 34;
					input = "";
					array = decodeToChars(input);
					state = 33;
					continue;
				case 33:
					decodedStrings[index] = output;
					index = 35;
					input = "";
					array = decodeToChars(input);
					state = 34;
					continue;
				case 34:
					decodedStrings[index] = output;
					index = 36;
					input = "";
					array = decodeToChars(input);
					state = 35;
					continue;
				case 35:
					decodedStrings[index] = output;
					index = 37;
					input = "";
					array = decodeToChars(input);
					state = 36;
					continue;
				case 36:
					decodedStrings[index] = output;
					index = 38;
					input = "";
					array = decodeToChars(input);
					state = 37;
					continue;
				case 37:
					decodedStrings[index] = output;
					index = 39;
					input = "";
					array = decodeToChars(input);
					state = 38;
					continue;
				case 38:
					decodedStrings[index] = output;
					index = 40;
					input = "";
					array = decodeToChars(input);
					state = 39;
					continue;
				case 39:
					decodedStrings[index] = output;
					index = 41;
					input = "";
					array = decodeToChars(input);
					state = 40;
					continue;
				case 40:
					decodedStrings[index] = output;
					index = 42;
					input = "";
					array = decodeToChars(input);
					state = 41;
					continue;
				case 41:
					decodedStrings[index] = output;
					index = 43;
					input = "";
					array = decodeToChars(input);
					state = 42;
					continue;
				case 42:
					decodedStrings[index] = output;
					index = 44;
					input = "";
					array = decodeToChars(input);
					state = 43;
					continue;
				case 43:
					decodedStrings[index] = output;
					index = 45;
					input = "";
					array = decodeToChars(input);
					state = 44;
					continue;
				case 44:
					decodedStrings[index] = output;
					index = 46;
					input = "";
					array = decodeToChars(input);
					state = 45;
					continue;
				case 45:
					decodedStrings[index] = output;
					index = 47;
					input = "";
					array = decodeToChars(input);
					state = 46;
					continue;
				case 46:
					decodedStrings[index] = output;
					index = 48;
					input = "";
					array = decodeToChars(input);
					state = 47;
					continue;
				case 47:
					decodedStrings[index] = output;
					index = 49;
					input = "";
					array = decodeToChars(input);
					state = 48;
					continue;
				case 48:
					decodedStrings[index] = output;
					index = 50;
					input = "";
					array = decodeToChars(input);
					state = 49;
					continue;
				case 49:
					decodedStrings[index] = output;
					index = 51;
					input = "";
					array = decodeToChars(input);
					state = 50;
					continue;
				case 50:
					decodedStrings[index] = output;
					index = 52;
					input = "";
					array = decodeToChars(input);
					state = 51;
					continue;
				case 51:
					decodedStrings[index] = output;
					index = 53;
					input = "";
					array = decodeToChars(input);
					state = 52;
					continue;
				case 52:
					decodedStrings[index] = output;
					index = 54;
					input = "";
					array = decodeToChars(input);
					state = 53;
					continue;
				case 53:
					decodedStrings[index] = output;
					index = 55;
					input = "";
					array = decodeToChars(input);
					state = 54;
					continue;
				case 54:
					decodedStrings[index] = output;
					index = 56;
					input = "";
					array = decodeToChars(input);
					state = 55;
					continue;
				case 55:
					decodedStrings[index] = output;
					index = 57;
					input = "";
					array = decodeToChars(input);
					state = 56;
					continue;
				case 56:
					decodedStrings[index] = output;
					index = 58;
					input = "";
					array = decodeToChars(input);
					state = 57;
					continue;
				case 57:
					decodedStrings[index] = output;
					index = 59;
					input = "";
					array = decodeToChars(input);
					state = 58;
					continue;
				case 58:
					decodedStrings[index] = output;
					index = 60;
					input = "";
					array = decodeToChars(input);
					state = 59;
					continue;
				case 59:
					decodedStrings[index] = output;
					index = 61;
					input = "";
					array = decodeToChars(input);
					state = 60;
					continue;
				case 60:
					decodedStrings[index] = output;
					index = 62;
					input = "";
					array = decodeToChars(input);
					state = 61;
					continue;
				case 61:
					decodedStrings[index] = output;
					index = 63;
					input = "";
					array = decodeToChars(input);
					state = 62;
					continue;
				case 62:
					decodedStrings[index] = output;
					index = 64;
					input = "";
					array = decodeToChars(input);
					state = 63;
					continue;
				case 63:
					decodedStrings[index] = output;
					index = 65;
					input = "";
					array = decodeToChars(input);
					state = 64;
					continue;
				case 64:
					decodedStrings[index] = output;
					index = 66;
					input = "";
					array = decodeToChars(input);
					state = 65;
					continue;
				case 65:
					decodedStrings[index] = output;
					index = 67;
					input = "";
					array = decodeToChars(input);
					state = 66;
					continue;
				case 66:
					decodedStrings[index] = output;
					index = 68;
					input = "";
					array = decodeToChars(input);
					state = 67;
					continue;
				case 67:
					decodedStrings[index] = output;
					index = 69;
					input = "";
					array = decodeToChars(input);
					state = 68;
					continue;
				case 68:
					decodedStrings[index] = output;
					index = 70;
					input = "";
					array = decodeToChars(input);
					state = 69;
					continue;
				case 69:
					decodedStrings[index] = output;
					index = 71;
					input = "";
					array = decodeToChars(input);
					state = 70;
					continue;
				case 70:
					decodedStrings[index] = output;
					index = 72;
					input = "";
					array = decodeToChars(input);
					state = 71;
					continue;
				case 71:
					decodedStrings[index] = output;
					index = 73;
					input = "";
					array = decodeToChars(input);
					state = 72;
					continue;
				case 72:
					decodedStrings[index] = output;
					index = 74;
					input = "";
					array = decodeToChars(input);
					state = 73;
					continue;
				case 73:
					decodedStrings[index] = output;
					index = 75;
					input = "";
					array = decodeToChars(input);
					state = 74;
					continue;
				case 74:
					decodedStrings[index] = output;
					index = 76;
					input = "";
					array = decodeToChars(input);
					state = 75;
					continue;
				case 75:
					decodedStrings[index] = output;
					index = 77;
					input = "";
					array = decodeToChars(input);
					state = 76;
					continue;
				case 76:
					decodedStrings[index] = output;
					index = 78;
					input = "";
					array = decodeToChars(input);
					state = 77;
					continue;
				case 77:
					decodedStrings[index] = output;
					index = 79;
					input = "";
					array = decodeToChars(input);
					state = 78;
					continue;
				case 78:
					decodedStrings[index] = output;
					index = 80;
					input = "";
					array = decodeToChars(input);
					state = 79;
					continue;
				case 79:
					decodedStrings[index] = output;
					index = 81;
					input = "";
					array = decodeToChars(input);
					state = 80;
					continue;
				case 80:
					decodedStrings[index] = output;
					index = 82;
					input = "";
					array = decodeToChars(input);
					state = 81;
					continue;
				case 81:
					decodedStrings[index] = output;
					index = 83;
					input = "";
					array = decodeToChars(input);
					state = 82;
					continue;
				case 82:
					decodedStrings[index] = output;
					index = 84;
					input = "";
					array = decodeToChars(input);
					state = 83;
					continue;
				case 83:
					decodedStrings[index] = output;
					index = 85;
					input = "";
					array = decodeToChars(input);
					state = 84;
					continue;
				case 84:
					decodedStrings[index] = output;
					index = 86;
					input = "";
					array = decodeToChars(input);
					state = 85;
					continue;
				case 85:
					decodedStrings[index] = output;
					index = 87;
					input = "";
					array = decodeToChars(input);
					state = 86;
					continue;
				case 86:
					decodedStrings[index] = output;
					index = 88;
					input = "";
					array = decodeToChars(input);
					state = 87;
					continue;
				case 87:
					decodedStrings[index] = output;
					index = 89;
					input = "";
					array = decodeToChars(input);
					state = 88;
					continue;
				case 88:
					decodedStrings[index] = output;
					index = 90;
					input = "";
					array = decodeToChars(input);
					state = 89;
					continue;
				case 89:
					decodedStrings[index] = output;
					index = 91;
					input = "";
					array = decodeToChars(input);
					state = 90;
					continue;
				case 90:
					decodedStrings[index] = output;
					index = 92;
					input = "";
					array = decodeToChars(input);
					state = 91;
					continue;
				case 91:
					decodedStrings[index] = output;
					index = 93;
					input = "";
					array = decodeToChars(input);
					state = 92;
					continue;
				case 92:
					decodedStrings[index] = output;
					index = 94;
					input = "";
					array = decodeToChars(input);
					state = 93;
					continue;
				case 93:
					decodedStrings[index] = output;
					index = 95;
					input = "";
					array = decodeToChars(input);
					state = 94;
					continue;
				case 94:
					decodedStrings[index] = output;
					index = 96;
					input = "";
					array = decodeToChars(input);
					state = 95;
					continue;
				case 95:
					decodedStrings[index] = output;
					index = 97;
					input = "";
					array = decodeToChars(input);
					state = 96;
					continue;
				case 96:
					decodedStrings[index] = output;
					index = 98;
					input = "";
					array = decodeToChars(input);
					state = 97;
					continue;
				case 97:
					decodedStrings[index] = output;
					index = 99;
					input = "";
					array = decodeToChars(input);
					state = 98;
					continue;
				case 98:
					decodedStrings[index] = output;
					index = 100;
					input = "";
					array = decodeToChars(input);
					state = 99;
					continue;
				case 99:
					decodedStrings[index] = output;
					index = 101;
					input = "";
					array = decodeToChars(input);
					state = 100;
					continue;
				case 100:
					decodedStrings[index] = output;
					index = 102;
					input = "";
					array = decodeToChars(input);
					state = 101;
					continue;
				case 101:
					decodedStrings[index] = output;
					index = 103;
					input = "";
					array = decodeToChars(input);
					state = 102;
					continue;
				case 102:
					decodedStrings[index] = output;
					index = 104;
					input = "";
					array = decodeToChars(input);
					state = 103;
					continue;
				case 103:
					decodedStrings[index] = output;
					index = 105;
					input = "";
					array = decodeToChars(input);
					state = 104;
					continue;
				case 104:
					decodedStrings[index] = output;
					index = 106;
					input = "";
					array = decodeToChars(input);
					state = 105;
					continue;
				case 105:
					decodedStrings[index] = output;
					index = 107;
					input = "";
					array = decodeToChars(input);
					state = 106;
					continue;
				case 106:
					decodedStrings[index] = output;
					index = 108;
					input = "";
					array = decodeToChars(input);
					state = 107;
					continue;
				case 107:
					decodedStrings[index] = output;
					index = 109;
					input = "";
					array = decodeToChars(input);
					state = 108;
					continue;
				case 108:
					decodedStrings[index] = output;
					index = 110;
					input = "";
					array = decodeToChars(input);
					state = 109;
					continue;
				case 109:
					decodedStrings[index] = output;
					index = 111;
					input = "";
					array = decodeToChars(input);
					state = 110;
					continue;
				case 110:
					decodedStrings[index] = output;
					index = 112;
					input = "";
					array = decodeToChars(input);
					state = 111;
					continue;
				case 111:
					decodedStrings[index] = output;
					index = 113;
					input = "";
					array = decodeToChars(input);
					state = 112;
					continue;
				case 112:
					decodedStrings[index] = output;
					index = 114;
					input = "";
					array = decodeToChars(input);
					state = 113;
					continue;
				case 113:
					decodedStrings[index] = output;
					index = 115;
					input = "";
					array = decodeToChars(input);
					state = 114;
					continue;
				case 114:
					decodedStrings[index] = output;
					index = 116;
					input = "";
					array = decodeToChars(input);
					state = 115;
					continue;
				case 115:
					decodedStrings[index] = output;
					index = 117;
					input = "";
					array = decodeToChars(input);
					state = 116;
					continue;
				case 116:
					decodedStrings[index] = output;
					index = 118;
					input = "";
					array = decodeToChars(input);
					state = 117;
					continue;
				case 117:
					decodedStrings[index] = output;
					index = 119;
					input = "";
					array = decodeToChars(input);
					state = 118;
					continue;
				case 118:
					decodedStrings[index] = output;
					index = 120;
					input = "";
					array = decodeToChars(input);
					state = 119;
					continue;
				case 119:
					decodedStrings[index] = output;
					index = 121;
					input = "";
					array = decodeToChars(input);
					state = 120;
					continue;
				case 120:
					decodedStrings[index] = output;
					index = 122;
					input = "";
					array = decodeToChars(input);
					state = 121;
					continue;
				case 121:
					decodedStrings[index] = output;
					index = 123;
					input = "";
					array = decodeToChars(input);
					state = 122;
					continue;
				case 122: {
					decodedStrings[index] = output;
					break;
				}
				}
				// Reached only from the last case, whose own break leaves just the switch; every
				// other case continues the loop.
				break;
			}
		}

		// Created after the string table and before the column names and setup(), so the logger
		// exists before any method can log.
		logger = Logger.getLogger(TaskRunPeer.class.getName());
	
		{
			// Fills TABLE_NAME and the short column names the same way, states -1 to 14 in
			// declaration order. TASK_RUN_ID_COL is copied from string entry 22 rather than
			// produced here, so the first block must finish before this one.
			String input = "";
			char[] array = decodeToChars(input);
			int state = -1;

			while (true) {
				String output = decodeToString(array);
				switch (state) {
				case -1:
					TABLE_NAME = output;
					TASK_RUN_ID_COL = TaskRunPeer.decodedStrings[22];
					input = "";
					array = decodeToChars(input);
					state = 0;
					continue;
				case 0:
					SCHEDULED_TASK_ID_MOST_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 1;
					continue;
				case 1:
					SCHEDULED_TASK_ID_LEAST_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 2;
					continue;
				case 2:
					HOST_ID_MOST_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 3;
					continue;
				case 3:
					HOST_ID_LEAST_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 4;
					continue;
				case 4:
					TASK_NAME_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 5;
					continue;
				case 5:
					TASK_DESCRIPTION_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 6;
					continue;
				case 6:
					RUN_STATE_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 7;
					continue;
				case 7:
					STATUS_MESSAGE_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 8;
					continue;
				case 8:
					PROGRESS_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 9;
					continue;
				case 9:
					TIME_STARTED_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 10;
					continue;
				case 10:
					TIME_ENDED_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 11;
					continue;
				case 11:
					TASK_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 12;
					continue;
				case 12:
					RUN_BY_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 13;
					continue;
				case 13:
					CLUSTER_NODE_ID_MOST_COL = output;
					input = "";
					array = decodeToChars(input);
					state = 14;
					continue;
				case 14:
					CLUSTER_NODE_ID_LEAST_COL = output;
					break;
				}
				break;
			}

			// The qualified names need TABLE_NAME and every short name, so they are built only
			// after the loop above.
			TASK_RUN_ID = TABLE_NAME + "" + TASK_RUN_ID_COL;
			SCHEDULED_TASK_ID_MOST = TABLE_NAME + ""
					+ SCHEDULED_TASK_ID_MOST_COL;
			SCHEDULED_TASK_ID_LEAST = TABLE_NAME + ""
					+ SCHEDULED_TASK_ID_LEAST_COL;
			HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
			HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
			TASK_NAME = TABLE_NAME + "" + TASK_NAME_COL;
			TASK_DESCRIPTION = TABLE_NAME + "" + TASK_DESCRIPTION_COL;
			RUN_STATE = TABLE_NAME + "" + RUN_STATE_COL;
			STATUS_MESSAGE = TABLE_NAME + "" + STATUS_MESSAGE_COL;
			PROGRESS = TABLE_NAME + "" + PROGRESS_COL;
			TIME_STARTED = TABLE_NAME + "" + TIME_STARTED_COL;
			TIME_ENDED = TABLE_NAME + "" + TIME_ENDED_COL;
			TASK = TABLE_NAME + "" + TASK_COL;
			RUN_BY = TABLE_NAME + "" + RUN_BY_COL;
			CLUSTER_NODE_ID_MOST = TABLE_NAME + "" + CLUSTER_NODE_ID_MOST_COL;
			CLUSTER_NODE_ID_LEAST = TABLE_NAME + "" + CLUSTER_NODE_ID_LEAST_COL;
			// Each statement field is reset here and every one of them is assigned again by
			// setup() below, including OPTIMIZED_FILTER_SELECT_STATEMENT.
			OPTIMIZED_FILTER_SELECT_STATEMENT = "";
			// numColumns must be set before setup() allocates COLUMNS with it.
			numColumns = 15;
			COLUMNS = null;
			WHERE_CLAUSE = null;
			SELECT_PK_WHERE_CLAUSE = null;
			INSERT_STATEMENT = null;
			UPDATE_STATEMENT = null;
			DELETE_STATEMENT = null;
			SELECT_STATEMENT = null;
			SELECT_PK_STATEMENT = null;
			SELECT_ALL_HOST_ID_STATEMENT = null;
			SELECT_ALL_TASK_ID_STATEMENT = null;
			SELECT_TASK_LOG_MSGS_STATEMENT = null;
			SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT = null;
			SELECT_ALL_FINISHED_TASK_ID_STATEMENT = null;
			SELECT_ALL_TASK_RUN_STATE_STATEMENT = null;
			SET_TASK_ID_NULL_STATEMENT = null;
			SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT = null;
			SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT = null;
			SELECT_LAST_STARTED_HOST_ID_STATEMENT = null;
			SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT = null;
			SELECT_LAST_ENDED_HOST_ID_STATEMENT = null;
			SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT = null;
			SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT = null;
			SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = null;
			SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT = null;
			SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = null;
			SELECT_TASK_BY_TASK_RUN_ID_STATEMENT = null;
			DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT = null;
			DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT = null;
			UPDATE_PROGRESS_STATEMENT = null;
			UPDATE_RUN_STATE_STATEMENT = null;
			SELECT_UNFINISHED_TASKS = null;
			SELECT_UNFINISHED_TASKS_BY_STATE = null;
			UPDATE_CLUSTER_NODE_ID_STATEMENT = null;
			SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = null;
			SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT = null;
			SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT = null;
			SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT = null;
			DELETE_ALL_TASK_RUNS_OLDER_THAN_STATEMENT = null;
			DELETE_ALL_TASK_RUNS_OLDER_THAN_BY_HOST_STATEMENT = null;
			SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT = null;
			SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT = null;
			// Runs last because it reads the string table, TABLE_NAME, the short and qualified
			// names and numColumns.
			setup();
		}
	}

	// first decoding step: a one character string gets its character masked
	private static char[] decodeToChars(String input) {
		// Only a one-character input is changed, by XOR with 84; empty and longer input pass
		// through. That character is masked again by decodeToString, at offset 0 with 21.
		char[] array = input.toCharArray();
		int limit = array.length;

		if (limit == 1) {
			array[0] ^= 84;
		}

		return array;
	}

	// second decoding step: every character is masked with a repeating five value key
	private static String decodeToString(char[] array) {
		int limit = array.length;
		int offset = 0;
		// An empty array returns the empty string at once; the do-while would otherwise index
		// array[0] and throw.
		if (limit == 0) return "";
		do {
			int key;
			// The key depends on the position modulo 5: offsets 0 and 5 use 21, offset 1 uses 126,
			// offset 7 uses 87, offset 8 uses 127 and offset 9 uses 84.
			switch (offset % 5) {
			case 0:
				key = 21;
				break;
				
			case 1:
				key = 126;
				break;

			case 2:
				key = 87;
				break;

			case 3:
				key = 127;
				break;

			default:
				key = 84;
			}
			
			array[offset] ^= key;
			offset++;
		} while (offset < limit);

		// intern() makes equal results share one String instance.
		return new String(array).intern();
	}
}
