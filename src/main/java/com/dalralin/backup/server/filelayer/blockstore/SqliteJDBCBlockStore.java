/*
 * Provides the SQLite form of a JDBC block store: the SQL for the tables of handles, blocks and
 * store description, plus the setup that creates them. createSchema runs on every open, while
 * initStore runs once for a new file and writes the description row that later opens read the
 * block size from.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The SQL of a block store in one SQLite file: a table of handles (one a backup: its id, its block count, its
 * compression and its time), a table of their blocks, and a row that describes the store.
 */
public abstract class SqliteJDBCBlockStore extends JdbcBlockStore {
	/** The auto_vacuum mode of the SQLite file. */
	public enum VacuumMode {
		/**
		 * Selects the SQLite auto_vacuum setting for the file.
		 */
		VACUUM_MODE_NONE, VACUUM_MODE_FULL, VACUUM_MODE_INCREMENTAL
	}

	protected final int numberCachePages;
	protected final VacuumMode vacuumMode;

	protected SqliteJDBCBlockStore(File file, int numberCachePages, VacuumMode vacuumMode, StoreContext storeContext) {
		super(file.getPath(), storeContext);
		this.numberCachePages = numberCachePages;
		this.vacuumMode = vacuumMode;
	}

	/**
	 * Uses no cache pages and no vacuuming; this is the form used to open an existing file.
	 */
	protected SqliteJDBCBlockStore(File file, StoreContext storeContext) {
		this(file, 0, VacuumMode.VACUUM_MODE_NONE, storeContext);
	}

	/** Creates the tables that are missing, prepares the statements and takes the block size of the store. */
	@Override
	protected synchronized void createSchema() throws BlockStoreException {
		try {
			// Every statement uses IF NOT EXISTS, so running this on an existing file leaves its
			// data in place.
			createTables();
			Statement statement = connection.createStatement();
			try {
				statement.execute(getSchemaSql());
				statement.execute("CREATE TABLE IF NOT EXISTS store_info (owner_id INTEGER, version TEXT, "
						+ "owner_index INTEGER, encryption INTEGER, block_size INTEGER)");
				ResultSet result = statement.executeQuery("SELECT block_size FROM store_info");
				try {
					// Only an existing store has a row here. A new file keeps the size already in
					// the shared context, and the first row found wins.
					if (result.next()) {
						storeContext.setBlockSize(result.getInt(1));
					}
				} finally {
					result.close();
				}
			} finally {
				statement.close();
			}
			// Prepares the statements only after the tables exist, because preparing against
			// missing tables would fail.
			prepareStatements();
		} catch (SQLException e) {
			throw new BlockStoreException("Cannot create the tables of " + filePath, e);
		}
		commitTransaction();
	}

	@Override
	protected synchronized void initStore(long ownerId, String databaseVersion, int ownerIndex,
			EncryptionType encryptionType) throws BlockStoreException {
		// Creates the tables before inserting, since store_info must exist first. createSchema
		// commits on its own, and the insert is committed separately below.
		createSchema();
		try {
			PreparedStatement statement = connection.prepareStatement(
					"INSERT INTO store_info (owner_id, version, owner_index, encryption, block_size) VALUES (?, ?, ?, ?, ?)");
			try {
				statement.setLong(1, ownerId);
				statement.setString(2, databaseVersion);
				statement.setInt(3, ownerIndex);
				statement.setInt(4, encryptionType.getValue());
				// Stores the size from the context, so a file created with a given block size
				// reports it when later opened with a context of 0.
				statement.setInt(5, storeContext.getBlockSize());
				statement.executeUpdate();
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException("Cannot describe the store " + filePath, e);
		}
		commitTransaction();
	}

	/**
	 * The composite primary key allows one row for each block number within a handle, so a second
	 * insert of the same pair fails.
	 */
	protected String getCreateTableSql() {
		return "CREATE TABLE IF NOT EXISTS blocks (block_number INTEGER, handle_id INTEGER, compression INTEGER, "
				+ "data BLOB, hash BLOB, PRIMARY KEY (handle_id, block_number))";
	}

	protected String getSchemaSql() {
		return "CREATE TABLE IF NOT EXISTS handles (handle_id INTEGER PRIMARY KEY, block_count INTEGER, "
				+ "compression INTEGER, created INTEGER)";
	}

	protected String getCreateBlockSql() {
		return "INSERT INTO handles (handle_id, block_count, compression, created) VALUES (?, ?, ?, ?)";
	}

	protected String getBlockQuerySql() {
		return "SELECT handle_id, compression, data, hash FROM blocks WHERE block_number = ? AND handle_id = ?";
	}

	protected String getDataQuerySql() {
		return "SELECT data FROM blocks WHERE block_number = ? AND handle_id = ?";
	}

	protected String getInsertSql() {
		return "INSERT INTO blocks (block_number, handle_id, compression, data, hash) VALUES (?, ?, ?, ?, ?)";
	}

	/**
	 * Moves a block to another handle by changing its handle_id. Parameters: new handle id, block
	 * number, old handle id.
	 */
	protected String getUpdateSql() {
		return "UPDATE blocks SET handle_id = ? WHERE block_number = ? AND handle_id = ?";
	}

	/**
	 * MAX over an empty handles table gives NULL, not 0.
	 */
	protected String getMaxIdSql() {
		return "SELECT MAX(handle_id) FROM handles";
	}

	protected String getBlockInfoSql() {
		return "SELECT block_count, compression, created FROM handles WHERE handle_id = ?";
	}

	/**
	 * Counts the rows for a block number across all handles.
	 */
	protected String getCountSql() {
		return "SELECT COUNT(*) FROM blocks WHERE block_number = ?";
	}

	protected String getCountBySetSql() {
		return "SELECT COUNT(*) FROM blocks WHERE handle_id = ?";
	}
}
