package com.dalralin.backup.server.om;
import com.dalralin.backup.server.ServerSettings;
import com.dalralin.backup.server.properties.ConfigOptionProperties;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class DataEngine {

	private static Logger logger;

	public static final long DEFAULT_CACHE_SIZE_BYTES;

	private static Properties getConnProp() {
		final Properties connProp = new Properties();
		connProp.put(stringTable[203], DATABASE_USERNAME);
		connProp.put(stringTable[202], DATABASE_PASSWORD);
		return connProp;
	}

	private static void setProperties() {
		System.setProperty(stringTable[138], DERBY_LOG_FILE_APPEND);
		System.setProperty(stringTable[139], DATABASE_AUTH_METHOD);
		System.setProperty(stringTable[145], DATABASE_PASSWORD);
		System.setProperty(stringTable[141], DATABASE_USERNAME);

		// Integer.getInteger and Long.getLong fall back to the default when the property is absent
		// or not a number. For example, the page size becomes 4096.
		System.setProperty(stringTable[143], Integer.getInteger(stringTable[32], 4096).toString());
		System.setProperty(stringTable[137], pageCacheInPages(Long.getLong(stringTable[140], DEFAULT_CACHE_SIZE_BYTES)).toString());

		logger.info(stringTable[136] + System.getProperty(stringTable[143]) + stringTable[142] + System.getProperty(stringTable[137]));
		if (ServerSettings.isDebugMode()) {
			System.setProperty(stringTable[135], DERBY_LOG_FILE_APPEND);
			System.setProperty(stringTable[144], DERBY_LOG_FILE_APPEND);
		}

	}

	private static void setupPool() throws OMException {
		final Properties props = getConnProp();
		props.setProperty(stringTable[28], DERBY_LOG_FILE_APPEND);
		props.setProperty(stringTable[25], DERBY_LOG_FILE_APPEND);

		props.setProperty(stringTable[26], DERBY_LOG_FILE_APPEND);
		// The pool has no factory yet. The PoolableConnectionFactory below supplies it.
		final GenericObjectPool connectionPool = new GenericObjectPool(null);
		connectionPool.setMinIdle(10);
		connectionPool.setMaxIdle(20);
		// Up to 500 connections may be borrowed at once. A borrow beyond that waits up to 1000 ms
		// and then fails.
		connectionPool.setMaxActive(500);
		connectionPool.setMaxWait(1000L);
		// Each borrow runs TEST_CONNECTION_QUERY first.
		connectionPool.setTestOnBorrow(true);
		final DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(EMBEDDED_DATABASE_URL, props);
		final GenericKeyedObjectPool.Config stmtPoolConfig = new GenericKeyedObjectPool.Config();
		stmtPoolConfig.maxIdle = 20;
		final GenericKeyedObjectPoolFactory stmtPool = new GenericKeyedObjectPoolFactory(null, stmtPoolConfig);
		// the factory attaches itself to the connection pool
		new PoolableConnectionFactory(connectionFactory, connectionPool, stmtPool, TEST_CONNECTION_QUERY, false, false, 2);
		try {
			Class.forName(stringTable[23]);
			final PoolingDriver driver = (PoolingDriver) DriverManager.getDriver(stringTable[27]);
			driver.registerPool(EMBEDDED_POOL_NAME, connectionPool);
		} catch (Exception ex) {
			throw new OMException(stringTable[24], ex);
		}
	}

	public static final String DERBY_LOG_FILE_APPEND;
	public static final String DATABASE_AUTH_METHOD;
	public static final String DATABASE_NAME;
	public static final String DATABASE_USERNAME;
	public static final String DATABASE_PASSWORD;
	public static final String DATABASE_DRIVER;
	public static final String EMBEDDED_DATABASE_URL;
	public static final String EMBEDDED_POOL_NAME;

	public static final String EMBEDDED_POOL_URL;
	public static final String DB_LOCK_FILE_NAME;
	public static final String TEST_CONNECTION_QUERY;


	public static File getDatabaseDir() {
		// If the system property is unset, the parent is null and the path resolves against the
		// working directory.
		return new File(System.getProperty(stringTable[22]), DATABASE_NAME);
	}

	/**
	 * Fails startup when the lock file already sits in the database directory.
	 */
	public static void checkLockFile() throws OMException {
		final File file = new File(getDatabaseDir(), DB_LOCK_FILE_NAME);

		if (file.exists()) {
			throw new OMException(stringTable[153]);
		}

	}

	public static void start() throws OMException {
		start(true);
	}

	/**
	 * System properties are set before the driver class is loaded, and the pool must be registered
	 * before the first connection, because getEmbeddedConnection goes through that pool.
	 */
	public static void start(final boolean createDefaultObjects) throws OMException {
		Connection connection = null;
		setProperties();
		try {
			Class.forName(DataEngine.DATABASE_DRIVER).newInstance();
		} catch (Exception ex) {
			throw new OMException(DataEngine.stringTable[43], ex);
		}
		setupPool();

		try {
			connection = getEmbeddedConnection();
			testConnection(connection);
			initTables(connection, createDefaultObjects);
		} catch (SQLException e) {
			logger.error(e);
			throw new OMException(DataEngine.stringTable[41], e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
					throw new OMException(DataEngine.stringTable[42], e);
				}
			}
		}
		// These steps run only after initTables has committed and its connection has been closed.
		convertLinuxControlPanelHostType();
		initSystemTasks();
		markAllNotDeleted();
	}

	public static void stop() {
		try {
			final PoolingDriver driver = (PoolingDriver) DriverManager.getDriver(stringTable[27]);
			driver.closePool(EMBEDDED_POOL_NAME);
		} catch (SQLException e) {
			logger.error(stringTable[40], e);
		}
		// A failure of this call is not treated as an error. Both outcomes are only logged at
		// debug level.
		try {

			DriverManager.getConnection(stringTable[39]);
			if (logger.isDebugEnabled()) {
				logger.debug(stringTable[38]);
			}
		} catch (SQLException e) {

			if (logger.isDebugEnabled()) {
				logger.debug(stringTable[37]);
			}
		}
	}

	/**
	 * Closing the returned connection hands it back to the pool.
	 */
	public static Connection getEmbeddedConnection() throws SQLException {
		final Connection connection = DriverManager.getConnection(EMBEDDED_POOL_URL, null);
		if (connection == null) {
			throw new SQLException(stringTable[117]);
		}
		return connection;
	}

	public static void testConnection(final Connection connection) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(TEST_CONNECTION_QUERY);
			// An empty result counts as a failed connection. Column 1 is read as a time only for
			// the debug log.
			if (!rs.next()) {
				throw new SQLException(stringTable[169]);
			} else if (logger.isDebugEnabled()) {
				logger.debug(stringTable[167] + rs.getTime(1) + stringTable[168]);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}



	public static final String[] TABLE_NAMES;

	public static final String[] PERMANENT_TABLE_NAMES;

	public static final String CREATE_TABLE_BackupUser;
	public static final String CREATE_TABLE_Host;
	public static final String CREATE_TABLE_BackupSet;
	public static final String CREATE_TABLE_DataFile;
	public static final String CREATE_TABLE_Device;
	public static final String CREATE_TABLE_Incremental;
	public static final String CREATE_TABLE_Volume;
	public static final String CREATE_TABLE_StoragePool;
	public static final String CREATE_TABLE_StorageDisk;
	public static final String CREATE_TABLE_UserCanAdminHost;
	public static final String CREATE_TABLE_UserCanAdminUser;
	public static final String CREATE_TABLE_UserCanUseVolume;
	public static final String CREATE_TABLE_ScheduledTask;
	public static final String CREATE_TABLE_TaskRun;
	public static final String CREATE_TABLE_TaskLogMsg;
	public static final String CREATE_TABLE_ClusterNode;
	public static final String CREATE_TABLE_mysqlInstance;
	public static final String CREATE_TABLE_mysqlIncremental;

	public static final String INSERT_ADMIN_USER_PERMISSIONS;

	public static final String[] FUNCTION_NAMES;

	public static final String CREATE_FUNCTION_bitwiseAnd;
	public static final String CREATE_FUNCTION_bitwiseOr;
	public static final String CREATE_FUNCTION_invertBits;
	public static final String CREATE_FUNCTION_hostTypeToString;




	public static void compressTables(final Logger logger) throws OMException {
		Connection connection = null;
		try {
			connection = getEmbeddedConnection();
			// Pooled connections start with auto-commit off, so it is turned on for these calls.
			connection.setAutoCommit(true);
			compressTables(connection, logger);
		} catch (SQLException sqle) {
			logger.error(sqle);
			throw new OMException(stringTable[21], sqle);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException sqle) {
					logger.error(sqle);
					throw new OMException(stringTable[9], sqle);
				}
			}
		}
	}

	/**
	 * Only PERMANENT_TABLE_NAMES are processed. Parameters 1 and 3 are bound once, and only
	 * parameter 2 changes per table.
	 */
	public static void compressTables(final Connection conn, final Logger logger) throws SQLException {
		logger.info(stringTable[133]);
		final CallableStatement cs = conn.prepareCall(stringTable[132]);
		cs.setString(1, stringTable[54]);
		cs.setShort(3, (short) 1);
		for (final String element : PERMANENT_TABLE_NAMES) {
			cs.setString(2, element);
			logger.info(stringTable[131] + element);
			cs.execute();
			logger.info(stringTable[134] + element);
		}
		conn.commit();
		logger.info(stringTable[130]);
	}

	/**
	 * Creates any missing tables and functions, alters and indexes them, and seeds default
	 * objects, all in one transaction. TABLE_NAMES is edited in place, so entries nulled on one
	 * call stay null for later calls.
	 */
	public static void initTables(final Connection conn, final boolean createDefaultObjects) throws SQLException, OMException {
		ResultSet rsTables = null;
		ResultSet rsFunctions = null;
		Statement s = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtf = null;

		boolean doCommit = false;
		boolean tableExists = false;

		try {
			s = conn.createStatement();

			final DatabaseMetaData meta = conn.getMetaData();
			rsTables = meta.getTables(null, null, null, null);
			// existing tables are removed from TABLE_NAMES so that only missing ones get created
			while (rsTables.next()) {
				for (int x = 0; x < TABLE_NAMES.length; x++) {
					if (TABLE_NAMES[x] != null) {
						if (TABLE_NAMES[x].equalsIgnoreCase(rsTables.getString(3))) {
							if (logger.isDebugEnabled()) {
								logger.debug(stringTable[72] + rsTables.getString(3) + ".");
							}
							TABLE_NAMES[x] = null;
							// Set when any single known table already exists, which later chooses
							// recovering the default super user over creating default objects.
							tableExists = true;
						}
					}
				}
			}
			// Creation runs in TABLE_NAMES order, not in the order of this chain. A name that
			// matches no branch is logged but nothing is executed for it.
			for (int x = 0; x < TABLE_NAMES.length; x++) {
				if (TABLE_NAMES[x] != null) {
					logger.info(stringTable[83] + TABLE_NAMES[x] + stringTable[7]);

					if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[78])) {
						s.execute(CREATE_TABLE_BackupUser);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[75])) {
						s.execute(CREATE_TABLE_Host);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[82])) {
						s.execute(CREATE_TABLE_BackupSet);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[73])) {
						s.execute(CREATE_TABLE_Device);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[80])) {
						s.execute(CREATE_TABLE_Incremental);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[70])) {
						s.execute(CREATE_TABLE_UserCanAdminHost);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[60])) {
						s.execute(CREATE_TABLE_ScheduledTask);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[74])) {
						s.execute(CREATE_TABLE_TaskRun);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[64])) {
						s.execute(CREATE_TABLE_TaskLogMsg);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[84])) {
						s.execute(INSERT_ADMIN_USER_PERMISSIONS);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[63])) {
						s.execute(CREATE_TABLE_StoragePool);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[66])) {
						s.execute(CREATE_TABLE_StorageDisk);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[76])) {
						s.execute(CREATE_TABLE_Volume);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[71])) {
						s.execute(CREATE_TABLE_UserCanUseVolume);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[77])) {
						s.execute(CREATE_TABLE_UserCanAdminUser);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[69])) {
						s.execute(CREATE_TABLE_DataFile);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[68])) {
						s.execute(CREATE_TABLE_ClusterNode);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[79])) {
					    s.execute(CREATE_TABLE_mysqlInstance);
					} else if (TABLE_NAMES[x].equalsIgnoreCase(stringTable[67])) {
					    s.execute(CREATE_TABLE_mysqlIncremental);
					}

					logger.info(stringTable[83] + TABLE_NAMES[x] + stringTable[8]);
				}
			}

			alterTables(s, meta);
			initIndices(s, meta, true);

			for (int x = 0; x < FUNCTION_NAMES.length; x++) {
				if (FUNCTION_NAMES[x] != null) {
					// Each function is tried on its own. A failure is logged only at debug level
					// and the loop goes on with the next name.
					try {
						if (FUNCTION_NAMES[x].equalsIgnoreCase(stringTable[59])) {
							s.execute(CREATE_FUNCTION_bitwiseAnd);
						} else if (FUNCTION_NAMES[x].equalsIgnoreCase(stringTable[65])) {
							s.execute(CREATE_FUNCTION_bitwiseOr);
						} else if (FUNCTION_NAMES[x].equalsIgnoreCase(stringTable[62])) {
							s.execute(CREATE_FUNCTION_invertBits);
						} else if (FUNCTION_NAMES[x].equalsIgnoreCase(stringTable[81])) {
							s.execute(CREATE_FUNCTION_hostTypeToString);
						}
						logger.info(stringTable[61] + FUNCTION_NAMES[x] + stringTable[7]);

						logger.info(stringTable[61] + FUNCTION_NAMES[x] + stringTable[8]);
					} catch (SQLException sqle) {
						if (logger.isDebugEnabled()) {
							logger.debug(sqle.getMessage());
						}
					}
				}
			}
			if (createDefaultObjects) {
				if (!tableExists) {
					initDefaultObjects(conn);
				} else {
					recoverDefaultSuperUser(conn);
				}
			}
			doCommit = true;

		} finally {
			if (rsTables != null) {
				rsTables.close();
			}
			if (s != null) {
				s.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (stmtf != null) {
				stmtf.close();
			}
			// Commit happens only when every step above finished. Any exception leaves doCommit
			// false and the work is rolled back.
			if (doCommit) {
				conn.commit();
				if (createDefaultObjects) {
					ConfigOptionProperties.getInstance().removeProperty(stringTable[0]);
				}
			} else {
				conn.rollback();
			}
		}
	}

	private static final String[] stringTable;
}
