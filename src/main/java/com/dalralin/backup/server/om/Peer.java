/*
 * Maps BaseObject instances to rows of a JDBC table. Each concrete subclass supplies the SQL
 * texts, the column list and the binding between an object's fields and a PreparedStatement, while
 * the static methods here prepare, run and close the statements. Saving is routed by the object's
 * flags: a modified new object is inserted, a modified existing one is updated, and an unmodified
 * one is left alone. The doSave and doDelete overloads without a Connection open an embedded
 * connection, commit and close it, while those taking a Connection leave commit and close to the
 * caller. A string table, built once at class load, supplies the log messages, error messages and
 * SQL fragments.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerSettings;
import com.dalralin.util.om.Records;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class Peer implements Serializable {

	private static final long serialVersionUID = 1;
	private static Logger logger = Logger.getLogger(Peer.class.getName());
	/**
	 * Created once at class load and returned by getOMNFE when debugging is off, so callers can
	 * receive the same instance many times, and its stack trace points at class initialisation
	 * rather than at the failing lookup.
	 */
	private static OMNotFoundException FAST_OMNFE = new OMNotFoundException();
	/**
	 * Static defaults, filled in the static block at the end; the methods here read the table
	 * description through the subclass getters, never through these fields.
	 */
	protected static String DATABASE_NAME;
	protected static String TABLE_NAME;
	protected static int numColumns;
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;

	protected static String SELECT_PK_WHERE_CLAUSE;

	protected static String PRIMARYKEY;

	protected static String INSERT_STATEMENT;

	protected static String UPDATE_STATEMENT;

	protected static String DELETE_STATEMENT;

	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
		
	/*
	 * Methods each concrete peer supplies.
	 */
	protected abstract BaseObject newObject();

	/**
	 * The only binding step before executeUpdate on the update path, so it must set every
	 * parameter of the subclass's UPDATE text, including those of its WHERE clause.
	 */
	protected abstract void obj2Statement(BaseObject bo, PreparedStatement stmt)
			throws SQLException;

	/**
	 * Called with the cursor already on a row; it must not move the cursor, since
	 * _doMultipleSelect advances it with next() after each call.
	 */
	protected abstract void rs2Obj(BaseObject bo, ResultSet rs)
			throws OMException, SQLException;

	/**
	 * The only binding step on the delete path, so it must fill every parameter of the delete
	 * text.
	 */
	protected abstract void psSetPK(BaseObject bo, PreparedStatement stmt)
			throws SQLException;

	protected abstract String[] getCOLUMNS();

	protected abstract String getDATABASE_NAME();

	protected abstract String getDELETE_STATEMENT();

	protected abstract String getINSERT_STATEMENT();

	protected abstract int getNumColumns();

	protected abstract String getPRIMARYKEY();

	protected abstract String getSELECT_PK_STATEMENT();

	protected abstract String getSELECT_STATEMENT();

	protected abstract String getTABLE_NAME();

	protected abstract String getUPDATE_STATEMENT();

	protected abstract String getWHERE_CLAUSE();

	protected abstract String getSELECT_PK_WHERE_CLAUSE();

	/**
	 * Unlike update and delete, insert leaves both binding and execution to the subclass; the
	 * statement arrives prepared with RETURN_GENERATED_KEYS so generated keys can be read back.
	 */
	protected abstract void _doInsertPS(BaseObject bo, PreparedStatement stmt)
			throws OMException;

	/**
	 * If preparing fails, stmt is still null, and closePreparedStmt logs an error instead of
	 * throwing, so the caller sees only the wrapped SQLException.
	 */
	private static void _doDelete(BaseObject bo, Connection conn)
			throws OMException {
		PreparedStatement stmt = null;
		if (logger.isDebugEnabled()) {
			logger.debug(decodedStrings[23]
					+ bo.getPeer().getDELETE_STATEMENT());
		}
		try {
			stmt = prepareStatement(conn, bo.getPeer()
					.getDELETE_STATEMENT());
			bo.getPeer()._doDeletePS(bo, stmt);
		} catch (SQLException ex) {
			throw new OMException(decodedStrings[12],
					ex);
		} finally {
			closePreparedStmt(stmt);
		}

	}

	/**
	 * Executes without checking the affected row count, so deleting a row that does not exist
	 * raises nothing.
	 */
	private void _doDeletePS(BaseObject bo, PreparedStatement stmt)
			throws OMException {
		try {
			bo.getPeer().psSetPK(bo, stmt);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			throw new OMException(decodedStrings[12],
					ex);
		}
	}

	private static void _doUpdate(BaseObject bo, Connection conn, String sql)
			throws OMException {
		PreparedStatement stmt = null;
		if (logger.isDebugEnabled()) {
			logger.debug(decodedStrings[4] + sql);
		}
		try {
			stmt = prepareStatement(conn, sql);
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[5] + sql);
			}
			bo.getPeer()._doUpdatePS(bo, stmt);
		} catch (SQLException ex) {
			throw new OMException(decodedStrings[6],
					ex);
		} finally {
			closePreparedStmt(stmt);
		}

	}

	private void _doUpdatePS(BaseObject bo, PreparedStatement stmt)
			throws OMException {
		try {
			obj2Statement(bo, stmt);
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[14] + bo.toString());
			}
			stmt.executeUpdate();
		} catch (SQLException ex) {
			throw new OMException(decodedStrings[15],
					ex);
		}
		// Reached only after executeUpdate succeeded; on failure the new and modified flags stay
		// set, so a later doSave tries the update again.
		markObjectSaved(bo);
	}

	/**
	 * Nothing here resets the object's flags after an insert; doSave afterwards clears only the
	 * new flag.
	 */
	private static void _doInsert(BaseObject bo, Connection conn, String sql)
			throws OMException {
		PreparedStatement stmt = null;
		if (logger.isDebugEnabled()) {
			logger.debug(decodedStrings[3] + sql);
		}
		try {
			stmt = prepareInsertStatement(conn, sql);
			bo.getPeer()._doInsertPS(bo, stmt);
		} catch (SQLException ex) {
			throw new OMException(decodedStrings[2],
					ex);
		} finally {
			closePreparedStmt(stmt);
		}
	}

	/**
	 * With debug mode or debug logging on, each call builds a new exception with a real stack
	 * trace; otherwise throwing the shared one skips building a trace.
	 */
	public static OMNotFoundException getOMNFE() {
		// a cached exception is reused unless fresh stack traces are wanted
		return (ServerSettings.isDebugMode() || logger.isDebugEnabled()) ? new OMNotFoundException()
				: FAST_OMNFE;
	}

	/**
	 * This method is used to get a PreparedStatment that gives access to the
	 * getGeneratedKeys() call.
	 */
	protected static PreparedStatement prepareInsertStatement(Connection con,
			final String theSQL) throws SQLException {
		return con.prepareStatement(theSQL, java.sql.Statement.RETURN_GENERATED_KEYS);
	}

	/**
	 * Prepare an update or delete statement.
	 */
	protected static PreparedStatement prepareStatement(Connection conn,
			String sql) throws java.sql.SQLException {
		return conn.prepareStatement(sql);
	}

	/**
	 * Prepare a scrollable, read-only select statment.
	 */
	protected static PreparedStatement prepareSelectStatement(Connection conn,
			String sql) throws java.sql.SQLException {
		return conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * Passes 0 as the offset and the caller's value as the maximum row count, so a call with 25
	 * reads up to 25 rows starting at the first.
	 */
	protected static Records _doMultipleSelect(Peer peer, PreparedStatement stmt,
			int searchFrom) throws OMException, OMNotFoundException {
		int start = 0;
		return _doMultipleSelect(peer, stmt, start, searchFrom);
	}

	/**
	 * searchFrom is a zero-based offset and searchTo is a maximum count, not an end index. With
	 * searchFrom 20 and searchTo 10, absolute(21) lands on the 21st row and rows 21 to 30 are
	 * read. The statement must come from prepareSelectStatement, because absolute() and last()
	 * need a scrollable result set.
	 */
	protected static Records _doMultipleSelect(Peer peer,
			PreparedStatement stmt, int searchFrom, int searchTo)
			throws OMException, OMNotFoundException {
		java.sql.ResultSet rs = null;
		Records records = new Records(10);

		assert searchFrom >= 0;
		assert searchTo > 0;

		try {
			rs = stmt.executeQuery();
			// absolute() returns false when the offset is past the end, which also covers a query
			// returning no rows.
			if (!rs.absolute(searchFrom + 1)) {
				throw getOMNFE();
			}
			// The current row is read before next() is called, so the row that absolute() landed
			// on is included. The loop stops at searchTo rows or at the end of the data.
			while (records.size() != searchTo) {
				BaseObject bo = peer.newObject();
				peer.rs2Obj(bo, rs);
				records.add(bo);
				if (!rs.next()) {
					break;
				}
			}
			// With the offset row present, this is reached with zero rows only when searchTo is 0
			// and assertions are off, because the loop then never runs.
			if (records.size() == 0) {
				throw getOMNFE();
			}
			/* Lets find out how many total records there are! */
			rs.last();
			records.setTotalRecordsAvailable(rs.getRow());

		} catch (SQLException ex) {
			throw new OMException(
					decodedStrings[20], ex);
		} finally {
			closeResultSet(rs);
		}
		return records;

	}

	/**
	 * Expects exactly one row: none throws the not-found exception, and a second row throws
	 * OMException. Neither is an SQLException, so both pass through the catch unwrapped.
	 */
	protected static void _doSelect(BaseObject bo, PreparedStatement stmt)
			throws OMException, OMNotFoundException {
		java.sql.ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				bo.getPeer().rs2Obj(bo, rs);
			} else {
				throw getOMNFE();
			}
			if (rs.next()) {
				throw new OMException(decodedStrings[16]);
			}
		} catch (SQLException ex) {
			throw new OMException(decodedStrings[17],
					ex);
		} finally {
			closeResultSet(rs);
		}

	}

	/**
	 * This method builds the SQL that is used as the base for INSERT
	 * operations for the corresponding Peer/Object pair.
	 */
	protected static String initInsertStatement(Peer peer) {
		// Reads the first getNumColumns() entries of getCOLUMNS(), so a count larger than the
		// array throws ArrayIndexOutOfBoundsException. The separator goes before every column but
		// the first, so three columns get two separators.
		int i = 0;
		StringBuffer buff = new StringBuffer(decodedStrings[10]);
		StringBuffer questMark = new StringBuffer("");

		buff.append(peer.getTABLE_NAME());
		buff.append(decodedStrings[8]);
		int nCols = peer.getNumColumns();
		String[] cols = peer.getCOLUMNS();
		for (i = 0; i < nCols; i++) {
			if (i > 0) {
				buff.append(decodedStrings[11]);
				questMark.append(decodedStrings[11]);
			}
			buff.append(cols[i]);
			questMark.append("");
		}
		buff.append(decodedStrings[9]);
		buff.append(questMark);
		buff.append("");
		return buff.toString();
	}

	/**
	 * This builds the SQL that is used as the base for UPDATE operations for
	 * the corresponding Peer/Object pair.
	 */
	protected static String initUpdateStatement(Peer peer) {
		// Each column is followed by the same fragment and separated from the next by the insert
		// separator, and the subclass WHERE clause is appended after a space.
		int i = 0;
		StringBuffer sb = new StringBuffer(decodedStrings[26]);
		sb.append(peer.getTABLE_NAME());
		sb.append(decodedStrings[25]);
		int nCols = peer.getNumColumns();
		String[] cols = peer.getCOLUMNS();

		for (i = 0; i < nCols; i++) {
			if (i > 0) {
				sb.append(decodedStrings[11]);
			}
			sb.append(cols[i]);
			sb.append(decodedStrings[24]);
		}
		sb.append(" ").append(peer.getWHERE_CLAUSE());
		return sb.toString();
	}

	/**
	 * This builds the SQL used in doing DELETE operations for the
	 * corresponding Peer/Object pair.
	 */
	protected static String initDeleteStatement(Peer peer) {
		// Which rows are deleted depends entirely on the subclass WHERE clause.
		StringBuffer sb = new StringBuffer(decodedStrings[13]);
		sb.append(peer.getTABLE_NAME());
		sb.append(" ").append(peer.getWHERE_CLAUSE());
		return sb.toString();
	}

	/**
	 * This builds the SQL to be used in doing SELECT operations.
	 */
	protected static String initSelectStatement(Peer peer) {
		// Has no WHERE clause. initSelectPKStatement reads this text through getSELECT_STATEMENT,
		// so the subclass must have its select text ready before building the primary-key select.
		StringBuffer sb = new StringBuffer(decodedStrings[7]);
		sb.append(peer.getTABLE_NAME());
		return sb.toString();
	}

	/**
	 * This builds the SQL used in doing a Primary Key select operation.
	 */
	protected static String initSelectPKStatement(Peer peer) {
		StringBuffer sb = new StringBuffer(peer.getSELECT_STATEMENT());
		sb.append(" ").append(peer.getSELECT_PK_WHERE_CLAUSE());
		return sb.toString();
	}

	protected static void markObjectSaved(BaseObject bo) {
		bo.setNew(false);
		bo.setModified(false);
	}

	public static void doInsert(BaseObject bo, Connection conn)
			throws OMException {
		// The SQL comes from the subclass getter, not from the static INSERT_STATEMENT default.
		_doInsert(bo, conn, bo.getPeer().getINSERT_STATEMENT());
	}

	public static void doUpdate(BaseObject bo, Connection conn)
			throws OMException {
		_doUpdate(bo, conn, bo.getPeer().getUPDATE_STATEMENT());
	}

	/**
	 * The commit runs only if the delete succeeded; otherwise the connection is closed
	 * uncommitted. If closing also fails, its OMException thrown from finally replaces the earlier
	 * one.
	 */
	public static void doDelete(BaseObject bo) throws OMException {
		Connection embedConn = null;
		try {
			embedConn = DataEngine.getEmbeddedConnection();
			Peer.doDelete(bo, embedConn);
			embedConn.commit();
		} catch (SQLException ex) {
			throw new OMException(decodedStrings[29],
					ex);
		} finally {
			closeConnection(embedConn);
		}
	}

	public static void doDelete(BaseObject bo, Connection conn)
			throws OMException {
		_doDelete(bo, conn);
	}

	/**
	 * Same commit-then-close pattern as the embedded doDelete; it returns the object passed in.
	 */
	public static BaseObject doSave(BaseObject bo) throws OMException {
		Connection embedConn = null;
		try {
			embedConn = DataEngine.getEmbeddedConnection();
			doSave(bo, embedConn);
			embedConn.commit();
		} catch (SQLException ex) {
			throw new OMException(decodedStrings[21],
					ex);
		} finally {
			closeConnection(embedConn);
		}
		return bo;
	}

	public static BaseObject doSave(BaseObject bo, Connection conn)
			throws OMException {
		// An unmodified object is skipped even when it is new, so nothing is written for it.
		if (bo.isModified()) {
			if (bo.isNew()) {
				doInsert(bo, conn);
				bo.setNew(false);
			} else {
				doUpdate(bo, conn);
			}
		}
		return bo;
	}

	/**
	 * Cleanly close the database ResultSet.
	 */
	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException ex) {
				logger.error(decodedStrings[0],
						ex);
			}
		} else {
			logger.error(decodedStrings[1],
					new NullPointerException());
		}
	}

	/**
	 * Same contract as closeResultSet, and it is safe to call from finally blocks where preparing
	 * may have failed.
	 */
	public static void closePreparedStmt(PreparedStatement pstmt) {
		if (pstmt != null) {
			try {
				pstmt.close();
			} catch (SQLException ex) {
				logger.error(decodedStrings[27],
						ex);
			}
		} else {
			logger.error(decodedStrings[28],
					new NullPointerException());
		}
	}

	/**
	 * Unlike the other close helpers, it throws OMException when close fails.
	 */
	public static void closeConnection(Connection con) throws OMException {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException ex) {
				throw new OMException(decodedStrings[22],
						ex);
			}
		} else {
			logger.error(decodedStrings[18],
					new NullPointerException());
		}
	}

	/**
	 * The finally block closes the connection even when commit fails; if both fail, the exception
	 * from closing replaces the one from committing.
	 */
	public static void commitAndCloseConnection(Connection con)
			throws OMException {
		if (con != null) {
			try {
				con.commit();
			} catch (SQLException ex) {
				throw new OMException(decodedStrings[19],
						ex);
			} finally {
				closeConnection(con);
			}
		} else {
			logger.error(decodedStrings[18],
					new NullPointerException());
		}
	}

	/* Unmasks the only char of a single-char string; longer ones pass through. */
	private static char[] decodeToChars(String placeHolder) {
		// toCharArray() returns a fresh array, so the XOR below changes only that copy, never the
		// argument String.
		char[] chars = placeHolder.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2 || length == 0) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x61;
		return chars;
	}

	/* Unmasks every char with a key that cycles over five values. */
	private static String decodeToString(char[] chars) {
		// The key repeats every five positions: position 7 uses 7 % 5 = 2, so the same key char as
		// position 2. The result is interned, so equal texts share one instance.
		int length = chars.length;
		int at = 0;
		// Returning early matters because the do-while body would index chars[0] and fail on an
		// empty array.
		if (length == 0) return "";
		do {
			char c = chars[at];
			chars[at] 
							= ((char) (c 
									^ (char) ((at) % 5 == 0 ? '%' 
											: ((at) % 5 == 1 ? 'G'
													: ((at) % 5 == 2 ? '`'
															: ((at) % 5 == 3 ? 0xB
																	: '\u0061'))))));					
			at += 1; 
		} while (at < length);
		return new String(chars).intern();
	}

	/**
	 * It has thirty slots, indexes 0 to 29, and all are filled in the static block below; a new
	 * message needs a new slot both here and there.
	 */
	private final static String[] decodedStrings = new String[30];

	static {
		// the string table used for messages and SQL fragments
		decodedStrings[0] = decodeToString(decodeToChars(""));
		decodedStrings[1] = decodeToString(decodeToChars(""));
		decodedStrings[2] = decodeToString(decodeToChars(""));
		decodedStrings[3] = decodeToString(decodeToChars(""));
		decodedStrings[4] = decodeToString(decodeToChars(""));
		decodedStrings[5] = decodeToString(decodeToChars(""));
		decodedStrings[6] = decodeToString(decodeToChars(""));
		decodedStrings[7] = decodeToString(decodeToChars(""));
		decodedStrings[8] = decodeToString(decodeToChars(""));
		decodedStrings[9] = decodeToString(decodeToChars(""));
		decodedStrings[10] = decodeToString(decodeToChars(""));
		decodedStrings[11] = decodeToString(decodeToChars(""));
		decodedStrings[12] = decodeToString(decodeToChars(""));
		decodedStrings[13] = decodeToString(decodeToChars(""));
		decodedStrings[14] = decodeToString(decodeToChars(""));
		decodedStrings[15] = decodeToString(decodeToChars(""));
		decodedStrings[16] = decodeToString(decodeToChars(""));
		decodedStrings[17] = decodeToString(decodeToChars(""));
		decodedStrings[18] = decodeToString(decodeToChars(""));
		decodedStrings[19] = decodeToString(decodeToChars(""));
		decodedStrings[20] = decodeToString(decodeToChars(""));
		decodedStrings[21] = decodeToString(decodeToChars(""));
		decodedStrings[22] = decodeToString(decodeToChars(""));
		decodedStrings[23] = decodeToString(decodeToChars(""));
		decodedStrings[24] = decodeToString(decodeToChars(""));
		decodedStrings[25] = decodeToString(decodeToChars(""));
		decodedStrings[26] = decodeToString(decodeToChars(""));
		decodedStrings[27] = decodeToString(decodeToChars(""));
		decodedStrings[28] = decodeToString(decodeToChars(""));
		decodedStrings[29] = decodeToString(decodeToChars(""));

		// default table description
		DATABASE_NAME = decodeToString(decodeToChars(""));
		TABLE_NAME = decodeToString(decodeToChars(""));
		// numColumns 0 matches the empty COLUMNS array, so the statement builders loop over no
		// columns for this default description.
		numColumns = 0;
		COLUMNS = new String[0];
		WHERE_CLAUSE = decodeToString(decodeToChars(""));
		SELECT_PK_WHERE_CLAUSE = decodeToString(decodeToChars(""));
		PRIMARYKEY = decodeToString(decodeToChars(""));
		INSERT_STATEMENT = decodeToString(decodeToChars(""));
		UPDATE_STATEMENT = decodeToString(decodeToChars(""));
		DELETE_STATEMENT = decodeToString(decodeToChars(""));
		SELECT_STATEMENT = decodeToString(decodeToChars(""));
		SELECT_PK_STATEMENT = decodeToString(decodeToChars(""));
	}
}
