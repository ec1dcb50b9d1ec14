package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.MysqlBackupWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class RestoreDBTask extends Task implements Serializable,TaskForSet  {
	
	private static final long serialVersionUID = 1L;
	private static Logger logger;

	public static final String NAME = decode("");
	public static final String DESCRIPTION = decode("");
	public static final int TYPE = 5;
	public static final int[] REQUIRED_PERMISSIONS = {
		4,
		2
	};
	
	
	//MYSQL SPECIFIC SETTINGS
	private String mysqlInstanceID;
	private long setID;
	private long mysqlIncrementalID;
	private String instanceDescription;
	private String devicePath;
	private String docString;
	private boolean overwrite;
	private transient String passphrase; // never save user passphrases!!!!!11


	public RestoreDBTask(String mysqlInstanceID,long setID,long incrementalID,String devicePath){
		this.mysqlInstanceID = mysqlInstanceID;
		this.setID = setID;
		this.mysqlIncrementalID = incrementalID;
		this.devicePath = devicePath;
		this.docString = null;
		this.instanceDescription = null;
	}
	
	private static final String debugMessage = decode("");
	static {
		logger = Logger.getLogger(RestoreDBTask.class.getName());
	}

	/**
	 * XORs each character of the stored text with a repeating five-value key.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 38;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 20;
					break;
				case 3:
					key = 120;
					break;
				default:
					key = 28;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Returns a nice simple string
	 *
	 * @return String
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(NAME);
		return buffer.toString();
	}

	/**
	 * Returns the name of this task
	 *
	 * @return String
	 */
	public String getTaskName() {
		return NAME;
	}

	/**
	 * Returns the task description
	 *
	 * @return String
	 */
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	/**
	 * Returns what type of task this is.
	 *
	 * @return int
	 */
	public int getTaskType() {
		return TYPE;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public String getClassName() {
		return RestoreDBTask.class.getName();
	}

	
	/**
	 * Logs the cleanup; there is nothing to close here.
	 *
	 * @throws ServerException
	 * @return TaskRun
	 */
	protected TaskRun cleanupTask() throws ServerException,
			InterruptedException {
		if (logger.isDebugEnabled()) {
			logger.debug(debugMessage);
		}
		return null;
	}

	protected TaskRun executeTask() throws ServerException,
			InterruptedException {

		//now initialize the worker
		MysqlBackupWorker backupWorker = newWorker();
		
		backupWorker.setPassphrase(passphrase);

		updateProgress( -99);

		try {
			//finally, execute the restore
			backupWorker.doWork();
		} catch (ServerException se) {
			fatalError(se);
		}

		if (run.getRunState() != -1) {
			setStateFinishedOK(); // mark run completed
		}

		return run;
	}

	protected MysqlBackupWorker newWorker(){
		UUID uuid = new UUID(mysqlInstanceID);
		MysqlBackupWorker backupWorker = new MysqlBackupWorker(signal, run, uuid.getMostSignificantBits(), uuid.getLeastSignificantBits(), setID, mysqlIncrementalID, devicePath,docString);
		return backupWorker;
	}

	/**
	 * Returns a copy of this class instance
	 *
	 * @return Object
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}




	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
	
	public boolean supportsRecurrenceWhenEncrypted() {		
		return false;
	}

	public void setPassphrase(String passphrase){
		this.passphrase = passphrase;
	}
	
	public String getPassphrase(){
		return passphrase;
	}

	
	public long getSetID() {
		return setID;
	}

	public String getDocString() {
		return docString;
	}

	public void setDocString(String docString) {
		this.docString = docString;
	}

	/**
	 * @return the mysqlInstanceID
	 */
	public String getMysqlInstanceID() {
		return mysqlInstanceID;
	}

	/**
	 * @return the mysqlIncrementalID
	 */
	public long getMysqlIncrementalID() {
		return mysqlIncrementalID;
	}

	/**
	 * @return the instanceDescription
	 */
	public String getInstanceDescription() {
		return instanceDescription;
	}

	/**
	 * @param instanceDescription the instanceDescription to set
	 */
	public void setInstanceDescription(String instanceDescription) {
		this.instanceDescription = instanceDescription;
	}

}
