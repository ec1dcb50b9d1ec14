package com.dalralin.backup.server.om;

import com.dalralin.backup.server.BUServer;
import java.util.Arrays;
import org.apache.log4j.Logger;

public class DataEngine {
	private static Logger logger = Logger.getLogger(DataEngine.class.getName());


	public static final String DERBY_LOG_FILE_APPEND = decodeString(toCharBuffer(""));
	public static final long DEFAULT_CACHE_SIZE_BYTES = BUServer.useHeapBasedCacheSize() ? ( Runtime.getRuntime().maxMemory() / 8 ) : (32 * 1024 * 1024);

	public static final String DATABASE_AUTH_METHOD= decodeString(toCharBuffer(""));
	public static final String DATABASE_NAME = decodeString(toCharBuffer(""));
	public static final String DATABASE_USERNAME = decodeString(toCharBuffer(""));
	public static final String DATABASE_PASSWORD = decodeString(toCharBuffer("")) ;
	public static final String DATABASE_FRAMEWAORK = decodeString(toCharBuffer(""));
	public static final String DATABASE_DRIVER = decodeString(toCharBuffer(""));
	public static final String DATABASE_PROTOCOL = decodeString(toCharBuffer(""));
	public static final String EMBEDDED_DATABASE_URL = decodeString(toCharBuffer(""));
	public static final String EMBEDDED_POOL_NAME = decodeString(toCharBuffer(""));
	public static final String EMBEDDED_POOL_URL = decodeString(toCharBuffer(""));
	public static final String DB_LOCK_FILE_NAME = decodeString(toCharBuffer(""));

	public static final String TEST_CONNECTION_QUERY = decodeString(toCharBuffer(""));
	public static final String[] FUNCTION_NAMES;

	public static final String CREATE_FUNCTION_bitwiseAnd = decodeString(toCharBuffer(""));
	public static final String CREATE_FUNCTION_bitwiseOr = decodeString(toCharBuffer(""));
	public static final String CREATE_FUNCTION_invertBits = decodeString(toCharBuffer(""));
	public static final String CREATE_FUNCTION_hostTypeToString = decodeString(toCharBuffer(""));

    public static final String[] TABLE_NAMES;

	public static final String[] PERMANENT_TABLE_NAMES;
    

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

        FUNCTION_NAMES = new String[]{stringTable[59], stringTable[65], stringTable[62], stringTable[81]};
        TABLE_NAMES = new String[]{stringTable[78], stringTable[68], stringTable[63], stringTable[76], 
                                   stringTable[75], stringTable[66], stringTable[82], stringTable[73], 
                                   stringTable[80], stringTable[70], stringTable[60], stringTable[74], 
                                   stringTable[64], stringTable[71], stringTable[77], stringTable[69], 
                                   stringTable[79], stringTable[67] };
        PERMANENT_TABLE_NAMES = Arrays.copyOf( TABLE_NAMES, TABLE_NAMES.length );
    }
}
