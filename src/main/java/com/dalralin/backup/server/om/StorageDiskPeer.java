/*
 * Maps storage-disk rows to StorageDisk objects and back, using SQL text that the static
 * initializer assembles once from decoded fragments and table-qualified column names. setup()
 * fills the column list and every statement field; obj2Statement, psSetPK and rs2Obj then bind or
 * read values in positions that must match those statements. Each public operation has a form that
 * opens an embedded connection from DataEngine, delegates and closes it in finally, and a form
 * that runs on the caller's Connection and closes only its own statement. Loading a row also
 * resolves its storage pool and cluster node through their peers, leaving either null when absent
 * or not found.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * The entry peer object for the Peer based Objects
 */

public class StorageDiskPeer extends Peer {
	private static final long serialVersionUID = 1L;

	// encoded strings, decoded once when the class is loaded
	private static final String decodedStrings[] = decodeStrings(0,
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "");

	private static Logger logger = Logger.getLogger(StorageDiskPeer.class.getName());

	/**
	 * Table constants
	 */
	protected static String TABLE_NAME = decode("");

	// COLUMNS
	protected static String STORAGE_DISK_ID_MOST_COL = decode("");
	/**
	 * Each UUID is stored as two long columns holding its most and least significant bits, so
	 * every ID appears as a MOST/LEAST pair; rs2Obj and doLoadUsageAndQuota read result columns by
	 * these bare names.
	 */
	protected static String STORAGE_DISK_ID_LEAST_COL = decode("");
	protected static String PATH_COL = decode("");
	protected static String STORAGE_POOL_ID_MOST_COL = decode("");
	protected static String STORAGE_POOL_ID_LEAST_COL = decode("");
	protected static String LIMIT_COL = decode("");
	protected static String DISK_USAGE_COL = decode("");
	protected static String CLUSTER_NODE_ID_MOST_COL = decode("");
	protected static String CLUSTER_NODE_ID_LEAST_COL = decode("");
	
	// column names prefixed with the table name
	protected static String STORAGE_DISK_ID_MOST = TABLE_NAME + "" + STORAGE_DISK_ID_MOST_COL;
	/**
	 * The table-prefixed forms are the ones spliced into the statements built in setup(), while
	 * result sets are read back through the bare _COL names above.
	 */
	protected static String STORAGE_DISK_ID_LEAST = TABLE_NAME + "" + STORAGE_DISK_ID_LEAST_COL;
	protected static String PATH = TABLE_NAME + "" + PATH_COL;
	protected static String STORAGE_POOL_ID_MOST = TABLE_NAME + "" + STORAGE_POOL_ID_MOST_COL;
	protected static String STORAGE_POOL_ID_LEAST = TABLE_NAME + "" + STORAGE_POOL_ID_LEAST_COL;
	protected static String LIMIT = TABLE_NAME + "" + LIMIT_COL;
	protected static String DISK_USAGE =TABLE_NAME + "" +  DISK_USAGE_COL;
	protected static String CLUSTER_NODE_ID_MOST = TABLE_NAME + "" + CLUSTER_NODE_ID_MOST_COL;
	protected static String CLUSTER_NODE_ID_LEAST = TABLE_NAME + "" + CLUSTER_NODE_ID_LEAST_COL;
	
	/**
	 * Counts the COLUMNS entries only; the two disk-ID halves are not in it and are bound after
	 * them, at positions 8 and 9 in obj2Statement.
	 */
	protected static int numColumns = 7;

	/**
	 * holds the query to use
	 */
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;

	/**
	 * Each of these is filled once by setup() and prepared by one family of static doX methods
	 * below, which bind its parameters by position.
	 */
	protected static String SELECT_ALL_STORAGE_POOL_ID_STATEMENT;
	protected static String SELECT_ALL_UNASSIGNED_STATEMENT;
	protected static String SELECT_ALL_ORDER_BY_PATH_STATEMENT;
	protected static String LOAD_USAGE_AND_QUOTA_STATEMENT;
	protected static String CHANGE_USAGE_STATEMENT;
	protected static String SELECT_ALL_BY_PATH_STATEMENT;
	protected static String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT;
	protected static String SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT;
	protected static String SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT;
	

	static {
		// Java runs static initializers in textual order, so this block must stay after the field
		// declarations; placed earlier, setup() would see null column names.
		setup();
	}

	/**
	 * Builds the column list first, then the where clauses, then every statement; later steps read
	 * values set by earlier ones, so the order of steps matters.
	 */
	protected static void setup() {
		// Created only to be passed to the init helpers below; nothing keeps it once setup()
		// returns.
		StorageDiskPeer peer = new StorageDiskPeer();

		COLUMNS = new String[numColumns];

		// This order is the binding order of obj2Statement positions 1 to 7; reordering either
		// side puts values into the wrong columns.
		COLUMNS[0] = PATH;
		COLUMNS[1] = LIMIT;
		COLUMNS[2] = DISK_USAGE;
		COLUMNS[3] = STORAGE_POOL_ID_MOST;
		COLUMNS[4] = STORAGE_POOL_ID_LEAST;
		COLUMNS[5] = CLUSTER_NODE_ID_MOST;
		COLUMNS[6] = CLUSTER_NODE_ID_LEAST;
		
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

		// Runs once COLUMNS and both where clauses are set; statement fields assigned later in
		// setup() are still null here, so anything reading them through peer at this point sees
		// null.
		UPDATE_STATEMENT = initUpdateStatement(peer);
		DELETE_STATEMENT = initDeleteStatement(peer);
		
		SELECT_STATEMENT = decodedStrings[11] + TABLE_NAME + "";
		// The column list runs path, limit, usage, pool halves, cluster-node halves, then disk-ID
		// halves, matching obj2Statement positions 1 to 9 exactly.
		INSERT_STATEMENT = decodedStrings[27] + TABLE_NAME +decodedStrings[10]+PATH+decodedStrings[17]+LIMIT+decodedStrings[17]+DISK_USAGE+decodedStrings[17]+STORAGE_POOL_ID_MOST+decodedStrings[17]+STORAGE_POOL_ID_LEAST+decodedStrings[17]+CLUSTER_NODE_ID_MOST+decodedStrings[17]+CLUSTER_NODE_ID_LEAST+decodedStrings[17]+STORAGE_DISK_ID_MOST+decodedStrings[17]+STORAGE_DISK_ID_LEAST+decodedStrings[22];

		SELECT_PK_STATEMENT = initSelectPKStatement(peer);

		// Names the storage-pool table as well and ties this table's pool-ID halves to the pool
		// table's; doGetByStoragePool binds the pool ID at positions 1 and 2, and PATH is placed
		// last.
		StringBuffer b = new StringBuffer(SELECT_STATEMENT);
		b.append(decodedStrings[24]);
		b.append(StoragePoolPeer.TABLE_NAME);
		b.append(" ");
		b.append(decodedStrings[28]);
		b.append(STORAGE_POOL_ID_MOST);
		b.append(decodedStrings[14]);
		b.append(STORAGE_POOL_ID_LEAST);
		b.append(decodedStrings[25]);
		b.append(decodedStrings[12]);
		b.append(StoragePoolPeer.STORAGE_POOL_ID_MOST);
		b.append(decodedStrings[19]);
		b.append(STORAGE_POOL_ID_MOST);
		b.append(decodedStrings[12]);
		b.append(StoragePoolPeer.STORAGE_POOL_ID_LEAST);
		b.append(decodedStrings[19]);
		b.append(STORAGE_POOL_ID_LEAST);
		b.append(decodedStrings[18]);
		b.append(PATH);
		b.append(decodedStrings[26]);
		SELECT_ALL_STORAGE_POOL_ID_STATEMENT = b.toString();

		// doGetAllUnassigned binds no parameters, so the pool-ID conditions here must not
		// introduce placeholders.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(decodedStrings[28]);
		b.append(STORAGE_POOL_ID_MOST);
		b.append(decodedStrings[23]);
		b.append(STORAGE_POOL_ID_LEAST);
		b.append(decodedStrings[6]);
		b.append(decodedStrings[18]);
		b.append(PATH);
		b.append(decodedStrings[26]);
		SELECT_ALL_UNASSIGNED_STATEMENT = b.toString();

		// Takes no parameters; doGetAllOrderByPath runs it as prepared.
		SELECT_ALL_ORDER_BY_PATH_STATEMENT = SELECT_STATEMENT + " " + decodedStrings[15] + PATH + "";

		// Names only the bare usage and limit columns, which doLoadUsageAndQuota reads back by the
		// same names; the disk-ID halves are bound at positions 1 and 2.
		b = new StringBuffer(decodedStrings[16]);
		b.append(DISK_USAGE_COL);
		b.append(decodedStrings[17]);
		b.append(LIMIT_COL);
		b.append(decodedStrings[29]);
		b.append(TABLE_NAME);
		b.append(decodedStrings[9]);
		b.append(STORAGE_DISK_ID_MOST);
		b.append(decodedStrings[14]);
		b.append(STORAGE_DISK_ID_LEAST);
		b.append(decodedStrings[20]);
		LOAD_USAGE_AND_QUOTA_STATEMENT = b.toString();

		// The usage column is named twice; doChangeUsage binds amt at position 1 and the disk-ID
		// halves at 2 and 3, so the amount must stay ahead of the key here.
		b = new StringBuffer(decodedStrings[21]);
		b.append(TABLE_NAME);
		b.append(decodedStrings[13]);
		b.append(DISK_USAGE_COL);
		b.append(decodedStrings[19]);
		b.append(DISK_USAGE_COL);
		b.append(decodedStrings[8]);
		b.append(decodedStrings[9]);
		b.append(STORAGE_DISK_ID_MOST);
		b.append(decodedStrings[14]);
		b.append(STORAGE_DISK_ID_LEAST);
		b.append(decodedStrings[20]);
		CHANGE_USAGE_STATEMENT = b.toString();

		// The path is the only parameter, bound at position 1 by doGetAllByPath.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(decodedStrings[28]);
		b.append(PATH);
		b.append(decodedStrings[25]);
		b.append(decodedStrings[7]);
		SELECT_ALL_BY_PATH_STATEMENT = b.toString();

		// Only the cluster-node halves are bound, at positions 1 and 2, so the pool columns that
		// follow must add no placeholders.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(decodedStrings[28]);
		b.append(CLUSTER_NODE_ID_MOST);
		b.append(decodedStrings[14]);
		b.append(CLUSTER_NODE_ID_LEAST);
		b.append(decodedStrings[14]);
		b.append(STORAGE_POOL_ID_MOST);
		b.append(decodedStrings[23]);
		b.append(STORAGE_POOL_ID_LEAST);
		b.append(decodedStrings[6]);
		b.append(decodedStrings[18]);
		b.append(PATH);
		b.append(decodedStrings[26]);
		SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT = b.toString();
		
		

		// Cluster-node halves come before PATH here, matching the binding order 1, 2, then 3 in
		// doGetAllByPathByClusterNode.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(decodedStrings[28]);
		b.append(CLUSTER_NODE_ID_MOST);
		b.append(decodedStrings[14]);
		b.append(CLUSTER_NODE_ID_LEAST);
		b.append(decodedStrings[14]);
		b.append(PATH);
		b.append(decodedStrings[25]);
		b.append(decodedStrings[7]);
		SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT = b.toString();

		// Bound at positions 1 and 2 with the cluster-node halves by doGetAllByClusterNode; PATH
		// is placed last.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(decodedStrings[28]);
		b.append(CLUSTER_NODE_ID_MOST);
		b.append(decodedStrings[14]);
		b.append(CLUSTER_NODE_ID_LEAST);
		b.append(decodedStrings[25]);
		b.append(decodedStrings[18]);
		b.append(PATH);
		b.append(decodedStrings[26]);
		SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = b.toString();

	}

	/**
	 * Produces the same text as initWhereClause from the disk-ID halves; psSetPK and doGetByPKPS
	 * bind those halves at positions 1 and 2.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer b = new StringBuffer(decodedStrings[28]);
		b.append(STORAGE_DISK_ID_MOST);
		b.append(decodedStrings[14]);
		b.append(STORAGE_DISK_ID_LEAST);
		b.append(decodedStrings[20]);
		b.append("");
		return b.toString();
	}

	protected static String initWhereClause() {
		StringBuffer b = new StringBuffer(decodedStrings[28]);
		b.append(STORAGE_DISK_ID_MOST);
		b.append(decodedStrings[14]);
		b.append(STORAGE_DISK_ID_LEAST);
		b.append(decodedStrings[20]);
		b.append("");
		return b.toString();
	}

	  /**
	   * The object starts with a null ID; rs2Obj is what sets the ID from the row.
	   */
	  @Override
	  protected BaseObject newObject() {return new StorageDisk((UUID)null);}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws java.sql.SQLException {
		// getLimit() must not be null, since its quota is read directly; a missing pool or cluster
		// node binds SQL NULL to both of its halves, which rs2Obj reads back as no reference.
		BaseStorageDisk sd = (BaseStorageDisk) obj;
		
		ps.setString(1, sd.getPath());
		ps.setLong(2, sd.getLimit().getQuota());
		ps.setLong(3, sd.getDiskUsage());
		if(sd.getStoragePool() != null) {
			ps.setLong(4, sd.getStoragePool().getStoragePoolID().getMostSignificantBits());
			ps.setLong(5, sd.getStoragePool().getStoragePoolID().getLeastSignificantBits());
		}else {
			ps.setNull(4, Types.BIGINT);
			ps.setNull(5, Types.BIGINT);
		}
		if(sd.getClusterNode() != null) {
			ps.setLong(6, sd.getClusterNode().getServerID().getMostSignificantBits());
			ps.setLong(7, sd.getClusterNode().getServerID().getLeastSignificantBits());
		}else {
			ps.setNull(6, Types.BIGINT);
			ps.setNull(7, Types.BIGINT);
		}

		ps.setLong(8, sd.getStorageDiskID().getMostSignificantBits());
		ps.setLong(9, sd.getStorageDiskID().getLeastSignificantBits());
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, java.sql.SQLException {
		// Reads by bare column names, so the result set must carry unqualified column labels.
		BaseStorageDisk sd = (BaseStorageDisk) obj;
		Quota q = new Quota();
		sd.setStorageDiskID(new UUID(rs.getLong(STORAGE_DISK_ID_MOST_COL), rs.getLong(STORAGE_DISK_ID_LEAST_COL)));
		sd.setPath(rs.getString(PATH_COL));
		q.setQuota(rs.getLong(LIMIT_COL));
		sd.setLimit(q);
		sd.setDiskUsage(rs.getLong(DISK_USAGE_COL));
		StoragePool sp = null;
		// A read failure, or a pool ID with no matching pool, leaves the disk without a pool
		// instead of failing the whole load.
		try {
			long spMost = rs.getLong(STORAGE_POOL_ID_MOST_COL);
			// getLong returns 0 for SQL NULL, so the wasNull flag, checked right after each read,
			// decides; e.g. a NULL most half gives 0 and true, and sp stays null.
			boolean nullSpMost = rs.wasNull();
			long spLeast = rs.getLong(STORAGE_POOL_ID_LEAST_COL);
			boolean nullSpLeast = rs.wasNull();
			
			// Both halves must be non-null; a row with only one half set is treated as having no
			// pool.
			if(!nullSpMost & !nullSpLeast)
				sp = StoragePoolPeer.doGetByPK(new UUID(spMost,spLeast));
			else
				sp = null;
		}catch(SQLException e) {
			sp = null;
		}catch(OMNotFoundException e) {
			sp = null;
		}
		sd.setStoragePool(sp);
		
		// Same pattern as the pool: a missing, unreadable or unknown node leaves the reference
		// null.
		ClusterNode cn = null;
		try {
			
			long cnMost = rs.getLong(CLUSTER_NODE_ID_MOST_COL);
			boolean nullCnMost = rs.wasNull();
			long cnLeast = rs.getLong(CLUSTER_NODE_ID_LEAST_COL);
			boolean nullCnLeast = rs.wasNull();
			
			if(!nullCnMost & !nullCnLeast)
				cn = ClusterNodePeer.doGetByPK(new UUID(cnMost,cnLeast));
			else
				cn = null;
		}catch(SQLException e) {
			cn = null;
		}catch(OMNotFoundException e) {
			cn = null;
		}
		sd.setClusterNode(cn);
		
		// Marked saved only after every field, including both looked-up references, has been set.
		markObjectSaved(obj);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws java.sql.SQLException {
		
		BaseStorageDisk sd = (BaseStorageDisk) obj;
		// Positions 1 and 2 match the disk-ID halves that initSelectPKWhereClause places in its
		// clause.
		ps.setLong(1, sd.getStorageDiskID().getMostSignificantBits());
		ps.setLong(2, sd.getStorageDiskID().getLeastSignificantBits());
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

	/**
	 * Returns 7, the size of COLUMNS, not the nine parameters of the insert statement.
	 */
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
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		// Binds all nine values through obj2Statement, so the insert statement and that method
		// must change together.
		BaseStorageDisk bsd = (BaseStorageDisk) obj;

		try {
			obj2Statement(bsd, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			// On failure the object is not marked saved, since this throw skips the
			// markObjectSaved call below.
			throw new OMException(decodedStrings[4], e);
		}

		/*
		 * since we inserted it we will set the state to saved
		 */
		markObjectSaved(obj);
	}

	/**
	 * gets the storage disk for the key value a static based utility method
	 * 
	 * @param id
	 * @return
	 * @throws OMException
	 *             database error
	 * @throws OMNotFoundException
	 *             no record was found for the key
	 */
	public static StorageDisk doGetByPK(UUID id) throws OMException, OMNotFoundException {
		// The connection is closed in finally even when the lookup throws; failing to obtain it
		// becomes OMException, while OMNotFoundException passes through unwrapped.
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(id, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[3], e);
		} finally {
			Peer.closeConnection(conn);
		}

	}

	/**
	 * 
	 * @param id
	 * @param conn
	 * @return
	 * @throws OMException
	 *             database error
	 */
	public static StorageDisk doGetByPK(UUID id, Connection conn) throws OMException, OMNotFoundException {
		// Closes only its statement; the caller's connection stays open and remains the caller's
		// to close.
		PreparedStatement ps = null;

		try {
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[33] + SELECT_PK_STATEMENT);
			}
			ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			return doGetByPKPS(id, ps);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[32], e);
		} finally {
			Peer.closePreparedStmt(ps);
		}
	}

	/**
	 * Gets a beans based on the primary key value using the supplied
	 * PreparedStatement
	 * 
	 * @param id
	 * @param ps
	 * @return
	 * @throws OMException
	 */
	private static StorageDisk doGetByPKPS(UUID id, PreparedStatement ps) throws OMException, OMNotFoundException {
		// The object is created with the requested ID before the query, and _doSelect fills the
		// rest of it from the row.
		StorageDisk obj = new StorageDisk(id);
		if (logger.isDebugEnabled()) {
			logger.debug(decodedStrings[42] + id + "");
		}

		try {
			ps.setLong(1, id.getMostSignificantBits());
			ps.setLong(2, id.getLeastSignificantBits());
			Peer._doSelect(obj, ps);
			return obj;
		} catch (SQLException e) {
			throw new OMException(decodedStrings[41], e);
		}
	}

	/**
	 * executes a query that returns all of the records ordered by path
	 * 
	 * @param lowend
	 * @param numrecords
	 * @return
	 * @throws OMException
	 */
	public static Records doGetAllOrderByPath(int lowend, int numrecords) throws OMException, OMNotFoundException {
		// lowend and numrecords are passed unchanged to _doMultipleSelect, which decides how they
		// window the result.
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByPath(conn, lowend, numrecords);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[3], e);
		} finally {
			Peer.closeConnection(conn);
		}
	}

	/**
	 * executes a query that returns all of the records ordered by path
	 * 
	 * @param conn
	 * @param lowend
	 * @param numrecords
	 * @return
	 * @throws OMException
	 */
	public static Records doGetAllOrderByPath(Connection conn, int lowend, int numrecords) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[38] + SELECT_ALL_ORDER_BY_PATH_STATEMENT);
			}

			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_ORDER_BY_PATH_STATEMENT);
			// A fresh peer is handed over for each call, while all statement text stays in the
			// shared static fields.
			return _doMultipleSelect(new StorageDiskPeer(), ps, lowend, numrecords);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[37], e);
		} finally {
			Peer.closePreparedStmt(ps);
		}
	}

	public static Records doGetByStoragePool(StoragePool sp, int lowend, int numrecords) throws OMException, OMNotFoundException {
		// sp must be non-null; only its pool ID is used for the lookup.
		return doGetByStoragePool(sp.getStoragePoolID(), lowend, numrecords);
	}

	public static Records doGetByStoragePool(UUID id, int lowend, int numrecords) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByStoragePool(id, conn, lowend, numrecords);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[3], e);
		} finally {
			Peer.closeConnection(conn);
		}
	}

	public static Records doGetByStoragePool(UUID id, Connection conn, int lowend, int numrecords) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			

			// Pool-ID halves are bound at positions 1 and 2, matching the statement built in
			// setup().
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_STORAGE_POOL_ID_STATEMENT);
			ps.setLong(1, id.getMostSignificantBits());
			ps.setLong(2, id.getLeastSignificantBits());
			
			return _doMultipleSelect(new StorageDiskPeer(), ps, lowend, numrecords);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[5], e);
		} finally {
			Peer.closePreparedStmt(ps);
		}
	}

	/**
	 * Same connection handling as the other wrappers: opened here, closed in finally, connection
	 * errors wrapped.
	 */
	public static Records doGetAllUnassigned(int lowend, int numrecords) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllUnassigned(conn, lowend, numrecords);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[3], e);
		} finally {
			Peer.closeConnection(conn);
		}
	}

	public static Records doGetAllUnassigned(Connection conn, int lowend, int numrecords) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			

			// No parameters are bound before running the statement.
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_UNASSIGNED_STATEMENT);
			
			return _doMultipleSelect(new StorageDiskPeer(), ps, lowend, numrecords);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[31], e);
		} finally {
			Peer.closePreparedStmt(ps);
		}
	}

	/**
	 * Unlike the plain lookups, this wrapper commits before closing the connection it opened.
	 */
	public static StorageDisk doLoadUsageAndQuota(StorageDisk d) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doLoadUsageAndQuota(d, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[40], e);
		} finally {
			Peer.commitAndCloseConnection(conn);
		}
	}

	public static StorageDisk doLoadUsageAndQuota(StorageDisk d, Connection conn) throws OMException, OMNotFoundException {

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = Peer.prepareStatement(conn, LOAD_USAGE_AND_QUOTA_STATEMENT);
			ps.setLong(1, d.getStorageDiskID().getMostSignificantBits());
			ps.setLong(2, d.getStorageDiskID().getLeastSignificantBits());
			rs = ps.executeQuery();

			// Only the first row is used; with none, the disk ID has no record and not-found is
			// raised.
			if (rs.next()) {
				Quota q = null;

				// Updates the passed object in place and returns that same object, not a new one.
				d.setDiskUsage(rs.getLong(DISK_USAGE_COL));
				q = new Quota(rs.getLong(LIMIT_COL));
				d.setLimit(q);
			} else {
				// This exception is not a SQLException, so the catch below does not wrap it and it
				// reaches the caller as not-found.
				throw Peer.getOMNFE();
			}
		} catch (SQLException e) {
			throw new OMException(decodedStrings[2], e);
		} finally {
			Peer.closeResultSet(rs);
			Peer.closePreparedStmt(ps);
		}
		return d;
	}

	/**
	 * Commits before closing, so the usage change is committed by this call; the connection-taking
	 * form leaves committing to its caller.
	 */
	public static void doChangeUsage(StorageDisk d, long amt) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			doChangeUsage(d, amt, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			Peer.commitAndCloseConnection(conn);
		}
	}

	public static void doChangeUsage(StorageDisk d, long amt, Connection conn) throws OMException, OMNotFoundException {

		PreparedStatement ps = null;
		try {
			ps = Peer.prepareStatement(conn, CHANGE_USAGE_STATEMENT);
			// amt goes to position 1 and the disk-ID halves to 2 and 3, in the order the statement
			// from setup() expects.
			ps.setLong(1, amt);
			ps.setLong(2, d.getStorageDiskID().getMostSignificantBits());
			ps.setLong(3, d.getStorageDiskID().getLeastSignificantBits());

			int updated = -1;// holds the result of the update

			updated = ps.executeUpdate();

			// An update count below 1 means no row had this disk ID; e.g. 0 rows updated raises
			// not-found instead of returning silently.
			if (updated < 1) {
				throw Peer.getOMNFE();
			}
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			Peer.closePreparedStmt(ps);
		}
	}

	/**
	 * Opens and closes its own connection around the path lookup.
	 */
	public static Records doGetAllByPath(String path, int offset, int count) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByPath(path, conn, offset, count);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[3], e);
		} finally {
			Peer.closeConnection(conn);
		}
	}

	public static Records doGetAllByPath(String path, Connection conn, int offset, int count) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_PATH_STATEMENT);
			// Path is the only parameter; offset and count pass unchanged to _doMultipleSelect.
			ps.setString(1, path);
			
			return _doMultipleSelect(new StorageDiskPeer(), ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[39], e);
		} finally {
			Peer.closePreparedStmt(ps);
		}
	}
	
	
	/**
	 * Opens and closes its own connection; clusterNode may be null.
	 */
	public static Records doGetAllByPathByClusterNode(String path, ClusterNode clusterNode, int offset, int count) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByPathByClusterNode(path, clusterNode, conn, offset, count);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[3], e);
		} finally {
			Peer.closeConnection(conn);
		}
	}

	public static Records doGetAllByPathByClusterNode(String path, ClusterNode clusterNode, Connection conn, int offset, int count) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT);
			// A null node binds SQL NULL to both halves instead of calling getServerID on null.
			if(clusterNode != null) {
				ps.setLong(1, clusterNode.getServerID().getMostSignificantBits());
				ps.setLong(2, clusterNode.getServerID().getLeastSignificantBits());
			}else {
				ps.setNull(1, Types.BIGINT);
				ps.setNull(2, Types.BIGINT);
			}
			// Path goes third because the statement names the cluster-node halves before PATH.
			ps.setString(3, path);
			return _doMultipleSelect(new StorageDiskPeer(), ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[30], e);
		} finally {
			Peer.closePreparedStmt(ps);
		}
	}
	
	
	/**
	 * Opens and closes its own connection; clusterNode may be null.
	 */
	public static Records doGetAllUnassignedByClusterNode(ClusterNode clusterNode, int offset, int count) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllUnassignedByClusterNode(clusterNode, conn, offset, count);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[3], e);
		} finally {
			Peer.closeConnection(conn);
		}
	}

	public static Records doGetAllUnassignedByClusterNode(ClusterNode clusterNode, Connection conn, int offset, int count) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT);
			// Same null handling as the other cluster-node queries: both halves bound as SQL NULL.
			if(clusterNode != null) {
				ps.setLong(1, clusterNode.getServerID().getMostSignificantBits());
				ps.setLong(2, clusterNode.getServerID().getLeastSignificantBits());
			}else {
				ps.setNull(1, Types.BIGINT);
				ps.setNull(2, Types.BIGINT);
			}
			
			return _doMultipleSelect(new StorageDiskPeer(), ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[36], e);
		} finally {
			Peer.closePreparedStmt(ps);
		}
	}
	
	
	
	
	/**
	 * Opens and closes its own connection; clusterNode may be null.
	 */
	public static Records doGetAllByClusterNode(ClusterNode clusterNode, int offset, int count) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByClusterNode(clusterNode, conn, offset, count);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[3], e);
		} finally {
			Peer.closeConnection(conn);
		}
	}

	public static Records doGetAllByClusterNode(ClusterNode clusterNode, Connection conn, int offset, int count) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			
			
			if(logger.isDebugEnabled()) {
				logger.debug(decodedStrings[35]+SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
			}
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
			// A null node binds SQL NULL to positions 1 and 2 rather than failing on getServerID.
			if(clusterNode != null) {
				ps.setLong(1, clusterNode.getServerID().getMostSignificantBits());
				ps.setLong(2, clusterNode.getServerID().getLeastSignificantBits());
			}else {
				ps.setNull(1, Types.BIGINT);
				ps.setNull(2, Types.BIGINT);
			}
			return _doMultipleSelect(new StorageDiskPeer(), ps, offset, count);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[34], e);
		} finally {
			Peer.closePreparedStmt(ps);
		}
	}


	/**
	 * Runs decodeToChars and then decodeToString, so a one-character input is masked twice.
	 */
	private static String decode(String encoded) {
		return decodeToString(decodeToChars(encoded));
	}

	// single characters get a fixed mask here; longer strings are passed on unchanged
	private static char[] decodeToChars(String toDecode) {
		char[] decodedChars;
		decodedChars = toDecode.toCharArray();

		// The loop runs at most once: length 0 or 2 and more return unchanged, and only length 1
		// breaks out to the masking step below.
		while(true) {
			if(decodedChars.length >= 2 || decodedChars.length == 0) {
				return decodedChars;
			}
			if (decodedChars.length != 0) {
				break;
			}
		}
		decodedChars[0] ^= 35;
		return decodedChars;
	}

	private static String[] decodeStrings(int index, String... strings) {
		// Replaces each entry of the varargs array in place, from index up to the end, and returns
		// that same array.
		int length = strings.length;

		while(true) {
			if(!(index >= length))
				strings[index] = decode(strings[index]);

			else
				return strings;
			index++;
		}
	}

	// masks every character with a key chosen by its position modulo 5
	private static String decodeToString(char[] decodedChars) {
		int offset = 0;
		int length = decodedChars.length;
		// The early return is needed because the do-while body would index position 0 before
		// testing the length.
		if (length == 0) return "";
		do {
			// The key cycles with the position; e.g. position 7 gives 7 % 5 = 2 and takes the
			// third key, and position 0 takes the first.
			decodedChars[offset] ^= offset % 5 == 0 ? 4 : (offset % 5 == 1 ? 'z' : (offset % 5 == 2 ? 'G' : (offset % 5 == 3 ? '!' : '#')));
			offset++;
		} while (offset < length);

		// The result is interned, so equal decoded strings share one instance.
		return (new String(decodedChars)).intern();
	}
}
