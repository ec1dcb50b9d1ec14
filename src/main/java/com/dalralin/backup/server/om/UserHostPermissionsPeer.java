/*
 * Maps rows that link one user to one host with an integer permissions value, where each of the
 * two keys is a UUID stored as a pair of long columns. Statement text is assembled once at class
 * load by setup from the column-name fields and positional fragments in STRINGS. The public static
 * readers and deleters each come in three layers: a User/Host overload that pulls out the UUID, a
 * UUID overload that opens an embedded connection and closes it afterwards, and a Connection
 * overload that does the JDBC work. The Peer base class drives generic insert, update and select
 * through the overridden getters, obj2Statement, psSetPK and rs2Obj.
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
 * Every field is static, so instances carry no state and are created freely wherever the static
 * methods need a Peer.
 */
public class UserHostPermissionsPeer extends Peer {
	private static final long serialVersionUID = 1L;
	/**
	 * Entries are referenced only by index (error messages, debug prefixes and SQL fragments), so
	 * reordering or removing one silently changes statement text or messages elsewhere in the
	 * class.
	 */
	private static final String[] STRINGS = {
			decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ),
			decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ),
			decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ),
			decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ),
			decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ),
			decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ),
			decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) ), decode( toChars( "" ) )
	};
	private static Logger logger = Logger.getLogger(UserHostPermissionsPeer.class.getName());
    /**
     * These fields are non-final, but setup reads them into the statement strings, so reassigning
     * one later has no effect on SQL unless setup runs again.
     */
    protected static String TABLE_NAME = decode( toChars( "" ) );
    protected static String USER_ID_MOST_COL = decode( toChars( "" ) );
    protected static String USER_ID_LEAST_COL = decode( toChars( "" ) );
    protected static String HOST_ID_MOST_COL = decode( toChars( "" ) );
    protected static String HOST_ID_LEAST_COL = decode( toChars( "" ) );
    protected static String PERMISSIONS_COL = decode( toChars( "" ) );
    /**
     * Qualified names go into SQL text, while rs2Obj reads result columns by the bare *_COL names.
     */
    protected static String USER_ID_MOST = TABLE_NAME +""+ USER_ID_MOST_COL;
    protected static String USER_ID_LEAST = TABLE_NAME +""+ USER_ID_LEAST_COL;
    protected static String HOST_ID_MOST = TABLE_NAME +""+ HOST_ID_MOST_COL;
    protected static String HOST_ID_LEAST = TABLE_NAME +""+ HOST_ID_LEAST_COL;
    protected static String PERMISSIONS = TABLE_NAME +""+ PERMISSIONS_COL;

    /**
     * Sizes COLUMNS, which holds only PERMISSIONS; the four key columns are not counted here.
     */
    protected static int numColumns = 1;
    protected static String[] COLUMNS;
    protected static String WHERE_CLAUSE;
    protected static String SELECT_PK_WHERE_CLAUSE;
    private static String INSERT_STATEMENT;
    protected static String UPDATE_STATEMENT;
    protected static String DELETE_STATEMENT;
    protected static String SELECT_STATEMENT;
    protected static String SELECT_PK_STATEMENT;
    protected static String SELECT_ALL_BY_USER_ID_STATEMENT;
    protected static String SELECT_ALL_BY_HOST_ID_STATEMENT;
    protected static String DELETE_ALL_BY_USER_ID_STATEMENT;
    protected static String DELETE_ALL_BY_HOST_ID_STATEMENT;
    protected static String SELECT_BY_USER_HOST_STATEMENT;
    
	static {
		setup();
	}
	protected static void setup() {
		// A throwaway instance used only as the argument to the inherited init helpers below.
		UserHostPermissionsPeer peer = new UserHostPermissionsPeer();
		COLUMNS = new String[ numColumns ];
		COLUMNS[0] = PERMISSIONS;
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement( peer );
		DELETE_STATEMENT = initDeleteStatement( peer );
		// Must be assigned before the by-user and by-host selects further down, which start from
		// this text.
		SELECT_STATEMENT = 	STRINGS[24] 
							+ TABLE_NAME
							+ "";
                    
		// Column order here is permissions, then user most, user least, host most, host least;
		// obj2Statement binds parameters 1 to 5 in exactly this order.
		INSERT_STATEMENT =
				STRINGS[21] + 
				TABLE_NAME +
				STRINGS[23] +
				PERMISSIONS + STRINGS[26] +
				USER_ID_MOST + STRINGS[26] +
				USER_ID_LEAST + STRINGS[26] +
				HOST_ID_MOST + STRINGS[26] +
				HOST_ID_LEAST +
				STRINGS[20];
        
		SELECT_PK_STATEMENT = initSelectPKStatement( peer );
        
		// Host most bits come before host least bits, so parameter 1 takes the most significant
		// half and parameter 2 the least, matching the doGetByHost binds.
		StringBuffer stmt = new StringBuffer( SELECT_STATEMENT );
		stmt.append( STRINGS[19] );
		stmt.append( STRINGS[23] );
		stmt.append( HOST_ID_MOST );
		stmt.append( STRINGS[9] );
		stmt.append( STRINGS[22] );
		stmt.append( HOST_ID_LEAST );
		stmt.append( STRINGS[9] );
		stmt.append( STRINGS[25] );
		SELECT_ALL_BY_HOST_ID_STATEMENT  = stmt.toString();
        
		// Same shape as the host select, keyed on the two user-id columns instead.
		stmt = new StringBuffer( SELECT_STATEMENT );
		stmt.append( STRINGS[19] );
		stmt.append( STRINGS[23] );
		stmt.append( USER_ID_MOST );
		stmt.append( STRINGS[9] );
		stmt.append( STRINGS[22] );
		stmt.append( USER_ID_LEAST );
		stmt.append( STRINGS[9] );
		stmt.append( STRINGS[25] );
		SELECT_ALL_BY_USER_ID_STATEMENT = stmt.toString();
        
		// Delete statements start from STRINGS[27] and TABLE_NAME rather than SELECT_STATEMENT,
		// but their key conditions have the same layout as the selects.
		stmt = new StringBuffer( STRINGS[27] );
		stmt.append( TABLE_NAME );
		stmt.append( STRINGS[19] );
		stmt.append( STRINGS[23] );
		stmt.append( USER_ID_MOST );
		stmt.append( STRINGS[9] );
		stmt.append( STRINGS[22] );
		stmt.append( USER_ID_LEAST );
		stmt.append( STRINGS[9] );
		stmt.append( STRINGS[25] );
		DELETE_ALL_BY_USER_ID_STATEMENT = stmt.toString();
        
		stmt = new StringBuffer( STRINGS[27] );
		stmt.append( TABLE_NAME );
		stmt.append( STRINGS[19] );
		stmt.append( STRINGS[23] );
		stmt.append( HOST_ID_MOST );
		stmt.append( STRINGS[9] );
		stmt.append( STRINGS[22] );
		stmt.append( HOST_ID_LEAST );
		stmt.append( STRINGS[9] );
		stmt.append( STRINGS[25] );
		DELETE_ALL_BY_HOST_ID_STATEMENT = stmt.toString();
	}
    
	/**
	 * Lists user most, user least, host most, host least; psSetPK binds parameters 1 to 4 in this
	 * order, so the two must change together.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer stmt = new StringBuffer( STRINGS[8] );
		stmt.append( USER_ID_MOST );
		stmt.append( STRINGS[7] );
		stmt.append( USER_ID_LEAST );
		stmt.append( STRINGS[7] );
		stmt.append( HOST_ID_MOST );
		stmt.append( STRINGS[7] );
		stmt.append( HOST_ID_LEAST );
		stmt.append( STRINGS[9] );
		stmt.append( "" );
		return stmt.toString();
	}
	/**
	 * Same four columns in the same order as the primary-key clause; only the closing fragment
	 * differs (STRINGS[17] instead of STRINGS[9]).
	 */
	protected static String initWhereClause() {
		StringBuffer stmt = new StringBuffer( STRINGS[8] );
		stmt.append( USER_ID_MOST );
		stmt.append( STRINGS[7] );
		stmt.append( USER_ID_LEAST );
		stmt.append( STRINGS[7] );
		stmt.append( HOST_ID_MOST );
		stmt.append( STRINGS[7] );
		stmt.append( HOST_ID_LEAST );
		stmt.append( STRINGS[17] );
        
		return stmt.toString();
	}
	/**
	 * User and host stay null until setUser and setHost are called, as rs2Obj does.
	 */
	@Override
	protected BaseObject newObject() {
		return new UserHostPermissions( null, null );
	}
	/**
	 * The key is dereferenced at once, so a null User throws NullPointerException.
	 */
	public static Records doGetByUser( User key, int offset,int limit ) throws OMException, OMNotFoundException {
		return doGetByUser( key.getUserID(), offset, limit );
	}

	/**
	 * An SQLException here can only come from opening the connection, because the inner overload
	 * converts its own into OMException; the connection is closed in every case.
	 */
	public static Records doGetByUser( UUID key, int offset, int limit ) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByUser( key, conn, offset, limit );
		} catch( SQLException e ) {
			throw new OMException( STRINGS[0], e );
		} finally {
			closeConnection(conn);
		}
	}
	/**
	 * The caller owns conn, which is left open; only the statement is closed. offset and limit go
	 * unchanged to _doMultipleSelect.
	 */
	public static Records doGetByUser( UUID key, Connection conn, int offset, int limit ) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		Records found = null;
		try {
			pstmt = prepareSelectStatement( conn, SELECT_ALL_BY_USER_ID_STATEMENT );
			pstmt.setLong( 1, key.getMostSignificantBits() );
			pstmt.setLong( 2, key.getLeastSignificantBits() );
			Peer peer = new UserHostPermissionsPeer();
			found = _doMultipleSelect( peer, pstmt, offset, limit );
			return found;
		} catch( SQLException e ) {
			throw new OMException( STRINGS[6], e );
		} finally {
			closePreparedStmt( pstmt );
		}
	}
    /**
     * The key is dereferenced at once, so a null Host throws NullPointerException.
     */
    public static Records doGetByHost( Host key, int offset,int limit ) throws OMException, OMNotFoundException {
        return doGetByHost( key.getHostID(), offset, limit );
    }

    /**
     * As with doGetByUser, only connection-opening failures reach this catch.
     */
    public static Records doGetByHost( UUID key, int offset, int limit ) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByHost( key, conn, offset, limit );
        } catch( SQLException e ) {
            throw new OMException( STRINGS[0], e );
        } finally {
            closeConnection(conn);
        }
    }
    /**
     * Mirrors the by-user select; conn stays open for the caller.
     */
    public static Records doGetByHost( UUID key, Connection conn, int offset, int limit ) throws OMException, OMNotFoundException {
        PreparedStatement pstmt = null;
        Records found = null;
        try {
            pstmt = prepareSelectStatement( conn, SELECT_ALL_BY_HOST_ID_STATEMENT );
            pstmt.setLong( 1, key.getMostSignificantBits() );
            pstmt.setLong( 2, key.getLeastSignificantBits() );
            Peer peer = new UserHostPermissionsPeer();
            found = _doMultipleSelect( peer, pstmt, offset, limit );
            return found;
        } catch( SQLException e ) {
            throw new OMException( STRINGS[4], e );
        } finally {
            closePreparedStmt( pstmt );
        }
    }

	/**
	 * The user id goes into key1 and the host id into key2; swapping them would bind the halves to
	 * the wrong columns.
	 */
	public static UserHostPermissions doGetByUserHost( User key1, Host key2 ) throws OMException, OMNotFoundException {
		return doGetByPK( key1.getUserID(), key2.getHostID() );
	}
	public static UserHostPermissions doGetByPK( UUID key1, UUID key2 ) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK( key1, key2, conn );
		} catch( SQLException e ) {
			throw new OMException( STRINGS[0], e );
		} finally {
			closeConnection(conn);
		}
	}
	/**
	 * The statement text is concatenated for the log only when debug is enabled.
	 */
	public static UserHostPermissions doGetByPK( UUID key1, UUID key2, Connection conn ) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		UserHostPermissions found = null;
		try {
			if( logger.isDebugEnabled() ) {
				logger.debug( STRINGS[16] + SELECT_PK_STATEMENT );
			}
			pstmt = prepareSelectStatement( conn, SELECT_PK_STATEMENT );
			found = doGetByPKPS( key1, key2, pstmt );
			return found;
		} catch( SQLException e ) {
			throw new OMException( STRINGS[15], e );
		} finally {
			closePreparedStmt( pstmt );
		}
	}
	/**
	 * Builds a UserHostPermissions from the two keys so psSetPK can bind all four key halves from
	 * it; that same object goes to _doSelect and is returned.
	 */
	private static UserHostPermissions doGetByPKPS( UUID key1, UUID key2, PreparedStatement ps ) throws OMException, OMNotFoundException {
		UserHostPermissions temp = new UserHostPermissions( new User( key1 ), new Host( key2 ) );
		if( logger.isDebugEnabled() ) {
			logger.debug( STRINGS[12] + key1.toString() + STRINGS[11] + key2.toString() + "" );
		}
		try {
			Peer peer = temp.getPeer();
			peer.psSetPK( temp, ps );
			_doSelect( temp, ps );
		} catch( SQLException e ) {
			throw new OMException( STRINGS[13], e );
		}
		return temp;
	}
    /**
     * The key is dereferenced at once, so a null Host throws NullPointerException.
     */
    public static int doDeleteAllByHost( Host key ) throws OMException {
        return doDeleteAllByHost( key.getHostID() );
    }

    /**
     * Unlike the read paths, this ends with commitAndCloseConnection, since the inner overload
     * changes rows.
     */
    public static int doDeleteAllByHost( UUID key ) throws OMException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doDeleteAllByHost( key, conn );
        } catch( SQLException e ) {
            throw new OMException( STRINGS[18], e );
        } finally {
        	commitAndCloseConnection( conn );
        }
    }
    
    /**
     * Returns the executeUpdate row count, so 0 means no rows matched; conn is neither committed
     * nor closed here.
     */
    public static int doDeleteAllByHost( UUID key, Connection conn ) throws OMException {
        PreparedStatement pstmt = null;
        int rVal = 0;
        try {
            pstmt = prepareSelectStatement( conn, DELETE_ALL_BY_HOST_ID_STATEMENT );
            pstmt.setLong( 1, key.getMostSignificantBits() );
            pstmt.setLong( 2, key.getLeastSignificantBits() );
            rVal = pstmt.executeUpdate();
            return rVal;
        } catch( SQLException e ) {
            throw new OMException( STRINGS[14], e );
        } finally {
            closePreparedStmt( pstmt );
        }
    }
	/**
	 * The key is dereferenced at once, so a null User throws NullPointerException.
	 */
	public static int doDeleteAllByUser( User key ) throws OMException {
		return doDeleteAllByUser( key.getUserID() );
	}

	/**
	 * Ends with commitAndCloseConnection like the host variant; SQLException here comes only from
	 * opening the connection.
	 */
	public static int doDeleteAllByUser( UUID key ) throws OMException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doDeleteAllByUser( key, conn );
		} catch( SQLException e ) {
			throw new OMException( STRINGS[5], e );
		} finally {
			commitAndCloseConnection( conn );
		}
	}

	/**
	 * Returns the number of rows removed, 0 when none match; committing conn is left to the
	 * caller.
	 */
	public static int doDeleteAllByUser( UUID key, Connection conn ) throws OMException {
		PreparedStatement pstmt = null;
		int rVal = 0;
		try {
			pstmt = prepareSelectStatement( conn, DELETE_ALL_BY_USER_ID_STATEMENT );
			pstmt.setLong( 1, key.getMostSignificantBits() );
			pstmt.setLong( 2, key.getLeastSignificantBits() );
			rVal = pstmt.executeUpdate();
			return rVal;
		} catch( SQLException e ) {
			throw new OMException( STRINGS[10], e );
		} finally {
			closePreparedStmt( pstmt );
		}
	}
    /**
     * The cast throws ClassCastException for any other object type; parameter order follows
     * INSERT_STATEMENT.
     */
    @Override
	protected void obj2Statement( BaseObject obj, PreparedStatement ps ) throws SQLException {
        BaseUserHostPermissions temp = ( BaseUserHostPermissions ) obj;
        ps.setInt( 1, temp.getPermissions() );
        ps.setLong( 2, temp.getUser().getUserID().getMostSignificantBits() );
        ps.setLong( 3, temp.getUser().getUserID().getLeastSignificantBits() );
        ps.setLong( 4, temp.getHost().getHostID().getMostSignificantBits() );
        ps.setLong( 5, temp.getHost().getHostID().getLeastSignificantBits() );
    }
    @Override
	protected void rs2Obj( BaseObject obj, ResultSet resultSet) throws OMException, SQLException {
    	BaseUserHostPermissions temp = ( BaseUserHostPermissions ) obj;
        User iUser = new User( new UUID() );
        Host iHost = new Host( new UUID() );
        // Reads the two user-id halves by bare column name and passes the value from the most
        // column as the first UUID constructor argument.
        long iUUIDLeast = resultSet.getLong( USER_ID_MOST_COL );
        long iUUIDMost = resultSet.getLong( USER_ID_LEAST_COL );
        UUID iUUID = new UUID( iUUIDLeast, iUUIDMost );
        try {
            // A row whose user cannot be found becomes an OMException, which fails the whole read
            // of this row.
            iUser = UserPeer.doGetByPK( iUUID );
        } catch( OMNotFoundException e ) {
            throw new OMException( STRINGS[2], e );
        }
        temp.setUser( iUser );
        
        iUUIDLeast = resultSet.getLong( HOST_ID_MOST_COL );
        iUUIDMost = resultSet.getLong( HOST_ID_LEAST_COL );
        iUUID = new UUID( iUUIDLeast, iUUIDMost );
        try {
            // The host is resolved with the include-deleted lookup, unlike the user lookup above,
            // so a host marked deleted still maps.
            iHost = HostPeer.doGetByPKIncludeDeleted( iUUID );
        } catch( OMNotFoundException e ) {
            throw new OMException( STRINGS[3], e );
        }
        temp.setHost( iHost );
        temp.setPermissions( resultSet.getInt( PERMISSIONS_COL ) );
        // Marked saved only after user, host and permissions are all set, so a failed lookup
        // leaves the object unmarked.
        markObjectSaved( temp );
    }
	/**
	 * Binds parameters 1 to 4 in the column order of initSelectPKWhereClause.
	 */
	@Override
	protected void psSetPK( BaseObject obj, PreparedStatement ps ) throws SQLException {
		BaseUserHostPermissions temp = ( BaseUserHostPermissions) obj;
		ps.setLong( 1, temp.getUser().getUserID().getMostSignificantBits() );
		ps.setLong( 2, temp.getUser().getUserID().getLeastSignificantBits() );
		ps.setLong( 3, temp.getHost().getHostID().getMostSignificantBits() );
		ps.setLong( 4, temp.getHost().getHostID().getLeastSignificantBits() );
	}
	/**
	 * These getters hand the class's static statement text and metadata to the generic operations
	 * in Peer.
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
	 * Reuses obj2Statement for the binds; if executeUpdate throws, the OMException skips
	 * markObjectSaved, so the object stays unsaved.
	 */
	@Override
	protected void _doInsertPS( BaseObject obj, PreparedStatement ps ) throws OMException {
        BaseUserHostPermissions temp = ( BaseUserHostPermissions ) obj;
        try {
            obj2Statement( temp, ps );
            ps.executeUpdate();
        } catch (SQLException e) {
        	throw new OMException(STRINGS[1],e);
        }
		markObjectSaved( temp );
	}

	// First step of unmasking a string constant: single-character strings get their only char flipped.
	private static char[] toChars( String s ) {
		// The array comes from toCharArray, so flipping a char here cannot alter the caller's
		// string.
		char[] chars = s.toCharArray();
		if( chars.length == 1 ) {
			// A one-character input is XORed twice, with 0x14 here and then with the index-0 key
			// of 30 in decode.
			chars[0] ^= 0x14;
		}
		return chars;
	}

	// Second step of unmasking a string constant: XOR each char with a repeating five-value key.
	private static String decode( char[] chars ) {
		// The key cycles on i % 5; for example index 7 gives 7 % 5 = 2, so key 67.
		for( int i = 0; i < chars.length; i++ ) {
			int key;
			switch( i % 5 ) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 67;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 20;
					break;
			}
			// XOR is its own inverse, so running this loop again on the result restores the input
			// chars.
			chars[i] = (char) ( chars[i] ^ key );
		}
		// intern returns the canonical instance, so equal results share one String object.
		return new String( chars ).intern();
	}
}
