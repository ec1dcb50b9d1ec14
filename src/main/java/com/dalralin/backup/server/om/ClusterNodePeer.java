/*
 * Maps cluster node records to one database table: the server ID is stored as two long halves,
 * alongside host name, numeric server type, RSA modulus and public exponent, and flags. The static
 * initializer fills a table of string fragments and the column names, then calls setup(), which
 * joins them into the statement texts once for the life of the class. Each public lookup comes as
 * a pair: one overload opens an embedded connection and always closes it, and the other runs on
 * the caller's connection, preparing and closing only its own statement. The overridden instance
 * hooks give the Peer base class this table's column order, parameter binding, row reading and
 * statement texts.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeyUtil;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ClusterNodePeer extends Peer {
    private static final long   serialVersionUID = 1L;
    private static Logger       logger;
    protected static String     TABLE_NAME;

    protected static String     SERVER_ID_MOST_COL;

    protected static String     SERVER_ID_LEAST_COL;

    protected static String     HOST_NAME_COL;

    protected static String     SERVER_TYPE_COL;

    protected static String     MODULUS_COL;

    protected static String     PUBLIC_EXPONENT_COL;

    protected static String     FLAGS_COL;

    protected static String     SERVER_ID_MOST;

    protected static String     SERVER_ID_LEAST;

    protected static String     HOST_NAME;

    protected static String     SERVER_TYPE;

    protected static String     MODULUS;

    protected static String     PUBLIC_EXPONENT;

    protected static String     FLAGS;

    protected static int        numColumns;

    protected static String[]   COLUMNS;

    protected static String     WHERE_CLAUSE;

    protected static String     SELECT_PK_WHERE_CLAUSE;

    private static String       INSERT_STATEMENT;

    protected static String     UPDATE_STATEMENT;

    protected static String     DELETE_STATEMENT;

    protected static String     SELECT_STATEMENT;

    protected static String     SELECT_PK_STATEMENT;

    protected static String     SELECT_ALL_BY_SERVER_TYPE_STATEMENT;

    protected static String     SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT;

    protected static String     SELECT_BY_HOST_NAME_STATEMENT;

    protected static String     SELECT_BY_PUBLIC_KEY_STATEMENT;

    /**
     * Fragment table read by setup(), the where-clause builders and every error message; it is
     * filled by index in the static initializer.
     */
    private static final String string_constants[];

    static {
        // The 22 slots are filled in index order, and the array is published to string_constants
        // before setup() runs at the end of this block, because setup() and the clause builders
        // read it.
        String constants[] = new String[22];
        String temp = decodeToString(decodeToChars(""));
        constants[0] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[1] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[2] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[3] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[4] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[5] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[6] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[7] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[8] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[9] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[10] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[11] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[12] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[13] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[14] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[15] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[16] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[17] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[18] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[19] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[20] = temp;
        temp = decodeToString(decodeToChars(""));
        constants[21] = temp;
        string_constants = constants;
        logger = Logger.getLogger(com.dalralin.backup.server.om.ClusterNodePeer.class.getName());
        temp = decodeToString(decodeToChars(""));
        TABLE_NAME = temp;
        temp = decodeToString(decodeToChars(""));
        SERVER_ID_MOST_COL = temp;
        temp = decodeToString(decodeToChars(""));
        SERVER_ID_LEAST_COL = temp;
        temp = decodeToString(decodeToChars(""));
        HOST_NAME_COL = temp;
        temp = decodeToString(decodeToChars(""));
        SERVER_TYPE_COL = temp;
        temp = decodeToString(decodeToChars(""));
        MODULUS_COL = temp;
        temp = decodeToString(decodeToChars(""));
        PUBLIC_EXPONENT_COL = temp;
        temp = decodeToString(decodeToChars(""));
        FLAGS_COL = temp;
        // Each qualified name joins TABLE_NAME to a bare column name. Statements are built from
        // the qualified names, while rs2Obj reads result columns by the bare *_COL names.
        SERVER_ID_MOST = TABLE_NAME + "" + SERVER_ID_MOST_COL;
        SERVER_ID_LEAST = TABLE_NAME + "" + SERVER_ID_LEAST_COL;
        HOST_NAME = TABLE_NAME + "" + HOST_NAME_COL;
        SERVER_TYPE = TABLE_NAME + "" + SERVER_TYPE_COL;
        MODULUS = TABLE_NAME + "" + MODULUS_COL;
        PUBLIC_EXPONENT = TABLE_NAME + "" + PUBLIC_EXPONENT_COL;
        FLAGS = TABLE_NAME + "" + FLAGS_COL;
        // Counts only the five non-key columns placed in COLUMNS; the two server ID halves are
        // kept out of it and appended separately in INSERT_STATEMENT.
        numColumns = 5;
        // Every statement field starts null and is assigned only by setup(), which must therefore
        // run before any lookup or hook uses them.
        COLUMNS = null;
        WHERE_CLAUSE = null;
        SELECT_PK_WHERE_CLAUSE = null;
        INSERT_STATEMENT = null;
        UPDATE_STATEMENT = null;
        DELETE_STATEMENT = null;
        SELECT_STATEMENT = null;
        SELECT_PK_STATEMENT = null;
        SELECT_ALL_BY_SERVER_TYPE_STATEMENT = null;
        SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = null;
        SELECT_BY_HOST_NAME_STATEMENT = null;
        SELECT_BY_PUBLIC_KEY_STATEMENT = null;
        setup();
    }

    /**
     * Runs once from the static initializer. The throwaway instance is handed to the inherited
     * init*Statement builders, which run after both where clauses are assigned.
     */
    protected static void setup() {
        ClusterNodePeer self = new ClusterNodePeer();

        COLUMNS = new String[numColumns];

        // This order, host name, server type, modulus, exponent, flags, is the same one
        // obj2Statement uses for parameter indexes 1 to 5.
        COLUMNS[0] = HOST_NAME;
        COLUMNS[1] = SERVER_TYPE;
        COLUMNS[2] = MODULUS;
        COLUMNS[3] = PUBLIC_EXPONENT;
        COLUMNS[4] = FLAGS;

        WHERE_CLAUSE = initWhereClause();

        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

        UPDATE_STATEMENT = initUpdateStatement(self);

        DELETE_STATEMENT = initDeleteStatement(self);

        SELECT_STATEMENT = string_constants[15] + TABLE_NAME;
        // Lists the five data columns and then SERVER_ID_MOST and SERVER_ID_LEAST, so
        // obj2Statement's indexes 6 and 7 bind the most and least significant ID halves; changing
        // either order without the other puts values in the wrong columns.
        INSERT_STATEMENT = string_constants[16] + TABLE_NAME + string_constants[14] + HOST_NAME + string_constants[20]
                + SERVER_TYPE + string_constants[20] + MODULUS + string_constants[20] + PUBLIC_EXPONENT
                + string_constants[20] + FLAGS + string_constants[20] + SERVER_ID_MOST + string_constants[20]
                + SERVER_ID_LEAST + string_constants[18];

        SELECT_PK_STATEMENT = initSelectPKStatement(self);

        // Selects every row sorted by HOST_NAME and takes no parameters, so
        // doGetAllOrderByHostName binds nothing.
        SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = SELECT_STATEMENT + " " + string_constants[19] + HOST_NAME + "";

        // Filters on SERVER_TYPE with one parameter, which doGetAllByServerType binds at index 1
        // with the type's numeric value.
        StringBuffer buf = new StringBuffer(SELECT_STATEMENT);
        buf.append(string_constants[13]);
        buf.append(string_constants[14]);
        buf.append(SERVER_TYPE);
        buf.append(string_constants[8]);
        buf.append(string_constants[17]);

        SELECT_ALL_BY_SERVER_TYPE_STATEMENT = buf.toString();

        // Filters on HOST_NAME; doGetByHostName binds the name at index 1.
        buf = new StringBuffer(SELECT_STATEMENT);
        buf.append(string_constants[13]);
        buf.append(string_constants[14]);
        buf.append(HOST_NAME);
        buf.append(string_constants[8]);
        buf.append(string_constants[17]);
        SELECT_BY_HOST_NAME_STATEMENT = buf.toString();

        // Filters on MODULUS and then PUBLIC_EXPONENT, and doGetAllByPublicKey binds them at
        // indexes 1 and 2 in that same order.
        buf = new StringBuffer(SELECT_STATEMENT);
        buf.append(string_constants[13]);
        buf.append(string_constants[14]);
        buf.append(MODULUS);
        buf.append(string_constants[9]);
        buf.append(PUBLIC_EXPONENT);
        buf.append(string_constants[8]);
        buf.append(string_constants[17]);

        SELECT_BY_PUBLIC_KEY_STATEMENT = buf.toString();

    }

    /**
     * Builds the same text as initWhereClause, naming the most significant ID half before the
     * least, which matches psSetPK and doGetByPKPS binding the most significant bits at index 1
     * and the least at 2.
     */
    protected static String initSelectPKWhereClause() {
        StringBuffer buf = new StringBuffer(string_constants[7]);

        buf.append(SERVER_ID_MOST);
        buf.append(string_constants[9]);
        buf.append(SERVER_ID_LEAST);
        buf.append(string_constants[8]);
        return buf.toString();
    }

    protected static String initWhereClause() {
        StringBuffer buf = new StringBuffer(string_constants[7]);

        buf.append(SERVER_ID_MOST);
        buf.append(string_constants[9]);
        buf.append(SERVER_ID_LEAST);
        buf.append(string_constants[8]);
        return buf.toString();
    }

    /**
     * Creates the result object with the requested ID so the overload below can bind that ID and
     * fill the same object in place.
     */
    private static ClusterNode doGetByPKPS(UUID requestServerID, PreparedStatement ps) throws OMException,
            OMNotFoundException {
        ClusterNode obj = new ClusterNode(requestServerID);
        doGetByPKPS(obj, ps);

        return obj;
    }

    /**
     * A null server ID is rejected with OMException before any parameter is set. Otherwise both
     * halves are bound, _doSelect fills obj, and a SQLException is wrapped with a fixed message.
     */
    private static ClusterNode doGetByPKPS(ClusterNode obj, PreparedStatement ps) throws OMException,
            OMNotFoundException {

        if (obj.getServerID() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(string_constants[11] + obj.getServerID().toString());
            }
            try {
                ps.setLong(1, obj.getServerID().getMostSignificantBits());
                ps.setLong(2, obj.getServerID().getLeastSignificantBits());
                _doSelect(obj, ps);
            } catch (SQLException e) {
                throw new OMException(string_constants[12], e);
            }
        } else {
            throw new OMException(string_constants[10]);
        }

        return obj;
    }

    /**
     * The connection is closed in finally, whether the lookup returns, throws OMException or
     * throws OMNotFoundException. Only a SQLException, such as a failure to obtain the connection,
     * is rewrapped here.
     */
    public static ClusterNode doGetByPK(UUID requestServerID) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByPK(requestServerID, conn);
        } catch (SQLException e) {
            throw new OMException(string_constants[0], e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * The caller owns conn and this method leaves it open; only the statement is closed. If
     * preparing fails, ps is still null when closePreparedStmt runs.
     */
    public static ClusterNode doGetByPK(UUID requestServerID, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        ClusterNode res = null;
        try {
            ps = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
            res = doGetByPKPS(requestServerID, ps);
        } catch (SQLException e) {
            throw new OMException(string_constants[5], e);
        } finally {
            closePreparedStmt(ps);
        }
        return res;
    }

    /**
     * Opens and always closes its own connection, and passes resultStart and resultAmount on
     * unchanged.
     */
    public static Records doGetAllOrderByHostName(int resultStart, int resultAmount) throws OMException,
            OMNotFoundException {
        Connection conn = null;

        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllOrderByHostName(conn, resultStart, resultAmount);
        } catch (SQLException e) {
            throw new OMException(string_constants[0], e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * A fresh peer instance is given to _doMultipleSelect along with the unchanged resultStart and
     * resultAmount, so the rows are built through this class's hooks.
     */
    public static Records doGetAllOrderByHostName(Connection conn, int resultStart, int resultAmount)
            throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Records res = null;
        try {
            ps = prepareSelectStatement(conn, SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT);
            res = _doMultipleSelect(new ClusterNodePeer(), ps, resultStart, resultAmount);
        } catch (SQLException e) {
            throw new OMException(string_constants[2], e);
        } finally {
            closePreparedStmt(ps);
        }
        return res;
    }

    public static Records doGetAllByServerType(ServerType serverType, int resultStart, int resultAmount)
            throws OMException, OMNotFoundException {
        Connection conn = null;

        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByServerType(serverType, conn, resultStart, resultAmount);
        } catch (SQLException e) {
            throw new OMException(string_constants[0], e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * A null serverType raises NullPointerException at the binding step; that is not a
     * SQLException, so it is not wrapped in OMException.
     */
    public static Records doGetAllByServerType(ServerType serverType, Connection conn, int resultStart, int resultAmount)
            throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Records res = null;
        try {
            ps = prepareSelectStatement(conn, SELECT_ALL_BY_SERVER_TYPE_STATEMENT);
            ps.setInt(1, serverType.getNumericValue());
            res = _doMultipleSelect(new ClusterNodePeer(), ps, resultStart, resultAmount);
        } catch (SQLException e) {
            throw new OMException(string_constants[6], e);
        } finally {
            closePreparedStmt(ps);
        }
        return res;
    }

    public static Records doGetAllByPublicKey(PublicKey key, int resultStart, int resultAmount) throws OMException,
            OMNotFoundException {
        Connection conn = null;

        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByPublicKey(key, conn, resultStart, resultAmount);
        } catch (SQLException e) {
            throw new OMException(string_constants[0], e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * The key is converted to an RSA spec before any statement is prepared, so a non-convertible
     * key fails with OMException and leaves conn untouched. The modulus is bound as
     * BigInteger.toByteArray, the same encoding obj2Statement stores, so the bytes compare equal.
     * For example, a 2048-bit modulus with its top bit set encodes to 257 bytes, with a leading
     * zero byte. The exponent goes through longValue, which keeps only the low 64 bits; 65537
     * passes through unchanged.
     */
    public static Records doGetAllByPublicKey(PublicKey key, Connection conn, int resultStart, int resultAmount)
            throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Records res = null;

        RSAPublicKeySpec pubKeySpec;
        try {
            pubKeySpec = CryptoKeyUtil.getRSAPublicKeySpec(key);
        } catch (CryptoException e1) {
            throw new OMException(string_constants[4], e1);
        }

        try {
            ps = prepareSelectStatement(conn, SELECT_BY_PUBLIC_KEY_STATEMENT);
            ps.setBytes(1, pubKeySpec.getModulus().toByteArray());
            ps.setLong(2, pubKeySpec.getPublicExponent().longValue());
            res = _doMultipleSelect(new ClusterNodePeer(), ps, resultStart, resultAmount);
        } catch (SQLException e) {
            throw new OMException(string_constants[3], e);
        } finally {
            closePreparedStmt(ps);
        }
        return res;
    }

    public static ClusterNode doGetByHostName(String hostName) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByHostName(hostName, conn);
        } catch (SQLException e) {
            throw new OMException(string_constants[0], e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * The node starts with a newly constructed UUID as a placeholder; rs2Obj replaces it with the
     * row's server ID when it reads a row.
     */
    public static ClusterNode doGetByHostName(String hostName, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        ClusterNode obj = new ClusterNode(new UUID());
        try {
            ps = prepareSelectStatement(conn, SELECT_BY_HOST_NAME_STATEMENT);
            ps.setString(1, hostName);
            _doSelect(obj, ps);
        } catch (SQLException e) {
            throw new OMException(string_constants[21], e);
        } finally {
            closePreparedStmt(ps);
        }
        return obj;
    }

    @Override
    protected BaseObject newObject() {
        return new ClusterNode(new UUID());
    }

    @Override
    protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
        BaseClusterNode tempObj = (BaseClusterNode) obj;
        ps.setString(1, tempObj.getHostName());
        ps.setInt(2, tempObj.getServerType().getNumericValue());
        ps.setBytes(3, tempObj.getModulus().toByteArray());
        ps.setLong(4, tempObj.getPublicExponent());
        ps.setInt(5, tempObj.getFlags());

        ps.setLong(6, tempObj.getServerID().getMostSignificantBits());
        ps.setLong(7, tempObj.getServerID().getLeastSignificantBits());
    }

    @Override
    protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
        BaseClusterNode tempObj = (BaseClusterNode) obj;
        tempObj.setServerID(new UUID(rs.getLong(SERVER_ID_MOST_COL), rs.getLong(SERVER_ID_LEAST_COL)));
        tempObj.setHostName(rs.getString(HOST_NAME_COL));
        tempObj.setServerType(ServerType.valueOf(rs.getInt(SERVER_TYPE_COL)));
        tempObj.setModulus(new BigInteger(rs.getBytes(MODULUS_COL)));
        tempObj.setPublicExponent(rs.getLong(PUBLIC_EXPONENT_COL));
        tempObj.setFlags(rs.getInt(FLAGS_COL));
        markObjectSaved(obj);
    }

    @Override
    protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
        BaseClusterNode tempObj = (BaseClusterNode) obj;
        ps.setLong(1, tempObj.getServerID().getMostSignificantBits());
        ps.setLong(2, tempObj.getServerID().getLeastSignificantBits());
    }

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
    protected void _doInsertPS(BaseObject obj, PreparedStatement insertPS) throws OMException {
        try {
            obj2Statement(obj, insertPS);
            insertPS.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(string_constants[1], e);
        }
        markObjectSaved(obj);
    }

    /**
     * Applies a mask to a one-character input before the positional masks in decodeToString. For
     * such input the first character's net mask is 27 XOR 106, which is 113; longer inputs get no
     * extra mask.
     */
    private static char[] decodeToChars(String input) {
        char[] chars = input.toCharArray();
        // only single-character strings get the extra mask on their first char
        if (chars.length == 1) {
            chars[0] ^= 27;
        }
        return chars;
    }

    /**
     * XORs each character in place with a mask chosen by its index mod 5, in the cycle 106, 75,
     * 45, 34, 27. For example, index 7 gives 7 mod 5 = 2 and so uses 45. The result is interned,
     * so equal outputs share one String instance.
     */
    private static String decodeToString(char chars[]) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
            case 0:
                chars[i] ^= 106;
                break;
            case 1:
                chars[i] ^= 75;
                break;
            case 2:
                chars[i] ^= 45;
                break;
            case 3:
                chars[i] ^= 34;
                break;
            default:
                chars[i] ^= 27;
                break;
            }
        }
        return (new String(chars)).intern();
    }
}
