/*
 * Maps host records between database rows and Host/BaseHost objects, and offers static lookups,
 * counts, paged listings and targeted column updates on the host table. The static initializer
 * decodes the column names and SQL fragments, then setup() assembles every statement string once,
 * so later calls only prepare and bind precomputed SQL. Most operations come in pairs: one borrows
 * an embedded connection from DataEngine, delegates and closes it (committing for writes), the
 * other runs on a caller-supplied Connection and never commits. Row reads go through rs2Obj, which
 * passes the same row on to the volume peer, and inserts bind through obj2Statement in a fixed
 * parameter order.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Subclass of Peer: its overrides give the base class the host table's statements, binders and row
 * mapper, while the static methods serve callers directly.
 */
public class HostPeer extends Peer
{
  private static final long serialVersionUID = 1L;
  private static Logger logger = Logger.getLogger(HostPeer.class.getName());

  /**
   * Bare column names as decoded. rs2Obj and the single-column reads look up ResultSet values by
   * these, and the UPDATE builders use them on the left of assignments.
   */
  protected static String TABLE_NAME;
  protected static String HOST_ID_MOST_COL;
  protected static String HOST_ID_LEAST_COL;
  protected static String VOLUME_ID_MOST_COL;
  protected static String VOLUME_ID_LEAST_COL;
  protected static String HOST_NAME_COL;
  protected static String LAST_SET_ID_COL;
  protected static String HOST_TYPE_COL;
  protected static String QUOTA_COL;
  protected static String DISK_USAGE_COL;
  protected static String MODULUS_COL;
  protected static String PUBLIC_EXPONENT_COL;
  protected static String FLAGS_COL;
  protected static String LAST_BACKUP_TASK_FINISH_TIME_COL;
  protected static String LAST_BACKUP_TASK_FINISH_STATE_COL;
  protected static String LAST_BACKUP_TASK_TASK_RUN_ID_COL;
  protected static String DESCRIPTION_COL;
  protected static String REMOTE_PORT_COL;
  protected static String TIMEOUT_COL;

  /**
   * TABLE_NAME joined with each bare column name. The query builders use these combined forms,
   * including in statements that also name the volume, permission or set tables, whereas row reads
   * use the bare *_COL names.
   */
  protected static String HOST_ID_MOST;
  protected static String HOST_ID_LEAST;
  protected static String VOLUME_ID_MOST;
  protected static String VOLUME_ID_LEAST;
  protected static String HOST_NAME;
  protected static String LAST_SET_ID;
  protected static String HOST_TYPE;
  protected static String QUOTA;
  protected static String DISK_USAGE;
  protected static String MODULUS;
  protected static String PUBLIC_EXPONENT;
  protected static String FLAGS;
  protected static String LAST_BACKUP_TASK_FINISH_TIME;
  protected static String LAST_BACKUP_TASK_FINISH_STATE;
  protected static String LAST_BACKUP_TASK_TASK_RUN_ID;
  protected static String DESCRIPTION;
  protected static String REMOTE_PORT;
  protected static String TIMEOUT;
  /**
   * Size of COLUMNS. 16 covers every host column except the two host ID halves, which
   * obj2Statement binds separately as parameters 17 and 18.
   */
  protected static int numColumns;
  protected static String[] COLUMNS;
  /**
   * Every clause and statement from here down is assigned in setup(). The static block first sets
   * them to null or empty, so any code reached before setup() returns would see those values.
   */
  protected static String WHERE_CLAUSE;
  protected static String DELETE_PK_WHERE_CLAUSE;
  protected static String SELECT_PK_WHERE_CLAUSE;
  protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;
  private static String INSERT_STATEMENT;
  protected static String UPDATE_STATEMENT;
  protected static String DELETE_STATEMENT;
  protected static String SELECT_STATEMENT;
  protected static String SELECT_PK_STATEMENT;
  protected static String SELECT_PK_INCLUDE_DELETED_STATEMENT;
  protected static String SELECT_HOST_NAME_STATEMENT;
  protected static String SELECT_DESCRIPTION_STATEMENT;
  protected static String SELECT_BY_VOLUME_STATEMENT;
  protected static String SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT;
  protected static String SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT;
  protected static String SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT;
  protected static String SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT;
  protected static String SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT;
  protected static String SELECT_ALL_BY_USER_STATEMENT;
  protected static String SELECT_ALL_BY_FLAGS_STATEMENT;
  protected static String SET_DESCRIPTION_STATEMENT;
  protected static String SET_HOST_FLAGS_STATEMENT;
  protected static String UNSET_HOST_FLAGS_STATEMENT;
  protected static String SELECT_COUNT_HOSTS_BY_TYPE;
  protected static String SELECT_COUNT_HOSTS_BY_VOLUME;
  protected static String SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE;
  protected static String SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS;
  protected static String LOAD_USAGE_AND_QUOTA_STATEMENT;
  protected static String CHANGE_USAGE_STATEMENT;
  protected static String SET_PUBLIC_KEY_STATEMENT;
  protected static String SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT;
  protected static String SYNC_DISK_USAGE_WITH_SETS_STATEMENT;
  protected static String UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT;
  protected static String CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT;
  private static String UNSET_ALL_DELETED_FLAGS_STATMENT;
  protected static String OPTIMIZED_FILTER_SELECT_STATEMENT;
  protected static String OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT;
  /**
   * Decoded fragments addressed by fixed index throughout this class: text passed to OMException
   * and the logger, and pieces spliced into SQL. Inserting or removing an entry in the initializer
   * shifts every index below it and silently changes both messages and SQL.
   */
  private static final String[] stringTable;

  static {
    // encoded message and SQL fragments, decoded once at class load
    stringTable = new String[] {
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
      decodeChars(prepareChars(""))
    };

    // Each column name is decoded after stringTable, through the same prepareChars then
    // decodeChars pair.
    TABLE_NAME = decodeChars(prepareChars(""));
    HOST_ID_MOST_COL = decodeChars(prepareChars(""));
    HOST_ID_LEAST_COL = decodeChars(prepareChars(""));
    VOLUME_ID_MOST_COL = decodeChars(prepareChars(""));
    VOLUME_ID_LEAST_COL = decodeChars(prepareChars(""));
    HOST_NAME_COL = decodeChars(prepareChars(""));
    LAST_SET_ID_COL = decodeChars(prepareChars(""));
    HOST_TYPE_COL = decodeChars(prepareChars(""));
    QUOTA_COL = decodeChars(prepareChars(""));
    DISK_USAGE_COL = decodeChars(prepareChars(""));
    MODULUS_COL = decodeChars(prepareChars(""));
    PUBLIC_EXPONENT_COL = decodeChars(prepareChars(""));
    FLAGS_COL = decodeChars(prepareChars(""));
    LAST_BACKUP_TASK_FINISH_TIME_COL = decodeChars(prepareChars(""));
    LAST_BACKUP_TASK_FINISH_STATE_COL = decodeChars(prepareChars(""));
    LAST_BACKUP_TASK_TASK_RUN_ID_COL = decodeChars(prepareChars(""));
    DESCRIPTION_COL = decodeChars(prepareChars(""));
    REMOTE_PORT_COL = decodeChars(prepareChars(""));
    TIMEOUT_COL = decodeChars(prepareChars(""));

    // These must come after the column names above because they concatenate TABLE_NAME with each
    // of them; run earlier, they would contain "null".
    HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
    HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
    VOLUME_ID_MOST = TABLE_NAME + "" + VOLUME_ID_MOST_COL;
    VOLUME_ID_LEAST = TABLE_NAME + "" + VOLUME_ID_LEAST_COL;
    HOST_NAME = TABLE_NAME + "" + HOST_NAME_COL;
    LAST_SET_ID = TABLE_NAME + "" + LAST_SET_ID_COL;
    HOST_TYPE = TABLE_NAME + "" + HOST_TYPE_COL;
    QUOTA = TABLE_NAME + "" + QUOTA_COL;
    DISK_USAGE = TABLE_NAME + "" + DISK_USAGE_COL;
    MODULUS = TABLE_NAME + "" + MODULUS_COL;
    PUBLIC_EXPONENT = TABLE_NAME + "" + PUBLIC_EXPONENT_COL;
    FLAGS = TABLE_NAME + "" + FLAGS_COL;
    LAST_BACKUP_TASK_FINISH_TIME = TABLE_NAME + "" + LAST_BACKUP_TASK_FINISH_TIME_COL;
    LAST_BACKUP_TASK_FINISH_STATE = TABLE_NAME + "" + LAST_BACKUP_TASK_FINISH_STATE_COL;
    LAST_BACKUP_TASK_TASK_RUN_ID = TABLE_NAME + "" + LAST_BACKUP_TASK_TASK_RUN_ID_COL;
    DESCRIPTION = TABLE_NAME + "" + DESCRIPTION_COL;
    REMOTE_PORT = TABLE_NAME + "" + REMOTE_PORT_COL;
    TIMEOUT = TABLE_NAME + "" + TIMEOUT_COL;
    // Must equal the number of entries setup() writes into COLUMNS, indices 0 to 15.
    numColumns = 16;
    COLUMNS = null;
    WHERE_CLAUSE = null;
    DELETE_PK_WHERE_CLAUSE = null;
    SELECT_PK_WHERE_CLAUSE = null;
    SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;
    INSERT_STATEMENT = null;
    UPDATE_STATEMENT = null;
    DELETE_STATEMENT = null;
    SELECT_STATEMENT = null;
    SELECT_PK_STATEMENT = null;
    SELECT_PK_INCLUDE_DELETED_STATEMENT = null;
    SELECT_HOST_NAME_STATEMENT = null;
    SELECT_DESCRIPTION_STATEMENT = null;
    SELECT_BY_VOLUME_STATEMENT = null;
    SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT = null;
    SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT = null;
    SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT = null;
    SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = null;
    SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT = null;
    SELECT_ALL_BY_USER_STATEMENT = null;
    SELECT_ALL_BY_FLAGS_STATEMENT = null;
    SET_DESCRIPTION_STATEMENT = null;
    SET_HOST_FLAGS_STATEMENT = null;
    UNSET_HOST_FLAGS_STATEMENT = null;
    SELECT_COUNT_HOSTS_BY_TYPE = null;
    SELECT_COUNT_HOSTS_BY_VOLUME = null;
    SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE = null;
    SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS = null;
    LOAD_USAGE_AND_QUOTA_STATEMENT = null;
    CHANGE_USAGE_STATEMENT = null;
    SET_PUBLIC_KEY_STATEMENT = null;
    SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT = null;
    SYNC_DISK_USAGE_WITH_SETS_STATEMENT = null;
    UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT = null;
    CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT = null;
    OPTIMIZED_FILTER_SELECT_STATEMENT = "";
    OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT = "";
    // Runs last, so every column and combined name that setup() reads is already assigned.
    setup();
  }

  /**
   * Creates a Host carrying hostID and fills it from the prepared statement. The statement must
   * already be prepared, with the host ID halves as its first two parameters.
   */
  private static Host doGetByPKPS(UUID hostID, PreparedStatement ps)
    throws OMException, OMNotFoundException
  {
    Host host = new Host(hostID);
    doGetByPKPS(host, ps);

    return host;
  }

  /**
   * Shared by the static and instance primary-key lookups. It binds the object's own ID, lets
   * _doSelect fill that same object from the result, and returns it. SQLExceptions are wrapped in
   * OMException, while OMNotFoundException is declared and passes through to the caller.
   */
  private static BaseHost doGetByPKPS(BaseHost objArg, PreparedStatement ps)
    throws OMException, OMNotFoundException
  {
    // Checked before binding, so a missing ID surfaces as an OMException with a message and not as
    // a NullPointerException from getMostSignificantBits.
    if (objArg.getHostID() == null) {
      throw new OMException(stringTable[20]);
    }
    if (logger.isDebugEnabled()) {
      logger.debug(stringTable[19] + objArg.getHostID().toString());
    }
    try
    {
      // Most significant half first. Every statement handed in here (SELECT_PK_STATEMENT and
      // SELECT_PK_INCLUDE_DELETED_STATEMENT) must take the ID in this order as parameters 1 and 2.
      ps.setLong(1, objArg.getHostID().getMostSignificantBits());
      ps.setLong(2, objArg.getHostID().getLeastSignificantBits());
      _doSelect(objArg, ps);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[21], e);
    }
    return objArg;
  }

  /**
   * Builds all statement strings from the decoded fragments. Order matters: clauses come before
   * the statements that embed them, and SELECT_STATEMENT comes before every query that starts with
   * it.
   */
  protected static void setup()
  {
    // Instance handed to initUpdateStatement and initSelectPKStatement, which take a peer rather
    // than reading only statics.
    HostPeer hpi = new HostPeer();

    // COLUMNS[i] names the column bound as parameter i+1 by obj2Statement. For example, COLUMNS[9]
    // is FLAGS and obj2Statement binds getFlags() at position 10. Reordering either side breaks
    // the correspondence.
    COLUMNS = new String[numColumns];
    COLUMNS[0] = VOLUME_ID_MOST;
    COLUMNS[1] = VOLUME_ID_LEAST;
    COLUMNS[2] = HOST_NAME;
    COLUMNS[3] = LAST_SET_ID;
    COLUMNS[4] = HOST_TYPE;
    COLUMNS[5] = QUOTA;
    COLUMNS[6] = DISK_USAGE;
    COLUMNS[7] = MODULUS;
    COLUMNS[8] = PUBLIC_EXPONENT;
    COLUMNS[9] = FLAGS;
    COLUMNS[10] = LAST_BACKUP_TASK_FINISH_TIME;
    COLUMNS[11] = LAST_BACKUP_TASK_FINISH_STATE;
    COLUMNS[12] = LAST_BACKUP_TASK_TASK_RUN_ID;
    COLUMNS[13] = DESCRIPTION;
    COLUMNS[14] = REMOTE_PORT;
    COLUMNS[15] = TIMEOUT;

    // The clauses are built first because UPDATE, DELETE and the primary-key selects embed them.
    WHERE_CLAUSE = initWhereClause();
    SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
    UPDATE_STATEMENT = initUpdateStatement(hpi);
    SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = initSelectPKIncludeDeletedWhereClause();
    DELETE_PK_WHERE_CLAUSE = initDeletePKWhereClause();

    // Its only parameters come from DELETE_PK_WHERE_CLAUSE, which is host ID most then least,
    // matching psSetPK.
    DELETE_STATEMENT = stringTable[61] + TABLE_NAME + " " + DELETE_PK_WHERE_CLAUSE;

    // Base of most queries. It names both the host table and the volume table, because rs2Obj
    // passes each row to the volume peer and so needs the volume columns present.
    SELECT_STATEMENT = stringTable[82] + TABLE_NAME + stringTable[34] + VolumePeer.TABLE_NAME;

    // Column order here is exactly obj2Statement's parameter order 1 to 18: the sixteen COLUMNS
    // entries, then HOST_ID_MOST and HOST_ID_LEAST last. Changing one without the other writes
    // values into the wrong columns.
    INSERT_STATEMENT = stringTable[64] + TABLE_NAME + stringTable[58] + VOLUME_ID_MOST + stringTable[34] + VOLUME_ID_LEAST + stringTable[34] + HOST_NAME + stringTable[34] + LAST_SET_ID + stringTable[34] + HOST_TYPE + stringTable[34] + QUOTA + stringTable[34] + DISK_USAGE + stringTable[34] + MODULUS + stringTable[34] + PUBLIC_EXPONENT + stringTable[34] + FLAGS + stringTable[34] + LAST_BACKUP_TASK_FINISH_TIME + stringTable[34] + LAST_BACKUP_TASK_FINISH_STATE + stringTable[34] + LAST_BACKUP_TASK_TASK_RUN_ID + stringTable[34] + DESCRIPTION + stringTable[34] + REMOTE_PORT + stringTable[34] + TIMEOUT + stringTable[34] + HOST_ID_MOST + stringTable[34] + HOST_ID_LEAST + " " + stringTable[78];

    SELECT_PK_STATEMENT = initSelectPKStatement(hpi);

    // Differs from the ordinary primary-key select only in its where clause, which lacks the FLAGS
    // term with value 8 that SELECT_PK_WHERE_CLAUSE carries.
    SELECT_PK_INCLUDE_DELETED_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;

    // One string parameter (the description, bound by doGetByDescription), plus equality
    // conditions joining the volume ID halves, ordered by DESCRIPTION.
    SELECT_DESCRIPTION_STATEMENT = SELECT_STATEMENT + stringTable[40] + stringTable[70] + DESCRIPTION + stringTable[86] + VolumePeer.VOLUME_ID_MOST + stringTable[13] + VOLUME_ID_MOST + stringTable[12] + VolumePeer.VOLUME_ID_LEAST + stringTable[13] + VOLUME_ID_LEAST + stringTable[52] + DESCRIPTION + "";

    // Same shape as the description lookup, with HOST_NAME as the single string parameter and the
    // sort key.
    SELECT_HOST_NAME_STATEMENT = SELECT_STATEMENT + stringTable[67] + stringTable[70] + HOST_NAME + stringTable[86] + VolumePeer.VOLUME_ID_MOST + stringTable[13] + VOLUME_ID_MOST + stringTable[12] + VolumePeer.VOLUME_ID_LEAST + stringTable[13] + VOLUME_ID_LEAST + stringTable[52] + HOST_NAME + "";

    // Combines the FLAGS term with literal 8 (the bit doSetHostIsDeleted writes), the volume ID as
    // parameters 1 and 2, and the volume join, and orders by VolumePeer.VOLUME_NAME.
    SELECT_BY_VOLUME_STATEMENT = SELECT_STATEMENT + " " + stringTable[8] + stringTable[35] + FLAGS + stringTable[34] + 8 + stringTable[63] + VOLUME_ID_MOST + stringTable[7] + VOLUME_ID_LEAST + stringTable[7] + VolumePeer.VOLUME_ID_MOST + stringTable[13] + VOLUME_ID_MOST + stringTable[12] + VolumePeer.VOLUME_ID_LEAST + stringTable[13] + VOLUME_ID_LEAST + stringTable[52] + VolumePeer.VOLUME_NAME + "";

    // Parameters: modulus bytes, then public exponent. Same FLAGS term with 8, and the same volume
    // join.
    SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT = SELECT_STATEMENT + " " + stringTable[8] + stringTable[35] + FLAGS + stringTable[34] + 8 + stringTable[63] + MODULUS + stringTable[7] + PUBLIC_EXPONENT + stringTable[7] + VolumePeer.VOLUME_ID_MOST + stringTable[13] + VOLUME_ID_MOST + stringTable[12] + VolumePeer.VOLUME_ID_LEAST + stringTable[13] + VOLUME_ID_LEAST + stringTable[52] + MODULUS + "";

    // Three parameters: host name, then the ID halves of the host to leave out.
    // doGetByHostNameExcludeHost binds them in that order.
    SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT = SELECT_STATEMENT + " " + stringTable[40] + HOST_NAME + stringTable[56] + HOST_ID_MOST + stringTable[81] + HOST_ID_LEAST + stringTable[51] + VolumePeer.VOLUME_ID_MOST + stringTable[13] + VOLUME_ID_MOST + stringTable[12] + VolumePeer.VOLUME_ID_LEAST + stringTable[13] + VOLUME_ID_LEAST + stringTable[52] + MODULUS + "";

    // Description counterpart of the statement above, with the same three-parameter order.
    SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT = SELECT_STATEMENT + " " + stringTable[40] + DESCRIPTION + stringTable[56] + HOST_ID_MOST + stringTable[81] + HOST_ID_LEAST + stringTable[51] + VolumePeer.VOLUME_ID_MOST + stringTable[13] + VOLUME_ID_MOST + stringTable[12] + VolumePeer.VOLUME_ID_LEAST + stringTable[13] + VOLUME_ID_LEAST + stringTable[52] + MODULUS + "";

    // No parameters: the FLAGS term with 8, the volume join, and ordering by HOST_NAME. Its
    // description-ordered twin below differs only in the sort column.
    SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = SELECT_STATEMENT + " " + stringTable[8] + stringTable[35] + FLAGS + stringTable[34] + 8 + stringTable[63] + VolumePeer.VOLUME_ID_MOST + stringTable[13] + VOLUME_ID_MOST + stringTable[12] + VolumePeer.VOLUME_ID_LEAST + stringTable[13] + VOLUME_ID_LEAST + stringTable[52] + HOST_NAME + "";

    SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT = SELECT_STATEMENT + " " + stringTable[8] + stringTable[35] + FLAGS + stringTable[34] + 8 + stringTable[63] + VolumePeer.VOLUME_ID_MOST + stringTable[13] + VOLUME_ID_MOST + stringTable[12] + VolumePeer.VOLUME_ID_LEAST + stringTable[13] + VOLUME_ID_LEAST + stringTable[52] + DESCRIPTION + "";

    // Joins the permission table to hosts and volumes. The user ID halves are parameters 1 and 2,
    // and the permission row's host ID must equal the host's ID.
    StringBuffer sbuf = new StringBuffer(SELECT_STATEMENT);
    sbuf.append(stringTable[66]);
    sbuf.append(UserHostPermissionsPeer.TABLE_NAME);
    sbuf.append(" ");
    sbuf.append(stringTable[8]);
    sbuf.append(UserHostPermissionsPeer.USER_ID_MOST);
    sbuf.append(stringTable[7]);
    sbuf.append(UserHostPermissionsPeer.USER_ID_LEAST);
    sbuf.append(stringTable[7]);
    sbuf.append(UserHostPermissionsPeer.HOST_ID_MOST);
    sbuf.append(stringTable[13]);
    sbuf.append(HOST_ID_MOST);
    sbuf.append(stringTable[12]);
    sbuf.append(UserHostPermissionsPeer.HOST_ID_LEAST);
    sbuf.append(stringTable[13]);
    sbuf.append(HOST_ID_LEAST);
    sbuf.append(stringTable[12]);
    sbuf.append(VolumePeer.VOLUME_ID_MOST);
    sbuf.append(stringTable[13]);
    sbuf.append(VOLUME_ID_MOST);
    sbuf.append(stringTable[12]);
    sbuf.append(VolumePeer.VOLUME_ID_LEAST);
    sbuf.append(stringTable[13]);
    sbuf.append(VOLUME_ID_LEAST);
    sbuf.append(stringTable[12]);
    // The FLAGS term with value 8 is appended as the last condition, just before ordering by
    // HOST_NAME.
    sbuf.append(stringTable[35] + FLAGS + stringTable[34] + 8 + stringTable[53]);

    sbuf.append(stringTable[52] + HOST_NAME + "");
    SELECT_ALL_BY_USER_STATEMENT = sbuf.toString();

    // Takes two int parameters, both inside the FLAGS expression, plus the volume join.
    // doGetByFlags and doGetByNotFlags share it and differ only in the second value.
    StringBuffer flagsStatement = new StringBuffer(SELECT_STATEMENT);
    flagsStatement.append(" ");
    flagsStatement.append(stringTable[8]);
    flagsStatement.append(stringTable[62] + FLAGS + stringTable[46]);
    flagsStatement.append(stringTable[71]);
    flagsStatement.append(stringTable[12]);
    flagsStatement.append(VolumePeer.VOLUME_ID_MOST);
    flagsStatement.append(stringTable[13]);
    flagsStatement.append(VOLUME_ID_MOST);
    flagsStatement.append(stringTable[12]);
    flagsStatement.append(VolumePeer.VOLUME_ID_LEAST);
    flagsStatement.append(stringTable[13]);
    flagsStatement.append(VOLUME_ID_LEAST);
    flagsStatement.append(stringTable[44]);

    SELECT_ALL_BY_FLAGS_STATEMENT = flagsStatement.toString();

    // Count query with four parameters: the same two flag values as SELECT_ALL_BY_FLAGS_STATEMENT,
    // then the volume ID halves, bound in that order by doCountHostsByVolumeAndFlags.
    StringBuffer flagsCountStatement = new StringBuffer(stringTable[74]);
    flagsCountStatement.append(HOST_NAME);
    flagsCountStatement.append(stringTable[44]);
    flagsCountStatement.append(stringTable[48]);
    flagsCountStatement.append(TABLE_NAME);
    flagsCountStatement.append(" ");
    flagsCountStatement.append(stringTable[8]);
    flagsCountStatement.append(stringTable[62] + FLAGS + stringTable[46]);
    flagsCountStatement.append(stringTable[71]);
    flagsCountStatement.append(stringTable[12]);
    flagsCountStatement.append(VOLUME_ID_MOST);
    flagsCountStatement.append(stringTable[71]);
    flagsCountStatement.append(stringTable[12]);
    flagsCountStatement.append(VOLUME_ID_LEAST);
    flagsCountStatement.append(stringTable[71]);
    flagsCountStatement.append(stringTable[44]);
    SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS = flagsCountStatement.toString();

    // Sets the bare DESCRIPTION_COL from parameter 1 for the row whose ID is parameters 2 and 3.
    StringBuffer sbuf7 = new StringBuffer(stringTable[50]);
    sbuf7.append(TABLE_NAME);
    sbuf7.append(stringTable[57]);
    sbuf7.append(DESCRIPTION_COL);
    sbuf7.append(stringTable[71]);
    sbuf7.append(stringTable[67]);
    sbuf7.append(HOST_ID_MOST);
    sbuf7.append(stringTable[7]);
    sbuf7.append(HOST_ID_LEAST);
    sbuf7.append(stringTable[60]);
    SET_DESCRIPTION_STATEMENT = sbuf7.toString();

    // The new FLAGS_COL is computed in SQL from the column's current value and parameter 1, not
    // overwritten with a value read in Java. Parameters 2 and 3 are the host ID.
    StringBuffer setHostFlagsStatement = new StringBuffer(stringTable[50]);
    setHostFlagsStatement.append(TABLE_NAME);
    setHostFlagsStatement.append(stringTable[57]);
    setHostFlagsStatement.append(FLAGS_COL);
    setHostFlagsStatement.append(stringTable[65] + FLAGS_COL + stringTable[46]);
    setHostFlagsStatement.append(stringTable[67]);
    setHostFlagsStatement.append(HOST_ID_MOST);
    setHostFlagsStatement.append(stringTable[7]);
    setHostFlagsStatement.append(HOST_ID_LEAST);
    setHostFlagsStatement.append(stringTable[60]);
    SET_HOST_FLAGS_STATEMENT = setHostFlagsStatement.toString();

    // Same layout as the set statement, but FLAGS_COL is wrapped in different fragments (indices
    // 55 and 54) to produce the cleared value.
    StringBuffer unsetHostFlagsStatement = new StringBuffer(stringTable[50]);
    unsetHostFlagsStatement.append(TABLE_NAME);
    unsetHostFlagsStatement.append(stringTable[57]);
    unsetHostFlagsStatement.append(FLAGS_COL);
    unsetHostFlagsStatement.append(stringTable[55] + FLAGS_COL + stringTable[54]);
    unsetHostFlagsStatement.append(stringTable[67]);
    unsetHostFlagsStatement.append(HOST_ID_MOST);
    unsetHostFlagsStatement.append(stringTable[7]);
    unsetHostFlagsStatement.append(HOST_ID_LEAST);
    unsetHostFlagsStatement.append(stringTable[60]);
    UNSET_HOST_FLAGS_STATEMENT = unsetHostFlagsStatement.toString();

    // Counts over HOST_NAME with HOST_TYPE as the single int parameter.
    StringBuffer typeStatement = new StringBuffer(stringTable[74]);
    typeStatement.append(HOST_NAME);
    typeStatement.append(stringTable[44]);
    typeStatement.append(stringTable[48]);
    typeStatement.append(TABLE_NAME);
    typeStatement.append(stringTable[40]);
    typeStatement.append(HOST_TYPE);
    typeStatement.append(stringTable[76]);
    SELECT_COUNT_HOSTS_BY_TYPE = typeStatement.toString();

    // Counts hosts whose volume ID halves equal parameters 1 and 2.
    StringBuffer volumeStatement = new StringBuffer(stringTable[74]);
    volumeStatement.append(HOST_NAME);
    volumeStatement.append(stringTable[44]);
    volumeStatement.append(stringTable[48]);
    volumeStatement.append(TABLE_NAME);
    volumeStatement.append(stringTable[40]);
    volumeStatement.append(VOLUME_ID_MOST);
    volumeStatement.append(stringTable[7]);
    volumeStatement.append(VOLUME_ID_LEAST);
    volumeStatement.append(stringTable[6]);
    volumeStatement.append("");
    SELECT_COUNT_HOSTS_BY_VOLUME = volumeStatement.toString();

    // Adds HOST_TYPE as parameter 3 after the volume ID halves.
    StringBuffer volumeTypeStatement = new StringBuffer(stringTable[74]);
    volumeTypeStatement.append(HOST_NAME);
    volumeTypeStatement.append(stringTable[44]);
    volumeTypeStatement.append(stringTable[48]);
    volumeTypeStatement.append(TABLE_NAME);
    volumeTypeStatement.append(stringTable[40]);
    volumeTypeStatement.append(VOLUME_ID_MOST);
    volumeTypeStatement.append(stringTable[7]);
    volumeTypeStatement.append(VOLUME_ID_LEAST);
    volumeTypeStatement.append(stringTable[6]);
    volumeTypeStatement.append(stringTable[12]);
    volumeTypeStatement.append(HOST_TYPE);
    volumeTypeStatement.append(stringTable[6]);
    volumeTypeStatement.append("");
    SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE = volumeTypeStatement.toString();

    // Selects only the bare usage and quota columns for one host ID. doLoadUsageAndQuota reads
    // them back by exactly these names.
    StringBuffer loadUsageAndQuotaStatement = new StringBuffer(stringTable[69]);
    loadUsageAndQuotaStatement.append(DISK_USAGE_COL);
    loadUsageAndQuotaStatement.append(stringTable[34]);
    loadUsageAndQuotaStatement.append(QUOTA_COL);
    loadUsageAndQuotaStatement.append(stringTable[59]);
    loadUsageAndQuotaStatement.append(TABLE_NAME);
    loadUsageAndQuotaStatement.append(stringTable[40]);
    loadUsageAndQuotaStatement.append(HOST_ID_MOST);
    loadUsageAndQuotaStatement.append(stringTable[7]);
    loadUsageAndQuotaStatement.append(HOST_ID_LEAST);
    loadUsageAndQuotaStatement.append(stringTable[60]);
    LOAD_USAGE_AND_QUOTA_STATEMENT = loadUsageAndQuotaStatement.toString();

    // DISK_USAGE_COL appears on both sides, so the new usage is derived in the database from the
    // stored value and parameter 1, the change. Parameters 2 and 3 are the host ID.
    StringBuffer changeUsageStatement = new StringBuffer(stringTable[50]);
    changeUsageStatement.append(TABLE_NAME);
    changeUsageStatement.append(stringTable[57]);
    changeUsageStatement.append(DISK_USAGE_COL);
    changeUsageStatement.append(stringTable[13]);
    changeUsageStatement.append(DISK_USAGE_COL);
    changeUsageStatement.append(stringTable[47]);
    changeUsageStatement.append(stringTable[67]);
    changeUsageStatement.append(HOST_ID_MOST);
    changeUsageStatement.append(stringTable[7]);
    changeUsageStatement.append(HOST_ID_LEAST);
    changeUsageStatement.append(stringTable[60]);
    CHANGE_USAGE_STATEMENT = changeUsageStatement.toString();

    // Four parameters: modulus bytes, exponent, host ID halves. The same update also rewrites
    // FLAGS_COL from its current value using the literal 4, the value getAllHostInitNotDoneHosts
    // queries on.
    StringBuffer updatePublicKeyStatement = new StringBuffer(stringTable[50]);
    updatePublicKeyStatement.append(TABLE_NAME);
    updatePublicKeyStatement.append(stringTable[57]);
    updatePublicKeyStatement.append(MODULUS_COL);
    updatePublicKeyStatement.append(stringTable[77]);
    updatePublicKeyStatement.append(PUBLIC_EXPONENT_COL);
    updatePublicKeyStatement.append(stringTable[77]);
    updatePublicKeyStatement.append(FLAGS_COL);
    updatePublicKeyStatement.append(stringTable[65] + FLAGS_COL + stringTable[34] + 4 + stringTable[73]);
    updatePublicKeyStatement.append(stringTable[67]);
    updatePublicKeyStatement.append(HOST_ID_MOST);
    updatePublicKeyStatement.append(stringTable[7]);
    updatePublicKeyStatement.append(HOST_ID_LEAST);
    updatePublicKeyStatement.append(stringTable[60]);
    SET_PUBLIC_KEY_STATEMENT = updatePublicKeyStatement.toString();

    // Disk usage is rebuilt from SetPeer.DISK_USAGE_COL through sub-selects on the set table keyed
    // by the set's host ID. The first sub-select takes parameters 1 and 2.
    StringBuffer syncDiskUsageWithSetsStatement = new StringBuffer(stringTable[50]);
    syncDiskUsageWithSetsStatement.append(TABLE_NAME);
    syncDiskUsageWithSetsStatement.append(stringTable[57]);
    syncDiskUsageWithSetsStatement.append(DISK_USAGE_COL);
    syncDiskUsageWithSetsStatement.append(stringTable[13]);
    syncDiskUsageWithSetsStatement.append(stringTable[72]);
    syncDiskUsageWithSetsStatement.append(SetPeer.DISK_USAGE_COL);
    syncDiskUsageWithSetsStatement.append(stringTable[49]);
    syncDiskUsageWithSetsStatement.append(SetPeer.TABLE_NAME);
    syncDiskUsageWithSetsStatement.append(stringTable[67]);
    syncDiskUsageWithSetsStatement.append(SetPeer.HOST_ID_MOST);
    syncDiskUsageWithSetsStatement.append(stringTable[7]);
    syncDiskUsageWithSetsStatement.append(SetPeer.HOST_ID_LEAST);
    syncDiskUsageWithSetsStatement.append(stringTable[60]);
    syncDiskUsageWithSetsStatement.append("");

    // The outer condition on the host's own ID takes parameters 3 and 4, followed by a second
    // set-table sub-select using parameters 5 and 6.
    syncDiskUsageWithSetsStatement.append(stringTable[67]);
    syncDiskUsageWithSetsStatement.append(HOST_ID_MOST);
    syncDiskUsageWithSetsStatement.append(stringTable[7]);
    syncDiskUsageWithSetsStatement.append(HOST_ID_LEAST);
    syncDiskUsageWithSetsStatement.append(stringTable[7]);
    syncDiskUsageWithSetsStatement.append(stringTable[72]);
    syncDiskUsageWithSetsStatement.append(SetPeer.DISK_USAGE_COL);
    syncDiskUsageWithSetsStatement.append(stringTable[49]);
    syncDiskUsageWithSetsStatement.append(SetPeer.TABLE_NAME);
    syncDiskUsageWithSetsStatement.append(stringTable[67]);
    syncDiskUsageWithSetsStatement.append(SetPeer.HOST_ID_MOST);
    syncDiskUsageWithSetsStatement.append(stringTable[7]);
    syncDiskUsageWithSetsStatement.append(SetPeer.HOST_ID_LEAST);
    syncDiskUsageWithSetsStatement.append(stringTable[60]);

    syncDiskUsageWithSetsStatement.append(stringTable[68]);

    SYNC_DISK_USAGE_WITH_SETS_STATEMENT = syncDiskUsageWithSetsStatement.toString();

    // Five parameters in order: finish time, finish state, task run ID, then host ID most and
    // least.
    UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT = stringTable[50] + TABLE_NAME + stringTable[57] + LAST_BACKUP_TASK_FINISH_TIME_COL + stringTable[77] + LAST_BACKUP_TASK_FINISH_STATE_COL + stringTable[79] + LAST_BACKUP_TASK_TASK_RUN_ID_COL + stringTable[71] + stringTable[83] + HOST_ID_MOST + stringTable[7] + HOST_ID_LEAST + stringTable[6];

    // Takes no parameters. It copies HOST_NAME_COL into DESCRIPTION_COL for the rows chosen by a
    // condition on DESCRIPTION_COL.
    SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT = stringTable[50] + TABLE_NAME + stringTable[57] + DESCRIPTION_COL + stringTable[13] + HOST_NAME_COL + stringTable[83] + DESCRIPTION_COL + stringTable[85];

    // No parameters. It rewrites FLAGS_COL using the literal 32 and sets HOST_TYPE_COL to 0, for
    // rows chosen by a condition on HOST_TYPE.
    StringBuffer convertLinuxHostTypesStatement = new StringBuffer(stringTable[50]);
    convertLinuxHostTypesStatement.append(TABLE_NAME);
    convertLinuxHostTypesStatement.append(stringTable[57]);
    convertLinuxHostTypesStatement.append(FLAGS_COL);
    convertLinuxHostTypesStatement.append(stringTable[65] + FLAGS_COL + stringTable[34] + 32 + stringTable[73]);
    convertLinuxHostTypesStatement.append(stringTable[34]);
    convertLinuxHostTypesStatement.append(HOST_TYPE_COL);
    convertLinuxHostTypesStatement.append(stringTable[13]);
    convertLinuxHostTypesStatement.append(0);
    convertLinuxHostTypesStatement.append(stringTable[67]);
    convertLinuxHostTypesStatement.append(HOST_TYPE);
    convertLinuxHostTypesStatement.append(stringTable[80]);
    CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT = convertLinuxHostTypesStatement.toString();

    // No parameters. It rewrites FLAGS_COL using the literal 8, the same value doSetHostIsDeleted
    // passes as its flag.
    StringBuffer unsetAllDeletedFlagsStatement = new StringBuffer(stringTable[50]);
    unsetAllDeletedFlagsStatement.append(TABLE_NAME);
    unsetAllDeletedFlagsStatement.append(stringTable[57]);
    unsetAllDeletedFlagsStatement.append(FLAGS_COL);
    unsetAllDeletedFlagsStatement.append(stringTable[55] + FLAGS_COL + stringTable[75] + 8 + stringTable[84]);
    UNSET_ALL_DELETED_FLAGS_STATMENT = unsetAllDeletedFlagsStatement.toString();

    // Selects only the host ID columns from the host table. doGetByHostsFilter appends its
    // conditions and ordering to this and loads each full host separately.
    StringBuffer optimizedFilterSelect = new StringBuffer(stringTable[69]);
    optimizedFilterSelect.append(HOST_ID_MOST).append("").append(HOST_ID_LEAST);
    optimizedFilterSelect.append(stringTable[59]).append(TABLE_NAME);
    OPTIMIZED_FILTER_SELECT_STATEMENT = optimizedFilterSelect.toString();

    // Also selects VolumePeer.VOLUME_NAME and names the volume table, for filters that order by
    // column 4.
    StringBuffer optimizedFilterSelectWithVolumeName = new StringBuffer(stringTable[69]);
    optimizedFilterSelectWithVolumeName.append(HOST_ID_MOST).append("").append(HOST_ID_LEAST);
    optimizedFilterSelectWithVolumeName.append("").append(VolumePeer.VOLUME_NAME);
    optimizedFilterSelectWithVolumeName.append(stringTable[59]).append(TABLE_NAME).append("").append(VolumePeer.TABLE_NAME);
    OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT = optimizedFilterSelectWithVolumeName.toString();
  }

  /**
   * Where clause for SELECT_PK_STATEMENT. It holds the FLAGS term with value 8, then the host ID
   * as parameters 1 and 2, then the volume join.
   */
  protected static String initSelectPKWhereClause()
  {
    StringBuffer sbuf = new StringBuffer(stringTable[8]);
    sbuf.append(stringTable[35] + FLAGS + stringTable[34] + 8 + stringTable[33]);
    sbuf.append(stringTable[12]);
    sbuf.append(HOST_ID_MOST);
    sbuf.append(stringTable[7]);
    sbuf.append(HOST_ID_LEAST);
    sbuf.append(stringTable[7]);
    sbuf.append(VolumePeer.VOLUME_ID_MOST);
    sbuf.append(stringTable[13]);
    sbuf.append(VOLUME_ID_MOST);
    sbuf.append(stringTable[12]);
    sbuf.append(VolumePeer.VOLUME_ID_LEAST);
    sbuf.append(stringTable[13]);
    sbuf.append(VOLUME_ID_LEAST);
    sbuf.append("");
    return sbuf.toString();
  }
  /**
   * Host ID as parameters 1 and 2, followed by the FLAGS term with value 8. The base class
   * receives it through getWHERE_CLAUSE.
   */
  protected static String initWhereClause() {
    StringBuffer sbuf = new StringBuffer(stringTable[8]);
    sbuf.append(HOST_ID_MOST);
    sbuf.append(stringTable[7]);
    sbuf.append(HOST_ID_LEAST);
    sbuf.append(stringTable[6]);
    sbuf.append(stringTable[12]);
    sbuf.append(stringTable[35] + FLAGS + stringTable[34] + 8 + stringTable[33]);
    sbuf.append("");
    return sbuf.toString();
  }
  /**
   * Only the host ID halves, with no flag or volume conditions, so a delete matches the row
   * whatever its flags.
   */
  protected static String initDeletePKWhereClause() {
    StringBuffer sbuf = new StringBuffer(stringTable[8]);
    sbuf.append(HOST_ID_MOST);
    sbuf.append(stringTable[7]);
    sbuf.append(HOST_ID_LEAST);
    sbuf.append(stringTable[6]);
    sbuf.append("");
    return sbuf.toString();
  }
  /**
   * The primary-key clause without the FLAGS term, so a row matches by ID and volume join alone.
   */
  protected static String initSelectPKIncludeDeletedWhereClause() {
    StringBuffer sbuf = new StringBuffer(stringTable[8]);
    sbuf.append(HOST_ID_MOST);
    sbuf.append(stringTable[7]);
    sbuf.append(HOST_ID_LEAST);
    sbuf.append(stringTable[7]);
    sbuf.append(VolumePeer.VOLUME_ID_MOST);
    sbuf.append(stringTable[13]);
    sbuf.append(VOLUME_ID_MOST);
    sbuf.append(stringTable[12]);
    sbuf.append(VolumePeer.VOLUME_ID_LEAST);
    sbuf.append(stringTable[13]);
    sbuf.append(VOLUME_ID_LEAST);
    sbuf.append("");
    return sbuf.toString();
  }

  /**
   * Supplies the empty object that the base class fills. rs2Obj later overwrites the random UUID
   * with the row's ID.
   */
  @Override
  protected BaseObject newObject() {
    return new Host(new UUID());
  }

  /**
   * Binds all 18 parameters of INSERT_STATEMENT, host ID last. Volume, volume ID, quota, modulus
   * and host ID must be non-null, since methods are called on each.
   */
  @Override
  protected void obj2Statement(BaseObject objArg, PreparedStatement ps) throws SQLException
  {
    BaseHost obj = (BaseHost)objArg;

    ps.setLong(1, obj.getVolume().getVolumeID().getMostSignificantBits());
    ps.setLong(2, obj.getVolume().getVolumeID().getLeastSignificantBits());

    ps.setString(3, obj.getHostName());
    ps.setLong(4, obj.getLastSetID());
    ps.setInt(5, obj.getHostType());
    ps.setLong(6, obj.getQuota().getQuota());
    ps.setLong(7, obj.getDiskUsage());
    // Stored as BigInteger two's-complement bytes, which rs2Obj turns back with new
    // BigInteger(bytes). For example, 255 becomes {0x00, 0xFF}, and the leading zero keeps it
    // positive on the way back.
    ps.setBytes(8, obj.getModulus().toByteArray());
    ps.setLong(9, obj.getPublicExponent());
    ps.setInt(10, obj.getFlags());

    if (obj.getLastBackupTaskFinishTime() != null)
      ps.setTimestamp(11, new Timestamp(obj.getLastBackupTaskFinishTime().getTime()));
    else {
      // 93 is java.sql.Types.TIMESTAMP, so a missing finish time is stored as a typed SQL NULL.
      ps.setNull(11, 93);
    }
    ps.setInt(12, obj.getLastBackupTaskFinishState());

    // -1 means no task run. It is stored as NULL of java.sql.Types.BIGINT (-5), and rs2Obj turns
    // NULL back into -1.
    if (obj.getLastBackupTaskTaskRunID() != -1L)
      ps.setLong(13, obj.getLastBackupTaskTaskRunID());
    else {
      ps.setNull(13, -5);
    }
    ps.setString(14, obj.getDescription());
    ps.setInt(15, obj.getRemotePort());
    ps.setInt(16, obj.getTimeout());
    // Host ID halves go last, matching INSERT_STATEMENT's column list.
    ps.setLong(17, obj.getHostID().getMostSignificantBits());
    ps.setLong(18, obj.getHostID().getLeastSignificantBits());
  }

  /**
   * Fills a BaseHost from the current row of a result set that must contain both host and volume
   * columns, as SELECT_STATEMENT provides.
   */
  @Override
  protected void rs2Obj(BaseObject objArg, ResultSet rs) throws OMException, SQLException
  {
    BaseHost obj = (BaseHost)objArg;
    // Placeholder volume, filled later from the same row by the volume peer.
    Volume v = new Volume(null);
    Quota q = new Quota();

    // Assigned directly to the field, since the ID comes only from the row.
    obj.hostID = new UUID(rs.getLong(HOST_ID_MOST_COL), rs.getLong(HOST_ID_LEAST_COL));
    obj.setVolume(v);
    obj.setHostName(rs.getString(HOST_NAME_COL));
    obj.setLastSetID(rs.getLong(LAST_SET_ID_COL));
    obj.setHostType(rs.getInt(HOST_TYPE_COL));
    obj.setDiskUsage(rs.getLong(DISK_USAGE_COL));
    obj.setModulus(new BigInteger(rs.getBytes(MODULUS_COL)));
    obj.setPublicExponent(rs.getLong(PUBLIC_EXPONENT_COL));
    obj.setFlags(rs.getInt(FLAGS_COL));
    q.setQuota(rs.getLong(QUOTA_COL));
    obj.setQuota(q);

    obj.setLastBackupTaskFinishTime(rs.getTimestamp(LAST_BACKUP_TASK_FINISH_TIME_COL));
    obj.setLastBackupTaskFinishState(rs.getInt(LAST_BACKUP_TASK_FINISH_STATE_COL));

    // wasNull reports on the most recent get, so this check must stay immediately after the getInt
    // it guards. A NULL finish state becomes -1.
    if (rs.wasNull()) {
      obj.setLastBackupTaskFinishState(-1);
    }

    obj.setLastBackupTaskTaskRunID(rs.getLong(LAST_BACKUP_TASK_TASK_RUN_ID_COL));

    // Likewise a NULL run ID becomes -1, the same marker obj2Statement writes back as NULL.
    if (rs.wasNull()) {
      obj.setLastBackupTaskTaskRunID(-1L);
    }

    obj.setDescription(rs.getString(DESCRIPTION_COL));
    obj.setRemotePort(rs.getInt(REMOTE_PORT_COL));
    obj.setTimeout(rs.getInt(TIMEOUT_COL));

    // The volume peer reads its own columns from this same row into v, which is why every host
    // select must include the volume table.
    v.getPeer().rs2Obj(v, rs);
    obj.setVolume(v);

    // Marks the object as matching the stored row, so the base class does not treat it as new.
    markObjectSaved(objArg);
  }

  /**
   * Binds the host ID halves as parameters 1 and 2, the order DELETE_PK_WHERE_CLAUSE expects.
   */
  @Override
  protected void psSetPK(BaseObject objArg, PreparedStatement ps) throws SQLException {
    BaseHost obj = (BaseHost)objArg;
    ps.setLong(1, obj.getHostID().getMostSignificantBits());
    ps.setLong(2, obj.getHostID().getLeastSignificantBits());
  }

  /**
   * These getters hand the base class this peer's static SQL and column list, so inherited
   * operations run against the host table's statements.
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

  /**
   * Inserts one host through INSERT_STATEMENT's binding. Failures are wrapped in OMException and
   * leave the object unmarked.
   */
  @Override
  protected void _doInsertPS(BaseObject objArg, PreparedStatement ps)
    throws OMException
  {
    BaseHost obj = (BaseHost)objArg;
    try {
      obj2Statement(obj, ps);
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new OMException(stringTable[89], e);
    }
    // Reached only when executeUpdate did not throw, so a failed insert never marks the object
    // saved.
    markObjectSaved(objArg);
  }

  /**
   * Borrows an embedded connection, delegates, and closes it in finally. Reads do not commit.
   */
  public static Host doGetByPK(UUID hostID)
    throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByPK(hostID, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Closes the prepared statement in finally, even when doGetByPKPS throws not-found. The caller
   * keeps ownership of conn.
   */
  public static Host doGetByPK(UUID hostID, Connection conn)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = prepareSelectStatement(conn, SELECT_PK_STATEMENT);

      return doGetByPKPS(hostID, ps);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[26], e);
    } finally {
      closePreparedStmt(ps);
    }
  }
  /**
   * Unlike doGetByPK, it also rejects a null connection with its own OMException before
   * delegating.
   */
  public static Host doGetByPKIncludeDeleted(UUID hostID) throws OMException, OMNotFoundException {
    Connection conn = null;
    try {
      conn = DataEngine.getEmbeddedConnection();
      if (conn == null) {
        throw new OMException(stringTable[2]);
      }
      return doGetByPKIncludeDeleted(hostID, conn);
    } catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Uses SELECT_PK_INCLUDE_DELETED_STATEMENT, so hosts are matched without the FLAGS/8 condition.
   */
  public static Host doGetByPKIncludeDeleted(UUID hostID, Connection conn)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = prepareSelectStatement(conn, SELECT_PK_INCLUDE_DELETED_STATEMENT);

      return doGetByPKPS(hostID, ps);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[26], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static Host doGetByDescription(String hostHostDescription)
    throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByDescription(hostHostDescription, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Starts from Host(null) because the ID is unknown. _doSelect fills it through rs2Obj, which
   * sets hostID from the row.
   */
  public static Host doGetByDescription(String hostHostDescription, Connection conn)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    Host hob = new Host(null);
    try
    {
      ps = prepareSelectStatement(conn, SELECT_DESCRIPTION_STATEMENT);
      ps.setString(1, hostHostDescription);
      HostPeer._doSelect(hob, ps);
    } catch (SQLException e) {
      throw new OMException(stringTable[38], e);
    } finally {
      closePreparedStmt(ps);
    }
    return hob;
  }

  public static Host doGetByHostName(String hostHostName)
    throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByHostName(hostHostName, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Same path as doGetByDescription, binding the name as the single parameter of
   * SELECT_HOST_NAME_STATEMENT.
   */
  public static Host doGetByHostName(String hostHostName, Connection conn)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    Host hob = new Host(null);
    try
    {
      ps = prepareSelectStatement(conn, SELECT_HOST_NAME_STATEMENT);
      ps.setString(1, hostHostName);
      HostPeer._doSelect(hob, ps);
    } catch (SQLException e) {
      throw new OMException(stringTable[93], e);
    } finally {
      closePreparedStmt(ps);
    }
    return hob;
  }

  /**
   * volume must be non-null, because its ID is read before any database work.
   */
  public static Records doGetByVolume(Volume volume, int start, int stop)
    throws OMException, OMNotFoundException
  {
    return doGetByVolume(volume.getVolumeID(), start, stop);
  }

  public static Records doGetByVolume(UUID volumeID, int start, int stop)
    throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByVolume(volumeID, conn, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  public static Host doGetByDescriptionExcludeHost(String description, Host host)
    throws OMException, OMNotFoundException
  {
    return doGetByDescriptionExcludeHost(description, host.getHostID());
  }
  public static Host doGetByDescriptionExcludeHost(String description, UUID hostID) throws OMException, OMNotFoundException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByDescriptionExcludeHost(description, hostID, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[17], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Finds a host with the given description other than hostID. Parameter order is description,
   * then the ID halves to leave out.
   */
  public static Host doGetByDescriptionExcludeHost(String description, UUID hostID, Connection conn)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    Host hob = new Host(null);
    try
    {
      ps = prepareSelectStatement(conn, SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT);
      ps.setString(1, description);
      ps.setLong(2, hostID.getMostSignificantBits());
      ps.setLong(3, hostID.getLeastSignificantBits());
      _doSelect(hob, ps);
    } catch (SQLException e) {
      throw new OMException(stringTable[18], e);
    } finally {
      closePreparedStmt(ps);
    }
    return hob;
  }

  public static Host doGetByHostNameExcludeHost(String hostName, Host host) throws OMException, OMNotFoundException
  {
    return doGetByHostNameExcludeHost(hostName, host.getHostID());
  }
  public static Host doGetByHostNameExcludeHost(String hostName, UUID hostID) throws OMException, OMNotFoundException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByHostNameExcludeHost(hostName, hostID, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[17], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Host-name counterpart: name first, then the ID halves of the host to leave out.
   */
  public static Host doGetByHostNameExcludeHost(String hostName, UUID hostID, Connection conn)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    Host hob = new Host(null);
    try
    {
      ps = prepareSelectStatement(conn, SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT);
      ps.setString(1, hostName);
      ps.setLong(2, hostID.getMostSignificantBits());
      ps.setLong(3, hostID.getLeastSignificantBits());
      _doSelect(hob, ps);
    } catch (SQLException e) {
      throw new OMException(stringTable[18], e);
    } finally {
      closePreparedStmt(ps);
    }
    return hob;
  }

  /**
   * The start and stop window goes to _doMultipleSelect together with a fresh HostPeer, whose
   * overrides map each row.
   */
  public static Records doGetByVolume(UUID volumeID, Connection conn, int start, int stop)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = prepareSelectStatement(conn, SELECT_BY_VOLUME_STATEMENT);

      ps.setLong(1, volumeID.getMostSignificantBits());
      ps.setLong(2, volumeID.getLeastSignificantBits());
      return _doMultipleSelect(new HostPeer(), ps, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[88], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static Records doGetByModulusAndPublicExponent(BigInteger modulus, long exponent, int start, int stop) throws OMException, OMNotFoundException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByModulusAndPublicExponent(modulus, exponent, conn, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * The modulus is bound with the same toByteArray encoding obj2Statement stores, so the
   * comparison is byte for byte on the column.
   */
  public static Records doGetByModulusAndPublicExponent(BigInteger modulus, long exponent, Connection conn, int start, int stop)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = prepareSelectStatement(conn, SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT);

      ps.setBytes(1, modulus.toByteArray());
      ps.setLong(2, exponent);

      return _doMultipleSelect(new HostPeer(), ps, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[27], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static Records doGetAllOrderByDescription(int start, int stop)
    throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllOrderByDescription(conn, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT takes no parameters, so only the window limits the
   * result.
   */
  public static Records doGetAllOrderByDescription(Connection conn, int start, int stop)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = prepareSelectStatement(conn, SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT);

      return _doMultipleSelect(new HostPeer(), ps, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[23], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static Records doGetAllOrderByHostName(int start, int stop) throws OMException, OMNotFoundException {
    Connection conn = null;
    try {
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllOrderByHostName(conn, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Host-name-ordered twin of doGetAllOrderByDescription.
   */
  public static Records doGetAllOrderByHostName(Connection conn, int start, int stop)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = prepareSelectStatement(conn, SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT);

      return _doMultipleSelect(new HostPeer(), ps, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[25], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  /**
   * user must be non-null; only its ID is used.
   */
  public static Records doGetAllByUser(User user, int start, int stop) throws OMException, OMNotFoundException {
    return doGetAllByUser(user.getUserID(), start, stop);
  }

  public static Records doGetAllByUser(UUID userID, int start, int stop) throws OMException, OMNotFoundException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllByUser(userID, conn, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Binds the user ID halves as parameters 1 and 2 of SELECT_ALL_BY_USER_STATEMENT.
   */
  public static Records doGetAllByUser(UUID userID, Connection conn, int start, int stop)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = prepareSelectStatement(conn, SELECT_ALL_BY_USER_STATEMENT);
      ps.setLong(1, userID.getMostSignificantBits());
      ps.setLong(2, userID.getLeastSignificantBits());

      return _doMultipleSelect(new HostPeer(), ps, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[11], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static Records doGetByFlags(int flags, int start, int stop) throws OMException, OMNotFoundException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByFlags(flags, conn, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Under debug logging it records the SQL and its parameter count from getParameterMetaData.
   */
  public static Records doGetByFlags(int flags, Connection conn, int start, int stop)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);
      if (logger.isDebugEnabled()) {
        logger.debug(stringTable[15] + SELECT_ALL_BY_FLAGS_STATEMENT);
        logger.debug(stringTable[16] + ps.getParameterMetaData().getParameterCount());
      }

      // The same mask fills both parameters. doGetByNotFlags runs this statement with 0 as the
      // second value instead.
      ps.setInt(1, flags);
      ps.setInt(2, flags);

      return _doMultipleSelect(new HostPeer(), ps, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[14], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static Records doGetByNotFlags(int flags, int start, int stop) throws OMException, OMNotFoundException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByNotFlags(flags, conn, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  public static Records doGetByNotFlags(int flags, Connection conn, int start, int stop)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);
      if (logger.isDebugEnabled()) {
        logger.debug(stringTable[15] + SELECT_ALL_BY_FLAGS_STATEMENT);
        logger.debug(stringTable[16] + ps.getParameterMetaData().getParameterCount());
      }

      ps.setInt(1, flags);
      // The only difference from doGetByFlags: the second parameter is 0 rather than flags.
      ps.setInt(2, 0);

      return _doMultipleSelect(new HostPeer(), ps, start, stop);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[14], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static Records getAllHostInitNotDoneHosts() throws OMException, OMNotFoundException {
    // Passes flag value 4, the same literal SET_PUBLIC_KEY_STATEMENT writes into FLAGS_COL, with a
    // window from 0 to 999999 to take effectively all rows.
    return doGetByNotFlags(4, 0, 999999);
  }

  /**
   * Commits through commitAndCloseConnection in finally. That call also runs when the inner update
   * throws.
   */
  public static void doSetHostIsDeleted(UUID hostID, boolean setIsDeleted)
    throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      doSetHostIsDeleted(hostID, setIsDeleted, conn);
    }
    catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[1], e);
    } finally {
      commitAndCloseConnection(conn);
    }
  }

  public static void doSetHostIsDeleted(UUID hostID, boolean setIsDeleted, Connection conn) throws OMException, OMNotFoundException {
    // Value 8 is the flag bit this method sets or clears; the FLAGS terms in the selects and
    // UNSET_ALL_DELETED_FLAGS_STATMENT use the same literal.
    doSetHostFlags(hostID, 8, setIsDeleted, conn);
  }

  public static void doSetHostFlags(UUID hostID, int flags, boolean doSet)
    throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      doSetHostFlags(hostID, flags, doSet, conn);
    }
    catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[32], e);
    } finally {
      commitAndCloseConnection(conn);
    }
  }
  /**
   * Does not commit; the caller owns the transaction on conn. doSet picks the set or unset
   * statement, and both take the mask, then the host ID.
   */
  public static void doSetHostFlags(UUID hostID, int flags, boolean doSet, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try {
      if (doSet)
        ps = prepareStatement(conn, SET_HOST_FLAGS_STATEMENT);
      else {
        ps = prepareStatement(conn, UNSET_HOST_FLAGS_STATEMENT);
      }
      ps.setInt(1, flags);
      ps.setLong(2, hostID.getMostSignificantBits());
      ps.setLong(3, hostID.getLeastSignificantBits());
      int numRowsUpdated = ps.executeUpdate();
      // No updated row means no host with that ID, which is reported as not-found rather than
      // ignored.
      if (numRowsUpdated < 1)
        throw Peer.getOMNFE();
    }
    catch (SQLException e)
    {
      throw new OMException(HostPeer.stringTable[39], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static void doSetNullDescriptionToHostName() throws OMException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      doSetNullDescriptionToHostName(conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[22], e);
    } finally {
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Bulk update with no parameters and no row-count check; matching zero rows is not an error.
   */
  public static void doSetNullDescriptionToHostName(Connection conn) throws OMException {
    PreparedStatement ps = null;
    try
    {
      ps = prepareStatement(conn, SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT);

      ps.executeUpdate();
    }
    catch (SQLException e) {
      throw new OMException(stringTable[45], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static void doSetDescription(UUID hostID, String newDescription)
    throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      doSetDescription(hostID, newDescription, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[22], e);
    } finally {
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Does not commit. Zero updated rows raises not-found.
   */
  public static void doSetDescription(UUID hostID, String newDescription, Connection conn)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    try
    {
      ps = prepareStatement(conn, SET_DESCRIPTION_STATEMENT);
      ps.setString(1, newDescription);
      ps.setLong(2, hostID.getMostSignificantBits());
      ps.setLong(3, hostID.getLeastSignificantBits());
      int numRowsUpdated = ps.executeUpdate();
      if (numRowsUpdated < 1)
        throw Peer.getOMNFE();
    }
    catch (SQLException e)
    {
      throw new OMException(stringTable[95], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doLoadUsageAndQuota(host, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[94], e);
    } finally {
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Updates the given Host in place and returns that same object. The connection wrapper still
   * ends in commitAndCloseConnection, even though this only reads.
   */
  public static Host doLoadUsageAndQuota(Host host, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = prepareStatement(conn, LOAD_USAGE_AND_QUOTA_STATEMENT);
      ps.setLong(1, host.getHostID().getMostSignificantBits());
      ps.setLong(2, host.getHostID().getLeastSignificantBits());
      rs = ps.executeQuery();
      // No row for this ID means the host does not exist, so the method throws instead of leaving
      // usage and quota stale.
      if (!rs.next()) {
        throw Peer.getOMNFE();
      }
      host.setDiskUsage(rs.getLong(DISK_USAGE_COL));
      long quota = rs.getLong(QUOTA_COL);
      // Replaces the host's Quota with a new object, not changing the existing one.
      host.setQuota(new Quota(quota));
    }
    catch (SQLException e)
    {
      throw new OMException(stringTable[24], e);
    } finally {
      closeResultSet(rs);
      closePreparedStmt(ps);
    }
    return host;
  }

  public static void doChangeUsage(Host host, long changeValue) throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      doChangeUsage(host, changeValue, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[92], e);
    } finally {
      commitAndCloseConnection(conn);
    }
  }

  /**
   * The arithmetic happens inside CHANGE_USAGE_STATEMENT, so concurrent changes through this
   * method each apply to the current stored value. Zero rows raises not-found.
   */
  public static void doChangeUsage(Host host, long changeValue, Connection conn) throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    try
    {
      ps = prepareStatement(conn, CHANGE_USAGE_STATEMENT);
      ps.setLong(1, changeValue);
      ps.setLong(2, host.getHostID().getMostSignificantBits());
      ps.setLong(3, host.getHostID().getLeastSignificantBits());
      int numRowsUpdated = ps.executeUpdate();
      if (numRowsUpdated < 1)
        throw Peer.getOMNFE();
    }
    catch (SQLException e)
    {
      throw new OMException(stringTable[3], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static void doUpdatePublicKey(Host host)
    throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      doUpdatePublicKey(host, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[36], e);
    } finally {
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Parameter order is modulus bytes, exponent, host ID. The same statement also updates
   * FLAGS_COL, so calling this changes the host's flags as well as its key.
   */
  public static void doUpdatePublicKey(Host host, Connection conn) throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    try
    {
      ps = prepareStatement(conn, SET_PUBLIC_KEY_STATEMENT);
      ps.setBytes(1, host.getModulus().toByteArray());
      ps.setLong(2, host.getPublicExponent());
      ps.setLong(3, host.getHostID().getMostSignificantBits());
      ps.setLong(4, host.getHostID().getLeastSignificantBits());
      int numRowsUpdated = ps.executeUpdate();
      if (numRowsUpdated < 1)
        throw Peer.getOMNFE();
    }
    catch (SQLException e)
    {
      throw new OMException(stringTable[10], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static void doSyncDiskUsageWithSets(Host host) throws OMException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      doSyncDiskUsageWithSets(host, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[30], e);
    } finally {
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Binds the same host ID to all six parameters: the first sub-select (1 and 2), the outer row (3
   * and 4) and the second sub-select (5 and 6). Row count is not checked.
   */
  protected static void doSyncDiskUsageWithSets(Host host, Connection conn) throws OMException
  {
    PreparedStatement ps = null;

    try
    {
      ps = prepareStatement(conn, SYNC_DISK_USAGE_WITH_SETS_STATEMENT);
      ps.setLong(1, host.getHostID().getMostSignificantBits());
      ps.setLong(2, host.getHostID().getLeastSignificantBits());
      ps.setLong(3, host.getHostID().getMostSignificantBits());
      ps.setLong(4, host.getHostID().getLeastSignificantBits());
      ps.setLong(5, host.getHostID().getMostSignificantBits());
      ps.setLong(6, host.getHostID().getLeastSignificantBits());
      ps.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new OMException(stringTable[29], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static int doCountHostsByVolume(Volume volume) throws OMException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doCountHostsByVolume(volume, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e);
    } finally {
      closeConnection(conn);
    }
  }

  /**
   * Returns 0 when the count query yields no row. volume must be non-null.
   */
  public static int doCountHostsByVolume(Volume volume, Connection conn) throws OMException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    int numHosts = 0;
    try {
      ps = prepareSelectStatement(conn, SELECT_COUNT_HOSTS_BY_VOLUME);
      ps.setLong(1, volume.getVolumeID().getMostSignificantBits());
      ps.setLong(2, volume.getVolumeID().getLeastSignificantBits());
      rs = ps.executeQuery();
      if (rs.next()) {
        numHosts = rs.getInt(1);
      }
    }
    catch (SQLException e) {
      throw new OMException(stringTable[31], e);
    } finally {
      closeResultSet(rs);
      closePreparedStmt(ps);
    }
    return numHosts;
  }

  public static int doCountHostsByVolumeAndType(Volume volume, int hostType) throws OMException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doCountHostsByVolumeAndType(volume, hostType, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e);
    } finally {
      closeConnection(conn);
    }
  }

  /**
   * Parameters are the volume ID halves, then hostType as parameter 3.
   */
  public static int doCountHostsByVolumeAndType(Volume volume, int hostType, Connection conn) throws OMException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    int numHosts = 0;
    try {
      ps = prepareSelectStatement(conn, SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE);
      ps.setLong(1, volume.getVolumeID().getMostSignificantBits());
      ps.setLong(2, volume.getVolumeID().getLeastSignificantBits());
      ps.setInt(3, hostType);
      rs = ps.executeQuery();
      if (rs.next()) {
        numHosts = rs.getInt(1);
      }
    }
    catch (SQLException e) {
      throw new OMException(stringTable[9], e);
    } finally {
      closeResultSet(rs);
      closePreparedStmt(ps);
    }
    return numHosts;
  }

  public static int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doCountHostsByVolumeAndFlags(volume, flags, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e);
    } finally {
      closeConnection(conn);
    }
  }

  /**
   * Binds flags twice, then the volume ID, matching SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS.
   */
  public static int doCountHostsByVolumeAndFlags(Volume volume, int flags, Connection conn) throws OMException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    int numHosts = 0;
    try {
      ps = prepareSelectStatement(conn, SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS);
      ps.setInt(1, flags);
      ps.setInt(2, flags);
      ps.setLong(3, volume.getVolumeID().getMostSignificantBits());
      ps.setLong(4, volume.getVolumeID().getLeastSignificantBits());
      rs = ps.executeQuery();
      if (rs.next()) {
        numHosts = rs.getInt(1);
      }
    }
    catch (SQLException e) {
      throw new OMException(stringTable[91], e);
    } finally {
      closeResultSet(rs);
      closePreparedStmt(ps);
    }
    return numHosts;
  }

  /**
   * Instance form that fills the caller's BaseHost, which must already carry its ID, instead of
   * creating a Host.
   */
  protected BaseHost doGetByPK(BaseHost hob)
    throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByPK(hob, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Returns the same object passed in, filled through doGetByPKPS.
   */
  protected BaseHost doGetByPK(BaseHost hob, Connection conn)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    try
    {
      ps = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
      doGetByPKPS(hob, ps);
    } catch (SQLException e) {
      throw new OMException(stringTable[5], e);
    } finally {
      closePreparedStmt(ps);
    }
    return hob;
  }

  protected BaseHost doGetByPKIncludeDeleted(BaseHost hob) throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByPKIncludeDeleted(hob, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Like doGetByPK(BaseHost, Connection), but uses the statement without the FLAGS condition.
   */
  protected BaseHost doGetByPKIncludeDeleted(BaseHost hob, Connection conn)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    try
    {
      ps = prepareSelectStatement(conn, SELECT_PK_INCLUDE_DELETED_STATEMENT);
      doGetByPKPS(hob, ps);
    } catch (SQLException e) {
      throw new OMException(stringTable[5], e);
    } finally {
      closePreparedStmt(ps);
    }
    return hob;
  }

  /**
   * Instance method, so callers need a HostPeer even though it touches no instance state.
   */
  public int doCountHostsByType(int hostType) throws OMException, OMNotFoundException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doCountHostsByType(hostType, conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[1], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Single int parameter; returns 0 if the query yields no row.
   */
  public int doCountHostsByType(int hostType, Connection conn) throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    int count = 0;
    try
    {
      ps = prepareSelectStatement(conn, SELECT_COUNT_HOSTS_BY_TYPE);
      ps.setInt(1, hostType);
      rs = ps.executeQuery();

      if (rs.next()) {
        count = rs.getInt(1);
      }
    }
    catch (SQLException e)
    {
      throw new OMException(stringTable[96], e);
    } finally {
      closeResultSet(rs);
      closePreparedStmt(ps);
    }
    return count;
  }

  public static void doUpdateLastBackupTaskFields(UUID hostID, Date finishTime, int finishState, long taskRunID) throws OMException, OMNotFoundException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      doUpdateLastBackupTaskFields(hostID, finishTime, finishState, taskRunID, conn);
      // Commits explicitly before closing. If the update throws, the commit is skipped and only
      // closeConnection runs.
      conn.commit();
    }
    catch (SQLException e) {
      throw new OMException(stringTable[0], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * finishTime must be non-null. taskRunID is written as given, so -1 is stored as -1 here, not as
   * NULL as in obj2Statement.
   */
  public static void doUpdateLastBackupTaskFields(UUID hostID, Date finishTime, int finishState, long taskRunID, Connection conn)
    throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    try {
      ps = prepareSelectStatement(conn, UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT);
      ps.setTimestamp(1, new Timestamp(finishTime.getTime()));
      ps.setInt(2, finishState);
      ps.setLong(3, taskRunID);
      ps.setLong(4, hostID.getMostSignificantBits());
      ps.setLong(5, hostID.getLeastSignificantBits());
      int numUpdated = ps.executeUpdate();
      if (numUpdated < 1)
        throw Peer.getOMNFE();
    }
    catch (SQLException e) {
      throw new OMException(stringTable[28], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  protected static void doConvertLinuxControlPanelHostTypeHosts() throws OMException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      doConvertLinuxControlPanelHostTypeHosts(conn);
      // Same commit-then-close pattern as doUpdateLastBackupTaskFields.
      conn.commit();
    }
    catch (SQLException e) {
      throw new OMException(stringTable[4], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Runs the parameterless statement with execute(); the update count is not read.
   */
  protected static void doConvertLinuxControlPanelHostTypeHosts(Connection conn) throws OMException
  {
    PreparedStatement ps = null;
    try {
      ps = prepareSelectStatement(conn, CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT);
      ps.execute();
    }
    catch (SQLException e) {
      throw new OMException(stringTable[37], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  protected static void doUnsetAllDeletedFlags() throws OMException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      doUnsetAllDeletedFlags(conn);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[90], e); } finally {
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Bulk flag update with no parameters; zero affected rows is not an error.
   */
  protected static void doUnsetAllDeletedFlags(Connection conn) throws OMException {
    PreparedStatement ps = null;
    try
    {
      ps = prepareStatement(conn, UNSET_ALL_DELETED_FLAGS_STATMENT);

      ps.executeUpdate();
    }
    catch (SQLException e) {
      throw new OMException(stringTable[87], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static Records doGetByHostsFilter(HostsFilter filter, int low, int high) throws OMException, OMNotFoundException {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByHostsFilter(filter, conn, low, high);
    }
    catch (SQLException e) {
      throw new OMException(stringTable[90], e); } finally {
      closeConnection(conn);
    }
  }

  /**
   * Builds a query from the filter that returns only host IDs, skips to offset low, and loads up
   * to high full hosts one by one through SELECT_PK_STATEMENT. It also records the total number of
   * matching IDs.
   */
  public static Records doGetByHostsFilter(HostsFilter filter, Connection conn, int low, int high) throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    PreparedStatement pkPS = null;
    Records recs = new Records(10);
    ResultSet rs = null;
    ResultSet pkRS = null;

    // Checked only when assertions are enabled; otherwise negative or zero values go straight into
    // absolute() and the loop.
    assert (low >= 0);
    assert (high > 0);

    String filterString = filter.getFilterString();

    StringBuffer selectStmt = null;
    try {
      // Column 4 ordering needs the volume name in the select list, so the variant that names the
      // volume table is used.
      if (filter.getOrderByCol() != 4)
        selectStmt = new StringBuffer(OPTIMIZED_FILTER_SELECT_STATEMENT);
      else {
        selectStmt = new StringBuffer(OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT);
      }
      // Adds the permission table to the table list only when the filter is restricted to a user.
      if (filter.getUser() != null) {
        selectStmt.append("").append(UserHostPermissionsPeer.TABLE_NAME);
      }
      // A condition section is opened only when a filter string or a user exists; with neither, no
      // conditions are added here.
      if ((!filterString.equals("")) || (filter.getUser() != null)) {
        selectStmt.append(stringTable[40]);
        if (!filterString.equals("")) {
          selectStmt.append(filterString);
        }
        if (filter.getUser() != null) {
          User user = filter.getUser();
          // A connector fragment goes between the filter string and the user conditions only when
          // both are present.
          if (!filterString.equals(""))
            selectStmt.append(stringTable[41]);
          selectStmt.append(UserHostPermissionsPeer.USER_ID_MOST);
          selectStmt.append(stringTable[13]);
          // The user ID halves are spliced in as numeric literals, not bound parameters, so the
          // SQL text differs for each user.
          selectStmt.append(user.getUserID().getMostSignificantBits());
          selectStmt.append(stringTable[12]);
          selectStmt.append(UserHostPermissionsPeer.USER_ID_LEAST);
          selectStmt.append(stringTable[13]);
          selectStmt.append(user.getUserID().getLeastSignificantBits());
          selectStmt.append(stringTable[12]);
          selectStmt.append(UserHostPermissionsPeer.HOST_ID_MOST);
          selectStmt.append(stringTable[13]);
          selectStmt.append(HOST_ID_MOST);
          selectStmt.append(stringTable[12]);
          selectStmt.append(UserHostPermissionsPeer.HOST_ID_LEAST);
          selectStmt.append(stringTable[13]);
          selectStmt.append(HOST_ID_LEAST);
          if (!filterString.equals(""))
            selectStmt.append("");
        }
      }
      selectStmt.append(stringTable[44]);
      // Ordering by volume name needs the host and volume join conditions, preceded by the
      // connector only if earlier conditions were written.
      if (filter.getOrderByCol() == 4) {
        if ((!filterString.equals("")) || (filter.getUser() != null)) {
          selectStmt.append(stringTable[41]);
        }
        selectStmt.append(VolumePeer.VOLUME_ID_MOST).append(stringTable[13]);
        selectStmt.append(VOLUME_ID_MOST);
        selectStmt.append(stringTable[12]).append(VolumePeer.VOLUME_ID_LEAST);
        selectStmt.append(stringTable[13]).append(VOLUME_ID_LEAST);
        if ((!filterString.equals("")) || (filter.getUser() != null)) {
          selectStmt.append("");
        }
      }
      selectStmt.append(filter.getOrderByString());

      if (logger.isDebugEnabled()) {
        logger.debug(stringTable[43] + selectStmt.toString() + "");
      }

      // Two statements run together: ps lists the matching IDs, and pkPS, reused for every ID,
      // loads each full host.
      ps = prepareSelectStatement(conn, selectStmt.toString());
      pkPS = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
      rs = ps.executeQuery();

      // absolute() is 1-based, so low is a 0-based offset: low 20 puts the cursor on row 21.
      // Absolute positioning requires a scrollable result set. No such row means not-found.
      if (!rs.absolute(low + 1)) {
        throw Peer.getOMNFE();
      }
      // high is a count, not an end index: low 20 and high 10 collect up to 10 hosts starting at
      // row 21. A row whose primary-key lookup finds nothing is skipped and not counted, so more
      // than high rows may be read.
      while (recs.size() != high) {
        UUID hostID = new UUID(rs.getLong(HOST_ID_MOST_COL), rs.getLong(HOST_ID_LEAST_COL));
        try {
          Host host = doGetByPKPS(hostID, pkPS);
          recs.add(host);
        }
        catch (OMNotFoundException e)
        {
        }

        if (!rs.next())
        {
          break;
        }
      }
      // Rows existed past the offset, but none of them loaded, which is also reported as
      // not-found.
      if (recs.size() == 0) {
        throw Peer.getOMNFE();
      }
      // Total is the row count of the ID query, taken at its last row. It includes IDs skipped
      // above, so it can exceed the number of hosts actually loadable.
      rs.last();
      recs.setTotalRecordsAvailable(rs.getRow());
    }
    catch (SQLException e) {
      throw new OMException(stringTable[42], e);
    } finally {
      // pkPS is closed separately, since it is not the statement behind rs.
      closeResultSet(rs);
      closePreparedStmt(ps);
      closePreparedStmt(pkPS);
    }
    return recs;
  }

  // flips the first character of a one-character string before decodeChars runs
  private static char[] prepareChars(String s) {
    // The array from toCharArray is modified and returned. Lengths 0 and 2 or more return at the
    // first check unchanged; the loop condition is then false for length 1, so the loop body runs
    // once.
    char[] chars = s.toCharArray();
    char[] current = chars;
    int length;
    char[] result;
    do {
      length = current.length;
      result = chars;
      if (length >= 2 || length == 0) {
        return result;
      }
      chars = result;
      current = result;
    } while (length == 0);
    result = chars;
    // Reached only for a one-character array, which gets its single character XORed before
    // decodeChars applies its own key.
    current[0] ^= 0x57;
    return result;
  }

  // XORs each character with a repeating five-value key and interns the result
  private static String decodeChars(char[] chars) {
    // Decodes the array in place and returns an interned String. checkEnd decides whether to test
    // for the end before transforming the next character.
    int length = chars.length;
    int index = 0;
    int limit = length;
    char[] buffer = chars;
    int checkEnd;
    // A one-character array skips the initial end check, so its only character is transformed
    // before the check returns. Longer arrays check first, which still leaves every index
    // transformed exactly once.
    if (length == 1) {
      checkEnd = 0;
    } else {
      checkEnd = 1;
    }
    while (true) {
      if (checkEnd != 0) {
        // With index at limit every character is done. For an empty array this holds at once, so
        // nothing is transformed.
        if (limit <= index) {
          return new String(buffer).intern();
        }
        checkEnd = 0;
        continue;
      }
      char[] target = buffer;
      int position = index;
      while (true) {
        char c = target[position];
        int key;
        // The key depends on the index modulo 5. For example, index 7 gives 7 % 5 = 2 and uses 77,
        // and index 10 cycles back to 47.
        switch (index % 5) {
          case 0:
            key = 47;
            break;
          case 1:
            key = 104;
            break;
          case 2:
            key = 77;
            break;
          case 3:
            key = 65;
            break;
          default:
            key = 87;
            break;
        }
        target[position] = (char) (c ^ key);
        index++;
        // After each character control returns to the outer loop, which runs the end check before
        // the next character.
        if (limit != 0) {
          checkEnd = 1;
          break;
        }
        target = buffer;
        position = limit;
      }
    }
  }

}
