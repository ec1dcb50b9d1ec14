package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.Ri;
import com.dalralin.util.uuid.UUID;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.apache.log4j.Logger;

public class DataEngine {
	
	/**
	 * Any SQLException in this block stops the remaining column changes, is logged and is not
	 * rethrown; the conversion and host description steps still run, and their SQLExceptions reach
	 * the caller.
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
				new String[] { StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL, }, ClusterNodePeer.TABLE_NAME, new String[] { ClusterNodePeer.SERVER_ID_MOST_COL,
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
	
		// Runs after the column changes above, outside their catch.
		convertStorageDiskToUseID(stmt, dbmd);

		addHostDescription(stmt, dbmd);
	}
	
	
	/**
	 * The description is added first with null as the sixth argument, filled from host names,
	 * altered again with a sixth argument, and only then made unique.
	 */
	protected static void addHostDescription(Statement stmt, DatabaseMetaData dbmd) throws SQLException {
	
		//add the DESCRIPTION column
		alterColumn(stmt, dbmd, HostPeer.TABLE_NAME, HostPeer.DESCRIPTION_COL, stringTable[148], null, null);
		
		//assign current host names to hosts with null description
		if (DataEngine.logger.isDebugEnabled()) 
			DataEngine.logger.debug(stringTable[150]);			
		// A failed fill is only logged; the second alter and the unique constraint still run.
		try {
			HostPeer.doSetNullDescriptionToHostName(stmt.getConnection());
		} catch (OMException e) {			
			DataEngine.logger.error(stringTable[149], e);			
		}
	
		// Same column as the first alter; the only change is the sixth argument, and it runs only
		// after the fill.
		alterColumn(stmt, dbmd, HostPeer.TABLE_NAME, HostPeer.DESCRIPTION_COL, stringTable[148], stringTable[152], null);
	
		//add uniqueness condition on description column    
		if (DataEngine.logger.isDebugEnabled())
			DataEngine.logger.debug(stringTable[151]);
		
		addUniqueConstraint(stmt, dbmd, HostPeer.DESCRIPTION_COL, HostPeer.TABLE_NAME, new String[] {
				HostPeer.DESCRIPTION_COL, });
	
	}
	
	protected static void convertStorageDiskToUseID(Statement stmt, DatabaseMetaData dbmd) throws SQLException {
		ResultSet rs = null;
		Statement st = null;
		
		// Per JDBC, turning auto-commit back on commits the open transaction, so when the caller
		// had auto-commit on, the finally block below is where this conversion's work is
		// committed.
		boolean oldAutoCommit = stmt.getConnection().getAutoCommit();		
		stmt.getConnection().setAutoCommit(false);
		
		try {
			// find out if the storage disk ID column already exists
			boolean needConvert = true;
			try {
				
				// getColumns matches names as the database stores them, so both names are
				// upper-cased for the lookup.
				rs = dbmd.getColumns(null, stringTable[54], StorageDiskPeer.TABLE_NAME.toUpperCase(), StorageDiskPeer.STORAGE_DISK_ID_MOST_COL.toUpperCase());			
				// The conversion runs only while the MOST id column is absent; it is added at the
				// start of the conversion, so later starts take the else branch.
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
					
					// A second Statement is needed because running the updates on stmt would close
					// a ResultSet that stmt itself was iterating.
					st = stmt.getConnection().createStatement();
					rs = st.executeQuery(stringTable[183] + StorageDiskPeer.PATH_COL + stringTable[198] + StorageDiskPeer.TABLE_NAME);
	
					Ri uuidIface = new Ri();
					
					while (rs.next()) {
						
						// Each disk row gets its own value; its two long halves fill the MOST and
						// LEAST id columns of the row with that path.
						UUID uuid = uuidIface.Ra();
						String path = rs.getString(1);
	
						// Doubling each single quote keeps the path inside the quoted literal that
						// the trailing "'" closes; a path /d'x is written as /d''x.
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
	
				// The id columns must already be filled for every disk before these two alters,
				// which name both of them.
				stmt.execute(stringTable[101] + StorageDiskPeer.TABLE_NAME + stringTable[195]);
	
				stmt.execute(stringTable[101] + StorageDiskPeer.TABLE_NAME + stringTable[199] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[186]
					+ StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + ")");
	
				// fill in the ID foreign keys in OMDataFile
				stmt.execute(stringTable[101] + OMDataFilePeer.TABLE_NAME + stringTable[99] + OMDataFilePeer.STORAGE_DISK_ID_MOST_COL + stringTable[184]);
	
				stmt.execute(stringTable[101] + OMDataFilePeer.TABLE_NAME + stringTable[99] + OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL + stringTable[184]);
	
				try {
					
					st = stmt.getConnection().createStatement();
					// Reads the ids just written to StorageDisk, so this must run after the fill
					// above; OMDataFile rows are matched to their disk by path.
					rs = st.executeQuery(stringTable[183] + StorageDiskPeer.PATH_COL + stringTable[186] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[186] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL
						+ stringTable[198] + StorageDiskPeer.TABLE_NAME);
	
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
	
					// Same path-to-id copy as for OMDataFile, now for Set rows.
					rs = st.executeQuery(stringTable[183] + StorageDiskPeer.PATH_COL + stringTable[186] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[186] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL
						+ stringTable[198] + StorageDiskPeer.TABLE_NAME);
	
	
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
			// Runs on success and on failure alike, so the caller always gets its own auto-commit
			// setting back.
			stmt.getConnection().setAutoCommit(oldAutoCommit);
		}
	}
		
	/**
	 * Hosts are synced before volumes.
	 */
	public static void syncDiskUsage() { 	
		
		DataEngine.logger.info(stringTable[118]);
		try {  		
			// An OMNotFoundException skips only the host pass; any other OMException goes to the
			// outer catch and also skips the volume pass.
			try {
				// The range 0 to Integer.MAX_VALUE requests every host.
				for (Host host : (Iterable<Host>) HostPeer.doGetAllOrderByHostName(0, Integer.MAX_VALUE)) {
					HostPeer.doSyncDiskUsageWithSets(host);	
					if(DataEngine.logger.isDebugEnabled()) {
						// Loading usage is only for the debug line, so its failure is logged at
						// debug and the sync continues.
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
 					
  			// An OMNotFoundException skips only the volume pass.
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
	
	protected static void convertLinuxControlPanelHostType() throws OMException {
		VolumePeer.doConvertMaxLinuxControlPanelHosts();
		HostPeer.doConvertLinuxControlPanelHostTypeHosts();
	}
	
	/**
	 * Each flag reset has its own try, so a failure in one still lets the others run.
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

	private static char[] toCharBuffer(String s) {
		char[] chars = s.toCharArray();
		while(true) {
			int length = chars.length;
			// Buffers of two or more characters are returned unchanged.
			if (length >= 2) return chars;
			if (length != 0) {
				// a single character is masked on its own
				chars[0] ^= 0x36;
				return chars;
			}
		}
	}
	
	/**
	 * Changes the given array in place and returns an interned String of the result.
	 */
	private static String decodeString(char[] ibuf0) {
		int limit = ibuf0.length;
		int sCount = 0;		

		// longer buffers check the bound first; shorter ones decode their first character right away
		boolean condition = limit > 1;
		while (true) {
			if (condition) {
				
				// Stops once every index from 0 to limit - 1 has been changed.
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
					// Index 7 gives 7 % 5 = 2, so that character is XORed with 92.
					case 0: offset = 17; break;
					case 1: offset = 47; break;
					case 2: offset = 92; break;
					case 3: offset = 89; break;
					default: offset = 54;
				}
				// XOR is its own inverse, so applying the same key twice restores a character.
				ibuf1[count1] = (char)(k ^ offset);
				sCount += 1;
				if (limit !=0 ) break;
			
				ibuf1 = ibuf0;
				count1 = limit;
			} 
			condition = true;
		}
	}	
	
	private static Logger logger;

    private static final String[] stringTable;
	
}
