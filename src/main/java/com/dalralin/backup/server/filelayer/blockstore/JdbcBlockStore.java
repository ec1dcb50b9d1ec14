/*
 * Provides the JDBC side of a block store: a subclass supplies the driver class, connection URL
 * and every SQL statement, and this class runs them against one shared Connection. connect must
 * run first; prepareStatements must then run before findBlockRecord, getBlockData, putBlock or
 * updateBlockLink, which reuse its four prepared statements. Because connect turns auto-commit
 * off, every write stays pending in one open transaction until commitTransaction or
 * rollbackTransaction, and closeConnection discards anything still uncommitted. Every concrete
 * method here that uses the connection is synchronized on the store, so the connection and the
 * bound parameters of the reused statements are never used by two threads at once.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.locks.Lock;

public abstract class JdbcBlockStore extends BlockStore {

    protected JdbcBlockStore(String filePath, StoreContext storeContext) {
        super(storeContext);
        this.filePath = filePath;
    }

    private void loadDriver() {
        String driverClassName = getDriverClassName();
        try {
            // Loading the class lets older JDBC drivers register with DriverManager before
            // getConnection looks one up; a missing driver surfaces as an unchecked
            // RuntimeException naming the store type and class, not as a BlockStoreException.
            Class.forName(driverClassName);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(decodedStrings[4] + getStoreType() + decodedStrings[3] + driverClassName + "");
        }
    }

    protected synchronized void connect() throws BlockStoreException {
        try {
            loadDriver();
            connection = DriverManager.getConnection(getConnectionUrl());
            // With auto-commit off, each statement joins an implicit transaction that lasts until
            // commit or rollback; none of the reading or writing methods below commits on its own.
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new BlockStoreException(decodedStrings[11], e);
        }

    }

    protected synchronized void createTables() throws SQLException {
        Statement statement = connection.createStatement();
        // Throws SQLException unwrapped, leaving the caller to decide how to report a failed table
        // creation.
        statement.execute(getCreateTableSql());
    }

    /**
     * Empty because auto-commit is already off, so JDBC opens a transaction implicitly with the
     * next statement; createBlock still calls it before its insert.
     */
    @Override
    public void beginTransaction() throws BlockStoreException {

    }

    @Override
    public synchronized void commitTransaction() throws BlockStoreException {
        try {
            // Makes durable every insert and update issued on the connection since the last commit
            // or rollback, whichever method issued them.
            connection.commit();
        } catch (SQLException e) {
            throw new BlockStoreException(decodedStrings[13], e);
        }
    }

    @Override
    public synchronized void rollbackTransaction() throws BlockStoreException {
        try {
            // Discards all uncommitted work on the shared connection, not only the last statement.
            connection.rollback();
        } catch (SQLException e) {
            throw new BlockStoreException(decodedStrings[2], e);
        }
    }

    protected synchronized void prepareStatements() throws SQLException {
        // Dereferences connection, so connect must have succeeded; until this runs all four
        // statement fields are null and the methods using them throw NullPointerException.
        insertStatement = connection.prepareStatement(getInsertSql());
        updateStatement = connection.prepareStatement(getUpdateSql());
        blockQuery = connection.prepareStatement(getBlockQuerySql());
        dataQuery = connection.prepareStatement(getDataQuerySql());
    }

    /**
     * Returns column 1 of the first row, or -1 when the query yields no row, so createBlock then
     * picks 0; JDBC getInt turns SQL NULL into 0, so a NULL maximum gives 1 instead.
     */
    protected synchronized int getMaxId() throws BlockStoreException {
        try {
            Statement statement = connection.createStatement();
            ResultSet result = statement.executeQuery(getMaxIdSql());
            try {
                if (result.next()) {
                    return result.getInt(1);
                } else {
                    return -1;
                }
            } finally {
                result.close();
                statement.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(decodedStrings[16]);
        }
    }

    /**
     * Prepares a fresh statement per call instead of keeping one in a field, and closes it and its
     * result in the finally block; -1 means the count query returned no row.
     */
    protected synchronized int getCountForId(long blockId) throws BlockStoreException {
        try {
            PreparedStatement statement = connection.prepareStatement(getCountSql());
            statement.setLong(1, blockId);
            ResultSet result = statement.executeQuery();
            try {
                if (result.next()) {
                    return result.getInt(1);
                } else {
                    return -1;
                }
            } finally {
                result.close();
                statement.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(decodedStrings[12] + blockId);
        }
    }

    /**
     * Same pattern as getCountForId, with the set id bound as the only parameter.
     */
    protected synchronized int getCountForSet(long setId) throws BlockStoreException {
        try {
            PreparedStatement statement = connection.prepareStatement(getCountBySetSql());
            statement.setLong(1, setId);
            ResultSet result = statement.executeQuery();
            try {
                if (result.next()) {
                    return result.getInt(1);
                } else {
                    return -1;
                }
            } finally {
                result.close();
                statement.close();
            }
        } catch (SQLException e) {

            throw new BlockStoreException(decodedStrings[12] + setId);
        }
    }

    @Override
    public synchronized void closeConnection() throws BlockStoreException {
        try {
            // Rolls back first so work not yet committed is discarded instead of being left to the
            // driver's close behaviour; with auto-commit on, nothing is pending and the rollback
            // is skipped.
            if (!connection.getAutoCommit()) {
                connection.rollback();
            }

            if (!connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(decodedStrings[6], e);
        }
    }

    /**
     * SqliteFileBlockStore.open calls this right after connect when reopening an existing store.
     */
    protected abstract void createSchema() throws SQLException, BlockStoreException;

    @Override
    public synchronized BlockRecord findBlockRecord(long setId, long blockId) throws BlockStoreException {
        try {
            // Binds blockId as placeholder 1 and setId as placeholder 2, so the subclass's block
            // query must order its placeholders that way; the data query below follows the same
            // order.
            blockQuery.setLong(1, blockId);
            blockQuery.setLong(2, setId);
            ResultSet result = blockQuery.executeQuery();
            try {
                // Only the first matching row is read; with no row, execution falls through to
                // return null after the result set is closed.
                if (result.next()) {
                    int fileId = result.getInt(1);
                    int blockCode = result.getInt(2);
                    byte[] key = result.getBytes(3);
                    byte[] hash = result.getBytes(4);

                    // Columns 1 to 4 are read as file id, block code, key bytes and hash bytes.
                    return new BlockRecord(fileId, blockId, blockCode, key, hash);
                }
            } finally {
                result.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(decodedStrings[5] + blockId, e);
        }

        return null;
    }

    @Override
    public synchronized byte[] getBlockData(long setId, long blockId) throws BlockStoreException {
        // Returns the bytes of column 1 in the first matching row, or null when no row matches.
        try {
            dataQuery.setLong(1, blockId);
            dataQuery.setLong(2, setId);
            ResultSet result = dataQuery.executeQuery();
            try {
                if (result.next()) {
                    byte[] data = result.getBytes(1);
                    return data;
                }
            } finally {
                result.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(decodedStrings[17], e);
        }

        return null;
    }

    @Override
    public synchronized void putBlock(long blockId, BlockData data) throws BlockStoreException {
        try {
            // Placeholders 1 to 5 take the record id, blockId, compression code, payload and hash,
            // in the order getInsertSql must declare; the row stays uncommitted until
            // commitTransaction.
            insertStatement.setLong(1, data.getId());
            insertStatement.setLong(2, blockId);
            insertStatement.setInt(3, data.getCompressionValue());
            insertStatement.setBytes(4, data.getData());
            insertStatement.setBytes(5, data.getHash());
            insertStatement.executeUpdate();
        } catch (SQLException e) {
            throw new BlockStoreException(decodedStrings[18], e);
        }
    }

    public synchronized void updateBlockLink(long setId, long blockId, long nextSetId) throws BlockStoreException {
        try {
            // Placeholders 1 to 3 take setId, blockId and nextSetId in that order, and the update
            // is likewise left uncommitted.
            updateStatement.setLong(1, setId);
            updateStatement.setLong(2, blockId);
            updateStatement.setLong(3, nextSetId);
            updateStatement.executeUpdate();
        } catch (SQLException e) {
            throw new BlockStoreException(decodedStrings[0] + setId + decodedStrings[1] + blockId + "" + nextSetId + "", e);
        }
    }

    /**
     * Must declare four placeholders matching createBlock: new row id, caller id, compression code
     * and creation time in epoch milliseconds.
     */
    protected abstract String getCreateBlockSql();

    @Override
    public synchronized BlockHandle createBlock(long id, CompressionType compressionType) throws BlockStoreException {
        // Negative ids are rejected before any database work or rollback can happen.
        if (id < 0) {
            throw new IllegalArgumentException(decodedStrings[15]);
        }
        beginTransaction();
        try {
            // The new row id is one past the current maximum, for example 41 gives 42; reading the
            // maximum and inserting both happen under this store's lock, so two createBlock calls
            // on the same store cannot pick the same id.
            int nextId = getMaxId() + 1;
            PreparedStatement statement = connection.prepareStatement(getCreateBlockSql());
            Date now = new Date();

            statement.setInt(1, nextId);
            statement.setLong(2, id);
            statement.setInt(3, compressionType.getValue());
            // Stored as epoch milliseconds; getBlockInfo rebuilds a Date from the long it reads
            // back.
            statement.setLong(4, now.getTime());
            statement.executeUpdate();
            statement.close();
            // The handle carries the newly allocated id, the caller's id, the compression type and
            // the same Date written to the row.
            return new JdbcBlockHandle(this, nextId, id, compressionType, now);
        } catch (Exception e) {
            rollbackTransaction();
            throw new BlockStoreException(decodedStrings[14], e);
        }
    }

    @Override
    public synchronized BlockInfo getBlockInfo(long blockId) throws BlockStoreException {
        if (blockId < 0) {
            throw new IllegalArgumentException(decodedStrings[8] + blockId);
        }
        // The block's read lock is taken before any query and, on success, outlives this call.
        Lock lock = getBlockLock(blockId).readLock();

        lock.lock();
        // The read lock stays held when a handle is returned; it is released here only on failure.
        boolean handedOff = false;
        try {

            PreparedStatement infoPrepStmt = connection.prepareStatement(getBlockInfoSql());

            infoPrepStmt.setLong(1, blockId);
            ResultSet resultSet = infoPrepStmt.executeQuery();
            try {
                if (resultSet.next()) {
                    long id = resultSet.getLong(1);
                    // Columns 1 to 3 are read as id, compression code and epoch milliseconds.
                    CompressionType ct = CompressionType.valueOf(resultSet.getInt(2));
                    Date d = new Date(resultSet.getLong(3));
                    // Set just before the return so the outer finally leaves the lock held for the
                    // handle; a missing row throws a BlockStoreException with the flag still
                    // false, which the SQLException clause does not catch but the finally still
                    // sees, releasing the lock.
                    handedOff = true;
                    return new JdbcBlockHandle(this, blockId, id, ct, d);
                } else {
                    throw new BlockStoreException(decodedStrings[10] + blockId + decodedStrings[7]);
                }
            } finally {
                resultSet.close();
                infoPrepStmt.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(decodedStrings[9] + blockId);
        } finally {
            if (!handedOff) {
                lock.unlock();
            }
        }
    }

    protected abstract String getDriverClassName();

    protected abstract String getConnectionUrl();

    protected abstract String getSchemaSql();

    protected abstract String getCreateTableSql();

    protected abstract String getBlockQuerySql();

    protected abstract String getDataQuerySql();

    protected abstract String getInsertSql();

    protected abstract String getUpdateSql();

    protected abstract String getMaxIdSql();

    protected abstract String getBlockInfoSql();

    protected abstract String getCountSql();

    protected abstract String getCountBySetSql();

    /**
     * SqliteFileBlockStore.create calls this right after connect with owner id, table version,
     * owner index and encryption type.
     */
    protected abstract void initStore(long ownerId, String databaseVersion, int ownerIndex, EncryptionType encryptionType) throws SQLException, BlockStoreException;

    /**
     * SqliteFileBlockStore appends this to its URL prefix to form the connection URL.
     */
    protected String filePath;

    /**
     * Created once by prepareStatements and rebound with new parameters on each call; they belong
     * to connection, so closing it makes them unusable.
     */
    protected PreparedStatement blockQuery;
    protected PreparedStatement dataQuery;
    protected PreparedStatement insertStatement;
    protected PreparedStatement updateStatement;
    protected Connection connection;
    /**
     * Message table, indexed per call site and filled once when the class loads.
     */
    private static final String[] decodedStrings;

    // Decodes the XOR-obfuscated string table.
    static {
        String[] strings = new String[19];
        int stringIndex = 0;
        int state = -1;
        String target = "";
        out:
        while (true) {
            char[] chars = target.toCharArray();
            boolean run = chars.length > 0;

            for (int pos = 0; run; run = (pos < chars.length)) {
                chars[pos] = (char) (chars[pos] ^ ((pos % 5) == 0 ? 37 : ((pos % 5) == 1 ? 123 : ((pos % 5) == 2 ? 22 : ((pos % 5) == 3 ? 57 : 115)))));
                pos++;
            }

            target = new String(chars);

            // Fills the table strictly in order: the default branch (state -1) stores entry 0 and
            // selects index 1, each case k stores entry k+1 and selects k+2, and case 17 stores
            // entry 18 and leaves the loop, so all 19 slots are assigned.
            switch (state) {
                case 0:
                    strings[stringIndex] = target.intern();
                    state++;
                    stringIndex = 2;
                    target = "";
                    break;
                case 1:
                    strings[stringIndex] = target.intern();
                    state++;
                    stringIndex = 3;
                    target = "";
                    break;
                case 2:
                    strings[stringIndex] = target.intern();
                    state++;
                    stringIndex = 4;
                    target = "";
                    break;
                case 3:
                    strings[stringIndex] = target.intern();
                    state++;
                    stringIndex = 5;
                    target = "";
                    break;
                case 4:
                    strings[stringIndex] = target.intern();
                    state++;
                    target = "";
                    stringIndex = 6;
                    break;
                case 5:
                    strings[stringIndex] = target.intern();
                    state++;
                    stringIndex = 7;
                    target = "";
                    break;
                case 6:
                    strings[stringIndex] = target.intern();
                    state++;
                    stringIndex = 8;
                    target = "";
                    break;
                case 7:
                    strings[stringIndex] = target.intern();
                    state++;
                    target = "";
                    stringIndex = 9;
                    break;
                case 8:
                    strings[stringIndex] = target.intern();
                    state++;
                    target = "";
                    stringIndex = 10;
                    break;
                case 9:
                    strings[stringIndex] = target.intern();
                    state++;
                    target = "";
                    stringIndex = 11;
                    break;
                case 10:
                    strings[stringIndex] = target.intern();
                    state++;
                    target = "";
                    stringIndex = 12;
                    break;
                case 11:
                    strings[stringIndex] = target.intern();
                    state++;
                    target = "";
                    stringIndex = 13;
                    break;
                case 12:
                    strings[stringIndex] = target.intern();
                    state++;
                    target = "";
                    stringIndex = 14;
                    break;
                case 13:
                    strings[stringIndex] = target.intern();
                    state++;
                    target = "";
                    stringIndex = 15;
                    break;
                case 14:
                    strings[stringIndex] = target.intern();
                    state++;
                    target = "";
                    stringIndex = 16;
                    break;
                case 15:
                    strings[stringIndex] = target.intern();
                    state++;
                    target = "";
                    stringIndex = 17;
                    break;
                case 16:
                    strings[stringIndex] = target.intern();
                    state++;
                    target = "";
                    stringIndex = 18;
                    break;
                case 17:
                    strings[stringIndex] = target.intern();
                    break out;
                default:
                    strings[stringIndex] = target.intern();
                    state++;
                    target = "";
                    stringIndex = 1;
                    break;
            }
        }
        decodedStrings = strings;
    }
}
