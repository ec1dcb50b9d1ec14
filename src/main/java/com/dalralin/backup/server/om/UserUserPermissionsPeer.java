/*
 * Maps rows that link a user to an admin user, keyed by both users' UUIDs, to UserUserPermissions
 * objects, and runs lookups and bulk deletes on that table. A static initializer restores the text
 * fragments and column names, then setup() joins them into the SQL statements that the query
 * methods and the inherited Peer getters read. Those statics must all be set before any query
 * runs. Most queries come in two overloads: one opens an embedded connection and closes it itself,
 * the other works on a Connection owned by the caller. Each UUID is stored and bound as two longs,
 * most significant bits first.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UserUserPermissionsPeer extends Peer {
	

    /**
     * The _COL fields hold bare column names, which rs2Obj uses to read result sets.
     */
    protected static String TABLE_NAME;
    protected static String USER_ID_MOST_COL;
    protected static String USER_ID_LEAST_COL;
    protected static String ADMIN_ID_MOST_COL;
    protected static String ADMIN_ID_LEAST_COL;
    /**
     * Table-qualified forms of the four columns, made by joining TABLE_NAME in front; the SQL text
     * is built from these, not from the bare names.
     */
    protected static String USER_ID_MOST;
    protected static String USER_ID_LEAST;
    protected static String ADMIN_ID_MOST;
    protected static String ADMIN_ID_LEAST;
    /**
     * Stays 0, so setup() makes COLUMNS an empty array; getNumColumns and getCOLUMNS hand these
     * values to Peer.
     */
    protected static int numColumns;
    protected static String[] COLUMNS = null;
    /**
     * The statement and clause fields start null and are filled once by setup() while the class
     * loads; all instances share them.
     */
    protected static String WHERE_CLAUSE = null;
    protected static String SELECT_PK_WHERE_CLAUSE = null;
    private static String INSERT_STATEMENT = null;
    protected static String UPDATE_STATEMENT = null;
    protected static String DELETE_STATEMENT = null;
    protected static String SELECT_STATEMENT = null;
    protected static String SELECT_PK_STATEMENT = null;
    protected static String SELECT_ALL_BY_USER_ID_STATEMENT = null;
    protected static String SELECT_ALL_BY_ADMIN_ID_STATEMENT = null;
    protected static String SELECT_BY_USER_ADMIN_STATEMENT = null;
    protected static String DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT = null;
    protected static String DELETE_ALL_BY_USER_STATEMENT = null;
    protected static String DELETE_ALL_BY_ADMIN_STATEMENT = null;
    private static Logger logger;
    private static final long serialVersionUID = 1L;
    /**
     * Fragment table read by index in setup(), the clause builders and the log and error messages;
     * it has 30 entries, and the highest index read anywhere is 29.
     */
    private static final String[] STRINGS;
    static {
        // Masked string literals, unmasked once when the class is loaded
        final String[] masked = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        // Each entry goes through prepareChars and then unmask, the same two steps used for the
        // table and column names below.
        final String[] unmasked = new String[masked.length];
        for (int index = 0; index < masked.length; index++) {
            unmasked[index] = unmask(prepareChars(masked[index]));
        }
        STRINGS = unmasked;
    	// The logger is used only for the debug output in doGetByPK and doGetByPKPS.
    	logger = Logger.getLogger(UserUserPermissionsPeer.class.getName());
        UserUserPermissionsPeer.TABLE_NAME = unmask(prepareChars(""));
        UserUserPermissionsPeer.USER_ID_MOST_COL = unmask(prepareChars(""));
        UserUserPermissionsPeer.USER_ID_LEAST_COL = unmask(prepareChars(""));
        UserUserPermissionsPeer.ADMIN_ID_MOST_COL = unmask(prepareChars(""));
        UserUserPermissionsPeer.ADMIN_ID_LEAST_COL = unmask(prepareChars(""));
        // These joins read TABLE_NAME and the column names restored just above, so they must stay
        // after those four assignments.
        UserUserPermissionsPeer.USER_ID_MOST = UserUserPermissionsPeer.TABLE_NAME + "" + UserUserPermissionsPeer.USER_ID_MOST_COL;
        UserUserPermissionsPeer.USER_ID_LEAST = UserUserPermissionsPeer.TABLE_NAME + "" + UserUserPermissionsPeer.USER_ID_LEAST_COL;
        UserUserPermissionsPeer.ADMIN_ID_MOST = UserUserPermissionsPeer.TABLE_NAME + "" + UserUserPermissionsPeer.ADMIN_ID_MOST_COL;
        UserUserPermissionsPeer.ADMIN_ID_LEAST = UserUserPermissionsPeer.TABLE_NAME + "" + UserUserPermissionsPeer.ADMIN_ID_LEAST_COL;
        UserUserPermissionsPeer.numColumns = 0;
        UserUserPermissionsPeer.COLUMNS = null;
        UserUserPermissionsPeer.WHERE_CLAUSE = null;
        UserUserPermissionsPeer.SELECT_PK_WHERE_CLAUSE = null;
        UserUserPermissionsPeer.INSERT_STATEMENT = null;
        UserUserPermissionsPeer.UPDATE_STATEMENT = null;
        UserUserPermissionsPeer.DELETE_STATEMENT = null;
        UserUserPermissionsPeer.SELECT_STATEMENT = null;
        UserUserPermissionsPeer.SELECT_PK_STATEMENT = null;
        UserUserPermissionsPeer.SELECT_ALL_BY_USER_ID_STATEMENT = null;
        UserUserPermissionsPeer.SELECT_ALL_BY_ADMIN_ID_STATEMENT = null;
        UserUserPermissionsPeer.SELECT_BY_USER_ADMIN_STATEMENT = null;
        UserUserPermissionsPeer.DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT = null;
        UserUserPermissionsPeer.DELETE_ALL_BY_USER_STATEMENT = null;
        UserUserPermissionsPeer.DELETE_ALL_BY_ADMIN_STATEMENT = null;
        // setup() has to run last, because it reads STRINGS, TABLE_NAME and the qualified column
        // names assigned above.
        setup();
    }
    
    protected static void setup() {
        // op is created only to be passed to the inherited initUpdateStatement,
        // initDeleteStatement and initSelectPKStatement helpers. It is built during class
        // initialization.
        final UserUserPermissionsPeer op = new UserUserPermissionsPeer();
        UserUserPermissionsPeer.COLUMNS = new String[UserUserPermissionsPeer.numColumns];
        UserUserPermissionsPeer.WHERE_CLAUSE = initWhereClause();
        UserUserPermissionsPeer.SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
        UserUserPermissionsPeer.UPDATE_STATEMENT = initUpdateStatement(op);
        UserUserPermissionsPeer.DELETE_STATEMENT = initDeleteStatement(op);
        UserUserPermissionsPeer.SELECT_STATEMENT = STRINGS[6] + UserUserPermissionsPeer.TABLE_NAME + "";
        // The INSERT lists user most, user least, admin most, admin least, which is the order in
        // which obj2Statement binds parameters 1 to 4.
        UserUserPermissionsPeer.INSERT_STATEMENT = STRINGS[13] + UserUserPermissionsPeer.TABLE_NAME + STRINGS[7] + UserUserPermissionsPeer.USER_ID_MOST + STRINGS[3] + UserUserPermissionsPeer.USER_ID_LEAST + STRINGS[3] + UserUserPermissionsPeer.ADMIN_ID_MOST + STRINGS[3] + UserUserPermissionsPeer.ADMIN_ID_LEAST + STRINGS[4];
        UserUserPermissionsPeer.SELECT_PK_STATEMENT = initSelectPKStatement(op);
        // Both select-by statements share one shape: SELECT_STATEMENT, fragments 8 and 7, then one
        // ID's two qualified columns, each followed by STRINGS[10]. doGetByUser and doGetByAdmin
        // bind them as parameters 1 and 2, most bits first.
        StringBuffer sb = new StringBuffer(UserUserPermissionsPeer.SELECT_STATEMENT);
        sb.append(STRINGS[8]);
        sb.append(STRINGS[7]);
        sb.append(UserUserPermissionsPeer.USER_ID_MOST);
        sb.append(STRINGS[10]);
        sb.append(STRINGS[12]);
        sb.append(UserUserPermissionsPeer.USER_ID_LEAST);
        sb.append(STRINGS[10]);
        sb.append(STRINGS[11]);
        UserUserPermissionsPeer.SELECT_ALL_BY_USER_ID_STATEMENT = sb.toString();
        // Same layout with the admin columns, read by doGetByAdmin.
        sb = new StringBuffer(UserUserPermissionsPeer.SELECT_STATEMENT);
        sb.append(STRINGS[8]);
        sb.append(STRINGS[7]);
        sb.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
        sb.append(STRINGS[10]);
        sb.append(STRINGS[12]);
        sb.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
        sb.append(STRINGS[10]);
        sb.append(STRINGS[11]);
        UserUserPermissionsPeer.SELECT_ALL_BY_ADMIN_ID_STATEMENT = sb.toString();
        // Starts from STRINGS[9] and the table name instead of SELECT_STATEMENT, then appends the
        // user pair, STRINGS[5] and the admin pair. doDeleteAllByUserOrAdmin binds one UUID into
        // parameters 1–2 and again into 3–4.
        sb = new StringBuffer(STRINGS[9]);
        sb.append(UserUserPermissionsPeer.TABLE_NAME);
        sb.append(STRINGS[8]);
        sb.append(STRINGS[7]);
        sb.append(UserUserPermissionsPeer.USER_ID_MOST);
        sb.append(STRINGS[10]);
        sb.append(STRINGS[12]);
        sb.append(UserUserPermissionsPeer.USER_ID_LEAST);
        sb.append(STRINGS[10]);
        sb.append(STRINGS[11]);
        sb.append(STRINGS[5]);
        sb.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
        sb.append(STRINGS[10]);
        sb.append(STRINGS[12]);
        sb.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
        sb.append(STRINGS[10]);
        sb.append(STRINGS[11]);
        UserUserPermissionsPeer.DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT = sb.toString();
        // Single-pair delete statements: user columns here and admin columns in the next block,
        // each read by the matching doDeleteAllBy method.
        sb = new StringBuffer(STRINGS[9]);
        sb.append(UserUserPermissionsPeer.TABLE_NAME);
        sb.append(STRINGS[8]);
        sb.append(STRINGS[7]);
        sb.append(UserUserPermissionsPeer.USER_ID_MOST);
        sb.append(STRINGS[10]);
        sb.append(STRINGS[12]);
        sb.append(UserUserPermissionsPeer.USER_ID_LEAST);
        sb.append(STRINGS[10]);
        sb.append(STRINGS[11]);
        UserUserPermissionsPeer.DELETE_ALL_BY_USER_STATEMENT = sb.toString();
        sb = new StringBuffer(STRINGS[9]);
        sb.append(UserUserPermissionsPeer.TABLE_NAME);
        sb.append(STRINGS[8]);
        sb.append(STRINGS[7]);
        sb.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
        sb.append(STRINGS[10]);
        sb.append(STRINGS[12]);
        sb.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
        sb.append(STRINGS[10]);
        sb.append(STRINGS[11]);
        UserUserPermissionsPeer.DELETE_ALL_BY_ADMIN_STATEMENT = sb.toString();
    }
    
    /**
     * Lists the four qualified key columns, user before admin, joined by STRINGS[18] and closed by
     * STRINGS[10]. initWhereClause builds the same list but closes it with STRINGS[19], so a
     * change in column order must be made in both.
     */
    protected static String initSelectPKWhereClause() {
        final StringBuffer sb = new StringBuffer(STRINGS[17]);
        sb.append(UserUserPermissionsPeer.USER_ID_MOST);
        sb.append(STRINGS[18]);
        sb.append(UserUserPermissionsPeer.USER_ID_LEAST);
        sb.append(STRINGS[18]);
        sb.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
        sb.append(STRINGS[18]);
        sb.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
        sb.append(STRINGS[10]);
        sb.append("");
        return sb.toString();
    }
    
    protected static String initWhereClause() {
        final StringBuffer sb = new StringBuffer(STRINGS[17]);
        sb.append(UserUserPermissionsPeer.USER_ID_MOST);
        sb.append(STRINGS[18]);
        sb.append(UserUserPermissionsPeer.USER_ID_LEAST);
        sb.append(STRINGS[18]);
        sb.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
        sb.append(STRINGS[18]);
        sb.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
        sb.append(STRINGS[19]);
        return sb.toString();
    }
    
    @Override
    protected BaseObject newObject() {
        // The object starts with a null user and admin; in this class, rs2Obj is what sets both
        // from a row.
        return new UserUserPermissions(null, null);
    }
    
    public static Records doGetByUser(final User user, final int num, final int offset) throws OMException, OMNotFoundException {
        // Only the ID of the User is read, so a User that carries just its ID is enough.
        final UUID userid = user.getUserID();
        return doGetByUser(userid, num, offset);
    }
    
    /**
     * Opens an embedded connection for this one query and closes it in finally, whether the query
     * succeeds or throws. The only SQLException caught here comes from getting the connection,
     * because the inner overload wraps its own.
     */
    public static Records doGetByUser(final UUID userid, final int num, final int offset) throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetByUser(userid, con, num, offset);
        }
        catch (SQLException sqle) {
            throw new OMException(STRINGS[21], sqle);
            
        }
        finally {
            Peer.closeConnection(con);
        }
    }
    
    /**
     * Binds the UUID's two halves as parameters 1 and 2 and passes num and offset on to
     * _doMultipleSelect with a fresh peer. The statement is closed here, but the Connection is
     * left open for the caller.
     */
    public static Records doGetByUser(final UUID userid, final Connection con, final int num, final int offset) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Object l = null;
        try {
            ps = Peer.prepareSelectStatement(con, UserUserPermissionsPeer.SELECT_ALL_BY_USER_ID_STATEMENT);
            ps.setLong(1, userid.getMostSignificantBits());
            ps.setLong(2, userid.getLeastSignificantBits());
            return _doMultipleSelect(new UserUserPermissionsPeer(), ps, num, offset);
        }
        catch (SQLException sqle) {
            throw new OMException(STRINGS[14], sqle);
        }
        finally {
            Peer.closePreparedStmt(ps);
        }
    }
    
    public static Records doGetByAdmin(final User user, final int num, final int offset) throws OMException, OMNotFoundException {
        final UUID userid = user.getUserID();
        return doGetByAdmin(userid, num, offset);
    }
    
    /**
     * Same connection handling and the same connection-failure message as doGetByUser.
     */
    public static Records doGetByAdmin(final UUID userid, final int num, final int offset) throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetByAdmin(userid, con, num, offset);
        }
        catch (SQLException sqle) {
            throw new OMException(STRINGS[21], sqle);
            
        }
        finally {
            Peer.closeConnection(con);
        }
    }
    
    /**
     * Mirrors doGetByUser against the admin columns. For example, a UUID with most bits 5 and
     * least bits 9 binds 5 to parameter 1 and 9 to parameter 2.
     */
    public static Records doGetByAdmin(final UUID userid, final Connection con, final int num, final int offset) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Object l = null;
        try {
            ps = Peer.prepareSelectStatement(con, UserUserPermissionsPeer.SELECT_ALL_BY_ADMIN_ID_STATEMENT);
            ps.setLong(1, userid.getMostSignificantBits());
            ps.setLong(2, userid.getLeastSignificantBits());
            return _doMultipleSelect(new UserUserPermissionsPeer(), ps, num, offset);
        }
        catch (SQLException sqle) {
            throw new OMException(STRINGS[28], sqle);
        }
        finally {
            Peer.closePreparedStmt(ps);
        }
    }
    
    /**
     * The user goes first and the admin second, the order the key columns use; swapping the
     * arguments looks up a different row.
     */
    public static UserUserPermissions doGetByUserAdmin(final User user, final User admin) throws OMException, OMNotFoundException {
        return doGetByPK(user.getUserID(), admin.getUserID());
    }
    
    /**
     * Wraps the three-argument overload in its own connection and only closes it afterwards, with
     * no commit, like the other read wrappers.
     */
    public static UserUserPermissions doGetByPK(final UUID userID, final UUID adminID) throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetByPK(userID, adminID, con);
        }
        catch (SQLException sqle) {
            throw new OMException(STRINGS[21], sqle);
        }
        finally {
            Peer.closeConnection(con);
        }
    }
    
    /**
     * Prepares SELECT_PK_STATEMENT on the caller's connection and hands it to doGetByPKPS. The
     * debug text is joined only when debug logging is on.
     */
    public static UserUserPermissions doGetByPK(final UUID userID, final UUID adminID, final Connection con) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Object l = null;
        try {
            if (UserUserPermissionsPeer.logger.isDebugEnabled()) {
                UserUserPermissionsPeer.logger.debug(STRINGS[0]
                		+ UserUserPermissionsPeer.SELECT_PK_STATEMENT);
            }
            ps = Peer.prepareSelectStatement(con, UserUserPermissionsPeer.SELECT_PK_STATEMENT);
            return doGetByPKPS(userID, adminID, ps);
        }
        catch (SQLException sqle) {
            throw new OMException(STRINGS[1], sqle);
        }
        finally {
            Peer.closePreparedStmt(ps);
        }
    }
    
    /**
     * Builds a key-only UserUserPermissions from two User objects that carry just the IDs. Its
     * peer binds the four key parameters through psSetPK, and _doSelect fills that same object
     * from the row before it is returned.
     */
    private static UserUserPermissions doGetByPKPS(final UUID userid, final UUID adminid, final PreparedStatement ps) throws OMException, OMNotFoundException {
        final User user = new User(userid);
        final User admin = new User(adminid);
        final UserUserPermissions userUserPermissions = new UserUserPermissions(user, admin);
        if (UserUserPermissionsPeer.logger.isDebugEnabled()) {
            UserUserPermissionsPeer.logger.debug(
        		STRINGS[27] +  userid.toString() +
        		STRINGS[26] + adminid.toString() + "");
        }
        try {
            userUserPermissions.getPeer().psSetPK(userUserPermissions, ps);
            _doSelect(userUserPermissions, ps);
        }
        catch (SQLException sqle) {
            throw new OMException(STRINGS[25], sqle);
            
        }
        return userUserPermissions;
    }
    
    /**
     * The delete wrappers end with Peer.commitAndCloseConnection, where the read wrappers use
     * closeConnection. That call also runs when the delete throws.
     */
    public static int doDeleteAllByUserOrAdmin(final UUID userID) throws OMException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doDeleteAllByUserOrAdmin(userID, con);
        }
        catch (SQLException sqle) {
            throw new OMException(STRINGS[29], sqle);
            
        }
        finally {
            Peer.commitAndCloseConnection(con);
        }
    }
    
    /**
     * The same UUID is bound twice, parameters 1–2 for the user pair and 3–4 for the admin pair,
     * so both pairs are matched against one ID. Returns executeUpdate's row count and does no
     * commit; that is left to whoever owns con.
     */
    public static int doDeleteAllByUserOrAdmin(final UUID userID, final Connection con) throws OMException {
        PreparedStatement ps = null;
        int num = 0;
        try {
            ps = Peer.prepareSelectStatement(con, UserUserPermissionsPeer.DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT);
            ps.setLong(1, userID.getMostSignificantBits());
            ps.setLong(2, userID.getLeastSignificantBits());
            ps.setLong(3, userID.getMostSignificantBits());
            ps.setLong(4, userID.getLeastSignificantBits());
            return ps.executeUpdate();
        }
        catch (SQLException sqle) {
            throw new OMException(STRINGS[22], sqle);
        }
        finally {
            Peer.closePreparedStmt(ps);
        }
    }

	/**
	 * The connection-owning form of the user-side delete; it returns the row count from the
	 * two-argument overload.
	 */
	public static int doDeleteAllByUser(final UUID userID) throws OMException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doDeleteAllByUser(userID, con);
		} catch (SQLException sqle) {
			throw new OMException(
			STRINGS[20],
					sqle);

		} finally {
			Peer.commitAndCloseConnection(con);
		}
	}

	/**
	 * Binds the UUID halves to the user columns only; executeUpdate returns 0 when no row matched.
	 */
	public static int doDeleteAllByUser(final UUID userID, final Connection con)
			throws OMException {
		PreparedStatement ps = null;
		int num = 0;
		try {
			ps = Peer.prepareSelectStatement(con,
					UserUserPermissionsPeer.DELETE_ALL_BY_USER_STATEMENT);
			ps.setLong(1, userID.getMostSignificantBits());
			ps.setLong(2, userID.getLeastSignificantBits());
			return ps.executeUpdate();
		} catch (SQLException sqle) {
			throw new OMException(
			STRINGS[16],
					sqle);
		} finally {
			Peer.closePreparedStmt(ps);
		}
	}

	/**
	 * The userID given here is matched against the admin columns, through
	 * DELETE_ALL_BY_ADMIN_STATEMENT.
	 */
	public static int doDeleteAllByAdmin(final UUID userID) throws OMException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doDeleteAllByAdmin(userID, con);
		} catch (SQLException sqle) {
			throw new OMException(
			STRINGS[15],
					sqle);

		} finally {
			Peer.commitAndCloseConnection(con);
		}
	}

	/**
	 * Same binding as doDeleteAllByUser, but on the admin-side statement; the statement is closed,
	 * the connection is not.
	 */
	public static int doDeleteAllByAdmin(final UUID userID, final Connection con)
			throws OMException {
		PreparedStatement ps = null;
		int num = 0;
		try {
			ps = Peer.prepareSelectStatement(con,
					UserUserPermissionsPeer.DELETE_ALL_BY_ADMIN_STATEMENT);
			ps.setLong(1, userID.getMostSignificantBits());
			ps.setLong(2, userID.getLeastSignificantBits());
			return ps.executeUpdate();
		} catch (SQLException sqle) {
			throw new OMException(
			STRINGS[24],
					sqle);
		} finally {
			Peer.closePreparedStmt(ps);
		}
	}
    
    /**
     * Binds parameters 1 to 4 as user most, user least, admin most, admin least, matching the
     * column list of INSERT_STATEMENT. Both getUser() and getAdmin() must be non-null, or the
     * calls throw NullPointerException.
     */
    @Override
    protected void obj2Statement(final BaseObject bo, final PreparedStatement ps) throws SQLException {
        final BaseUserUserPermissions userUserPermissions = (BaseUserUserPermissions)bo;
        ps.setLong(1, userUserPermissions.getUser().getUserID().getMostSignificantBits());
        ps.setLong(2, userUserPermissions.getUser().getUserID().getLeastSignificantBits());
        ps.setLong(3, userUserPermissions.getAdmin().getUserID().getMostSignificantBits());
        ps.setLong(4, userUserPermissions.getAdmin().getUserID().getLeastSignificantBits());
    }
    
    /**
     * Rebuilds both UUIDs from their long columns and loads each User through UserPeer.doGetByPK.
     * A missing user or admin turns into an OMException, so the row fails as a whole. The object
     * is marked saved only after both are set.
     */
    @Override
    protected void rs2Obj(final BaseObject bo, final ResultSet rs) throws OMException, SQLException {
        final BaseUserUserPermissions obj = (BaseUserUserPermissions)bo;
        final User tempUser = new User(new UUID());
        final User tempAdmin = new User(new UUID());
        User user = null;
        // Columns are read by bare name, not by the qualified names used in the SQL text.
        final long mostuid = rs.getLong(UserUserPermissionsPeer.USER_ID_MOST_COL);
        final long leastuid = rs.getLong(UserUserPermissionsPeer.USER_ID_LEAST_COL);
        final UUID userID = new UUID(mostuid, leastuid);
        try {
            user = UserPeer.doGetByPK(userID);
        }
        catch (OMNotFoundException esobaee) {
            throw new OMException(STRINGS[23], esobaee);
            
        }
        obj.setUser(user);
        User admin = null;
        final long mostid = rs.getLong(UserUserPermissionsPeer.ADMIN_ID_MOST_COL);
        final long leastid = rs.getLong(UserUserPermissionsPeer.ADMIN_ID_LEAST_COL);
        final UUID adminID = new UUID(mostid, leastid);
        try {
            admin = UserPeer.doGetByPK(adminID);
        }
        catch (OMNotFoundException esobaee2) {
            throw new OMException(STRINGS[23], esobaee2);
        }
        obj.setAdmin(admin);
        markObjectSaved(bo);
    }
    
    /**
     * Binds the same four values in the same order as obj2Statement. That order has to match the
     * key-column order in the clause builders, which list user before admin.
     */
    @Override
    protected void psSetPK(final BaseObject bo, final PreparedStatement ps) throws SQLException {
        final BaseUserUserPermissions userUserPermissions = (BaseUserUserPermissions)bo;
        ps.setLong(1, userUserPermissions.getUser().getUserID().getMostSignificantBits());
        ps.setLong(2, userUserPermissions.getUser().getUserID().getLeastSignificantBits());
        ps.setLong(3, userUserPermissions.getAdmin().getUserID().getMostSignificantBits());
        ps.setLong(4, userUserPermissions.getAdmin().getUserID().getLeastSignificantBits());
    }
    
    /**
     * These getters expose the statics built in setup() to Peer.
     */
    @Override
    protected String[] getCOLUMNS() {
        return UserUserPermissionsPeer.COLUMNS;
    }
    
    @Override
    protected String getDATABASE_NAME() {
        // Returns Peer's shared database name rather than a value of this class; getPRIMARYKEY
        // does the same with Peer.PRIMARYKEY.
        return Peer.DATABASE_NAME;
    }
    
    @Override
    protected String getDELETE_STATEMENT() {
        return UserUserPermissionsPeer.DELETE_STATEMENT;
    }
    
    @Override
    protected String getINSERT_STATEMENT() {
        return UserUserPermissionsPeer.INSERT_STATEMENT;
    }
    
    @Override
    protected int getNumColumns() {
        // This is 0, because numColumns is never changed after the static initializer sets it.
        return UserUserPermissionsPeer.numColumns;
    }
    
    @Override
    protected String getPRIMARYKEY() {
        return Peer.PRIMARYKEY;
    }
    
    @Override
    protected String getSELECT_PK_STATEMENT() {
        return UserUserPermissionsPeer.SELECT_PK_STATEMENT;
    }
    
    @Override
    protected String getSELECT_STATEMENT() {
        return UserUserPermissionsPeer.SELECT_STATEMENT;
    }
    
    @Override
    protected String getTABLE_NAME() {
        return UserUserPermissionsPeer.TABLE_NAME;
    }
    
    @Override
    protected String getUPDATE_STATEMENT() {
        return UserUserPermissionsPeer.UPDATE_STATEMENT;
    }
    
    @Override
    protected String getWHERE_CLAUSE() {
        return UserUserPermissionsPeer.WHERE_CLAUSE;
    }
    
    @Override
    protected String getSELECT_PK_WHERE_CLAUSE() {
        return UserUserPermissionsPeer.SELECT_PK_WHERE_CLAUSE;
    }
    
    /**
     * Binds the values through obj2Statement and runs the insert on the given statement. The
     * object is marked saved only after executeUpdate returns, so a failed insert leaves it
     * unmarked and comes out as an OMException.
     */
    @Override
    protected void _doInsertPS(final BaseObject obj, final PreparedStatement ps) throws OMException {
        BaseUserUserPermissions userUserPermissions;
        userUserPermissions = (BaseUserUserPermissions)obj;
        try {
            obj2Statement(userUserPermissions, ps);
            ps.executeUpdate();
        }
        catch (SQLException sqle) {
            throw new OMException(STRINGS[2], sqle);
            
        }
        markObjectSaved(obj);
    }

    // A single-character literal is first masked with 0x17
    private static char[] prepareChars(final String s) {
        // Strings of any other length, empty ones included, pass through unchanged. toCharArray
        // returns a new array, so unmask can change it in place.
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x17;
        }
        return chars;
    }

    // Each character is masked with a five-value key cycling by position
    private static String unmask(final char[] chars) {
        // The key depends only on index % 5. For example, index 7 gives 7 % 5 = 2 and key 28, and
        // index 10 starts the cycle again at 95. XOR with the same key twice gives back the
        // original char, so one routine both masks and restores.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // The result is interned, so equal restored strings share one instance.
        return new String(chars).intern();
    }
}
