/*
 * Builds a block store on a database file through two factories, the only way to get an instance
 * since both constructors are private. create passes cache and vacuum settings to the superclass,
 * connects, then initialises the new store with owner id, table version, index and encryption
 * type; open connects to an existing file and runs createSchema. The connection URL is a
 * class-wide prefix followed by the inherited filePath, and the driver class and store type come
 * from a table built once at class load.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.io.File;

public class SqliteFileBlockStore extends SqliteJDBCBlockStore {
    public static SqliteFileBlockStore create(File file, int numberCachePages, SqliteJDBCBlockStore.VacuumMode vacuumMode, long foreignKeyId, String fileBlockTableVersion, int setId, EncryptionType encryptionType, StoreContext storeContext) throws BlockStoreException {
        SqliteFileBlockStore sqliteFileBlockStore = new SqliteFileBlockStore(file, numberCachePages, vacuumMode, storeContext);
        // Connecting must come first: initStore and createSchema both work through the connection
        // that connect opens.
        sqliteFileBlockStore.connect();
        // foreignKeyId, fileBlockTableVersion and setId become initStore's ownerId,
        // databaseVersion and ownerIndex.
        sqliteFileBlockStore.initStore(foreignKeyId, fileBlockTableVersion, setId, encryptionType);
        return sqliteFileBlockStore;
    }

    public static SqliteFileBlockStore open(File file, StoreContext storeContext) throws BlockStoreException {
        SqliteFileBlockStore sqliteFileBlockStore = new SqliteFileBlockStore(file, storeContext);
        sqliteFileBlockStore.connect();
        // An existing file is not initialised again; only createSchema runs on it.
        sqliteFileBlockStore.createSchema();
        return sqliteFileBlockStore;
    }


    private SqliteFileBlockStore(File file, int numberCachePages, SqliteJDBCBlockStore.VacuumMode vacuumMode, StoreContext storeContext) {
        super(file, numberCachePages, vacuumMode, storeContext);
    }

    private SqliteFileBlockStore(File file, StoreContext storeContext) {
        super(file, storeContext);
    }

    @Override
    public String getStoreType() {
        return this.storeType;
    }

    @Override
    public String getDriverClassName() {
        return this.driverClassName;
    }

    @Override
    protected String getConnectionUrl() {
        // Plain concatenation, so the prefix must already end with whatever separator the URL
        // needs before the path.
        return urlPrefix + filePath;
    }

    /**
     * As instance initializers these are assigned only after the superclass constructor returns;
     * both factories call connect, which needs the driver name, after construction.
     */
    private final String driverClassName = decodedStrings[1];
    private final String storeType = decodedStrings[0];
    private static final String urlPrefix;
    private static final String[] decodedStrings;

    // Decodes the XOR-obfuscated string table; the first entry is the connection URL prefix.
    static {
        String[] strings = new String[2];
        int stringIndex = 0;
        // Starts at state 1 so the first pass fills urlPrefix; state -1 then stores entry 0 and
        // moves to state 0, which stores entry 1 and stops.
        int state = 1;
        String prefix = null;
        String target = "";
        out:
        while (true) {
            char[] chars = target.toCharArray();
            boolean run = chars.length > 0;

            for (int pos = 0; run; run = (pos < chars.length)) {
                chars[pos] = (char) (chars[pos] ^ ((pos % 5) == 0 ? 96 : ((pos % 5) == 1 ? 15 : ((pos % 5) == 2 ? 14 : ((pos % 5) == 3 ? 82 : 82)))));
                pos++;
            }

            target = new String(chars);

            switch (state) {
                case 0:
                    strings[stringIndex] = target.intern();
                    break out;
                case 1:
                    prefix = target.intern();
                    state = -1;
                    target = "";
                    break;
                default:
                    strings[stringIndex] = target.intern();
                    state++;
                    stringIndex = 1;
                    target = "";
                    break;
            }
        }
        urlPrefix = prefix;
        decodedStrings = strings;
    }
}
