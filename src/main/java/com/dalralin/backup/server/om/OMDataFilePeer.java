/*
 * Maps data-file rows to OMDataFile objects and back over JDBC. Class initialization fills a table
 * of string pieces, decodes the table and column names, and then builds every insert, update,
 * select, key-lookup and delete statement once into static fields. The instance methods override
 * Peer hooks: they bind object fields to prepared-statement parameters, and they rebuild an
 * object, with its Set, StorageDisk and Partition, from one joined result-set row. The static
 * doGet and doDelete methods come in layers: an outer overload takes domain objects, a middle one
 * opens an embedded connection, and an inner one prepares a statement on a given connection, binds
 * its parameters in the order the statement text appended its columns, and runs it.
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
 * Peer subclass for the data-file table. Every field is static, so all instances share the same
 * SQL text and carry no state of their own.
 */
public class OMDataFilePeer extends Peer {
	private static final long serialVersionUID = 1L;
	/**
	 * Used only for debug messages, and every call is guarded by isDebugEnabled, so the message
	 * strings are not built when debugging is off.
	 */
	private static Logger logger= Logger.getLogger(OMDataFilePeer.class.getName());
	
	/**
	 * Bare table and column names, set in the second static block. rs2Obj reads result-set columns
	 * by these bare names.
	 */
	protected static String TABLE_NAME;
	protected static String DATA_FILE_ID_COL; 
	protected static String HOST_ID_MOST_COL; 
	protected static String HOST_ID_LEAST_COL; 
	protected static String SET_ID_COL; 
	protected static String DEVICE_PATH_COL; 
	protected static String STORAGE_DISK_ID_MOST_COL; 
	protected static String STORAGE_DISK_ID_LEAST_COL; 
		
	/**
	 * Each name is built by joining TABLE_NAME with a bare column name. The statement texts use
	 * these qualified forms, while result-set reads use the bare *_COL forms.
	 */
	protected static String DATA_FILE_ID;
	protected static String HOST_ID_MOST; 
	protected static String HOST_ID_LEAST; 
	protected static String SET_ID; 
	protected static String DEVICE_PATH; 
	protected static String STORAGE_DISK_ID_MOST; 
	protected static String STORAGE_DISK_ID_LEAST;
	
	/**
	 * Length of COLUMNS. setup sizes the array from this value, so it must equal the number of
	 * entries setup writes, which is 2.
	 */
	protected static int numColumns;
	
	/**
	 * These three are set to null in the second static block and then filled by setup.
	 */
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	
	/**
	 * Statement texts are built once by setup. The getters hand them to Peer, and the static query
	 * and delete methods below prepare them directly.
	 */
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_SET_HOST_DEVICE_STATEMENT;
	protected static String SELECT_ALL_SET_HOST_STATEMENT;
	protected static String SELECT_ALL_STORAGE_DISK_ID_STATEMENT;
	protected static String DELETE_ALL_SET_ID_STATEMENT;
	protected static String DELETE_ALL_SET_DEVICE_STATEMENT;
	
	/**
	 * Holds 27 pieces, indexed 0 to 26, filled by the first static block. Code reads them by index
	 * when it builds SQL text, exception messages and debug messages.
	 */
	private static final String[] stringTable;
	
    /*
	 * Encoded strings.
	 */
	
	static {
        // Each pass decodes the current value of encoded and stores the result in the next slot.
        // mode records which slot the next pass fills.
        String[] strings = new String[27];
        int current_string = 0;
        // mode starts at -1 so that the first pass lands in default, which fills slot 0. After
        // that, case k fills slot k+1: case 0 fills slot 1 and case 24 fills slot 25.
        int mode=-1;
	
        String encoded = "";
        String decoded;
        
        decoding:
        while(true) {
            // Decoding happens at the top of every pass, before the switch, so each case stores
            // the value decoded from encoded as it stood when that pass began.
            decoded = decodeToString(decodeToChars(encoded));
            
            // Every case but the last stores the value, resets encoded, moves current_string on by
            // one slot and advances mode by one, so the loop makes 27 passes in all.
            switch(mode) {
                case 0:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 2;
                    mode=1;
                    break;
		
                case 1:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 3;
                    mode=2;
                    break;
		
                case 2:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 4;
                    mode=3;
                    break;
		
                case 3:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 5;
                    mode=4;
                    break;
		
                case 4:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 6;
                    mode=5;
                    break;
		
                case 5:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 7;
                    mode=6;
                    break;
		
                case 6:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 8;
                    mode=7;
                    break;
		
                case 7:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 9;
                    mode=8;
                    break;
		
                case 8:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 10;
                    mode=9;
                    break;
		
                case 9:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 11;
                    mode=10;
                    break;
		
                case 10:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 12;
                    mode=11;
                    break;
		
                case 11:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 13;
                    mode=12;
                    break;
		
                case 12:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 14;
                    mode=13;
                    break;
		
                case 13:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 15;
                    mode=14;
                    break;
		
                case 14:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 16;
                    mode=15;
                    break;
		
                case 15:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 17;
                    mode=16;
                    break;
		
                case 16:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 18;
                    mode=17;
                    break;
		
                case 17:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 19;
                    mode=18;
                    break;
		
                case 18:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 20;
                    mode=19;
                    break;
		
                case 19:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 21;
                    mode=20;
                    break;
		
                case 20:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 22;
                    mode=21;
                    break;
		
                case 21:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 23;
                    mode=22;
                    break;
		
                case 22:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 24;
                    mode=23;
                    break;
		
                case 23:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 25;
                    mode=24;
                    break;
		
                case 24:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 26;
                    mode=25;
                    break;
		
                // Case 25 fills slot 26, the last of the 27, and leaves through the labelled
                // break. A plain break would only leave the switch, and the while(true) would
                // never end.
                case 25:
                    strings[current_string++] = decoded;
                    break decoding;
                
                // Reached only on the first pass, while mode is still -1.
                default:
                    strings[current_string++] = decoded;
                    encoded = "";
                    current_string = 1;
                    mode=0;
            }
        }
        // The final field is assigned once, after all 27 slots are filled.
        stringTable = strings;
	}
		
	static {
		// Static initializers run in textual order, so this block runs after stringTable exists.
		// setup, called at the end of this block, reads stringTable.
		TABLE_NAME = decodeToString(decodeToChars(""));
		DATA_FILE_ID_COL = decodeToString(decodeToChars(""));
		HOST_ID_MOST_COL = decodeToString(decodeToChars(""));
		HOST_ID_LEAST_COL = decodeToString(decodeToChars(""));
		SET_ID_COL = decodeToString(decodeToChars(""));
		DEVICE_PATH_COL = decodeToString(decodeToChars(""));
		STORAGE_DISK_ID_MOST_COL = decodeToString(decodeToChars(""));
		STORAGE_DISK_ID_LEAST_COL = decodeToString(decodeToChars(""));

		// The qualified names are built from TABLE_NAME and the bare names above, so these lines
		// must follow those assignments.
		DATA_FILE_ID = TABLE_NAME + "" + DATA_FILE_ID_COL;
		HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
		HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
		SET_ID = TABLE_NAME + "" + SET_ID_COL;
		DEVICE_PATH = TABLE_NAME + "" + DEVICE_PATH_COL;
		STORAGE_DISK_ID_MOST = TABLE_NAME + "" + STORAGE_DISK_ID_MOST_COL;
		STORAGE_DISK_ID_LEAST = TABLE_NAME + "" + STORAGE_DISK_ID_LEAST_COL;
		
		// Two entries, matching the two storage-disk halves that setup puts into COLUMNS.
		numColumns = 2; 

		// Cleared here and then assigned by setup, which builds these values from the names set
		// above.
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE=null;
		
		// Must be called last, once every name it reads has been assigned.
		setup();
	}
	
	
	/**
	 * Setup necessary statements for base object. 
	 */
	protected static void setup(){
		// This instance is passed to the initUpdateStatement, initDeleteStatement and
		// initSelectPKStatement builders.
		OMDataFilePeer peer = new OMDataFilePeer();
		// COLUMNS holds only the two storage-disk halves. None of the key columns bound by psSetPK
		// appear in it.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = STORAGE_DISK_ID_MOST_COL;
		COLUMNS[1] = STORAGE_DISK_ID_LEAST_COL;

		// Both clause builders read the qualified names, so they must run after those names are
		// assigned.
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		
		UPDATE_STATEMENT = initUpdateStatement(peer);
		
		DELETE_STATEMENT = initDeleteStatement(peer);

		// Names five tables, separated by stringTable[9]: this table and those of SetPeer,
		// HostPeer, BaseDevicePeer and VolumePeer. The three list queries below append their
		// filters and join conditions to this text.
		SELECT_STATEMENT = 
				stringTable[10] + 
				TABLE_NAME + stringTable[9] +
				SetPeer.TABLE_NAME + stringTable[9] +
				HostPeer.TABLE_NAME + stringTable[9] +
				BaseDevicePeer.TABLE_NAME + stringTable[9] + 
				VolumePeer.TABLE_NAME + 
				"";
		// The column order here fixes the parameter order. obj2Statement binds storage-disk most
		// and least, set ID, host most and least, data-file ID and device path as parameters 1 to
		// 7 in this same sequence, so reordering one requires reordering the other.
		INSERT_STATEMENT = 
				stringTable[16] + 
				TABLE_NAME +
				stringTable[14] + 
				STORAGE_DISK_ID_MOST_COL + stringTable[9] +
				STORAGE_DISK_ID_LEAST_COL + stringTable[9] +
				SET_ID + stringTable[9] +
				HOST_ID_MOST + stringTable[9] +
				HOST_ID_LEAST + stringTable[9] +
				DATA_FILE_ID + stringTable[9] +
				DEVICE_PATH +
				stringTable[6];
					
		SELECT_PK_STATEMENT= initSelectPKStatement(peer);
		
		// The filter columns come first, in the order doGetBySetHostDevice binds them: set ID,
		// host most, host least, device path. The join conditions that follow tie Set to this
		// table by set and host ID, Host to Set, Volume to Host, Partition to this table by device
		// path, and Partition to Host by host ID.
		StringBuffer sql = new StringBuffer(SELECT_STATEMENT); 
		sql.append(" ");
		sql.append(stringTable[13]);
		sql.append(SET_ID);
		sql.append(stringTable[4]);
		sql.append(HOST_ID_MOST);
		sql.append(stringTable[4]);
		sql.append(HOST_ID_LEAST);
		sql.append(stringTable[4]);
		sql.append(DEVICE_PATH);
		sql.append(stringTable[11]);
		sql.append(stringTable[5]);
		sql.append(SetPeer.SET_ID);
		sql.append(stringTable[8]);
		sql.append(SET_ID);
		sql.append(stringTable[5]);
		sql.append(SetPeer.HOST_ID_MOST);
		sql.append(stringTable[8]);
		sql.append(HOST_ID_MOST);
		sql.append(stringTable[5]);
		sql.append(SetPeer.HOST_ID_LEAST);
		sql.append(stringTable[8]);
		sql.append(HOST_ID_LEAST);
		sql.append(stringTable[5]);
		sql.append(HostPeer.HOST_ID_MOST);
		sql.append(stringTable[8]);
		sql.append(SetPeer.HOST_ID_MOST);
		sql.append(stringTable[5]);
		sql.append(HostPeer.HOST_ID_LEAST);
		sql.append(stringTable[8]);
		sql.append(SetPeer.HOST_ID_LEAST);
		sql.append(stringTable[5]);
		sql.append(VolumePeer.VOLUME_ID_MOST);
		sql.append(stringTable[8]);
		sql.append(HostPeer.VOLUME_ID_MOST);
		sql.append(stringTable[5]);
		sql.append(VolumePeer.VOLUME_ID_LEAST);
		sql.append(stringTable[8]);
		sql.append(HostPeer.VOLUME_ID_LEAST);
		sql.append(stringTable[5]);
		sql.append(PartitionPeer.DEVICE_PATH);
		sql.append(stringTable[8]);
		sql.append(DEVICE_PATH);
		sql.append(stringTable[5]);
		sql.append(HostPeer.HOST_ID_MOST);
		sql.append(stringTable[8]);
		sql.append(PartitionPeer.HOST_ID_MOST);
		sql.append(stringTable[5]);
		sql.append(HostPeer.HOST_ID_LEAST);
		sql.append(stringTable[8]);
		sql.append(PartitionPeer.HOST_ID_LEAST);
		sql.append(stringTable[7]);
		sql.append(DATA_FILE_ID);
		sql.append(stringTable[12]);
		SELECT_ALL_SET_HOST_DEVICE_STATEMENT = sql.toString();
		
		// Uses the same join chain as the query above, but filters only on the two storage-disk
		// halves, which doGetByDisk binds as parameters 1 and 2.
		sql = new StringBuffer(SELECT_STATEMENT); 
		sql.append(" ");
		sql.append(stringTable[13]);
		sql.append(STORAGE_DISK_ID_MOST);
		sql.append(stringTable[4]);
		sql.append(STORAGE_DISK_ID_LEAST);
		sql.append(stringTable[11]);
		sql.append(stringTable[5]);
		sql.append(SetPeer.SET_ID);
		sql.append(stringTable[8]);
		sql.append(SET_ID);
		sql.append(stringTable[5]);
		sql.append(SetPeer.HOST_ID_MOST); 
		sql.append(stringTable[8]);
		sql.append(HOST_ID_MOST);
		sql.append(stringTable[5]);
		sql.append(SetPeer.HOST_ID_LEAST);
		sql.append(stringTable[8]);
		sql.append(HOST_ID_LEAST);
		sql.append(stringTable[5]);
		sql.append(HostPeer.HOST_ID_MOST);
		sql.append(stringTable[8]);
		sql.append(SetPeer.HOST_ID_MOST);
		sql.append(stringTable[5]);
		sql.append(HostPeer.HOST_ID_LEAST);
		sql.append(stringTable[8]);
		sql.append(SetPeer.HOST_ID_LEAST);
		sql.append(stringTable[5]);
		sql.append(VolumePeer.VOLUME_ID_MOST);
		sql.append(stringTable[8]);
		sql.append(HostPeer.VOLUME_ID_MOST);
		sql.append(stringTable[5]);
		sql.append(VolumePeer.VOLUME_ID_LEAST);
		sql.append(stringTable[8]);
		sql.append(HostPeer.VOLUME_ID_LEAST);
		sql.append(stringTable[5]);
		sql.append(PartitionPeer.DEVICE_PATH);
		sql.append(stringTable[8]);
		sql.append(DEVICE_PATH);
		sql.append(stringTable[5]);
		sql.append(HostPeer.HOST_ID_MOST);
		sql.append(stringTable[8]);
		sql.append(PartitionPeer.HOST_ID_MOST);
		sql.append(stringTable[5]);
		sql.append(HostPeer.HOST_ID_LEAST);
		sql.append(stringTable[8]);
		sql.append(PartitionPeer.HOST_ID_LEAST);
		sql.append(stringTable[7]);
		sql.append(DATA_FILE_ID);
		sql.append(stringTable[12]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT = sql.toString();
		
		// Takes three parameters, bound by doDeleteAllSet in this order: set ID, host most, host
		// least.
		DELETE_ALL_SET_ID_STATEMENT =
				stringTable[3] +
				TABLE_NAME +
				stringTable[15] + 
				SET_ID + 
				stringTable[4] +
				HOST_ID_MOST +
				stringTable[4] +
				HOST_ID_LEAST +
				stringTable[11] +
				"";
		
		// Device path comes second here, not last. doDeleteAllSetDevice binds set ID, device path,
		// host most and host least in that order.
		DELETE_ALL_SET_DEVICE_STATEMENT = 
				stringTable[3] +
				TABLE_NAME +
				stringTable[15] + 
				SET_ID +
				stringTable[4] + 
				DEVICE_PATH +
				stringTable[4] +
				HOST_ID_MOST +
				stringTable[4] +
				HOST_ID_LEAST + 
				stringTable[11] +
				""; 
					
		// Filters on set and host only, which doGetBySet binds as parameters 1 to 3. Unlike the
		// other two list queries, its tail appends DEVICE_PATH before DATA_FILE_ID.
		sql = new StringBuffer(SELECT_STATEMENT); 
		sql.append(" ");
		sql.append(stringTable[13]);
		sql.append(SET_ID);
		sql.append(stringTable[4]);
		sql.append(HOST_ID_MOST);
		sql.append(stringTable[4]);
		sql.append(HOST_ID_LEAST);
		sql.append(stringTable[11]);
		sql.append(stringTable[5]);
		sql.append(SetPeer.SET_ID);
		sql.append(stringTable[8]);
		sql.append(SET_ID);
		sql.append(stringTable[5]);
		sql.append(SetPeer.HOST_ID_MOST);
		sql.append(stringTable[8]);
		sql.append(HOST_ID_MOST);
		sql.append(stringTable[5]);
		sql.append(SetPeer.HOST_ID_LEAST);
		sql.append(stringTable[8]);
		sql.append(HOST_ID_LEAST);
		sql.append(stringTable[5]);
		sql.append(HostPeer.HOST_ID_MOST);
		sql.append(stringTable[8]);
		sql.append(SetPeer.HOST_ID_MOST);
		sql.append(stringTable[5]);
		sql.append(HostPeer.HOST_ID_LEAST);
		sql.append(stringTable[8]);
		sql.append(SetPeer.HOST_ID_LEAST);
		sql.append(stringTable[5]);
		sql.append(VolumePeer.VOLUME_ID_MOST);
		sql.append(stringTable[8]);
		sql.append(HostPeer.VOLUME_ID_MOST);
		sql.append(stringTable[5]);
		sql.append(VolumePeer.VOLUME_ID_LEAST);
		sql.append(stringTable[8]);
		sql.append(HostPeer.VOLUME_ID_LEAST);
		sql.append(stringTable[5]);
		sql.append(PartitionPeer.DEVICE_PATH);
		sql.append(stringTable[8]);
		sql.append(DEVICE_PATH);
		sql.append(stringTable[5]);
		sql.append(HostPeer.HOST_ID_MOST);
		sql.append(stringTable[8]);
		sql.append(PartitionPeer.HOST_ID_MOST);
		sql.append(stringTable[5]);
		sql.append(HostPeer.HOST_ID_LEAST);
		sql.append(stringTable[8]);
		sql.append(PartitionPeer.HOST_ID_LEAST);
		sql.append("");
		sql.append(stringTable[1]);
		sql.append(DEVICE_PATH);
		sql.append(stringTable[2]);
		sql.append(DATA_FILE_ID); 
		sql.append(stringTable[12]);
		SELECT_ALL_SET_HOST_STATEMENT = sql.toString();
	}
  	
	/**
	 * This method generates the primary key WHERE clause.
	 * 
	 * @return String
	 */
	protected static String initSelectPKWhereClause(){
		
		// Appends the key columns in the order psSetPK binds them: set ID, host most, host least,
		// data-file ID, and then device path after stringTable[17] and stringTable[5]. The same
		// join chain as the list queries follows.
		StringBuffer buf = new StringBuffer(stringTable[13]);
		buf.append(SET_ID);
		buf.append(stringTable[4]);
		buf.append(HOST_ID_MOST);
		buf.append(stringTable[4]);
		buf.append(HOST_ID_LEAST);
		buf.append(stringTable[4]);
		buf.append(DATA_FILE_ID);
		buf.append(stringTable[17]);
		buf.append(stringTable[5]);
		buf.append(DEVICE_PATH);
		buf.append(stringTable[11]);
		
		// Base object join.		
		buf.append(stringTable[5]);
		buf.append(SetPeer.SET_ID);
		buf.append(stringTable[8]);
		buf.append(SET_ID);
		buf.append(stringTable[5]);
		buf.append(SetPeer.HOST_ID_MOST);
		buf.append(stringTable[8]);
		buf.append(HOST_ID_MOST);
		buf.append(stringTable[5]);
		buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(stringTable[8]);
		buf.append(HOST_ID_LEAST);
		buf.append(stringTable[5]);
		buf.append(HostPeer.HOST_ID_MOST);
		buf.append(stringTable[8]);
		buf.append(SetPeer.HOST_ID_MOST);
		buf.append(stringTable[5]);
		buf.append(HostPeer.HOST_ID_LEAST);
		buf.append(stringTable[8]);
		buf.append(SetPeer.HOST_ID_LEAST);
		buf.append(stringTable[5]);
		buf.append(VolumePeer.VOLUME_ID_MOST);
		buf.append(stringTable[8]);
		buf.append(HostPeer.VOLUME_ID_MOST);
		buf.append(stringTable[5]);
		buf.append(VolumePeer.VOLUME_ID_LEAST);
		buf.append(stringTable[8]);
		buf.append(HostPeer.VOLUME_ID_LEAST);
		buf.append(stringTable[5]);
		buf.append(PartitionPeer.DEVICE_PATH);
		buf.append(stringTable[8]);
		buf.append(DEVICE_PATH);
		buf.append(stringTable[5]);
		buf.append(HostPeer.HOST_ID_MOST);
		buf.append(stringTable[8]);
		buf.append(PartitionPeer.HOST_ID_MOST);
		buf.append(stringTable[5]);
		buf.append(HostPeer.HOST_ID_LEAST);
		buf.append(stringTable[8]);
		buf.append(PartitionPeer.HOST_ID_LEAST);
		buf.append(""); 
		return buf.toString();
	}
	
	/**
	 * This method generates the base WHERE clause.
	 * 
	 * @return String
	 */
	protected static String initWhereClause(){
		// Uses the same five key columns in the same order as the primary-key clause, so psSetPK's
		// five bindings fit either clause, but this one has no join chain.
		StringBuffer buf = new StringBuffer(stringTable[13]);
		buf.append(SET_ID);
		buf.append(stringTable[4]);
		buf.append(HOST_ID_MOST);
		buf.append(stringTable[4]);
		buf.append(HOST_ID_LEAST);
		buf.append(stringTable[4]);
		buf.append(DATA_FILE_ID);
		buf.append(stringTable[4]);
		buf.append(DEVICE_PATH);
		buf.append(stringTable[11]);
		buf.append(""); 
		return buf.toString();
	}
	
	/**
	 * This returns an empty object.
	 * 
	 * @return BaseObject
	 * @see Peer#newObject()
	 */
	@Override
	protected BaseObject newObject(){
		// Uses -1 for the data-file ID and null for set, disk and partition. These are the same
		// placeholder values rs2Obj uses for the objects it creates.
		return new OMDataFile(-1L, null, null, null);
	}
	
	/**
	 * This fills a prepared statement from the base object.
	 * 
	 * @param sob
	 * @param ps
	 */
	@Override
	protected void obj2Statement(BaseObject sob, PreparedStatement ps) throws SQLException{
		// Reads through getDisk, getSet, getHost and getPartition without null checks, so the
		// disk, the set, the set's host and the partition must all be present before anything is
		// bound.
		BaseOMDataFile ob = (BaseOMDataFile)sob;
		ps.setLong(1, ob.getDisk().getStorageDiskID().getMostSignificantBits());
		ps.setLong(2, ob.getDisk().getStorageDiskID().getLeastSignificantBits());
		ps.setLong(3, ob.getSet().getSetID());
		ps.setLong(4, ob.getSet().getHost().getHostID().getMostSignificantBits());
		ps.setLong(5, ob.getSet().getHost().getHostID().getLeastSignificantBits());
		ps.setLong(6, ob.getDataFileID());
		ps.setString(7, ob.getPartition().getDevicePath());
		
	}

	/**
	 * This method sets a business object based on a resultset
	 * @param obj
	 * @param rs
	 */
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException,
			SQLException {
		// Fills the object from one joined row. The data-file ID, set and partition come from this
		// row, but the storage disk is fetched by a separate lookup on its ID.
		BaseOMDataFile ob = (BaseOMDataFile) obj;
		
		// Fresh objects are made for each row. The set and partition are then filled by their own
		// peers from the same result set, reading their columns by name.
		Set set = new Set(-1L);
		StorageDisk disk = new StorageDisk((UUID)null);
		Partition partition = new Partition(null);
		

		ob.dataFileID = rs.getLong(DATA_FILE_ID_COL);
		set.getPeer().rs2Obj(set, rs);
		ob.setSet(set);
		
		try{
			// JDBC getLong returns 0 for SQL NULL, so the wasNull check after each read is what
			// tells a missing half from a real 0. hasPK_field stays true only if both halves are
			// non-null.
			long storageDiskMost = -1;
			long storageDiskLeast = -1;
			boolean hasPK_field = true;
			storageDiskMost = rs.getLong(STORAGE_DISK_ID_MOST_COL);
			hasPK_field  &= !rs.wasNull();
			storageDiskLeast = rs.getLong(STORAGE_DISK_ID_LEAST_COL);
			hasPK_field  &= !rs.wasNull();		
			
			// For example, with halves 5 and 9 both present, the disk is looked up by new UUID(5,
			// 9). If either half is NULL, the disk is set to null and no lookup is made.
			if(hasPK_field){				
				if(logger.isDebugEnabled()){
					logger.debug(stringTable[20]);
				}				
				// Runs a separate query for each row read. Any OMException other than
				// OMNotFoundException propagates out of rs2Obj.
				disk = StorageDiskPeer.doGetByPK(new UUID(storageDiskMost,storageDiskLeast));				
			}else{
				disk = null;
			}		
		}catch(OMNotFoundException e){
			// A disk ID that matches no storage-disk row leaves the data file with a null disk
			// instead of failing the whole read.
			disk = null;
		}
		ob.setDisk(disk);
		
		partition.getPeer().rs2Obj(partition, rs);
		ob.setPartition(partition);
		// Runs only after every field is set, so an exception above leaves the object unmarked.
		markObjectSaved(obj);
	}

	/**
	 * This method sets the primary key of the prepared statement
	 * @param sob
	 * @param ps
	 */
	@Override
	protected void psSetPK(BaseObject sob, PreparedStatement ps) throws SQLException {
		// Binds the five key parameters in the column order of WHERE_CLAUSE and
		// SELECT_PK_WHERE_CLAUSE. The storage disk is not part of the key.
		BaseOMDataFile ob = (BaseOMDataFile)sob;
		ps.setLong(1, ob.getSet().getSetID());
		ps.setLong(2, ob.getSet().getHost().getHostID().getMostSignificantBits());
		ps.setLong(3, ob.getSet().getHost().getHostID().getLeastSignificantBits());
		ps.setLong(4, ob.getDataFileID());
		ps.setString(5, ob.getPartition().getDevicePath());
		
	}
	
	/**
	 * @see Peer#getCOLUMNS()
	 */
	@Override
	protected String[] getCOLUMNS() {
		// Returns the shared static array itself, so a caller that writes into it changes COLUMNS
		// for every instance.
		return COLUMNS;
	}

	/**
	 * @see Peer#getDATABASE_NAME()
	 */
	@Override
	protected String getDATABASE_NAME() {
		// DATABASE_NAME is not declared in this class.
		return DATABASE_NAME;
	}

	/**
	 * @see Peer#getDELETE_STATEMENT()
	 */
	@Override
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}

	/**
	 * @see Peer#getINSERT_STATEMENT()
	 */
	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}

	/**
	 * @see Peer#getNumColumns()
	 */
	@Override
	protected int getNumColumns() {
		return numColumns;
	}

	/**
	 * @see Peer#getPRIMARYKEY()
	 */
	@Override
	protected String getPRIMARYKEY() {
		// PRIMARYKEY is not declared in this class. The key this peer binds is the five columns
		// set by psSetPK.
		return PRIMARYKEY;
	}

	/**
	 * @see Peer#getSELECT_PK_STATEMENT()
	 */
	@Override
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	} 
	
	/**
	 * @see Peer#getSELECT_STATEMENT()
	 */
	@Override
	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}

	/**
	 * @see Peer#getTABLE_NAME()
	 */
	@Override
	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}

	/**
	 * @see Peer#getUPDATE_STATEMENT()
	 */
	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	/**
	 * @see Peer#getWHERE_CLAUSE()
	 */
	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	} 
	
	
	/**
	 * @see Peer#getSELECT_PK_WHERE_CLAUSE()
	 */
	@Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	} 
	
	/**
	 * Inserts the object using the given prepared statement.
	 * 
	 * @param bo
	 * @param ps
	 * @throws OMException
	 */
	@Override
	protected void _doInsertPS(BaseObject bo, PreparedStatement ps)throws OMException{
		// Binds all seven insert parameters through obj2Statement and runs the update. An
		// SQLException is wrapped in OMException with stringTable[18] as its message, and the
		// object is then not marked saved.
		BaseOMDataFile ob = (BaseOMDataFile)bo;
		try { 
			obj2Statement(ob,ps);
			ps.executeUpdate();
		} catch (SQLException sqle) {
			throw new OMException(stringTable[18], sqle);
		}
		markObjectSaved(bo);
	}
	
	// Get by primary key
	/**
	 * 
	 * @param dataFileID
	 * @param set
	 * @param partition
	 * @return OMDataFile
	 * @throws OMException
	 */
	public static OMDataFile doGetByPK(long dataFileID, Set set, Partition partition) throws OMException, OMNotFoundException{
		// Opens an embedded connection, delegates to the next overload, and closes the connection
		// in finally whether the lookup returns or throws. No commit is made.
		Connection conn=null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(dataFileID, set, partition, conn);
		}catch(SQLException sqle){
			 // In this try, only getting the connection throws SQLException, because the inner
			 // overload wraps its own. OMNotFoundException and OMException from the inner call
			 // pass through unchanged.
			 throw new OMException(stringTable[0], sqle );
		}finally{
			closeConnection(conn);
		}
	}
	
	
	
	/**
	 * 
	 * @param dataFileID
	 * @param set
	 * @param partition
	 * @param conn
	 * @return OMDataFile
	 * @throws OMException
	 */
	public static OMDataFile doGetByPK(long dataFileID, Set set, Partition partition, Connection conn) throws OMException, OMNotFoundException{
		PreparedStatement stmt=null;
		try{
			// The statement is closed in finally. The connection belongs to the caller and stays
			// open.
			stmt = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			return doGetByPKPS(dataFileID, set, partition, stmt);
		}catch(SQLException sqle){
			throw new OMException(stringTable[25], sqle);
		}finally{
			closePreparedStmt(stmt);
		}
	}
	
	/**
	 * 
	 * @param dataFileID
	 * @param set
	 * @param partition
	 * @param stmt
	 * @return OMDataFile
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	private static OMDataFile doGetByPKPS(long dataFileID, Set set, Partition partition, PreparedStatement stmt) 
	throws OMException, OMNotFoundException{
		// The key values come from the arguments, and the disk starts null. st is passed to
		// _doSelect and then returned, so the caller gets the object that _doSelect worked on.
		OMDataFile st=new OMDataFile(dataFileID, set, null, partition); 
		if(logger.isDebugEnabled()){
			// set must not be null: it is dereferenced here when debug logging is on, and always
			// in psSetPK, which also needs the set's host and a non-null partition.
			logger.debug(stringTable[22]+Long.toString(dataFileID)+ stringTable[9] +Long.toString(set.getSetID())+ "");
		}
		try{
			st.getPeer().psSetPK(st, stmt);
			_doSelect(st, stmt);
			return st;
		}catch(SQLException sqle){
			throw new OMException(stringTable[21], sqle);
		}
		
	}
	
	/**
	 * Takes the set ID, host ID and device path from the objects, so set, its host and partition
	 * must all be non-null.
	 */
	public static Records doGetBySetHostDevice(Set set, Partition partition, int pageNumber, int rowCount)  throws OMException, OMNotFoundException{
		return doGetBySetHostDevice(set.getSetID(), set.getHost().getHostID(),partition.getDevicePath(), pageNumber, rowCount);
	}
	
	/**
	 * Connection handling is the same as in doGetByPK: an embedded connection is opened and then
	 * closed in finally, with no commit.
	 */
	public static Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int pageNumber, int rowCount)  throws OMException, OMNotFoundException{ 
		Connection conn=null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doGetBySetHostDevice(setID, hostID, devicePath, conn, pageNumber, rowCount);
		}catch(SQLException sqle){
			 throw new OMException(stringTable[0], sqle );
		}finally{
			closeConnection(conn);
		}
	}
	
	/**
	 * Binds parameters in the order SELECT_ALL_SET_HOST_DEVICE_STATEMENT appended them. pageNumber
	 * and rowCount go unchanged to _doMultipleSelect, together with a new peer instance.
	 */
	public static Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, Connection conn, int pageNumber, int rowCount) 
	throws OMException, OMNotFoundException{		
		PreparedStatement ps = null;	
		try{
			ps = prepareSelectStatement(conn, SELECT_ALL_SET_HOST_DEVICE_STATEMENT);
			ps.setLong(1, setID);
			ps.setLong(2, hostID.getMostSignificantBits());
			ps.setLong(3, hostID.getLeastSignificantBits());
			ps.setString(4, devicePath);
			return _doMultipleSelect(new OMDataFilePeer(), ps,pageNumber,rowCount);
		}catch(SQLException sqle){
			throw new OMException(stringTable[19], sqle);
		}finally{
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Takes only the set and host IDs, so the results are not narrowed to one device.
	 */
	public static Records doGetBySet(Set set, int pageNumber, int rowCount)  throws OMException, OMNotFoundException{
		return doGetBySet(set.getSetID(), set.getHost().getHostID(), pageNumber, rowCount);
	}
	
	public static Records doGetBySet(long setID, UUID hostID, int pageNumber, int rowCount)  throws OMException, OMNotFoundException{ 
		Connection conn=null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doGetBySet(setID, hostID, conn, pageNumber, rowCount);
		}catch(SQLException sqle){
			 throw new OMException(stringTable[0], sqle );
		}finally{
			closeConnection(conn);
		}
	}
	
	/**
	 * Binds three parameters only. Because no device path is bound, rows for every device of the
	 * set come back.
	 */
	public static Records doGetBySet(long setID, UUID hostID, Connection conn, int pageNumber, int rowCount) 
	throws OMException, OMNotFoundException{		
		PreparedStatement ps = null;	
		try{ 
			ps = prepareSelectStatement(conn, SELECT_ALL_SET_HOST_STATEMENT);
			ps.setLong(1, setID);
			ps.setLong(2, hostID.getMostSignificantBits());
			ps.setLong(3, hostID.getLeastSignificantBits());
			return _doMultipleSelect(new OMDataFilePeer(), ps,pageNumber,rowCount);
		}catch(SQLException sqle){
			throw new OMException(stringTable[19], sqle);
		}finally{
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Delegates with the disk's UUID, so disk must be non-null.
	 */
	public static Records doGetByDisk(StorageDisk disk, int pageNumber, int rowCount) 
	throws OMException, OMNotFoundException{		
		return doGetByDisk(disk.getStorageDiskID(),pageNumber, rowCount);	
	}
	
	public static Records doGetByDisk(UUID storeID, int pageNumber, int rowCount) 
	throws OMException, OMNotFoundException{
		Connection conn=null;
		try{
			conn = DataEngine.getEmbeddedConnection(); 
			return doGetByDisk(storeID, conn,pageNumber, rowCount);
		}catch(SQLException sqle){
			 throw new OMException(stringTable[0], sqle );
		}finally{
			closeConnection(conn);
		}
	}
	
	/**
	 * Binds the UUID's two 64-bit halves as parameters 1 and 2, matching the storage-disk columns
	 * in SELECT_ALL_STORAGE_DISK_ID_STATEMENT.
	 */
	public static Records doGetByDisk(UUID storeID, Connection conn, int pageNumber, int rowCount) 
	throws OMException, OMNotFoundException{		
		PreparedStatement ps = null;	
		try{ 
			ps = prepareSelectStatement(conn, SELECT_ALL_STORAGE_DISK_ID_STATEMENT);
			ps.setLong(1, storeID.getMostSignificantBits());			
			ps.setLong(2, storeID.getLeastSignificantBits());			
			return _doMultipleSelect(new OMDataFilePeer(), ps,pageNumber,rowCount);
		}catch(SQLException sqle){
			throw new OMException(stringTable[24], sqle);
		}finally{
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Deletes all data files of the set, committing afterwards.
	 * 
	 * @param set
	 * @return number of deleted rows
	 * @throws OMException
	 */
	public static int doDeleteAllSet(Set set) throws OMException{
		// Unlike the read methods, this one calls commitAndCloseConnection in finally, so the
		// deletion is committed before the connection closes.
		Connection conn=null;
		 try{
			 conn = DataEngine.getEmbeddedConnection();
			 return doDeleteAllSet(set, conn);
		 }catch(SQLException sqle){
			 throw new OMException(stringTable[0], sqle);
		 }finally{
			 commitAndCloseConnection(conn);
		 }
	}
	
	/**
	 * 
	 * @param set
	 * @param conn
	 * @return number of deleted rows
	 * @throws OMException
	 */
	public static int doDeleteAllSet(Set set, Connection conn) throws OMException{
		// Does not commit, so with a caller-supplied connection the caller decides when the
		// deletion becomes permanent. Returns the row count from executeUpdate, for example 3 when
		// three data files matched.
		PreparedStatement stmt=null;
		try{
			stmt = prepareSelectStatement(conn, DELETE_ALL_SET_ID_STATEMENT);
			stmt.setLong(1, set.getSetID());
			stmt.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			stmt.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
			return stmt.executeUpdate();
		}catch(SQLException sqle){
			throw new OMException(stringTable[23] , sqle);
		}finally{
			closePreparedStmt(stmt);
		}
		
	}
	
	/**
	 * Deletes all data files of the set on the given device, committing afterwards.
	 *  
	 * @param set
	 * @param device
	 * @return number of deleted rows
	 * @throws OMException
	 */
	public static int doDeleteAllSetDevice(Set set, BaseDevice device ) throws OMException{
		// Works like doDeleteAllSet but is narrowed to one device path. The connection is
		// committed and closed in finally.
		Connection conn=null;
		 try{
			 conn = DataEngine.getEmbeddedConnection();
			 return doDeleteAllSetDevice(set, device, conn);
		 }catch(SQLException sqle){
			 throw new OMException(stringTable[0], sqle);
		 }finally{
			 commitAndCloseConnection(conn);	
		 }
	}
	
	/**
	 * 
	 * @param set
	 * @param device
	 * @param conn
	 * @return number of deleted rows
	 * @throws OMException
	 */
	public static int doDeleteAllSetDevice(Set set, BaseDevice device, Connection conn) throws OMException{
		// Parameter 2 is the device path, matching its place in DELETE_ALL_SET_DEVICE_STATEMENT.
		// As in doDeleteAllSet(Set, Connection), nothing is committed here.
		PreparedStatement stmt=null;
		try{
			stmt = prepareSelectStatement(conn, DELETE_ALL_SET_DEVICE_STATEMENT);
			stmt.setLong(1, set.getSetID());
			stmt.setString(2, device.getDevicePath());
			stmt.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			stmt.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			return stmt.executeUpdate();
		}catch(SQLException sqle){
			throw new OMException(stringTable[26], sqle);
		}finally{
			closePreparedStmt(stmt);
		}
		
	}   
	
	/*
	 * First decoding step: a single character gets XORed; an empty string
	 * is returned as it is.
	 */
    private static char[] decodeToChars (String encoded) {
        // toCharArray gives a new array, so the change below never touches the input string. Only
        // a one-character array reaches the XOR: the return inside the loop takes every length of
        // 0 or of 2 and more, and the loop body runs once.
        char[] chars = encoded.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x57;
        return chars;
    }
	
	/*
	 * Second decoding step: XORs every character with a five-byte rotating key.
	 */
    private static String decodeToString (char[] chars) {
        // Either branch works on the passed array itself, so the caller's array is changed in
        // place.
        int length;
        int cycle;
        char[] temp;
        int key;

        if (chars.length > 1) {
            length = chars.length;
            temp = chars;
        } else {
            length = chars.length;
            temp  = chars;
        }
		
        for (cycle = 0; cycle < length; cycle ++) {
            // The key cycles through five values by position. For example, index 7 gives 7 % 5 = 2
            // and uses 0x0F, and index 10 starts the cycle again with 0x47.
            switch (cycle % 5) {
                case 0:
                    key = 0x47; 
                    break;
                case 1:
                    key = 0x44; 
                    break;
                case 2:
                    key = 0x0F; 
                    break;
                case 3:
                    key = 0x63; 
                    break;
                default:
                    key = 0x57; 
                    break;
            }
            temp[cycle] ^= key;
        }
		
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(temp).intern();
    }	

}
