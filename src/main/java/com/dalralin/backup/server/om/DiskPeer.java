/*
 * Maps disk devices to and from database rows. At class load it builds SQL text from decoded
 * string fragments and column-name constants. Static lookup methods then run those statements and
 * return a Disk or Records of disks or paths. Each lookup comes in two overloads: one opens an
 * embedded connection and closes it in finally, and the other takes the caller's Connection,
 * prepares the statement, binds parameters and closes only the statement. The overrides at the end
 * hand this class's insert, update and where text, column list and row mapping to the base class.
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
 * All state is static and is filled once by setup. Instances are created only to act as the peer
 * object, in setup and in the multiple-select calls.
 */
public class DiskPeer extends BaseDevicePeer
{
	private static final long serialVersionUID = 1L;
	// SQL fragments and messages, stored XOR-encoded and decoded once at class load.
	private static final String[] STRINGS = decode(new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "" });
	private static Logger logger = Logger.getLogger(DiskPeer.class.getName());
	protected static int numColumns = 3;
	protected static String[] COLUMNS = null;
	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	protected static String SELECT_PK_STATEMENT = null;
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_FLAGS_STATEMENT = null;
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT = null;
	protected static String IS_DISK_TYPE = null;
	protected static String SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = null;

	static {
		// Static initialization runs in textual order, so this block runs after STRINGS is decoded
		// and after the "= null" initializers above. If this block moved above those declarations,
		// their initializers would wipe out the statements built here.
		setup();
	}

	/**
	 * XORs each character with a key that depends on its position modulo 5, so the key repeats
	 * every five characters. For example, position 7 gives 7 % 5 = 2, so mask 56. Each entry is
	 * decoded on its own and keeps its index.
	 */
	private static String[] decode(String[] encoded)
	{
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
					case 0:
						mask = 89;
						break;
					case 1:
						mask = 19;
						break;
					case 2:
						mask = 56;
						break;
					case 3:
						mask = 80;
						break;
					default:
						mask = 20;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interning lets equal decoded fragments share one instance.
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}

	/**
	 * Order matters here. IS_DISK_TYPE goes into every listing query, and initSelectPKStatement
	 * reads SELECT_PK_WHERE_CLAUSE, so each must be set before its use. The diskPeer instance
	 * exists only to be passed to initUpdateStatement.
	 */
	protected static void setup()
	{
		DiskPeer diskPeer = new DiskPeer();
		COLUMNS = new String[numColumns];
		COLUMNS[0] = DEVICE_TYPE;
		COLUMNS[1] = DEVICE_FLAGS;
		COLUMNS[2] = DEVICE_SIZE;


		IS_DISK_TYPE = initIsDiskType();
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(diskPeer);
		SELECT_PK_STATEMENT = initSelectPKStatement();

		// This column order fixes the parameter order. Type, flags, size, path, host most and host
		// least match indices 1 to 6 in obj2Statement, so a change in one place needs the same
		// change in the other.
		INSERT_STATEMENT =
				STRINGS[19] + TABLE_NAME + STRINGS[11]
				+ DEVICE_TYPE + STRINGS[16]
				+ DEVICE_FLAGS + STRINGS[16]
				+ DEVICE_SIZE + STRINGS[16]
				+ DEVICE_PATH + STRINGS[16]
				+ HOST_ID_MOST + STRINGS[16]
				+ HOST_ID_LEAST + STRINGS[13];


		// Host listing: the disk-type test, then this table's two host ID columns (the only values
		// doGetAllHost binds), then pairings of HostPeer and VolumePeer ID columns, and a closing
		// part around DEVICE_PATH.
		StringBuffer selectHostId = new StringBuffer(SELECT_STATEMENT);
		selectHostId.append(" ");
		selectHostId.append(STRINGS[2]);
		selectHostId.append(IS_DISK_TYPE);
		selectHostId.append(STRINGS[1]);
		selectHostId.append(HOST_ID_MOST);
		selectHostId.append(STRINGS[3]);
		selectHostId.append(HOST_ID_LEAST);
		selectHostId.append(STRINGS[3]);
		selectHostId.append(HostPeer.HOST_ID_MOST);
		selectHostId.append(STRINGS[0]);
		selectHostId.append(HOST_ID_MOST);
		selectHostId.append(STRINGS[1]);
		selectHostId.append(HostPeer.HOST_ID_LEAST);
		selectHostId.append(STRINGS[0]);
		selectHostId.append(HOST_ID_LEAST);
		selectHostId.append(STRINGS[1]);
		selectHostId.append(VolumePeer.VOLUME_ID_MOST);
		selectHostId.append(STRINGS[0]);
		selectHostId.append(HostPeer.VOLUME_ID_MOST);
		selectHostId.append(STRINGS[1]);
		selectHostId.append(VolumePeer.VOLUME_ID_LEAST);
		selectHostId.append(STRINGS[0]);
		selectHostId.append(HostPeer.VOLUME_ID_LEAST);

		selectHostId.append(STRINGS[18]);
		selectHostId.append(DEVICE_PATH);
		selectHostId.append(STRINGS[9]);
		SELECT_ALL_HOST_ID_STATEMENT = selectHostId.toString();

		// Same shape as the host listing, but the flags fragment comes before the host ID columns.
		// That is why doGetAllHostEnabled binds two flag values before the host ID halves.
		StringBuffer selectHostIdFlags = new StringBuffer(SELECT_STATEMENT);
		selectHostIdFlags.append(" ");
		selectHostIdFlags.append(STRINGS[2]);
		selectHostIdFlags.append(IS_DISK_TYPE);
		selectHostIdFlags.append(STRINGS[1]);
		selectHostIdFlags.append(STRINGS[14] + DEVICE_FLAGS + STRINGS[15]);
		selectHostIdFlags.append(STRINGS[3]);
		selectHostIdFlags.append(HOST_ID_MOST);
		selectHostIdFlags.append(STRINGS[3]);
		selectHostIdFlags.append(HOST_ID_LEAST);
		selectHostIdFlags.append(STRINGS[3]);
		selectHostIdFlags.append(HostPeer.HOST_ID_MOST);
		selectHostIdFlags.append(STRINGS[0]);
		selectHostIdFlags.append(HOST_ID_MOST);
		selectHostIdFlags.append(STRINGS[1]);
		selectHostIdFlags.append(HostPeer.HOST_ID_LEAST);
		selectHostIdFlags.append(STRINGS[0]);
		selectHostIdFlags.append(HOST_ID_LEAST);
		selectHostIdFlags.append(STRINGS[1]);
		selectHostIdFlags.append(VolumePeer.VOLUME_ID_MOST);
		selectHostIdFlags.append(STRINGS[0]);
		selectHostIdFlags.append(HostPeer.VOLUME_ID_MOST);
		selectHostIdFlags.append(STRINGS[1]);
		selectHostIdFlags.append(VolumePeer.VOLUME_ID_LEAST);
		selectHostIdFlags.append(STRINGS[0]);
		selectHostIdFlags.append(HostPeer.VOLUME_ID_LEAST);
		selectHostIdFlags.append(STRINGS[18]);
		selectHostIdFlags.append(DEVICE_PATH);
		selectHostIdFlags.append(STRINGS[9]);
		SELECT_ALL_HOST_ID_FLAGS_STATEMENT = selectHostIdFlags.toString();

		// Selects only DEVICE_PATH_COL from TABLE_NAME and, unlike the other listings, has no
		// HostPeer or VolumePeer pairings. Parameters are the two flag values and then the host ID
		// halves, as doGetAllPathsByHostEnabled binds them.
		StringBuffer getAllPathsHostId = new StringBuffer(STRINGS[12]);
		getAllPathsHostId.append(DEVICE_PATH_COL);
		getAllPathsHostId.append(STRINGS[10]);
		getAllPathsHostId.append(TABLE_NAME);
		getAllPathsHostId.append(" ");
		getAllPathsHostId.append(STRINGS[2]);
		getAllPathsHostId.append(IS_DISK_TYPE);
		getAllPathsHostId.append(STRINGS[1]);
		getAllPathsHostId.append(STRINGS[14] + DEVICE_FLAGS + STRINGS[15]);
		getAllPathsHostId.append(STRINGS[3]);
		getAllPathsHostId.append(HOST_ID_MOST);
		getAllPathsHostId.append(STRINGS[3]);
		getAllPathsHostId.append(HOST_ID_LEAST);
		getAllPathsHostId.append(STRINGS[17]);
		getAllPathsHostId.append(STRINGS[18]);
		getAllPathsHostId.append(DEVICE_PATH);
		getAllPathsHostId.append(STRINGS[9]);
		SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = getAllPathsHostId.toString();

		// Listing by flags with no host ID columns to bind. doGetByFlags fills only the two flag
		// placeholders, though the host and volume pairings stay in the text.
		StringBuffer selectFlagsStatement = new StringBuffer(SELECT_STATEMENT);
		selectFlagsStatement.append(" ");
		selectFlagsStatement.append(STRINGS[2]);
		selectFlagsStatement.append(IS_DISK_TYPE);
		selectFlagsStatement.append(STRINGS[1]);
		selectFlagsStatement.append(STRINGS[14] + DEVICE_FLAGS + STRINGS[15]);
		selectFlagsStatement.append(STRINGS[3]);
		selectFlagsStatement.append(HostPeer.HOST_ID_MOST);
		selectFlagsStatement.append(STRINGS[0]);
		selectFlagsStatement.append(HOST_ID_MOST);
		selectFlagsStatement.append(STRINGS[1]);
		selectFlagsStatement.append(HostPeer.HOST_ID_LEAST);
		selectFlagsStatement.append(STRINGS[0]);
		selectFlagsStatement.append(HOST_ID_LEAST);
		selectFlagsStatement.append(STRINGS[1]);
		selectFlagsStatement.append(VolumePeer.VOLUME_ID_MOST);
		selectFlagsStatement.append(STRINGS[0]);
		selectFlagsStatement.append(HostPeer.VOLUME_ID_MOST);
		selectFlagsStatement.append(STRINGS[1]);
		selectFlagsStatement.append(VolumePeer.VOLUME_ID_LEAST);
		selectFlagsStatement.append(STRINGS[0]);
		selectFlagsStatement.append(HostPeer.VOLUME_ID_LEAST);
		selectFlagsStatement.append(STRINGS[18]);
		selectFlagsStatement.append(DEVICE_PATH);
		selectFlagsStatement.append(STRINGS[9]);
		SELECT_ALL_BY_FLAGS_STATEMENT = selectFlagsStatement.toString();
	}
	/**
	 * Joins DEVICE_TYPE, a fragment and the number 1 into the disk-type test embedded in all the
	 * listing queries.
	 */
	protected static String initIsDiskType() 
	{
		StringBuffer isDiskType = new StringBuffer();
		isDiskType.append(DEVICE_TYPE);
		isDiskType.append(STRINGS[20]);
		isDiskType.append(1);
		return isDiskType.toString();
	}
	/**
	 * Reads SELECT_PK_WHERE_CLAUSE, so setup must build that clause first, or null would be
	 * appended.
	 */
	protected static String initSelectPKStatement() 
	{
		StringBuffer selectPKStatement = new StringBuffer(SELECT_STATEMENT);
		selectPKStatement.append(" ");
		selectPKStatement.append(SELECT_PK_WHERE_CLAUSE);
		return selectPKStatement.toString();
	}
	/**
	 * Key clause of path and then the two host ID halves, the same order doGetByPKPS binds. It has
	 * none of the HostPeer or VolumePeer pairings that the select variant adds.
	 */
	protected static String initWhereClause()
	{
		StringBuffer initWhereClause = new StringBuffer(STRINGS[2]);
		initWhereClause.append(DEVICE_PATH);
		initWhereClause.append(STRINGS[3]);
		initWhereClause.append(HOST_ID_MOST);
		initWhereClause.append(STRINGS[3]);
		initWhereClause.append(HOST_ID_LEAST);
		initWhereClause.append(STRINGS[21]);
		initWhereClause.append("");
		return initWhereClause.toString();
	}

	/**
	 * Same three key columns as initWhereClause. After them come pairings of HostPeer's host ID
	 * columns with this table's, and of VolumePeer's volume ID columns with HostPeer's. Those
	 * pairings add column names only, while doGetByPKPS binds parameters 1 to 3.
	 */
	protected static String initSelectPKWhereClause()
	{
		StringBuffer whereClause = new StringBuffer(STRINGS[2]);
		whereClause.append(DEVICE_PATH);
		whereClause.append(STRINGS[3]);
		whereClause.append(HOST_ID_MOST);
		whereClause.append(STRINGS[3]);
		whereClause.append(HOST_ID_LEAST);
		whereClause.append(STRINGS[3]);
		whereClause.append(HostPeer.HOST_ID_MOST);
		whereClause.append(STRINGS[0]);
		whereClause.append(HOST_ID_MOST);
		whereClause.append(STRINGS[1]);
		whereClause.append(HostPeer.HOST_ID_LEAST);
		whereClause.append(STRINGS[0]);
		whereClause.append(HOST_ID_LEAST);
		whereClause.append(STRINGS[1]);
		whereClause.append(VolumePeer.VOLUME_ID_MOST);
		whereClause.append(STRINGS[0]);
		whereClause.append(HostPeer.VOLUME_ID_MOST);
		whereClause.append(STRINGS[1]);
		whereClause.append(VolumePeer.VOLUME_ID_LEAST);
		whereClause.append(STRINGS[0]);
		whereClause.append(HostPeer.VOLUME_ID_LEAST);
		whereClause.append("");
		return whereClause.toString();
	}
	/**
	 * Creates a Disk keyed by devicePath and lets _doSelect fill it from the row matching path and
	 * host ID. Any SQLException from binding or selecting becomes OMException. The caller owns ps
	 * and closes it. host must not be null, because its ID is read both for logging and for
	 * binding.
	 */
	private static Disk doGetByPKPS(String devicePath, Host host, PreparedStatement ps) 
			throws OMException, OMNotFoundException 
	{
		Disk disk = new Disk(devicePath);


		// The guard skips building the message, and calling toString on the host ID, when debug is
		// off.
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[26] + devicePath + STRINGS[16] + host.getHostID().toString() + "");
		}
		try {
			ps.setString(1,devicePath);
			ps.setLong(2, host.getHostID().getMostSignificantBits());
			ps.setLong(3, host.getHostID().getLeastSignificantBits());
			_doSelect(disk, ps);
		} catch (SQLException e) {
			throw new OMException(STRINGS[25],e);
		}//try

		return disk;
	}
	/**
	 * The inner overload turns its own SQLExceptions into OMException, so this catch only sees
	 * failures from getting the connection. The finally block closes the connection even when the
	 * lookup throws.
	 */
	public static Disk doGetByPK(String devicePath, Host host)
			throws OMException, OMNotFoundException 
	{


		Connection conn = null;
		Disk disk = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			disk = doGetByPK(devicePath, host, conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[4],e);
		} finally {
			closeConnection(conn);
		}//finally


		return disk;
	}
	/**
	 * Runs on the caller's connection and leaves it open. Only the prepared statement is closed
	 * here, even if preparing or selecting fails.
	 */
	public static Disk doGetByPK(String devicePath, Host host, Connection conn)
			throws OMException, OMNotFoundException 
	{
		PreparedStatement ps = null;


		Disk disk = null;


		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);			
			disk = doGetByPKPS(devicePath, host, ps);
		} catch (SQLException e) {
			throw new OMException(STRINGS[8],e);
		} finally {
			closePreparedStmt(ps);
		}//finally
		return disk;
	}

	/**
	 * Handles the connection the same way as the two-argument doGetByPK, and passes offset and
	 * length through unchanged.
	 */
	public static Records doGetAllHost(Host host, int offset, int length) 
			throws OMException, OMNotFoundException 
			{
		Connection conn = null;
		Records disks = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			disks = doGetAllHost(host, conn,offset, length);
		} catch (SQLException e) {
			throw new OMException(STRINGS[4],e);
		} finally {
			closeConnection(conn);
		}//finally

		return disks;
			}

	/**
	 * Only the two host ID halves are bound. Paging by offset and length is left to
	 * _doMultipleSelect, which is given a fresh DiskPeer.
	 */
	public static Records doGetAllHost( Host host, Connection conn, int offset, int length) 
			throws OMException, OMNotFoundException 
			{
		PreparedStatement ps = null;

		Records disks = null;

		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_STATEMENT);			
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			disks = _doMultipleSelect(new DiskPeer(), ps,offset, length);
		} catch (SQLException e) {
			throw new OMException(STRINGS[24],e);
		} finally {
			closePreparedStmt(ps);
		}//finally


		return disks;
			}

	/**
	 * Opens and closes its own embedded connection around the overload that takes a Connection.
	 */
	public static Records doGetAllHostEnabled(Host host,  int offset, int length) 
			throws OMException, OMNotFoundException 
			{
		Connection conn = null;
		Records disks = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			disks = doGetAllHostEnabled(host, conn,offset, length);
		} catch (SQLException e) {
			throw new OMException(STRINGS[4],e);
		} finally {
			closeConnection(conn);
		}//finally
		return disks;
			}
	/**
	 * Both flag placeholders get the value 1, ahead of the host ID halves in parameters 3 and 4.
	 */
	public static Records doGetAllHostEnabled( Host host, Connection conn, int offset, int length) 
			throws OMException, OMNotFoundException 
			{
		PreparedStatement ps = null;

		Records disks = null;

		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_FLAGS_STATEMENT);			
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			ps.setLong(3, host.getHostID().getMostSignificantBits());
			ps.setLong(4, host.getHostID().getLeastSignificantBits());
			disks = _doMultipleSelect(new DiskPeer(), ps,offset, length);
		} catch (SQLException e) {
			throw new OMException(STRINGS[22],e);
		} finally {
			closePreparedStmt(ps);
		}//finally


		return disks;
			}	
	/**
	 * This method performs a select on the paths of all enabled disks belonging to host.
	 * It will return the paths in a Records and will set the records total available
	 * field to the total *available* to be retrieved. This may be larger than the number returned.
	 * */
	public static Records doGetAllPathsByHostEnabled(Host host, int offset, int length) throws OMException
	{
		// A failure to get the connection becomes OMException, and the connection is closed in
		// every case.
		Connection conn = null;
		Records paths = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			paths = doGetAllPathsByHostEnabled(host, conn,offset, length);
		} catch (SQLException e) {
			throw new OMException(STRINGS[4],e);
		} finally {
			closeConnection(conn);
		}
		return paths;
	}
	/**
	 * This method performs a select on the paths of all enabled disks belonging to host.
	 * It will return the paths in a Records and will set the records total available
	 * field to the total *available* to be retrieved. This may be larger than the number returned.
	 * */
	public static Records doGetAllPathsByHostEnabled(Host host, Connection conn, int offset, int length) throws OMException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records paths = new Records();
		try {
			// Binds the same way as doGetAllHostEnabled, then pages by hand over the result set
			// instead of using _doMultipleSelect.
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT);			
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			ps.setLong(3, host.getHostID().getMostSignificantBits());
			ps.setLong(4, host.getHostID().getLeastSignificantBits());
			rs = ps.executeQuery();
			// JDBC rows are 1-based, so offset 0 starts at row 1. If offset is at or beyond the
			// row count, absolute returns false and an empty Records is returned.
			if (rs.absolute(offset+1))
			{


				do
				{
					// Checking the size before adding caps the result at length entries, so length
					// 0 adds nothing. For example, with 25 rows, offset 10 and length 10, rows 11
					// to 20 are added and the loop breaks on the next pass.
					if (paths.size() == length) {
						break;
					}

					paths.add(rs.getString(DEVICE_PATH_COL));

				} while (rs.next());
			}
			// The last row number is the full count of matching rows, whatever the offset, so the
			// example gives 25. The total stays unset when no path was added, even if rows exist.
			// JDBC allows absolute and last only on scrollable result sets.
			if (paths.size() > 0) {
				rs.last();
				paths.setTotalRecordsAvailable(rs.getRow());
			}

		} catch (SQLException e) {
			throw new OMException(STRINGS[23],e);
		} finally {
			// Closes the result set before the statement that produced it, on both success and
			// failure.
			closeResultSet(rs);
			closePreparedStmt(ps);
		}

		return paths;
	}

	/**
	 * Gets its own embedded connection and always closes it, turning connection failures into
	 * OMException.
	 */
	public static Records doGetByFlags(int flags, int offset, int length) 
			throws OMException, OMNotFoundException
	{
		Connection conn = null;
		Records disks = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			disks = doGetByFlags(flags, conn,offset, length);
		} catch (SQLException e) {
			throw new OMException(STRINGS[4],e);
		} finally {
			closeConnection(conn);
		}//finally


		return disks;
	}
	/**
	 * The same flags value fills both flag placeholders, and no host filter applies, so disks of
	 * every host can match.
	 */
	public static Records doGetByFlags(int flags, Connection conn, int offset, int length) 
			throws OMException, OMNotFoundException 
			{
		PreparedStatement ps = null;

		Records disks = null;

		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);			
			// Logs the statement text and its parameter count before binding, which helps check
			// that two placeholders are present.
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[7] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(STRINGS[5] + ps.getParameterMetaData().getParameterCount());
			}
			ps.setInt(1, flags);
			ps.setInt(2, flags);
			disks = _doMultipleSelect(new DiskPeer(), ps,offset, length);
		} catch (SQLException e) {
			throw new OMException(STRINGS[6],e);
		} finally {
			closePreparedStmt(ps);
		}//finally
		return disks;
			}

	@Override
	protected BaseObject newObject()
	{
		// Returns a Disk with a null path. When rs2Obj is given it, the path is set from
		// DEVICE_PATH_COL.
		return new Disk(null);
	}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException
	{
		// Casts to BaseDisk, so any other BaseObject throws ClassCastException. The six parameters
		// follow the column order of INSERT_STATEMENT, and the disk's host must be set, or reading
		// its ID fails.
		BaseDisk disk = (BaseDisk)obj;
		ps.setInt(1, disk.getDeviceType());
		ps.setInt(2, disk.getFlags());
		ps.setLong(3, disk.getSize());
		ps.setString(4, disk.getDevicePath());
		ps.setLong(5, disk.getHost().getHostID().getMostSignificantBits());
		ps.setLong(6, disk.getHost().getHostID().getLeastSignificantBits());		
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException
	{
		BaseDisk disk = (BaseDisk)obj;
		// Host's own peer then fills tmpHost from the same row. So every select used with this
		// peer must return the columns that peer reads alongside the disk columns, which the
		// HostPeer and VolumePeer pairings in the queries provide.
		Host tmpHost = new Host(new UUID());
		disk.setDevicePath( rs.getString(DEVICE_PATH_COL));
		disk.setFlags(rs.getInt( DEVICE_FLAGS_COL));
		disk.setDeviceType(rs.getInt(DEVICE_TYPE_COL));
		disk.setSize(rs.getLong(DEVICE_SIZE_COL));
		tmpHost.getPeer().rs2Obj(tmpHost, rs);
		disk.setHost(tmpHost);
		// Called only after all fields and the host are set from the row.
		markObjectSaved(disk);
	}

	@Override
	protected String[] getCOLUMNS()
	{
		return COLUMNS;
	}

	@Override
	protected String getINSERT_STATEMENT()
	{
		return INSERT_STATEMENT;
	}

	@Override
	protected String getWHERE_CLAUSE()
	{
		return WHERE_CLAUSE;
	}

	@Override
	protected int getNumColumns()
	{
		// Must equal the length of COLUMNS, which setup sizes from this same value.
		return numColumns;
	}

	@Override
	protected String getUPDATE_STATEMENT() {
		// Built by initUpdateStatement during setup, so it is null only if setup has not run.
		return UPDATE_STATEMENT;
	}
}
