/*
 * Maps rows of a backup-set table to Set and BaseSet objects for a Peer base class, which drives
 * generic inserts, updates and selects through the SQL strings and hooks supplied here. The static
 * initializer fills the column names and a 53-entry string table, then calls setup() once to build
 * every SQL statement into static fields that all query methods read. Most operations come in
 * pairs: one opens an embedded connection from DataEngine, delegates, and closes it in a finally
 * block; the other takes a caller's Connection, prepares a statement, binds the set id and the
 * host UUID split into two longs, and closes the statement. Selects list the set, host and volume
 * tables and compare host and volume keys. The plain lookups add a test on FLAGS against 8, which
 * the IncludeDeleted variants leave out.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Stateless apart from static SQL text; instances exist only so the base class and
 * _doMultipleSelect can call the overridden hooks and instance lookups.
 */
public class SetPeer extends Peer {

	private static final long serialVersionUID = 1L;
	/**
	 * Assigned in the static initializer before setup() runs; the debug output in query methods is
	 * built only when isDebugEnabled() returns true.
	 */
	private static Logger logger;

	/**
	 * Bare column names, used where a statement names a column without its table, such as the
	 * UPDATE ... SET and LOAD_USAGE statements and the ResultSet getters in rs2Obj.
	 */
	protected static String TABLE_NAME;
	protected static String SET_ID_COL;
	protected static String HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST_COL;
	protected static String COMPRESSION_TYPE_COL;
	protected static String COMPRESSION_LEVEL_COL;
	protected static String ENCRYPTION_TYPE_COL;
	protected static String ENCRYPTION_KEY_SIZE_COL;
	protected static String TIME_SET_CREATED_COL;
	protected static String DISK_USAGE_COL;
	protected static String STORAGE_DISK_ID_MOST_COL;
	protected static String STORAGE_DISK_ID_LEAST_COL;
	protected static String MAX_INCREMENTALS_COL;
	protected static String MAX_FREE_SPACE_COL;
	protected static String FLAGS_COL;

	/**
	 * Table-qualified forms of the column names above, built in the static initializer from
	 * TABLE_NAME and each bare name; used in joins, WHERE clauses and COLUMNS.
	 */
	protected static String SET_ID;
	protected static String HOST_ID_MOST;
	protected static String HOST_ID_LEAST;
	protected static String COMPRESSION_TYPE;
	protected static String COMPRESSION_LEVEL;
	protected static String ENCRYPTION_TYPE;
	protected static String ENCRYPTION_KEY_SIZE;
	protected static String TIME_SET_CREATED;
	protected static String DISK_USAGE;
	protected static String STORAGE_DISK_ID_MOST;
	protected static String STORAGE_DISK_ID_LEAST;
	protected static String MAX_INCREMENTALS;
	protected static String MAX_FREE_SPACE;
	protected static String FLAGS;

	/**
	 * Length of COLUMNS: the non-key columns only, so the set id and the two host id halves are
	 * not counted.
	 */
	protected static int numColumns = 11;
	/**
	 * Order matches obj2Statement parameters 1 to 11, and the first eleven columns of
	 * INSERT_STATEMENT.
	 */
	protected static String COLUMNS[] = null;
	/**
	 * These static statement and clause fields stay null until setup() runs at the end of class
	 * initialization.
	 */
	protected static String WHERE_CLAUSE = null;
	protected static String DELETE_PK_WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;

	/**
	 * Lists 14 columns, the eleven in COLUMNS followed by SET_ID, HOST_ID_MOST and HOST_ID_LEAST,
	 * which is the parameter order obj2Statement binds.
	 */
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String DELETE_STATEMENT = null;

	protected static String SELECT_STATEMENT = null;
	protected static String SELECT_PK_STATEMENT = null;

	/**
	 * Key lookup with the host and volume conditions but without the FLAGS test, so rows carrying
	 * flag 8 are still found.
	 */
	protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;
	protected static String SELECT_PK_INCLUDE_DELETED_STATEMENT = null;

	/**
	 * Per-host and per-disk listings take two parameters, the most and least significant halves of
	 * the host or storage disk UUID.
	 */
	protected static String SELECT_ALL_HOST_ID_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT = null;
	protected static String SELECT_ALL_STORAGE_DISK_ID_STATEMENT = null;

	/**
	 * Two int parameters; doGetByFlags binds flags twice and doGetByNotFlags binds flags and 0.
	 */
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT = null;

	/**
	 * Both take the flag value as parameter 1 and the set id and host halves as parameters 2 to 4.
	 */
	protected static String SET_SET_FLAGS_STATEMENT = null;
	protected static String UNSET_SET_FLAGS_STATEMENT = null;

	protected static String CHANGE_USAGE_STATEMENT = null;
	protected static String LOAD_USAGE_STATEMENT = null;

	/**
	 * Takes no parameters and is not narrowed to one set or host.
	 */
	protected static String UNSET_ALL_DELETED_FLAGS_STATMENT = null;

	/**
	 * Read-only: the connection is closed without a commit. A failure to obtain the connection
	 * becomes an OMException; OMNotFoundException from the lookup passes straight through.
	 */
	public static Set doGetByPK(long set_id, Host host)
			throws OMException, OMNotFoundException {
		Connection con = null;
		Set obj = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			obj = doGetByPK(set_id, host, con);
		} catch (SQLException e) {
			throw new OMException(stringTable[1], e);
		} finally {
			closeConnection(con);
		}
		return obj;
	}

	/**
	 * Uses SELECT_PK_STATEMENT, which carries the FLAGS test, and returns a new Set built from
	 * set_id and _host rather than any cached object.
	 */
	public static Set doGetByPK(long set_id, Host _host, Connection con)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Set obj = null;
		try {
			ps = prepareSelectStatement(con, SELECT_PK_STATEMENT);
			obj = doGetByPKPS(set_id, _host, ps);
		} catch (SQLException e) {
			throw new OMException(stringTable[16], e);
		} finally {
			closePreparedStmt(ps);
		}
		return obj;
	}

	/**
	 * Same as doGetByPK but without the FLAGS filter, so a set marked with flag 8 can still be
	 * loaded.
	 */
	public static Set doGetByPKIncludeDeleted(long id, Host _host)
			throws OMException, OMNotFoundException {
		Connection con = null;
		Set obj = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			obj = doGetByPKIncludeDeleted(id, _host, con);
		} catch (SQLException e) {
			throw new OMException(stringTable[1], e);
		} finally {
			closeConnection(con);
		}
		return obj;
	}

	/**
	 * Only the statement and the error message index differ from the filtered lookup; binding and
	 * filling go through the shared doGetByPKPS.
	 */
	public static Set doGetByPKIncludeDeleted(long set_id, Host _host, Connection con)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Set obj = null;
		try {
			ps = prepareSelectStatement(con, SELECT_PK_INCLUDE_DELETED_STATEMENT);
			obj = doGetByPKPS(set_id, _host, ps);
		} catch (SQLException e) {
			throw new OMException(stringTable[22], e);
		} finally {
			closePreparedStmt(ps);
		}
		return obj;
	}

	/**
	 * Opens its own connection for one paged listing; offset and limit are passed through
	 * unchanged to _doMultipleSelect.
	 */
	public static Records doGetAllHost(Host _host, int offset, int limit)
			throws OMException, OMNotFoundException {
		Connection con = null;
		Records records = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			records = doGetAllHost(_host, con, offset, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[1], e);
		} finally {
			closeConnection(con);
		}
		return records;
	}

	/**
	 * A fresh SetPeer is handed to _doMultipleSelect so the base class can call this class's
	 * row-mapping hooks. The host UUID is split into two longs because the key is stored as two
	 * BIGINT-style columns.
	 */
	public static Records doGetAllHost(Host _host, Connection con, int offset, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = prepareSelectStatement(con, SELECT_ALL_HOST_ID_STATEMENT);
			ps.setLong(1, _host.getHostID().getMostSignificantBits());
			ps.setLong(2, _host.getHostID().getLeastSignificantBits());
			records = _doMultipleSelect(new SetPeer(), ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[26], e);
		} finally {
			closePreparedStmt(ps);
		}
		return records;
	}

	/**
	 * Paged listing for a host that keeps sets carrying flag 8.
	 */
	public static Records doGetAllHostIncludeDeleted(Host _host, int offset, int limit)
			throws OMException, OMNotFoundException {
		Connection con = null;
		Records records = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			records = doGetAllHostIncludeDeleted(_host, con, offset, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[1], e);
		} finally {
			closeConnection(con);
		}
		return records;
	}

	/**
	 * Same binding as doGetAllHost; only the statement, which has no FLAGS test, and the error
	 * index differ.
	 */
	public static Records doGetAllHostIncludeDeleted(Host _host, Connection con, int offset, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = prepareSelectStatement(con, SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT);
			ps.setLong(1, _host.getHostID().getMostSignificantBits());
			ps.setLong(2, _host.getHostID().getLeastSignificantBits());
			records = _doMultipleSelect(new SetPeer(), ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[19], e);
		} finally {
			closePreparedStmt(ps);
		}
		return records;
	}

	/**
	 * Lists the sets whose storage disk columns match the given disk, paged by offset and limit.
	 */
	public static Records doGetByDisk(StorageDisk disk, int offset, int limit)
			throws OMException, OMNotFoundException {
		Connection con = null;
		Records records = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			records = doGetByDisk(disk, con, offset, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[1], e);
		} finally {
			closeConnection(con);
		}
		return records;
	}

	/**
	 * Binds the storage disk UUID halves, not a host id, as parameters 1 and 2; the statement
	 * still joins each set to its host and volume.
	 */
	public static Records doGetByDisk(StorageDisk _disk, Connection con, int offset, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = prepareSelectStatement(con, SELECT_ALL_STORAGE_DISK_ID_STATEMENT);
			ps.setLong(1, _disk.getStorageDiskID().getMostSignificantBits());
			ps.setLong(2, _disk.getStorageDiskID().getLeastSignificantBits());
			records = _doMultipleSelect(new SetPeer(), ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[20], e);
		} finally {
			closePreparedStmt(ps);
		}
		return records;
	}

	/**
	 * Paged listing by flag value on a connection of its own.
	 */
	public static Records doGetByFlags(int flags, int offset, int limit)
			throws OMException, OMNotFoundException {
		Connection con = null;
		Records records = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			records = doGetByFlags(flags, con, offset, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[1], e);
		} finally {
			closeConnection(con);
		}
		return records;
	}

	/**
	 * The same statement serves doGetByNotFlags; only the value bound to parameter 2 tells the two
	 * apart.
	 */
	public static Records doGetByFlags(int flags, Connection con, int offset, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = prepareSelectStatement(con, SELECT_ALL_BY_FLAGS_STATEMENT);
			// getParameterMetaData() may cost a driver round trip, so it is called only when debug
			// logging is on.
			if (logger.isDebugEnabled()) {
				logger.debug((new StringBuilder()).append(stringTable[6]).append(
						SELECT_ALL_BY_FLAGS_STATEMENT).toString());
				logger.debug((new StringBuilder()).append(stringTable[4]).append(
						ps.getParameterMetaData().getParameterCount()).toString());
			}
			// flags fills both parameters; with flags = 8 the statement gets (8, 8), while
			// doGetByNotFlags would send (8, 0).
			ps.setInt(1, flags);
			ps.setInt(2, flags);
			records = _doMultipleSelect(new SetPeer(), ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[5], e);
		} finally {
			closePreparedStmt(ps);
		}
		return records;
	}

	public static Records doGetByNotFlags(int flags, int offset, int limit)
			throws OMException, OMNotFoundException {
		Connection con = null;
		Records records = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			records = doGetByNotFlags(flags, con, offset, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[1], e);
		} finally {
			closeConnection(con);
		}
		return records;
	}

	public static Records doGetByNotFlags(int flags, Connection con, int offset, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = prepareSelectStatement(con, SELECT_ALL_BY_FLAGS_STATEMENT);
			if (logger.isDebugEnabled()) {
				logger.debug((new StringBuilder()).append(stringTable[6]).append(
						SELECT_ALL_BY_FLAGS_STATEMENT).toString());
				logger.debug((new StringBuilder()).append(stringTable[4]).append(
						ps.getParameterMetaData().getParameterCount()).toString());
			}
			// Same statement as doGetByFlags; parameter 2 is bound to 0 instead of flags, so flags
			// = 8 sends (8, 0).
			ps.setInt(1, flags);
			ps.setInt(2, 0);
			records = _doMultipleSelect(new SetPeer(), ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(stringTable[5], e);
		} finally {
			closePreparedStmt(ps);
		}
		return records;
	}

	/**
	 * Commits only after the inner update returns normally. If it throws, the connection is closed
	 * without this explicit commit.
	 */
	public static void doSetSetIsDeleted(long set_id, UUID host_id, boolean is_deleted)
			throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			doSetSetIsDeleted(set_id, host_id, is_deleted, con);
			// The overload that takes a Connection never commits, so this call makes the change
			// durable here.
			con.commit();
		} catch (SQLException e) {
			throw new OMException(stringTable[1], e);
		} finally {
			closeConnection(con);
		}
	}

	/**
	 * is_deleted picks which statement is run; both bind the same four parameters. The update
	 * count is not examined.
	 */
	public static void doSetSetIsDeleted(long set_id, UUID _host_id, boolean is_deleted,
			Connection con) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			if (is_deleted) {
				ps = prepareStatement(con, SET_SET_FLAGS_STATEMENT);
			} else {
				ps = prepareStatement(con, UNSET_SET_FLAGS_STATEMENT);
			}
			// flag bit 8 marks the set as deleted
			ps.setInt(1, 8);
			ps.setLong(2, set_id);
			ps.setLong(3, _host_id.getMostSignificantBits());
			ps.setLong(4, _host_id.getLeastSignificantBits());
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(stringTable[21], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Fills in disk usage on the caller's Set and returns that same object.
	 * commitAndCloseConnection runs in the finally block even though this is a read.
	 */
	public static Set doLoadUsageAndQuota(Set obj)
			throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			obj = doLoadUsageAndQuota(obj, con);
		} catch (SQLException e) {
			throw new OMException(stringTable[25], e);
		} finally {
			commitAndCloseConnection(con);
		}
		return obj;
	}

	/**
	 * Reads only the DISK_USAGE_COL value for the set's id and host and writes it into _set. No
	 * other field is refreshed.
	 */
	public static Set doLoadUsageAndQuota(Set _set, Connection con)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean row_found = false;
		long usage = -1L;
		Set obj = _set;
		try {
			ps = prepareStatement(con, LOAD_USAGE_STATEMENT);
			ps.setLong(1, obj.getSetID());
			ps.setLong(2, obj.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, obj.getHost().getHostID().getLeastSignificantBits());
			rs = ps.executeQuery();

			// Only the first row is read; the set id and host id halves form the key, so at most
			// one row is expected.
			if (rs.next()) {
				usage = rs.getLong(DISK_USAGE_COL);
				row_found = true;
				obj.setDiskUsage(usage);
			}// endif

			// No row means the set id and host pair does not exist. getOMNFE() supplies the
			// not-found exception, which is not a SQLException and so passes the catch below.
			if (!row_found) {
				throw Peer.getOMNFE();
			}
		} catch (SQLException e) {
			throw new OMException(stringTable[18], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return obj;
	}

	/**
	 * Applies the delta on a connection of its own; commitAndCloseConnection in the finally block
	 * ends the transaction.
	 */
	public static void doChangeUsage(Set _obj, long usage_delta)
			throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			doChangeUsage(_obj, usage_delta, con);
		} catch (SQLException e) {
			throw new OMException(stringTable[2], e);
		} finally {
			commitAndCloseConnection(con);
		}
	}

	/**
	 * The new value is computed inside the statement from the stored DISK_USAGE_COL and
	 * usage_delta, not from _obj, whose in-memory disk usage is left unchanged. Zero updated rows
	 * raises OMNotFoundException.
	 */
	public static void doChangeUsage(Set _obj, long usage_delta, Connection con)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		boolean row_found = false;
		try {
			ps = prepareStatement(con, CHANGE_USAGE_STATEMENT);
			ps.setLong(1, usage_delta);
			ps.setLong(2, _obj.getSetID());
			ps.setLong(3, _obj.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, _obj.getHost().getHostID().getLeastSignificantBits());
			// executeUpdate returns the number of matched rows; for example, a set id missing for
			// this host gives 0 and so the not-found path.
			int result = ps.executeUpdate();
			row_found = result >= 1;
			if (!row_found) {
				throw Peer.getOMNFE();
			}
		} catch (SQLException e) {
			throw new OMException(stringTable[3], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Runs UNSET_ALL_DELETED_FLAGS_STATMENT on a connection of its own and commits it through
	 * commitAndCloseConnection.
	 */
	protected static void doUnsetAllDeletedFlags() throws OMException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			doUnsetAllDeletedFlags(conn);
		} catch (SQLException e) {
			throw new OMException(stringTable[7], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}

	/**
	 * Executes the table-wide flag update inside the caller's transaction without committing.
	 */
	protected static void doUnsetAllDeletedFlags(Connection con) throws OMException {
		PreparedStatement pstmt = null;
		try {
			pstmt = prepareStatement(con, UNSET_ALL_DELETED_FLAGS_STATMENT);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(stringTable[15], e);
		} finally {
			closePreparedStmt(pstmt);
		}
	}

	/**
	 * Instance form used through the base class: obj must already carry a set id and a host, and
	 * it is filled in place and returned.
	 */
	protected BaseSet doGetByPK(BaseSet obj) throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doGetByPK(obj, con);
		} catch (SQLException e) {
			throw new OMException(stringTable[1], e);
		} finally {
			closeConnection(con);
		}
	}

	/**
	 * Same filtered statement as the static lookup; the result is written into obj instead of a
	 * new Set.
	 */
	protected BaseSet doGetByPK(BaseSet obj, Connection con) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			ps = prepareSelectStatement(con, SELECT_PK_STATEMENT);
			doGetByPKPS(obj, ps);
		} catch (SQLException e) {
			throw new OMException(stringTable[0], e);
		} finally {
			closePreparedStmt(ps);
		}
		return obj;
	}

	/**
	 * Unfiltered instance lookup on a connection of its own, filling the passed BaseSet.
	 */
	protected BaseSet doGetByPKIncludeDeleted(BaseSet obj) throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doGetByPKIncludeDeleted(obj, con);
		} catch (SQLException e) {
			throw new OMException(stringTable[1], e);
		} finally {
			closeConnection(con);
		}
	}

	/**
	 * Loads obj even when it carries flag 8, because SELECT_PK_INCLUDE_DELETED_STATEMENT has no
	 * FLAGS test.
	 */
	protected BaseSet doGetByPKIncludeDeleted(BaseSet obj, Connection con)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			ps = prepareSelectStatement(con, SELECT_PK_INCLUDE_DELETED_STATEMENT);
			doGetByPKPS(obj, ps);
		} catch (SQLException e) {
			throw new OMException(stringTable[0], e);
		} finally {
			closePreparedStmt(ps);
		}
		return obj;
	}

	/**
	 * Builds the key lookup clause: a FLAGS test against 8, then the three key columns bound in
	 * order by doGetByPKPS, then conditions linking host keys to this table and volume keys to the
	 * host row.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer b = new StringBuffer();
		b.append(stringTable[12]);

		b.append(stringTable[10]);
		b.append(FLAGS);
		b.append(stringTable[11]);
		b.append(8);
		b.append(stringTable[14]);
		b.append(stringTable[8]);
		b.append(SET_ID);
		b.append(stringTable[9]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[9]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[9]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(stringTable[17]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[8]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(stringTable[17]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[8]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(stringTable[17]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(stringTable[8]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(stringTable[17]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		return b.toString();
	}

	/**
	 * Same FLAGS test and three key columns as the select clause, but without the host and volume
	 * join conditions, since it is used against this table alone.
	 */
	protected static String initWhereClause() {
		StringBuffer b = new StringBuffer();
		b.append(stringTable[12]);

		b.append(stringTable[10]);
		b.append(FLAGS);
		b.append(stringTable[11]);
		b.append(8);
		b.append(stringTable[14]);
		b.append(stringTable[8]);
		b.append(SET_ID);
		b.append(stringTable[9]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[9]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[13]);
		return b.toString();
	}

	/**
	 * Key columns only, with no FLAGS test and no joins, so a delete matches a row whatever its
	 * flags are.
	 */
	protected static String initDeletePKWhereClause() {
		StringBuffer b = new StringBuffer();
		b.append(stringTable[12]);
		b.append(SET_ID);
		b.append(stringTable[9]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[9]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[28]);
		return b.toString();
	}

	/**
	 * Same as initSelectPKWhereClause with the leading FLAGS test removed; the three key
	 * parameters and the joins are unchanged.
	 */
	protected static String initSelectPKIncludeDeletedWhereClause() {
		StringBuffer b = new StringBuffer();
		b.append(stringTable[12]);
		b.append(SET_ID);
		b.append(stringTable[9]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[9]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[9]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(stringTable[17]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[8]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(stringTable[17]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[8]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(stringTable[17]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(stringTable[8]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(stringTable[17]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		return b.toString();
	}

	/**
	 * Creates the Set with the caller's host before binding, because doGetByPKPS reads the host id
	 * from the object.
	 */
	private static Set doGetByPKPS(long id, Host _host, PreparedStatement ps)
			throws OMException, OMNotFoundException {
		Set obj = new Set(id);
		obj.setHost(_host);
		doGetByPKPS(obj, ps);
		return obj;
	}

	/**
	 * Parameter order 1 to 3 (set id, host most bits, host least bits) matches every key clause
	 * built above. A null host on obj throws NullPointerException before any SQL runs.
	 */
	private static BaseSet doGetByPKPS(BaseSet obj, PreparedStatement ps)
			throws OMException, OMNotFoundException {
		if (logger.isDebugEnabled()) {
			logger.debug((new StringBuilder()).append(stringTable[52]).append(
					obj.getSetID()).toString());
		}
		try {
			ps.setLong(1, obj.getSetID());
			ps.setLong(2, obj.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, obj.getHost().getHostID().getLeastSignificantBits());
			_doSelect(obj, ps);

		} catch (SQLException e) {
			throw new OMException(stringTable[51], e);
		}
		return obj;
	}

	/**
	 * The -1 id is a placeholder; rs2Obj overwrites setID from the row.
	 */
	@Override
	protected BaseObject newObject() {
		return new Set(-1L);
	}

	/**
	 * Binds all 14 INSERT parameters in INSERT_STATEMENT order. The creation time and host must be
	 * non-null, because their accessors are dereferenced without a check.
	 */
	@Override
	protected void obj2Statement(BaseObject object, PreparedStatement ps)
			throws SQLException {
		BaseSet obj = (BaseSet) object;
		ps.setInt(1, obj.getCompressionType());
		ps.setInt(2, obj.getCompressionLevel());
		ps.setInt(3, obj.getEncryptionType());
		ps.setLong(4, obj.getEncryptionKeySize());
		ps.setTimestamp(5, new Timestamp(obj.getTimeSetCreated().getTime()));
		ps.setLong(6, obj.getDiskUsage());

		// With no storage disk, both id halves are written as SQL NULL, which rs2Obj later reads
		// back as no disk.
		if (obj.getStorageDisk() != null) {
			ps.setLong(7, obj.getStorageDisk().getStorageDiskID().getMostSignificantBits());
			ps.setLong(8, obj.getStorageDisk().getStorageDiskID().getLeastSignificantBits());
		} else {
			ps.setNull(7, java.sql.Types.BIGINT);
			ps.setNull(8, java.sql.Types.BIGINT);
		}// endif
		// Parameter 9 lines up with MAX_INCREMENTALS in INSERT_STATEMENT and is always bound to
		// -1; the object's own value is not consulted.
		ps.setInt(9, -1);
		ps.setDouble(10, obj.getMaxFreeSpace());
		ps.setInt(11, obj.getFlags());
		// The key comes last, matching the trailing SET_ID and host id columns of
		// INSERT_STATEMENT.
		ps.setLong(12, obj.getSetID());
		ps.setLong(13, obj.getHost().getHostID().getMostSignificantBits());
		ps.setLong(14, obj.getHost().getHostID().getLeastSignificantBits());
	}

	/**
	 * Fills a BaseSet from one joined row. The storage disk is fetched through StorageDiskPeer,
	 * and the host is filled by its own peer from the same row.
	 */
	@Override
	protected void rs2Obj(BaseObject object, ResultSet rs)
			throws OMException, SQLException {
		BaseSet obj = (BaseSet) object;
		// A placeholder host with a new UUID; HostPeer's rs2Obj below replaces its fields from the
		// joined host columns.
		Host host = new Host(new UUID());
		StorageDisk disk = new StorageDisk((UUID) null);
		obj.setID = rs.getLong(SET_ID_COL);
		obj.setCompressionType(rs.getInt(COMPRESSION_TYPE_COL));
		obj.setCompressionLevel(rs.getInt(COMPRESSION_LEVEL_COL));
		obj.setEncryptionType(rs.getInt(ENCRYPTION_TYPE_COL));
		obj.setEncryptionKeySize(rs.getInt(ENCRYPTION_KEY_SIZE_COL));
		obj.setTimeSetCreated(rs.getTimestamp(TIME_SET_CREATED_COL));
		obj.setDiskUsage(rs.getLong(DISK_USAGE_COL));

		try {
			boolean notnull = true;

			long s_disk_id_most = rs.getLong(STORAGE_DISK_ID_MOST_COL);
			// wasNull() refers to the column read just before it, so each check must follow its
			// own getLong. A disk is looked up only when both halves are non-null.
			notnull = notnull & (!rs.wasNull());
			long s_disk_id_least = rs.getLong(STORAGE_DISK_ID_LEAST_COL);
			notnull = notnull & (!rs.wasNull());

			if (notnull) {
				if (logger.isDebugEnabled()) {
					logger.debug(stringTable[27]);
				}
				// A separate lookup through StorageDiskPeer; if no such disk is found, the catch
				// below leaves the set with no storage disk instead of failing the whole row.
				disk = StorageDiskPeer.doGetByPK(new UUID(s_disk_id_most, s_disk_id_least));
			} else {
				disk = null;
			}
		} catch (OMNotFoundException e) {
			disk = null;
		}

		obj.setStorageDisk(disk);
		obj.setMaxFreeSpace(rs.getDouble(MAX_FREE_SPACE_COL));
		obj.setFlags(rs.getInt(FLAGS_COL));

		// Works only because the select lists the host table, so the host columns are present in
		// this row.
		host.getPeer().rs2Obj(host, rs);
		obj.setHost(host);

		// Marks the object as matching the database so the base class treats later writes as
		// updates.
		markObjectSaved(object);
	}

	/**
	 * Binds the same three key parameters in the same order as doGetByPKPS, for the base class's
	 * key-based statements.
	 */
	@Override
	protected void psSetPK(BaseObject object, PreparedStatement ps)
			throws SQLException {
		BaseSet obj = (BaseSet) object;
		ps.setLong(1, obj.getSetID());
		ps.setLong(2, obj.getHost().getHostID().getMostSignificantBits());
		ps.setLong(3, obj.getHost().getHostID().getLeastSignificantBits());
	}

	/**
	 * These getters hand the static SQL text and names to the generic code in Peer; DATABASE_NAME
	 * and PRIMARYKEY come from outside this class.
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
	 * Any SQLException from binding or executing becomes an OMException whose message includes the
	 * set id. markObjectSaved runs only after a successful insert.
	 */
	@Override
	protected void _doInsertPS(BaseObject object, PreparedStatement ps) throws OMException {
		BaseSet obj = (BaseSet) object;
		try {
			obj2Statement(obj, ps);
			ps.executeUpdate();
			if (logger.isDebugEnabled()) {
				logger.debug((new StringBuilder()).append(stringTable[24]).append(
						obj.toString()).append("").toString());
			}
		} catch (SQLException e) {
			throw new OMException((new StringBuilder()).append(stringTable[23]).append(
					obj.getSetID()).toString(), e);
		}
		markObjectSaved(object);
	}

	/**
	 * Order matters: the column strings must already be set by the static initializer, each where
	 * clause is built before the statement that embeds it, and SELECT_STATEMENT is built before
	 * every select that starts from it.
	 */
	protected static void setup() {
		SetPeer peer = new SetPeer();

		// Fills COLUMNS in the same order obj2Statement binds parameters 1 to 11.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = COMPRESSION_TYPE;
		COLUMNS[1] = COMPRESSION_LEVEL;
		COLUMNS[2] = ENCRYPTION_TYPE;
		COLUMNS[3] = ENCRYPTION_KEY_SIZE;
		COLUMNS[4] = TIME_SET_CREATED;
		COLUMNS[5] = DISK_USAGE;
		COLUMNS[6] = STORAGE_DISK_ID_MOST;
		COLUMNS[7] = STORAGE_DISK_ID_LEAST;
		COLUMNS[8] = MAX_INCREMENTALS;
		COLUMNS[9] = MAX_FREE_SPACE;
		COLUMNS[10] = FLAGS;

		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

		SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = initSelectPKIncludeDeletedWhereClause();

		UPDATE_STATEMENT = initUpdateStatement(peer);

		DELETE_PK_WHERE_CLAUSE = initDeletePKWhereClause();
		// The delete statement has no FLAGS filter, so flagged rows are removable by key.
		DELETE_STATEMENT = (new StringBuilder()).append(stringTable[41]).append(
				TABLE_NAME).append(" ").append(DELETE_PK_WHERE_CLAUSE).toString();

		// Names the set, host and volume tables; the WHERE clauses appended to this text supply
		// the join conditions.
		SELECT_STATEMENT = (new StringBuilder()).append(stringTable[36]).append(
				TABLE_NAME).append(stringTable[11]).append(
				HostPeer.TABLE_NAME).append(stringTable[11]).append(VolumePeer.TABLE_NAME).append(
				"").toString();

		SELECT_PK_INCLUDE_DELETED_STATEMENT = (new StringBuilder()).append(SELECT_STATEMENT).append(
				" ").append(SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE).toString();

		INSERT_STATEMENT = (new StringBuilder()).append(stringTable[46]).append(
				TABLE_NAME).append(stringTable[30]).append(
				COMPRESSION_TYPE).append(stringTable[11]).append(
				COMPRESSION_LEVEL).append(stringTable[11]).append(
				ENCRYPTION_TYPE).append(stringTable[11]).append(
				ENCRYPTION_KEY_SIZE).append(stringTable[11]).append(
				TIME_SET_CREATED).append(stringTable[11]).append(
				DISK_USAGE).append(stringTable[11]).append(
				STORAGE_DISK_ID_MOST).append(stringTable[11]).append(
				STORAGE_DISK_ID_LEAST).append(stringTable[11]).append(
				MAX_INCREMENTALS).append(stringTable[11]).append(
				MAX_FREE_SPACE).append(stringTable[11]).append(FLAGS).append(
				stringTable[11]).append(SET_ID).append(stringTable[11]).append(
				HOST_ID_MOST).append(stringTable[11]).append(HOST_ID_LEAST).append(
				stringTable[31]).toString();

		SELECT_PK_STATEMENT = initSelectPKStatement(peer);

		// Host listing: a FLAGS test, the two host halves as parameters 1 and 2, the host and
		// volume join conditions, then a trailing clause on SET_ID.
		StringBuffer b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(stringTable[12]);
		b.append(stringTable[10]);
		b.append(FLAGS);
		b.append(stringTable[11]);
		b.append(8);
		b.append(stringTable[14]);
		b.append(stringTable[8]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[9]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[9]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(stringTable[17]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[8]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(stringTable[17]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[8]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(stringTable[17]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(stringTable[8]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(stringTable[17]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(stringTable[48]);
		b.append(SET_ID);
		b.append(stringTable[34]);

		SELECT_ALL_HOST_ID_STATEMENT = b.toString();

		// Same as the host listing above without the FLAGS test.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(stringTable[12]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[9]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[9]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(stringTable[17]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[8]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(stringTable[17]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[8]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(stringTable[17]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(stringTable[8]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(stringTable[17]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(stringTable[48]);
		b.append(SET_ID);
		b.append(stringTable[34]);

		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT = b.toString();

		// Same shape as the host listing but keyed on the storage disk id halves; the set is still
		// joined to its host and volume.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(stringTable[12]);
		b.append(stringTable[10]);
		b.append(FLAGS);
		b.append(stringTable[11]);
		b.append(8);
		b.append(stringTable[14]);
		b.append(stringTable[8]);
		b.append(STORAGE_DISK_ID_MOST);
		b.append(stringTable[9]);
		b.append(STORAGE_DISK_ID_LEAST);
		b.append(stringTable[9]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(stringTable[17]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[8]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(stringTable[17]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[8]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(stringTable[17]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(stringTable[8]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(stringTable[17]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(stringTable[48]);
		b.append(SET_ID);
		b.append(stringTable[34]);

		SELECT_ALL_STORAGE_DISK_ID_STATEMENT = b.toString();

		// Appends a FLAGS condition with two parameters straight onto SELECT_STATEMENT; no join
		// conditions are added.
		SELECT_ALL_BY_FLAGS_STATEMENT = (new StringBuilder()).append(SELECT_STATEMENT).append(
				stringTable[50]).append(stringTable[29]).append(FLAGS).append(
				stringTable[43]).append(stringTable[28]).append("").toString();

		// Writes FLAGS_COL from its current value and parameter 1 for the row keyed by parameters
		// 2 to 4; UNSET_SET_FLAGS_STATEMENT below has the same layout with different operators.
		b = new StringBuffer(stringTable[47]);
		b.append(TABLE_NAME);
		b.append(stringTable[39]);
		b.append(FLAGS_COL);
		b.append(stringTable[35]);
		b.append(FLAGS_COL);
		b.append(stringTable[43]);
		b.append(stringTable[40]);
		b.append(SET_ID);
		b.append(stringTable[9]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[9]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[28]);
		b.append("");
		SET_SET_FLAGS_STATEMENT = b.toString();

		b = new StringBuffer(stringTable[47]);
		b.append(TABLE_NAME);
		b.append(stringTable[39]);
		b.append(FLAGS_COL);
		b.append(stringTable[42]);
		b.append(FLAGS_COL);
		b.append(stringTable[44]);
		b.append(stringTable[40]);
		b.append(SET_ID);
		b.append(stringTable[9]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[9]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[28]);
		b.append("");
		UNSET_SET_FLAGS_STATEMENT = b.toString();

		// Reads only DISK_USAGE_COL from this table for the three key parameters, with no joins
		// and no FLAGS test.
		b = new StringBuffer(stringTable[33]);
		b.append(DISK_USAGE_COL);
		b.append(stringTable[32]);
		b.append(TABLE_NAME);
		b.append(stringTable[50]);
		b.append(SET_ID);
		b.append(stringTable[9]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[9]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[45]);
		LOAD_USAGE_STATEMENT = b.toString();

		// DISK_USAGE_COL is recomputed from itself and parameter 1 inside the database, for the
		// row keyed by parameters 2 to 4.
		b = new StringBuffer(stringTable[47]);
		b.append(TABLE_NAME);
		b.append(stringTable[39]);
		b.append(DISK_USAGE_COL);
		b.append(stringTable[17]);
		b.append(DISK_USAGE_COL);
		b.append(stringTable[49]);
		b.append(stringTable[40]);
		b.append(SET_ID);
		b.append(stringTable[9]);
		b.append(HOST_ID_MOST);
		b.append(stringTable[9]);
		b.append(HOST_ID_LEAST);
		b.append(stringTable[45]);
		CHANGE_USAGE_STATEMENT = b.toString();

		// Combines FLAGS_COL with the constant 8 written into the SQL text; nothing is bound at
		// run time.
		b = new StringBuffer(stringTable[47]);
		b.append(TABLE_NAME);
		b.append(stringTable[39]);
		b.append(FLAGS_COL);
		b.append(stringTable[42]);
		b.append(FLAGS_COL);
		b.append(stringTable[37]);
		b.append(8);
		b.append(stringTable[38]);
		UNSET_ALL_DELETED_FLAGS_STATMENT = b.toString();
	}

	/**
	 * Fixed SQL fragments and log or error messages, addressed by index throughout this class; it
	 * is filled once in the static initializer below.
	 */
	private static final String stringTable[];

	static {
		// decode the obfuscated string table
		String as[] = new String[53];
		// Each of the 53 entries is produced by the same two helper calls.
		for (int i = 0; i < as.length; i++) {
			as[i] = decodeToString(decodeToChars(""));
		}
		stringTable = as;
		// Set before setup() and before any lookup can run, since the query methods log through
		// it.
		logger = Logger.getLogger(SetPeer.class.getName());

		// The bare names must exist before the qualified names and setup() can be built from them.
		TABLE_NAME = decodeToString(decodeToChars(""));
		SET_ID_COL = decodeToString(decodeToChars(""));
		HOST_ID_MOST_COL = decodeToString(decodeToChars(""));
		HOST_ID_LEAST_COL = decodeToString(decodeToChars(""));
		COMPRESSION_TYPE_COL = decodeToString(decodeToChars(""));
		COMPRESSION_LEVEL_COL = decodeToString(decodeToChars(""));
		ENCRYPTION_TYPE_COL = decodeToString(decodeToChars(""));
		ENCRYPTION_KEY_SIZE_COL = decodeToString(decodeToChars(""));
		TIME_SET_CREATED_COL = decodeToString(decodeToChars(""));
		DISK_USAGE_COL = decodeToString(decodeToChars(""));
		STORAGE_DISK_ID_MOST_COL = decodeToString(decodeToChars(""));
		STORAGE_DISK_ID_LEAST_COL = decodeToString(decodeToChars(""));
		MAX_INCREMENTALS_COL = decodeToString(decodeToChars(""));
		MAX_FREE_SPACE_COL = decodeToString(decodeToChars(""));
		FLAGS_COL = decodeToString(decodeToChars(""));

		// Each qualified name is TABLE_NAME followed by the bare column name.
		SET_ID = (new StringBuilder()).append(TABLE_NAME).append("").append(SET_ID_COL).toString();
		HOST_ID_MOST = (new StringBuilder()).append(TABLE_NAME).append("").append(HOST_ID_MOST_COL).toString();
		HOST_ID_LEAST = (new StringBuilder()).append(TABLE_NAME).append("").append(HOST_ID_LEAST_COL).toString();
		COMPRESSION_TYPE = (new StringBuilder()).append(TABLE_NAME).append("").append(COMPRESSION_TYPE_COL).toString();
		COMPRESSION_LEVEL = (new StringBuilder()).append(TABLE_NAME).append("").append(COMPRESSION_LEVEL_COL).toString();
		ENCRYPTION_TYPE = (new StringBuilder()).append(TABLE_NAME).append("").append(ENCRYPTION_TYPE_COL).toString();
		ENCRYPTION_KEY_SIZE = (new StringBuilder()).append(TABLE_NAME).append("").append(ENCRYPTION_KEY_SIZE_COL).toString();
		TIME_SET_CREATED = (new StringBuilder()).append(TABLE_NAME).append("").append(TIME_SET_CREATED_COL).toString();
		DISK_USAGE = (new StringBuilder()).append(TABLE_NAME).append("").append(DISK_USAGE_COL).toString();
		STORAGE_DISK_ID_MOST = (new StringBuilder()).append(TABLE_NAME).append("").append(STORAGE_DISK_ID_MOST_COL).toString();
		STORAGE_DISK_ID_LEAST = (new StringBuilder()).append(TABLE_NAME).append("").append(STORAGE_DISK_ID_LEAST_COL).toString();
		MAX_INCREMENTALS = (new StringBuilder()).append(TABLE_NAME).append("").append(MAX_INCREMENTALS_COL).toString();
		MAX_FREE_SPACE = (new StringBuilder()).append(TABLE_NAME).append("").append(MAX_FREE_SPACE_COL).toString();
		FLAGS = (new StringBuilder()).append(TABLE_NAME).append("").append(FLAGS_COL).toString();

		// Runs last, once every name it reads has been assigned.
		setup();
	}

	/**
	 * Returns the array unchanged when its length is 0 or 2 or more. Only a one-character input
	 * has that character XORed with a fixed mask. The do-while body runs once, because length 0
	 * returns inside it.
	 */
	private static char[] decodeToChars(String s) {
		char ac[] = s.toCharArray();
		int length;
		do {
			length = ac.length;
			if (length >= 2 || length == 0) {
				return ac;
			}
		} while (length == 0);
		ac[0] ^= 0x3d;
		return ac;
	}

	/**
	 * XORs each character with one of five fixed keys chosen by its position modulo 5, so position
	 * 7 uses the key for case 2. The array is changed in place. An empty array returns "" before
	 * the loop.
	 */
	private static String decodeToString(char ac[]) {
		int i = 0;
		if (ac.length == 0) return "";
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 76;
				break;
			case 1:
				key = 23;
				break;
			case 2:
				key = 71;
				break;
			case 3:
				key = 49;
				break;
			default:
				key = 61;
				break;
			}
			ac[i] = (char) (ac[i] ^ key);
			i++;
		} while (i < ac.length);
		// intern() makes equal results share one String instance.
		return (new String(ac)).intern();
	}

}
