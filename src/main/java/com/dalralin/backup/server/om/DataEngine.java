/*
 * Sets up and maintains the server's embedded JDBC database. start() sets system properties, loads
 * the driver and builds a pooled connection source. It then uses one connection to check the link,
 * create missing tables, upgrade columns and constraints, rebuild indices, create SQL functions
 * and seed or recover default objects, and commits or rolls back all of that together. Afterwards
 * it converts host types, makes sure the required system scheduled tasks exist and clears deleted
 * flags through the peer classes. SQL texts, table names and log messages come mostly from
 * constants built at class load by decodeString, most of them kept in stringTable and addressed by
 * index. TABLE_NAMES is shared static state that initTables consumes, so PERMANENT_TABLE_NAMES
 * keeps a full copy; stop(), compressTables, initIndices(boolean) and syncDiskUsage are further
 * entry points, the middle two borrowing their own pooled connections.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.BUServer;
import java.util.Arrays;
import org.apache.log4j.Logger;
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
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.task.Task;
import edu.columbia.cpl.Recurrence;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

/**
 * Every member is static, so the class acts as one database holder for the whole JVM: the pool
 * registered by setupPool and the contents of TABLE_NAMES last as long as the class, not any
 * instance.
 */
public class DataEngine {
	/**
	 * Class-wide logger; both compressTables methods take a Logger parameter of the same name,
	 * which shadows this field inside them.
	 */
	private static Logger logger = Logger.getLogger(DataEngine.class.getName());


	/**
	 * One decoded value reused as the setting for several system properties in setProperties (two
	 * more only in debug mode) and for three connection properties in setupPool, so changing it
	 * changes all of them at once.
	 */
	public static final String DERBY_LOG_FILE_APPEND = decodeString(toCharBuffer(""));
	/**
	 * When BUServer.useHeapBasedCacheSize() is true this is an eighth of the maximum heap, so a 1
	 * GiB heap gives 1,073,741,824 / 8 = 134,217,728 bytes; otherwise it is a fixed 32 * 1024 *
	 * 1024 = 33,554,432 bytes. It is only the fallback for the Long system property read in
	 * setProperties, and pageCacheInPages turns the result into a page count.
	 */
	public static final long DEFAULT_CACHE_SIZE_BYTES = BUServer.useHeapBasedCacheSize() ? ( Runtime.getRuntime().maxMemory() / 8 ) : (32 * 1024 * 1024);

	public static final String DATABASE_AUTH_METHOD= decodeString(toCharBuffer(""));
	public static final String DATABASE_NAME = decodeString(toCharBuffer(""));
	/**
	 * Put under key stringTable[203] by getConnProp, set as a system property in setProperties,
	 * and used by createSuperUser as the fallback when the configuration holds no stored value.
	 */
	public static final String DATABASE_USERNAME = decodeString(toCharBuffer(""));
	/**
	 * Sent both as a connection property under key stringTable[202] and as a system property, so
	 * the pool's connections and the values set in setProperties come from the same constant.
	 */
	public static final String DATABASE_PASSWORD = decodeString(toCharBuffer("")) ;
	public static final String DATABASE_FRAMEWAORK = decodeString(toCharBuffer(""));
	/**
	 * Loaded and instantiated by start() before setupPool; any failure there is wrapped in an
	 * OMException and no pool is built.
	 */
	public static final String DATABASE_DRIVER = decodeString(toCharBuffer(""));
	public static final String DATABASE_PROTOCOL = decodeString(toCharBuffer(""));
	/**
	 * The URL handed to DriverManagerConnectionFactory; in this class only the pool's factory
	 * opens connections on it, while getEmbeddedConnection asks for EMBEDDED_POOL_URL instead.
	 */
	public static final String EMBEDDED_DATABASE_URL = decodeString(toCharBuffer(""));
	/**
	 * Name under which setupPool registers the pool with the PoolingDriver and under which stop()
	 * closes it; the two calls must use the same name.
	 */
	public static final String EMBEDDED_POOL_NAME = decodeString(toCharBuffer(""));
	public static final String EMBEDDED_POOL_URL = decodeString(toCharBuffer(""));
	/**
	 * checkLockFile looks for a file with this name inside getDatabaseDir() and fails with an
	 * OMException when it exists.
	 */
	public static final String DB_LOCK_FILE_NAME = decodeString(toCharBuffer(""));

	/**
	 * Run by testConnection, which needs at least one row and reads column 1 as a time, and also
	 * handed to PoolableConnectionFactory as the validation query used when testOnBorrow checks a
	 * connection.
	 */
	public static final String TEST_CONNECTION_QUERY = decodeString(toCharBuffer(""));
	/**
	 * Filled at the end of the static block from four stringTable slots; initTables compares each
	 * against slots 59, 65, 62 and 81 to pick the matching CREATE_FUNCTION statement.
	 */
	public static final String[] FUNCTION_NAMES;

	/**
	 * Each CREATE_FUNCTION statement is executed on every initTables run; an SQLException from one
	 * is logged only at debug level and does not stop the others.
	 */
	public static final String CREATE_FUNCTION_bitwiseAnd = decodeString(toCharBuffer(""));
	public static final String CREATE_FUNCTION_bitwiseOr = decodeString(toCharBuffer(""));
	public static final String CREATE_FUNCTION_invertBits = decodeString(toCharBuffer(""));
	public static final String CREATE_FUNCTION_hostTypeToString = decodeString(toCharBuffer(""));

    /**
     * Assigned in the static block; initTables sets every slot whose table it finds in the
     * database to null, so after a call this array lists only the tables that call had to create.
     */
    public static final String[] TABLE_NAMES;

	/**
	 * Separate copy of TABLE_NAMES made before initTables can null anything; compressTables and
	 * mapIndices iterate it so they see all eighteen names even after initTables has run.
	 */
	public static final String[] PERMANENT_TABLE_NAMES;
    

    /**
     * CREATE_TABLE statements are chosen by name in initTables and executed only for tables absent
     * from the database metadata; they run in TABLE_NAMES order, not in the order declared here.
     */
    public static final String CREATE_TABLE_BackupUser = decodeString(toCharBuffer(""));
    public static final String CREATE_TABLE_Host = decodeString(toCharBuffer(""));
    public static final String CREATE_TABLE_BackupSet = decodeString(toCharBuffer(""));
    
    public static final String CREATE_TABLE_DataFile = decodeString(toCharBuffer(""));
    public static final String CREATE_TABLE_Device = decodeString(toCharBuffer(""));
    public static final String CREATE_TABLE_Incremental = decodeString(toCharBuffer(""));
    
    public static final String CREATE_TABLE_Volume = decodeString(toCharBuffer(""));
    
    public static final String CREATE_TABLE_StoragePool = decodeString(toCharBuffer(""));
    
    public static final String CREATE_TABLE_StorageDisk = decodeString(toCharBuffer(""));
    	
    public static final String CREATE_TABLE_UserCanAdminHost = decodeString(toCharBuffer(""));
    
    public static final String CREATE_TABLE_UserCanAdminUser = decodeString(toCharBuffer(""));
    
    public static final String CREATE_TABLE_UserCanUseVolume =decodeString(toCharBuffer(""));
    
    public static final String CREATE_TABLE_TaskRun = decodeString(toCharBuffer(""));
    
    public static final String CREATE_TABLE_TaskLogMsg =                decodeString(toCharBuffer(""));

    public static final String CREATE_TABLE_ScheduledTask = decodeString(toCharBuffer(""));
	
    public static final String CREATE_TABLE_ClusterNode = 
    		decodeString(toCharBuffer(""));
    
    public static final String CREATE_TABLE_mysqlInstance = decodeString(toCharBuffer(""));
    
    public static final String CREATE_TABLE_mysqlIncremental = decodeString(toCharBuffer(""));

	// indices
    public static final String CREATE_INDEX_HOST_NAME_INDEX = decodeString(toCharBuffer(""));
    /**
     * The CREATE_INDEX statements are paired with index names in INDICES; initIndices drops and
     * re-creates an existing index when doCreate is true and otherwise only creates the ones not
     * found.
     */
    public static final String CREATE_INDEX_TASK_RUN_START_TIME_INDEX = decodeString(toCharBuffer(""));
    public static final String CREATE_INDEX_TASK_RUN_END_TIME_INDEX = decodeString(toCharBuffer(""));

    public static final String CREATE_INDEX_TASK_RUN_START_TIME_INDEX_DESC = decodeString(toCharBuffer(""));
    public static final String CREATE_INDEX_TASK_RUN_END_TIME_INDEX_DESC = decodeString(toCharBuffer(""));
	
    public static final String CREATE_INDEX_TASK_RUN_STATE_INDEX = decodeString(toCharBuffer(""));
    public static final String CREATE_INDEX_TASK_RUN_NAME_INDEX = decodeString(toCharBuffer(""));
    public static final String TASK_RUN_RUN_BY_INDEX = decodeString(toCharBuffer(""));
    public static final String CREATE_INDEX_DEVICE_MOUNT_POINT = decodeString(toCharBuffer(""));

    //each entry pairs a decoded string with its CREATE INDEX statement
    public static final String[][] INDICES = new String[][]
    	{
    	{ decodeString(toCharBuffer("")), CREATE_INDEX_HOST_NAME_INDEX },
    	{ decodeString(toCharBuffer("")), CREATE_INDEX_TASK_RUN_START_TIME_INDEX },
    	{ decodeString(toCharBuffer("")), CREATE_INDEX_TASK_RUN_END_TIME_INDEX },
	    { decodeString(toCharBuffer("")), CREATE_INDEX_TASK_RUN_START_TIME_INDEX_DESC },
	    { decodeString(toCharBuffer("")), CREATE_INDEX_TASK_RUN_END_TIME_INDEX_DESC },
	    { decodeString(toCharBuffer("")), CREATE_INDEX_TASK_RUN_STATE_INDEX },
	    { decodeString(toCharBuffer("")), CREATE_INDEX_TASK_RUN_NAME_INDEX },
	    { decodeString(toCharBuffer("")), TASK_RUN_RUN_BY_INDEX },
	    { decodeString(toCharBuffer("")), CREATE_INDEX_DEVICE_MOUNT_POINT }
    	};

	// Insert into statements
    public static final String INSERT_ADMIN_USER = decodeString(toCharBuffer(""));
	public static final String INSERT_ADMIN_USER_PERMISSIONS = decodeString(toCharBuffer(""));
    public static final String INSERT_DEFAULT_STORAGE_POOL = decodeString(toCharBuffer(""));
    public static final String INSERT_DEFAULT_VOLUME = decodeString(toCharBuffer(""));
		
    //Stores String constants
    private static final String[] stringTable = new String[204];
    static{
        // sti starts at 0 and there is no case 0, so the switch jumps to default, the first label,
        // and falls through every case with no break: 204 steps each decode ste, store the result
        // at sti and advance it, filling slots 0, 1, 2 up to 203 in that order.
        int sti = 0;
        String ste = "";
        String std;
         switch(sti)
        {
        default:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 1:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 2:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 3:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 4:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 5:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 6:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 7:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 8:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 9:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 10:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 11:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 12:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 13:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 14:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 15:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 16:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 17:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 18:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 19:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 20:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 21:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 22:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 23:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 24:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 25:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 26:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 27:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 28:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 29:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 30:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 31:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 32:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 33:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 34:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 35:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 36:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 37:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 38:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 39:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 40:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 41:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 42:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 43:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 44:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 45:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 46:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 47:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 48:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 49:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 50:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 51:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 52:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 53:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 54:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 55:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 56:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 57:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 58:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 59:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 60:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 61:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 62:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 63:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 64:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 65:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 66:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 67:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 68:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 69:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 70:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 71:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 72:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 73:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 74:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 75:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 76:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 77:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 78:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 79:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 80:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 81:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 82:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 83:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 84:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 85:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 86:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 87:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 88:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 89:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 90:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 91:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 92:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 93:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 94:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 95:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 96:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 97:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 98:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 99:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 100:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 101:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 102:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 103:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 104:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 105:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 106:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 107:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 108:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 109:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 110:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 111:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 112:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 113:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 114:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 115:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 116:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 117:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 118:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 119:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 120:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 121:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 122:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 123:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 124:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 125:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 126:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 127:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 128:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 129:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 130:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 131:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 132:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 133:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 134:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 135:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 136:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 137:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 138:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 139:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 140:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 141:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 142:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 143:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 144:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 145:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 146:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 147:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 148:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 149:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 150:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 151:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 152:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 153:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 154:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 155:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 156:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 157:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 158:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 159:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 160:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 161:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 162:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 163:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 164:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 165:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 166:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 167:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 168:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 169:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 170:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 171:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 172:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 173:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 174:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 175:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 176:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 177:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 178:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 179:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 180:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 181:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 182:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 183:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 184:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 185:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 186:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 187:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 188:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 189:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 190:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 191:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 192:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 193:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 194:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 195:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 196:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 197:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 198:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 199:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 200:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 201:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 202:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        case 203:
         std = decodeString(toCharBuffer(ste));
        stringTable[sti++] = std;
        }

        // Built only after the fall-through above has filled stringTable, because these arrays
        // read its slots; Java runs static initialisers in textual order, so placing them earlier
        // would read nulls.
        FUNCTION_NAMES = new String[]{stringTable[59], stringTable[65], stringTable[62], stringTable[81]};
        // This is the order in which initTables creates missing tables: slot 78 (which selects
        // CREATE_TABLE_BackupUser) first, then 68 (ClusterNode), 63 (StoragePool), 76 (Volume), 75
        // (Host), 66 (StorageDisk), 82 (BackupSet) and so on; reordering the list changes creation
        // order.
        TABLE_NAMES = new String[]{stringTable[78], stringTable[68], stringTable[63], stringTable[76], 
                                   stringTable[75], stringTable[66], stringTable[82], stringTable[73], 
                                   stringTable[80], stringTable[70], stringTable[60], stringTable[74], 
                                   stringTable[64], stringTable[71], stringTable[77], stringTable[69], 
                                   stringTable[79], stringTable[67] };
        // Arrays.copyOf returns a new array holding the same 18 references, so nulling slots of
        // TABLE_NAMES later does not reach PERMANENT_TABLE_NAMES.
        PERMANENT_TABLE_NAMES = Arrays.copyOf( TABLE_NAMES, TABLE_NAMES.length );
    }



	/**
	 * Returns a new Properties with the user name and password under keys from stringTable;
	 * setupPool adds its own entries to this new object, so no shared Properties instance is
	 * changed.
	 */
	private static Properties getConnProp() {
		final Properties connProp = new Properties();
		connProp.put(stringTable[203], DATABASE_USERNAME);
		connProp.put(stringTable[202], DATABASE_PASSWORD);
		return connProp;
	}

	/**
	 * Called by start() before the driver class is loaded; it sets JVM-wide system properties for
	 * credentials, page size and page cache size, and two further properties only when
	 * ServerSettings.isDebugMode() is true.
	 */
	private static void setProperties() {
		System.setProperty(stringTable[138], DERBY_LOG_FILE_APPEND);
		System.setProperty(stringTable[139], DATABASE_AUTH_METHOD);
		System.setProperty(stringTable[145], DATABASE_PASSWORD);
		System.setProperty(stringTable[141], DATABASE_USERNAME);

		// Integer.getInteger reads the system property named by stringTable[32] and falls back to
		// 4096 when it is absent or not a number; pageCacheInPages repeats the same lookup, so the
		// page size and the page count are based on one value.
		System.setProperty(stringTable[143], Integer.getInteger(stringTable[32], 4096).toString());
		// Long.getLong falls back to DEFAULT_CACHE_SIZE_BYTES; with the 33,554,432-byte default
		// and 4096-byte pages the stored value is 8192.
		System.setProperty(stringTable[137], pageCacheInPages(Long.getLong(stringTable[140], DEFAULT_CACHE_SIZE_BYTES)).toString());

		logger.info(stringTable[136] + System.getProperty(stringTable[143]) + stringTable[142] + System.getProperty(stringTable[137]));
		if (ServerSettings.isDebugMode()) {
			System.setProperty(stringTable[135], DERBY_LOG_FILE_APPEND);
			System.setProperty(stringTable[144], DERBY_LOG_FILE_APPEND);
		}

	}

	/**
	 * Builds the connection pool and registers it with the PoolingDriver found for the URL in
	 * stringTable[27]. The object pool keeps 10 to 20 idle connections, allows 500 in use and
	 * checks each connection when it is borrowed. Each pooled connection is opened through
	 * DriverManagerConnectionFactory with the physical URL and these properties, and gets its own
	 * prepared-statement pool. Any failure during registration is wrapped in an OMException.
	 */
	private static void setupPool() throws OMException {
		final Properties props = getConnProp();
		props.setProperty(stringTable[28], DERBY_LOG_FILE_APPEND);
		props.setProperty(stringTable[25], DERBY_LOG_FILE_APPEND);

		props.setProperty(stringTable[26], DERBY_LOG_FILE_APPEND);
		// Created with a null factory; the PoolableConnectionFactory constructor below installs
		// itself as this pool's factory, and before that line the pool has no way to create
		// connections.
		final GenericObjectPool connectionPool = new GenericObjectPool(null);
		connectionPool.setMinIdle(10);
		connectionPool.setMaxIdle(20);
		connectionPool.setMaxActive(500);
		// maxWait is in milliseconds: with all 500 connections in use, a borrower waits one second
		// and then gets an error instead of a connection.
		connectionPool.setMaxWait(1000L);
		connectionPool.setTestOnBorrow(true);
		final DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(EMBEDDED_DATABASE_URL, props);
		final GenericKeyedObjectPool.Config stmtPoolConfig = new GenericKeyedObjectPool.Config();
		stmtPoolConfig.maxIdle = 20;
		// The statement pool allows at most 20 idle statements per key. The
		// PoolableConnectionFactory built next from the connection factory, pool and statement
		// pool takes these further arguments: not read-only, auto-commit off, isolation level 2,
		// which is Connection.TRANSACTION_READ_COMMITTED. With auto-commit off, initTables has to
		// end with an explicit commit or rollback, and compressTables switches auto-commit on
		// itself.
		final GenericKeyedObjectPoolFactory stmtPool = new GenericKeyedObjectPoolFactory(null, stmtPoolConfig);
		// the factory attaches itself to the connection pool
		new PoolableConnectionFactory(connectionFactory, connectionPool, stmtPool, TEST_CONNECTION_QUERY, false, false, 2);
		try {
			// Loads the class named by stringTable[23] before DriverManager.getDriver looks up a
			// driver for the URL in stringTable[27]; the cast to PoolingDriver throws
			// ClassCastException if another driver answers, and the catch wraps that in an
			// OMException too.
			Class.forName(stringTable[23]);
			final PoolingDriver driver = (PoolingDriver) DriverManager.getDriver(stringTable[27]);
			driver.registerPool(EMBEDDED_POOL_NAME, connectionPool);
		} catch (Exception ex) {
			throw new OMException(stringTable[24], ex);
		}
	}




	/**
	 * Resolves DATABASE_NAME under the directory given by the system property stringTable[22]; if
	 * that property is unset, File with a null parent treats the name as relative to the working
	 * directory.
	 */
	public static File getDatabaseDir() {
		return new File(System.getProperty(stringTable[22]), DATABASE_NAME);
	}

	/**
	 * Only tests for existence and never creates or deletes the file; start() does not call it, so
	 * a caller wanting the check must run it before start().
	 */
	public static void checkLockFile() throws OMException {
		final File file = new File(getDatabaseDir(), DB_LOCK_FILE_NAME);

		if (file.exists()) {
			throw new OMException(stringTable[153]);
		}

	}

	/**
	 * Same as start(true): default objects are created on a new database and the super user may be
	 * recovered on an existing one.
	 */
	public static void start() throws OMException {
		start(true);
	}

	/**
	 * The order is fixed: system properties, driver load, pool setup, then one pooled connection
	 * that is tested and passed to initTables, which commits or rolls back on its own. That
	 * connection is closed before the host-type conversion, system-task setup and deleted-flag
	 * reset, none of which take a connection argument. A close failure is thrown as an OMException
	 * from finally, and so replaces any OMException already leaving the try block.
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
		// Reached only when initTables succeeded; exceptions from these two calls propagate out of
		// start(), while markAllNotDeleted logs its own failures and returns normally.
		convertLinuxControlPanelHostType();
		initSystemTasks();
		markAllNotDeleted();
	}

	/**
	 * Closes the registered pool first, then asks DriverManager for a connection on the separate
	 * URL in stringTable[39]. Neither outcome of that second request is treated as an error:
	 * success and SQLException both produce only a debug message, and no connection from it is
	 * kept. A failure to close the pool is logged and does not prevent the second step.
	 */
	public static void stop() {
		try {
			final PoolingDriver driver = (PoolingDriver) DriverManager.getDriver(stringTable[27]);
			driver.closePool(EMBEDDED_POOL_NAME);
		} catch (SQLException e) {
			logger.error(stringTable[40], e);
		}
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
	 * Borrows from the pool through EMBEDDED_POOL_URL with null properties; the null check turns
	 * an unexpected null from DriverManager into an SQLException, so callers handle a single
	 * failure type. The caller owns the connection and closes it, which hands it back to the pool.
	 */
	public static Connection getEmbeddedConnection() throws SQLException {
		final Connection connection = DriverManager.getConnection(EMBEDDED_POOL_URL, null);
		if (connection == null) {
			throw new SQLException(stringTable[117]);
		}
		return connection;
	}

	/**
	 * Succeeds only if the query yields at least one row; an empty result throws SQLException with
	 * stringTable[169]. In finally the result set is closed before its statement.
	 */
	public static void testConnection(final Connection connection) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(TEST_CONNECTION_QUERY);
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












	/**
	 * Borrows its own pooled connection and turns auto-commit on, since the pool hands connections
	 * out with it off, then delegates the per-table work. An SQLException is logged and wrapped in
	 * an OMException, and all logging goes to the logger passed in rather than the class logger.
	 */
	public static void compressTables(final Logger logger) throws OMException {
		Connection connection = null;
		try {
			connection = getEmbeddedConnection();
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
	 * Prepares one call from stringTable[132] and reuses it for every table: parameter 1 is the
	 * schema in stringTable[54], the same schema the metadata lookups use, parameter 3 is the
	 * short value 1, and only parameter 2 changes per table. PERMANENT_TABLE_NAMES is iterated
	 * because TABLE_NAMES may hold null slots after initTables. An SQLException on any table stops
	 * the loop, and tables already processed stay processed.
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
	 * Brings the schema up to date on the given connection in one transaction. It nulls the
	 * TABLE_NAMES slot of each known table found in the metadata, creates the rest, then runs
	 * alterTables, rebuilds indices, creates SQL functions and either seeds default objects or may
	 * recover the super user. For example, on an empty database nothing matches, tableExists stays
	 * false and initDefaultObjects runs; if only the Host table exists, the other seventeen are
	 * created and recoverDefaultSuperUser runs instead.
	 */
	public static void initTables(final Connection conn, final boolean createDefaultObjects) throws SQLException, OMException {
		ResultSet rsTables = null;
		ResultSet rsFunctions = null;
		Statement s = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtf = null;

		// doCommit turns true only after every step has returned, and it is the only thing the
		// finally block uses to choose between commit and rollback.
		boolean doCommit = false;
		boolean tableExists = false;

		try {
			s = conn.createStatement();

			final DatabaseMetaData meta = conn.getMetaData();
			// getTables with all-null filters returns every table the driver reports, in any
			// schema; column 3 is TABLE_NAME per JDBC, and matching is case-insensitive, so a
			// table reported in upper case still counts.
			rsTables = meta.getTables(null, null, null, null);
			// existing tables are removed from TABLE_NAMES so that only missing ones get created
			while (rsTables.next()) {
				for (int x = 0; x < TABLE_NAMES.length; x++) {
					if (TABLE_NAMES[x] != null) {
						if (TABLE_NAMES[x].equalsIgnoreCase(rsTables.getString(3))) {
							if (logger.isDebugEnabled()) {
								logger.debug(stringTable[72] + rsTables.getString(3) + ".");
							}
							// Nulling the shared static slot is how existing tables are tracked;
							// it stays null for any later call in the same JVM, which then never
							// tries to create that table again.
							TABLE_NAMES[x] = null;
							// Set as soon as any one known table exists; this single flag chooses
							// between seeding defaults and super-user recovery below, however many
							// tables were absent.
							tableExists = true;
						}
					}
				}
			}
			for (int x = 0; x < TABLE_NAMES.length; x++) {
				if (TABLE_NAMES[x] != null) {
					logger.info(stringTable[83] + TABLE_NAMES[x] + stringTable[7]);

					// Each remaining slot is matched case-insensitively against fixed stringTable
					// slots to choose its CREATE statement; a name that matches no branch is still
					// logged, but nothing is executed for it.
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

			// These run after creation, so a table created just now is already present when its
			// columns and indices are checked; passing true makes initIndices drop and re-create
			// every index that already exists, on every start.
			alterTables(s, meta);
			initIndices(s, meta, true);

			// Function creation is attempted on every run; each SQLException is caught per
			// function and logged at debug level, so one failing statement does not abort
			// initTables or skip the remaining functions. Both info messages are written only
			// after the statement has run.
			for (int x = 0; x < FUNCTION_NAMES.length; x++) {
				if (FUNCTION_NAMES[x] != null) {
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
			// Only when createDefaultObjects is true. initDefaultObjects and
			// recoverDefaultSuperUser receive this same connection, so their writes are committed
			// or rolled back together with the schema work.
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
			// After commit, the configuration property stringTable[0] is removed; createSuperUser
			// reads that same key, so a stored value is used for one start only. It is removed
			// whenever createDefaultObjects is true, whether or not a super user was written in
			// this run.
			if (doCommit) {
				conn.commit();
				if (createDefaultObjects) {
					ConfigOptionProperties.getInstance().removeProperty(stringTable[0]);
				}
			} else {
				// Any exception before doCommit was set lands here; the rollback undoes
				// uncommitted work on this connection and the original exception continues
				// afterwards, unless rollback itself throws, whose SQLException then replaces it.
				conn.rollback();
			}
		}
	}






	/**
	 * Create all system tasks
	 * 
	 * @throws OMException
	 */
	protected static void initSystemTasks() throws OMException
	{
		// required lists the task classes that must each have a scheduled task; a class is removed
		// once a stored task of it is found, so only what remains after the scan is created below.
		// For example, if a stored task of SystemQuotaCheckTask exists, only LogCleanupTask is
		// left and only it is saved.
		ArrayList<Class> required = new ArrayList<Class>();
		required.add(SystemQuotaCheckTask.class);
		required.add(LogCleanupTask.class);

		if (logger.isDebugEnabled())
			logger.debug(stringTable[12] + required);

		// One Recurrence object is shared by every scheduled task created below.
		Recurrence recurrence = ScheduledTask.createDefaultWeeklyRecurrence();

		// New tasks get flag value 3, which has both the 1 and 2 bits set; the lookup below passes
		// 2 as the first argument to ScheduledTaskPeer.doGetByFlags.
		int flags = 3;
		ScheduledTask scheduledTask;
		Task task;
		Class taskNeeded, taskToDelete;
		Collection existingDeletableTasks = null;

		try
		{
			// An OMNotFoundException is treated like an empty result: the scan is skipped and
			// every class in required is created.
			existingDeletableTasks = ScheduledTaskPeer.doGetByFlags(2, 0,
					Integer.MAX_VALUE);
		}
		catch (OMNotFoundException oe)
		{
			existingDeletableTasks = null;
		}

		if (existingDeletableTasks != null)
		{

			if (logger.isDebugEnabled())
				logger.debug(stringTable[20] + existingDeletableTasks.size() + stringTable[13]);

			Iterator itr = existingDeletableTasks.iterator();
			while (itr.hasNext())
			{
				scheduledTask = (ScheduledTask) itr.next();

				try
				{
					taskToDelete = scheduledTask.getTask().getClass();
					// ArrayList.remove(Object) drops only the first equal class and reports
					// whether it did, so the first stored task of each required class is kept. A
					// second stored task of the same class no longer matches here and falls
					// through to the deletable check below.
					if (required.remove(taskToDelete))
					{
						if (logger.isDebugEnabled())
							logger.debug(stringTable[15] + scheduledTask.getScheduledTaskName() + stringTable[14]
									+ taskToDelete);
						continue;
					}

					// Stored tasks of other classes stay when their task reports itself deletable;
					// otherwise their runs and the task itself are removed and a warning is
					// logged.
					if (scheduledTask.getTask().isDeletableTask())
					{
						// Deletable tasks are left alone.
					}
					else
					{
						if (logger.isDebugEnabled())
							logger.error(stringTable[18] + scheduledTask.getScheduledTaskName() + stringTable[14]
									+ taskToDelete);
						else
							logger.error(stringTable[18] + scheduledTask.getScheduledTaskName() + ".");

						/** Remove the task's runs before the task itself. */
						TaskRunPeer.doRemoveAllFromScheduledTask(scheduledTask);
						Peer.doDelete(scheduledTask);

						logger.warn(stringTable[11] + scheduledTask.getScheduledTaskName() + ".");
					}
				}
				catch (OMException omne)
				{
					/** Keep scrolling through the exceptions to see if we just can't find a class */
					Throwable t = omne;
					// An OMException from loading or removing a task is searched through its cause
					// chain; on the first ClassNotFoundException the stored task and its runs are
					// removed like any other unwanted task, and other causes leave the stored task
					// in place.
					while (t.getCause() != null)
					{
						t = t.getCause();
						if (t.getClass().equals(ClassNotFoundException.class))
						{
							/** Remove the task's runs before the task itself. */
							TaskRunPeer.doRemoveAllFromScheduledTask(scheduledTask);
							Peer.doDelete(scheduledTask);

							logger.warn(stringTable[11] + scheduledTask.getScheduledTaskName() + ".");
							break;
						}
					}

					if (t == null)
					{
						logger.error(omne);
					}

				}
			}

		}

		// Each class left in required is instantiated with its no-argument constructor and wrapped
		// in a ScheduledTask named after the task, using the shared recurrence and its frequency,
		// then given flags 3 and saved. Instantiation problems are logged and the next class is
		// still tried; anything thrown by save() is not caught here.
		Iterator itr = required.iterator();
		while (itr.hasNext())
		{
			taskNeeded = (Class) itr.next();
			try
			{
				task = (Task) taskNeeded.newInstance();
				logger.info(stringTable[16] + task.getTaskName());
				scheduledTask = new ScheduledTask(task.getTaskName(), null, task, recurrence, recurrence.getFrequency());
				scheduledTask.setFlags(flags);
				scheduledTask.save();
				logger.info(stringTable[19] + task.getTaskName());
			}
			catch (InstantiationException ie)
			{
				logger.error(stringTable[17] + taskNeeded, ie);
			}
			catch (IllegalAccessException iae)
			{
				logger.error(stringTable[17] + taskNeeded, iae);
			}

		}

	}

	/**
	 * Returns one flag per INDICES row: 1 when an index named like that row's column 0 exists on
	 * any permanent table, and 0 otherwise, the default value of a new int array. It asks
	 * getIndexInfo in schema stringTable[54] for all indices, not only unique ones, reads column
	 * 6, INDEX_NAME per JDBC, and compares case-insensitively. With nine rows where only the third
	 * name is found, the result is {0,0,1,0,0,0,0,0,0}. On an SQLException the open result set is
	 * closed quietly and the exception rethrown.
	 */
	protected static int[] mapIndices(Statement statement, DatabaseMetaData databaseMetaData) throws SQLException
	{
		int[] doIndicesExist = new int[INDICES.length]; // initialized to 0
		ResultSet resultSet = null;
		for (String tableName : PERMANENT_TABLE_NAMES)
		{
			try
			{
				resultSet = databaseMetaData.getIndexInfo(null, stringTable[54], tableName, false,
						false);

				if (logger.isDebugEnabled())
					logger.debug(stringTable[89] + tableName + stringTable[86]);

				while (resultSet.next())
				{

					if (logger.isDebugEnabled())
						logger.debug(stringTable[88] + resultSet.getString(6) + stringTable[87]
								+ resultSet.getString(9) + ".");

					for (int i = 0; i < INDICES.length; i++)
					{

						if (INDICES[i][0] != null
								&& INDICES[i][0].equalsIgnoreCase(resultSet.getString(6)))
						{
							if (logger.isDebugEnabled())
								logger.debug(stringTable[90] + resultSet.getString(6) + ".");

							doIndicesExist[i] = 1; // this index exists
						}

					} // end for loop on indices

				} // end while resultSet.next()
				resultSet.close();
				resultSet = null;
			}
			catch (SQLException se)
			{
				if (resultSet != null)
					try
					{
						resultSet.close();
					}
					catch (SQLException essqle)
					{
					}
				throw se;
			}

		} // end for each table

		return doIndicesExist;

	} // end mapIndices

	/**
	 * Works through the caller's statement and therefore in the caller's transaction. With
	 * doCreate true, an existing index is dropped using the prefix in stringTable[1] plus its
	 * name, its flag is reset to 0, and the second test in the same iteration re-creates it; with
	 * doCreate false, existing indices are left and only absent ones are created. A row whose
	 * column 1 is null is never created, only dropped when doCreate is true.
	 */
	protected static void initIndices(Statement statement,
			DatabaseMetaData databaseMetaData, boolean doCreate) throws SQLException
	{
		if (doCreate)
			logger.info(stringTable[85]);

		// Existence is sampled once before the loop; dropping and creating inside the loop change
		// only these local flags, and the metadata is not read again.
		int[] doIndicesExist = mapIndices(statement, databaseMetaData);

		for (int i = 0; i < INDICES.length; i++)
		{
			if (doIndicesExist[i] == 1 && doCreate)
			{
				// index already exists.  if doCreate, delete and recreate.
				statement.execute(stringTable[1] + INDICES[i][0]);
				logger.info(stringTable[3] + INDICES[i][0] + stringTable[4]);
				doIndicesExist[i] = 0;
			}

			if (doIndicesExist[i] == 0 && INDICES[i][1] != null)
			{
				// index does NOT exist, and there IS a query to create it
				logger.info(stringTable[3] + INDICES[i][0] + stringTable[7]);
				statement.execute(INDICES[i][1]);
				logger.info(stringTable[3] + INDICES[i][0] + stringTable[8]);

			}

		}

	}

	/**
	 * Public variant that uses fresh pooled connections instead of a caller's: one connection only
	 * for mapIndices, then a new connection per INDICES row that is committed and closed before
	 * the next row. Because each row commits separately, a failure at row 5 leaves the work on
	 * rows 0 to 4 committed. The SQLException is wrapped in an OMException, and finally closes
	 * whatever is still open, logging close errors rather than throwing them.
	 */
	public static void initIndices(boolean doCreate) throws OMException
	{
		Connection connection = null;
		Statement statement = null;
		DatabaseMetaData databaseMetaData = null;

		try
		{
			connection = getEmbeddedConnection();
			databaseMetaData = connection.getMetaData();
			statement = connection.createStatement();

			int[] doIndicesExist = mapIndices(statement, databaseMetaData);

			statement.close();
			statement = null;
			connection.close();
			connection = null;

			for (int i = 0; i < INDICES.length; i++)
			{
				connection = getEmbeddedConnection();
				// Serializable isolation is set per row because each row borrows a new connection,
				// and the pool hands connections out at READ_COMMITTED.
				connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
				statement = connection.createStatement();

				// Before dropping, this variant runs one more statement, built from
				// stringTable[2], TaskRunPeer.TABLE_NAME and stringTable[6], on the same
				// connection and inside the same per-row transaction.
				if (doIndicesExist[i] == 1 && doCreate)
				{
					// index already exists.  if doCreate, delete and recreate.
					statement.execute(stringTable[2] + TaskRunPeer.TABLE_NAME + stringTable[6]);

					statement.execute(stringTable[1] + INDICES[i][0]);
					logger.info(stringTable[3] + INDICES[i][0] + stringTable[4]);

					doIndicesExist[i] = 0;
				}

				if (doIndicesExist[i] == 0 && INDICES[i][1] != null)
				{
					// index does NOT exist, and there IS a query to create it
					logger.info(stringTable[3] + INDICES[i][0] + stringTable[7]);
					statement.execute(INDICES[i][1]);
					logger.info(stringTable[3] + INDICES[i][0] + stringTable[8]);

				}

				statement.close();
				statement = null;
				// Committing here keeps each row's drop and create in their own transaction,
				// separate from every other row.
				connection.commit();
				connection.close();
				connection = null;
			}
		}
		catch (SQLException se)
		{
			throw new OMException(stringTable[5], se);
		}
		finally
		{
			if (statement != null)
				try
				{
					statement.close();
				}
				catch (SQLException se)
				{
					logger.error(stringTable[10], se);
				}
			try
			{
				if (connection != null && !connection.isClosed())
					connection.close();
			}
			catch (SQLException se)
			{
				logger.error(stringTable[9], se);
			}
		}

	}

	/**
	 * Acts only when the system property named by stringTable[175] is present at all. A blank
	 * value such as "  " trims to length 0 and takes the default path through
	 * createSuperUser(connection); any other value becomes the name passed on with
	 * mustChangePassword true. Without the property the stored super user is left as it is.
	 */
	protected static void recoverDefaultSuperUser(Connection connection) throws OMException
	{
		if (System.getProperties().containsKey(stringTable[175]))
		{
			String desiredUsername;
			logger.warn(stringTable[176]);
			desiredUsername = System.getProperty(stringTable[175], null);

			if (desiredUsername == null || (desiredUsername.trim().length() <= 0))
			{
				// Set it back to the default.
				logger.warn(stringTable[177]);
				createSuperUser(connection);
			}
			else
			{
				logger.warn(stringTable[178]);
				createSuperUser(connection, desiredUsername, true);
			}
		}
	}

	/**
	 * Called from initTables only when none of the known tables existed. It always creates the
	 * super user, and when BUServer.isDefaultStorageEnabled() is true it saves a storage pool and
	 * a volume both named by stringTable[174], then a storage disk whose path is the system
	 * property stringTable[173]. The pool is saved first and then passed to the volume constructor
	 * and the disk's setter; every save receives the caller's connection.
	 */
	protected static void initDefaultObjects(Connection connection) throws OMException
	{
		createSuperUser(connection);
		if (BUServer.isDefaultStorageEnabled())
		{
			/** Create a default storage pool */
			StoragePool defaultStoragePool = new StoragePool(stringTable[174]);
			Peer.doSave(defaultStoragePool, connection);
			logger.info(stringTable[170]);

			/** Create a default volume */
			Volume v = new Volume(defaultStoragePool, stringTable[174]);
			v.enableAllScheduleFrequencies();
			Peer.doSave(v, connection);
			logger.info(stringTable[171]);

			StorageDisk storageDisk = new StorageDisk(System.getProperty(stringTable[173]));
			storageDisk.setStoragePool(defaultStoragePool);
			Peer.doSave(storageDisk, connection);
			logger.info(stringTable[172]);
		}
	}

	/**
	 * Chooses the value passed to the three-argument overload: the configuration property
	 * stringTable[0] when set, with mustChangePassword false, or DATABASE_USERNAME with
	 * mustChangePassword true. initTables removes that same property after it commits.
	 */
	protected static void createSuperUser(Connection connection) throws OMException
	{
		String username = null;
		boolean mustChangePassword = true;
		username = ConfigOptionProperties.getInstance().getProperty(stringTable[0],
				null);

		if (username != null)
			mustChangePassword = false;
		else
			username = DATABASE_USERNAME;

		createSuperUser(connection, username, mustChangePassword);
	}

	/**
	 * Looks up the account with the fixed username in stringTable[34]; an existing one is updated,
	 * and only OMNotFoundException leads to a new User with empty strings and 0 for the other
	 * constructor arguments. Either way it is marked super user and enabled, given the
	 * mustChangePassword flag and saved on the given connection. The log line uses slot 35 when
	 * the user was created and slot 33 otherwise.
	 */
	protected static void createSuperUser(Connection connection, String username,
			boolean mustChangePassword) throws OMException
	{
		User superUser = null;
		boolean created = false;

		try
		{
			superUser = UserPeer.doGetByUsername(stringTable[34], connection);
			created = false;
		}
		catch (OMNotFoundException nse)
		{
			superUser = new User(stringTable[34], "", "", 0);
			// there is no current superuser, so we make one
			created = true;
		}

		superUser.setPassword(username);
		superUser.setIsSuperUser(true);
		superUser.setEnabled(true);
		superUser.setMustChangePassword(mustChangePassword);
		Peer.doSave(superUser, connection);

		logger.info(stringTable[36]
				+ ((created) ? stringTable[35] : stringTable[33]) + ".");

	}

	/**
	 * Integer division by the page size drops any remainder: 33,554,432 / 4096 = 8192 pages, and
	 * 10,000 bytes with 4096-byte pages gives 2.
	 */
	private static Long pageCacheInPages(Long size)
	{
		return new Long(size.longValue() / Integer.getInteger(stringTable[32], 4096).intValue());
	}

	/**
	 * Returns the SQL that brings one column in line, or null when nothing should change. Table
	 * and column names are upper-cased for getColumns in schema stringTable[54]. An absent column
	 * yields an add statement; an existing one yields a resize statement only when columntype
	 * contains the text in stringTable[94]. Any SQLException from the lookup leaves sql null,
	 * since sql is assigned only after the metadata calls.
	 */
	private static String getAlterTableColumnStatement(DatabaseMetaData databaseMetaData,
			String tablename, String columnname, String columntype, String constraint,
			String defaultValue)
	{
		ResultSet resultSet = null;
		String sql = null;
		try
		{
			resultSet = databaseMetaData.getColumns(null, stringTable[54], tablename.toUpperCase(), columnname
					.toUpperCase());

			if (resultSet.next())
			{
				// Column 16 of getColumns is CHAR_OCTET_LENGTH per JDBC, a size in bytes; this is
				// the value compared with the doubled number parsed below.
				int currentSize = resultSet.getInt(16);

				if (columntype.indexOf(stringTable[94]) >= 0)
				{ // Desired size is taken as two bytes per character.
					// Removes the texts in slots 94, 100 and 92 and expects only a number to
					// remain: if 255 remains, desiredSize is 510, so an existing length of 510
					// produces no statement and 200 produces the resize SQL. Anything that does
					// not parse leaves sql null and the column untouched.
					String columnTypeNoConstraint =
							columntype.replaceAll(stringTable[94], "").replaceAll(
									stringTable[100], "").replaceAll(stringTable[92], "")
									.trim();
					int desiredSize = -1;
					try
					{
						desiredSize = Integer.parseInt(columnTypeNoConstraint) * 2;
						if (logger.isDebugEnabled())
							logger.debug(stringTable[97] + columnname + stringTable[93]
									+ currentSize + stringTable[95] + desiredSize);
						/** Only alter if it is not the desired size */
						if (desiredSize != currentSize)
						{
							sql = stringTable[101] + tablename + stringTable[96] + columnname
									+ stringTable[91] + columntype;
						}

					}
					catch (NumberFormatException nfe)
					{
						sql = null;
					}

				}

			}
			else
			{
				// Reached only when getColumns returned no row; the constraint is appended after a
				// single space and the default after the text in slot 98, and either is left out
				// when null.
				sql = stringTable[101] + tablename + stringTable[99] + columnname + " "
						+ columntype;

				if (constraint != null)
					sql = sql + " " + constraint;

				if (defaultValue != null)
					sql = sql + stringTable[98] + defaultValue;
			}
		}
		catch (SQLException se)
		{
			// nothing here.
		}
		finally
		{
			if (resultSet != null)
				try
				{
					resultSet.close();
				}
				catch (SQLException sqle)
				{
					// nothing here.
				}
		}

		return sql;
	}

	/** Adds the column if it is missing, or resizes it when its size differs. */
	protected static void alterColumn(Statement statement,
			DatabaseMetaData databaseMetaData, String tablename, String columnname,
			String columntype, String constraint, String defaultValue) throws SQLException
	{
		// Unlike the builder, this does not catch SQLException from execute, so a failed change
		// propagates to alterTables, whose catch then skips the rest of its column list.
		String sql = getAlterTableColumnStatement(databaseMetaData, tablename, columnname,
				columntype, constraint, defaultValue);
		if (sql != null)
		{
			if (logger.isDebugEnabled())
				logger.debug(sql);

			statement.execute(sql);
			logger.warn(stringTable[146] + columnname + stringTable[147] + tablename + "\"");
		}
	}

	/**
	 * Scans only unique indices of the upper-cased table for one whose name matches indexName
	 * case-insensitively, and builds and executes a creating statement only when none is found.
	 * Unlike addForeignKeyConstraint, an SQLException from this lookup is not caught; finally only
	 * closes the result set.
	 */
	protected static void addUniqueConstraint(Statement statement,
			DatabaseMetaData databaseMetaData, String indexName, String tableName,
			String[] columnNames) throws SQLException
	{

		/** Check for Index Name */
		ResultSet indexResultSet = null;
		boolean found = false;
		try
		{
			indexResultSet = databaseMetaData.getIndexInfo(null, stringTable[54],
					tableName.toUpperCase(), true, false);

			while (indexResultSet.next() && !found)
			{
				// found is OR-ed over the rows read, and once it is true the loop exits at its
				// next test; the debug dump prints columns 4 to 13 of each row read.
				found |= indexName.equalsIgnoreCase(indexResultSet.getString(6));

				if (logger.isDebugEnabled())
				{
					logger
					.debug(stringTable[50] + indexResultSet.getBoolean(4)
							+ "\n" + stringTable[52] + indexResultSet.getString(5)
							+ "\n" + stringTable[49] + indexResultSet.getString(6)
							+ "\n" + stringTable[58] + indexResultSet.getShort(7)
							+ "\n" + stringTable[47]
									+ indexResultSet.getShort(8) // sequence in index
							+ "\n" + stringTable[45] + indexResultSet.getString(9)
							+ "\n" + stringTable[48] + indexResultSet.getString(10)
							+ "\n" + stringTable[51] + indexResultSet.getInt(11)
							+ "\n" + stringTable[55] + indexResultSet.getInt(12)
							+ "\n" + stringTable[46] + indexResultSet.getString(13));
				}

			}
		}
		finally
		{
			if (indexResultSet != null)
				indexResultSet.close();
		}

		if (!found)
		{
			// add the Index Name
			StringBuffer buf = new StringBuffer();
			buf.append(stringTable[44]).append(indexName);
			buf.append(stringTable[56]).append(HostPeer.TABLE_NAME).append(stringTable[53]);

			// Column names are joined with commas and no spaces, so {"A","B"} becomes A,B before
			// the closing parenthesis; an empty array appends nothing between the preceding text
			// and it.
			for (int i = 0; i < columnNames.length; i++)
			{
				if (i > 0)
					buf.append(",");

				buf.append(columnNames[i]);
			}

			buf.append(")");
			if (logger.isDebugEnabled())
				logger.debug(buf.toString());

			statement.execute(buf.toString());
			logger.warn(stringTable[57] + indexName);
		}
	}

	/**
	 * Looks up the exported keys of destinationTable, the referenced table, in schema
	 * stringTable[54] and matches constraintName case-insensitively against column 12, FK_NAME per
	 * JDBC. An SQLException during that lookup is swallowed with found left as it was, so the
	 * constraint is then attempted anyway. The statement built below lists the source table and
	 * columns, then the destination table and columns; the two column arrays pair up by position,
	 * as a foreign key requires.
	 */
	protected static void addForeignKeyConstraint(Statement statement, DatabaseMetaData databaseMetaData, String constraintName, String sourceTable, String[] sourceColumns, String destinationTable, String[] destinationColumns) throws SQLException
	{

		/** Check for Constraint Name */
		ResultSet fkResultSet = null;
		boolean found = false;
		try
		{

			fkResultSet = databaseMetaData.getExportedKeys(null, stringTable[54],
					destinationTable.toUpperCase());

			while (fkResultSet.next() && !found)
			{
				found |= constraintName.equalsIgnoreCase((fkResultSet.getString(12)));

				if (logger.isDebugEnabled())
				{
					logger.debug(stringTable[108] + fkResultSet.getString(1) + stringTable[111]+stringTable[110] + fkResultSet.getString(2) + stringTable[111]+stringTable[115] + fkResultSet.getString(3) + stringTable[111]+stringTable[105] + fkResultSet.getString(4) + stringTable[111]+stringTable[113] + fkResultSet.getString(5) + stringTable[111]+stringTable[116] + fkResultSet.getString(6) + stringTable[111]+stringTable[114] + fkResultSet.getString(7) + stringTable[111]+stringTable[102] + fkResultSet.getString(8) + stringTable[111]+stringTable[109] + fkResultSet.getString(12) + stringTable[111]+stringTable[107] + fkResultSet.getString(13));
				}
			}
		}
		catch (SQLException sqle)
		{
			// ignored
		}
		finally
		{
			if (fkResultSet != null)
				try
				{
					fkResultSet.close();
				}
				catch (SQLException sqle)
				{
					// ignored
				}
		}

		if (!found)
		{
			// add the constraint
			StringBuffer buf = new StringBuffer();
			buf.append(stringTable[101]).append(sourceTable).append(stringTable[104]);
			buf.append(constraintName);
			buf.append(stringTable[112]);
			buf.append("(");
			// For sourceColumns {"A","B"} and destinationColumns {"C","D"} the text gets (A,B),
			// then slot 106, destinationTable and (C,D).
			for (int i = 0; i < sourceColumns.length; i++)
			{
				if (i > 0)
					buf.append(",");

				buf.append(sourceColumns[i]);
			}

			buf.append(")");
			buf.append(stringTable[106]);
			buf.append(destinationTable);
			buf.append("(");
			for (int i = 0; i < destinationColumns.length; i++)
			{
				if (i > 0)
					buf.append(",");

				buf.append(destinationColumns[i]);
			}
			buf.append(")");

			statement.execute(buf.toString());

			logger.warn(stringTable[103] + constraintName);
		}

	}

	
	/**
	 * Applies column additions, resizes and two foreign keys in a fixed sequence. The first
	 * SQLException in that sequence is logged as fatal and skips every later call in the block,
	 * yet convertStorageDiskToUseID and addHostDescription still run, and their SQLExceptions do
	 * reach initTables. The cluster-node ID columns of StoragePool and StorageDisk are added
	 * before the foreign keys that name them.
	 */
	protected static void alterTables(Statement stmt, DatabaseMetaData dbmd) throws SQLException {
		
		try {
	
			alterColumn(stmt, dbmd, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.CREATED_BY_COL, stringTable[148], null, null);
			alterColumn(stmt, dbmd, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.LAST_EDITED_BY_COL, stringTable[148], null, null);
			alterColumn(stmt, dbmd, TaskRunPeer.TABLE_NAME, TaskRunPeer.RUN_BY_COL, stringTable[165], null, null);
	
			// host type limits on volumes
			alterColumn(stmt, dbmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_LINUX_HOSTS_COL, stringTable[166], stringTable[155], stringTable[164]);
			alterColumn(stmt, dbmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_LINUX_CP_HOSTS_COL, stringTable[166], stringTable[155], stringTable[164]);
			alterColumn(stmt, dbmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_WINDOWS_HOSTS_COL, stringTable[166], stringTable[155], stringTable[164]);
	
			alterColumn(stmt, dbmd, TaskRunPeer.TABLE_NAME, TaskRunPeer.CLUSTER_NODE_ID_MOST_COL, stringTable[157], null, null);
			alterColumn(stmt, dbmd, TaskRunPeer.TABLE_NAME, TaskRunPeer.CLUSTER_NODE_ID_LEAST_COL, stringTable[157], null, null);
	
			// task type and recurrence type of scheduled tasks
			alterColumn(stmt, dbmd, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.TASK_TYPE_COL, stringTable[148], null, null);
			alterColumn(stmt, dbmd, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.RECURRENCE_TYPE_COL, stringTable[166], null, null);
	
			// add info about last backup to host
			alterColumn(stmt, dbmd, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL, stringTable[161], null, null);
			alterColumn(stmt, dbmd, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_FINISH_STATE_COL, stringTable[166], null, null);
			alterColumn(stmt, dbmd, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID_COL, stringTable[157], null, null);
	
			alterColumn(stmt, dbmd, BaseDevicePeer.TABLE_NAME, BaseDevicePeer.DEVICE_MOUNT_POINT_COL, stringTable[156], null, null);
	
			// A constraint and default passed here are used only when the column is absent; for an
			// existing column only the size check in getAlterTableColumnStatement applies.
			alterColumn(stmt, dbmd, VolumePeer.TABLE_NAME, VolumePeer.FLAGS_COL, stringTable[166], stringTable[155], "0");
			alterColumn(stmt, dbmd, MYSQLIncrementalPeer.TABLE_NAME, MYSQLIncrementalPeer.FLAGS_COL, stringTable[166], stringTable[155], "0");
			
			// add Innodb data directory to the MySQL Instance table
			alterColumn(stmt, dbmd, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.INNO_DATA_DIR_COL, stringTable[163], null, null);
			alterColumn(stmt, dbmd, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.INNO_LOG_DIR_COL, stringTable[163], null, null);
			alterColumn(stmt, dbmd, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.MYSQL_DATA_OVERRIDE_DIR_COL, stringTable[163], null, null);
			alterColumn(stmt, dbmd, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.FLAGS_COL, stringTable[166], stringTable[155], "0");
	
			alterColumn(stmt, dbmd, StoragePoolPeer.TABLE_NAME, StoragePoolPeer.CLUSTER_NODE_ID_MOST_COL, stringTable[157], null, null);
			alterColumn(stmt, dbmd, StoragePoolPeer.TABLE_NAME, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL, stringTable[157], null, null);
			addForeignKeyConstraint(stmt, dbmd, stringTable[162], StoragePoolPeer.TABLE_NAME,
				new String[] { StoragePoolPeer.CLUSTER_NODE_ID_MOST_COL, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL, }, ClusterNodePeer.TABLE_NAME, new String[] { ClusterNodePeer.SERVER_ID_MOST_COL,
					ClusterNodePeer.SERVER_ID_LEAST_COL, });
	
			alterColumn(stmt, dbmd, StorageDiskPeer.TABLE_NAME, StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL, stringTable[157], null, null);
			alterColumn(stmt, dbmd, StorageDiskPeer.TABLE_NAME, StorageDiskPeer.CLUSTER_NODE_ID_LEAST_COL, stringTable[157], null, null);
			addForeignKeyConstraint(stmt, dbmd, stringTable[159], StorageDiskPeer.TABLE_NAME,
				new String[] { StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL, StorageDiskPeer.CLUSTER_NODE_ID_LEAST_COL, }, ClusterNodePeer.TABLE_NAME, new String[] { ClusterNodePeer.SERVER_ID_MOST_COL,
					ClusterNodePeer.SERVER_ID_LEAST_COL, });
	
			alterColumn(stmt, dbmd, ClusterNodePeer.TABLE_NAME, ClusterNodePeer.FLAGS_COL, stringTable[166], stringTable[155], "0");
	
			alterColumn(stmt, dbmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_CDP_FOR_MYSQL_ADDONS_COL, stringTable[166], stringTable[155], stringTable[164]);
			alterColumn(stmt, dbmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_ARCHIVING_ADDONS_COL, stringTable[166], stringTable[155], stringTable[164]);
	
			// perform remote port / timeout conversion
			alterColumn(stmt, dbmd, HostPeer.TABLE_NAME, HostPeer.REMOTE_PORT_COL, stringTable[166], stringTable[155], stringTable[160]);			
			alterColumn(stmt, dbmd, HostPeer.TABLE_NAME, HostPeer.TIMEOUT_COL, stringTable[166], stringTable[155], stringTable[158]);
			
		} catch(SQLException e) {			
			DataEngine.logger.fatal(stringTable[154], e);
		}
	
		convertStorageDiskToUseID(stmt, dbmd);

		addHostDescription(stmt, dbmd);
	}
	
	
	/**
	 * Three steps on HostPeer's table in this order: make sure the description column exists with
	 * no constraint, copy host names into descriptions that are null, then call alterColumn again
	 * passing the constraint in stringTable[152] and add a unique index named after the column. A
	 * failure while filling descriptions is logged and the later steps still run.
	 */
	protected static void addHostDescription(Statement stmt, DatabaseMetaData dbmd) throws SQLException {
	
		//add the DESCRIPTION column
		alterColumn(stmt, dbmd, HostPeer.TABLE_NAME, HostPeer.DESCRIPTION_COL, stringTable[148], null, null);
		
		//assign current host names to hosts with null description
		if (DataEngine.logger.isDebugEnabled()) 
			DataEngine.logger.debug(stringTable[150]);			
		try {
			// Passes the statement's own connection, the one that carries initTables' transaction.
			HostPeer.doSetNullDescriptionToHostName(stmt.getConnection());
		} catch (OMException e) {			
			DataEngine.logger.error(stringTable[149], e);			
		}
	
		alterColumn(stmt, dbmd, HostPeer.TABLE_NAME, HostPeer.DESCRIPTION_COL, stringTable[148], stringTable[152], null);
	
		//add uniqueness condition on description column    
		if (DataEngine.logger.isDebugEnabled())
			DataEngine.logger.debug(stringTable[151]);
		
		addUniqueConstraint(stmt, dbmd, HostPeer.DESCRIPTION_COL, HostPeer.TABLE_NAME, new String[] {
				HostPeer.DESCRIPTION_COL, });
	
	}
	
	/**
	 * One-time migration keyed on whether StorageDisk already has its STORAGE_DISK_ID_MOST column;
	 * if it does, only a debug message is written. Otherwise it adds two ID columns to StorageDisk
	 * and gives each disk a fresh UUID split into its most and least significant 64-bit halves. It
	 * then adds matching ID columns to the data-file and set tables and copies each disk's halves
	 * into rows with the same path. Nothing here commits, and the previous auto-commit mode is
	 * restored in finally.
	 */
	protected static void convertStorageDiskToUseID(Statement stmt, DatabaseMetaData dbmd) throws SQLException {
		ResultSet rs = null;
		Statement st = null;
		
		boolean oldAutoCommit = stmt.getConnection().getAutoCommit();		
		stmt.getConnection().setAutoCommit(false);
		
		try {
			// find out if the storage disk ID column already exists
			boolean needConvert = true;
			try {
				
				rs = dbmd.getColumns(null, stringTable[54], StorageDiskPeer.TABLE_NAME.toUpperCase(), StorageDiskPeer.STORAGE_DISK_ID_MOST_COL.toUpperCase());			
				// A row means the column already exists, so needConvert is false and every later
				// start skips the whole migration.
				needConvert = !rs.next();
				
			} finally {
				 if(rs != null) {
					 try { rs.close(); } catch(SQLException se) { }
				 }
			}
	
			if (needConvert) {
	
				DataEngine.logger.warn(stringTable[181]);
	
				stmt.execute(stringTable[101] + OMDataFilePeer.TABLE_NAME + stringTable[200] + stringTable[180]);
	
				stmt.execute(stringTable[101] + SetPeer.TABLE_NAME + stringTable[200] + stringTable[182]);
	
				stmt.execute(stringTable[101] + StorageDiskPeer.TABLE_NAME + stringTable[99] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[184]);
	
				stmt.execute(stringTable[101] + StorageDiskPeer.TABLE_NAME + stringTable[99] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[184]);
	
				// generate and fill in the UUID for each StorageDisk
				
				try {
					
					// A second Statement is needed because executing on stmt while iterating would
					// close this ResultSet under JDBC rules; the updates go through stmt while st
					// keeps the cursor open.
					st = stmt.getConnection().createStatement();
					rs = st.executeQuery(stringTable[183] + StorageDiskPeer.PATH_COL + stringTable[198] + StorageDiskPeer.TABLE_NAME);
	
					UUIDGenerator uuidIface = new UUIDGenerator();
					
					// One UUID per disk row; each UPDATE matches by path, with single quotes
					// doubled as SQL string literals require, so a path like /mnt/it's is written
					// as '/mnt/it''s'.
					while (rs.next()) {
						
						UUID uuid = uuidIface.generateUUID();
						String path = rs.getString(1);
	
						stmt.execute(stringTable[194] + StorageDiskPeer.TABLE_NAME + stringTable[179] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[193]
							+ uuid.getMostSignificantBits() + stringTable[186] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[193]
							+ uuid.getLeastSignificantBits() + stringTable[201] + (path == null ? null : path.replace("'", "''")) + "'");
					}
					
				} finally {
					if(rs != null) {
						 try { rs.close(); } catch(SQLException se) { }
					 }
					if(st != null) {
						try { st.close(); } catch(SQLException se) {}
					}
				}
	
				// These StorageDisk changes run only after the loop above has given every disk row
				// both ID values.
				stmt.execute(stringTable[101] + StorageDiskPeer.TABLE_NAME + stringTable[195]);
	
				stmt.execute(stringTable[101] + StorageDiskPeer.TABLE_NAME + stringTable[199] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[186]
					+ StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + ")");
	
				// fill in the ID foreign keys in OMDataFile
				stmt.execute(stringTable[101] + OMDataFilePeer.TABLE_NAME + stringTable[99] + OMDataFilePeer.STORAGE_DISK_ID_MOST_COL + stringTable[184]);
	
				stmt.execute(stringTable[101] + OMDataFilePeer.TABLE_NAME + stringTable[99] + OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL + stringTable[184]);
	
				try {
					
					st = stmt.getConnection().createStatement();
					rs = st.executeQuery(stringTable[183] + StorageDiskPeer.PATH_COL + stringTable[186] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[186] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL
						+ stringTable[198] + StorageDiskPeer.TABLE_NAME);
	
					// Reads path and both ID halves from StorageDisk and copies the halves into
					// data-file rows with the same path; rows whose path matches no disk are not
					// updated by this loop.
					while (rs.next()) {
	
						String path = rs.getString(1);
						stmt.execute(stringTable[191] + OMDataFilePeer.TABLE_NAME + stringTable[179] + OMDataFilePeer.STORAGE_DISK_ID_MOST_COL + stringTable[193]
							+ rs.getLong(2) + stringTable[186] + OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL + stringTable[193] + rs.getLong(3)
							+ stringTable[201] + (path == null ? null : path.replace("'", "''")) + "'");
						
					}
				} finally {
					if(rs != null) {
						 try { rs.close(); } catch(SQLException se) { }
					 }
					if(st != null) {
						try { st.close(); } catch(SQLException se) {}
					}
				}
	
				stmt.execute(stringTable[101] + OMDataFilePeer.TABLE_NAME + stringTable[197] + stringTable[190] + stringTable[192]);
	
				stmt.execute(stringTable[101] + OMDataFilePeer.TABLE_NAME + stringTable[187] + stringTable[189]);
	
				stmt.execute(stringTable[191] + OMDataFilePeer.TABLE_NAME + stringTable[179] + stringTable[185]);
	
				// fill in the ID foreign keys in Set
				stmt.execute(stringTable[101] + SetPeer.TABLE_NAME + stringTable[99] + SetPeer.STORAGE_DISK_ID_MOST_COL + stringTable[157]);
				
				stmt.execute(stringTable[101] + SetPeer.TABLE_NAME + stringTable[99] + SetPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[157]);
				try {
					st=stmt.getConnection().createStatement();
	
					rs = st.executeQuery(stringTable[183] + StorageDiskPeer.PATH_COL + stringTable[186] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[186] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL
						+ stringTable[198] + StorageDiskPeer.TABLE_NAME);
	
	
					// Same path-matching copy as for data files, this time into the set table's
					// two ID columns.
					while (rs.next()) {
						
						String path = rs.getString(1);
						stmt.execute(stringTable[191] + SetPeer.TABLE_NAME + stringTable[179] + SetPeer.STORAGE_DISK_ID_MOST_COL + stringTable[193] + rs.getLong(2)
							+ stringTable[186] + SetPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[193] + rs.getLong(3)
							+ stringTable[201] + (path == null ? null : path.replace("'", "''")) + "'");
						
					}
				} finally {
					if(rs != null) {
						 try { rs.close(); } catch(SQLException se) { }
					 }
					if(st != null) {
						try { st.close(); } catch(SQLException se) {}
					}
				}
					
				stmt.execute(stringTable[101] + SetPeer.TABLE_NAME + stringTable[197] + stringTable[188] + stringTable[192]);
	
				stmt.execute(stringTable[101] + SetPeer.TABLE_NAME + stringTable[96] + stringTable[189]);
	
				stmt.execute(stringTable[191] + SetPeer.TABLE_NAME + stringTable[179] + stringTable[185]);
	
			} else {
				if (DataEngine.logger.isDebugEnabled())
					DataEngine.logger.debug(stringTable[196]);
			}
		} finally {
			// Per JDBC, switching auto-commit back to true commits pending work; from initTables
			// the pooled connection already had it off, so nothing is committed until initTables
			// commits.
			stmt.getConnection().setAutoCommit(oldAutoCommit);
		}
	}
		
	/**
	 * Recomputes disk usage in two passes: every host ordered by host name through
	 * HostPeer.doSyncDiskUsageWithSets, then every volume ordered by name through
	 * VolumePeer.doSyncDiskUsageWithHosts. With debug logging on, each item's usage is reloaded
	 * and logged, and any exception from that extra step is logged at debug and ignored. An
	 * OMNotFoundException from a pass is logged at info and the method moves on; any other
	 * OMException ends the method with an error log and skips what is left.
	 */
	public static void syncDiskUsage() { 	
		
		DataEngine.logger.info(stringTable[118]);
		try {  		
			try {
				for (Host host : (Iterable<Host>) HostPeer.doGetAllOrderByHostName(0, Integer.MAX_VALUE)) {
					HostPeer.doSyncDiskUsageWithSets(host);	
					if(DataEngine.logger.isDebugEnabled()) {
						try {
							HostPeer.doLoadUsageAndQuota(host);
							DataEngine.logger.debug(stringTable[120] + host.getHostName() + stringTable[129] + host.getDiskUsage() + stringTable[127]);
						} catch(Exception e) {
							DataEngine.logger.debug(stringTable[122]);
						}						
					}
				}   
				DataEngine.logger.info(stringTable[126]);	
			} catch(OMNotFoundException e) {	 			
	 			DataEngine.logger.info(stringTable[119]);
	 		}
 					
  			try {
  				for (Volume volume : (Iterable<Volume>) VolumePeer.doGetAllOrderByName(0, Integer.MAX_VALUE)) {   					
  					VolumePeer.doSyncDiskUsageWithHosts(volume);
	  				if(DataEngine.logger.isDebugEnabled()) {
	  					try {
	  						VolumePeer.doLoadUsageAndQuota(volume);
	  						DataEngine.logger.debug(stringTable[128] + volume.getVolumeName() + stringTable[129] + volume.getDiskUsage() + stringTable[127]); 				
	  					} catch(Exception e) {
							DataEngine.logger.debug(stringTable[125]);
						}
	  				}		
  				}   
	  			DataEngine.logger.info(stringTable[124]);		  		
	 		} catch(OMNotFoundException e) { 				
	 			DataEngine.logger.info(stringTable[121]);
	 		}	 		
		}  catch(OMException e) {				
  			DataEngine.logger.error(stringTable[123], e);  		
  		} 
	} 
	
	/**
	 * Volumes first, then hosts; exceptions propagate to start(), which then skips initSystemTasks
	 * and markAllNotDeleted.
	 */
	protected static void convertLinuxControlPanelHostType() throws OMException {
		VolumePeer.doConvertMaxLinuxControlPanelHosts();
		HostPeer.doConvertLinuxControlPanelHostTypeHosts();
	}
	
	/**
	 * Clears deleted flags on hosts, sets and incrementals in that order; each call has its own
	 * try, so a failure is logged and the next one still runs.
	 */
	private static void markAllNotDeleted() {
		try { 
			HostPeer.doUnsetAllDeletedFlags(); 
		} catch(OMException e) {	
			DataEngine.logger.error(stringTable[29], e);			
		}
		try { 
			SetPeer.doUnsetAllDeletedFlags(); 
		} catch(OMException e) {	
			DataEngine.logger.error(stringTable[31], e);			
		}
		try { 
			IncrementalPeer.doUnsetAllDeletedFlags(); 
		} catch(OMException e) {	
			DataEngine.logger.error(stringTable[30], e);			
		}
	}

	/**
	 * Turns the string into a new char array; only a one-character array is changed, by XOR with
	 * 0x36, while empty arrays and those of two or more characters come back as they are. Every
	 * path through the loop body returns, so it never runs twice.
	 */
	private static char[] toCharBuffer(String s) {
		char[] chars = s.toCharArray();
		while(true) {
			int length = chars.length;
			// Empty buffers and those of two or more characters are returned unchanged.
			if (length >= 2 || length == 0) return chars;
			if (length != 0) {
				// a single character is masked on its own
				chars[0] ^= 0x36;
				return chars;
			}
		}
	}
	
	/**
	 * XORs each character in place with a key picked by its index modulo 5: 17, 47, 92, 89 and 54
	 * for remainders 0 to 4, so index 7 uses 92. The result is built from the changed array and
	 * interned, so equal constants share one String object. The array passed in is overwritten,
	 * and each caller hands over a new array from toCharBuffer.
	 */
	private static String decodeString(char[] ibuf0) {
		int limit = ibuf0.length;
		int sCount = 0;		

		// empty and longer buffers check the bound first; a single character is decoded right away
		boolean condition = limit != 1;
		// Trace for a length-3 array: condition starts true and 0 < 3, so the inner loop changes
		// index 0 and breaks because limit is not 0; condition turns true, the bound check sees 1
		// < 3, and this repeats until sCount reaches 3 and the string is returned. A one-character
		// array starts with condition false, so index 0 is changed before the first bound check,
		// and an empty one returns at that first check.
		while (true) {
			if (condition) {
				
				if (limit <= sCount) {
					return new String(ibuf0).intern();
				}
				condition = false;
				continue;
				
			}
			char[] ibuf1 = ibuf0; // buffer to modify
			int count1 = sCount; // index of character to get
			
			while(true) {
				int k = ibuf1[count1];
				int offset;
				// XOR key cycles over five values
				switch(sCount % 5) {
					case 0: offset = 17; break;
					case 1: offset = 47; break;
					case 2: offset = 92; break;
					case 3: offset = 89; break;
					default: offset = 54;
				}
				ibuf1[count1] = (char)(k ^ offset);
				sCount += 1;
				if (limit !=0 ) break;
			
				ibuf1 = ibuf0;
				count1 = limit;
			} 
			condition = true;
		}
	}	
	

	
}
