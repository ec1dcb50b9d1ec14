package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.AgentBackupWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * RestoreFilesTask restores the checked files of a set, either to their
 * original location and host or to an alternate one.
 *
 */
public class RestoreFilesTask extends Task implements Serializable,TaskForSet {
	
	private static final long serialVersionUID = 1L;
	private static Logger logger;

	public static final String NAME = decode("");
	public static final String DESCRIPTION = decode("");
	public static final int TYPE = 5;
	public static final int[] REQUIRED_PERMISSIONS = {
		4,
		2
	};
	
	
	protected boolean toSameLocation;
	protected String altLocation;

	protected CheckedFileList checkedFileList = null;
	protected boolean overwrite;
	protected boolean isEncrypted;
	protected long setID;
	
	private boolean toSameHost;
	private boolean toIPHostName = false;
	private long altHostIDMost;
	private long altHostIDLeast;
	private String altHostName;
	private transient String passphrase; // never save user passphrases!!!!!11

	private static final String debugMessage = decode("");
	static {
		logger = Logger.getLogger(RestoreFilesTask.class.getName());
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
					key = 16;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 33;
					break;
				case 3:
					key = 121;
					break;
				default:
					key = 80;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public RestoreFilesTask(long setID, CheckedFileList fileList) {
		this.setID = setID;
		checkedFileList = fileList;
		toSameLocation = true;
		toSameHost = true;
		overwrite = false;
		isEncrypted = false;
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
		return RestoreFilesTask.class.getName();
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

		//set up the restore worker
		AgentBackupWorker worker = newWorker();
		
		worker.configurePrefix(toSameLocation, altLocation);
		worker.configureTarget(toSameHost, getAltHostID(),altHostName);
		worker.configureSource(isEncrypted,passphrase);
		worker.setExtraOption(overwrite);

		updateProgress(-99);
		
		try {
			//finally, execute the restore
			
			worker.doWork();
		}
		catch(ServerException se) {
			fatalError(se);
		}

		if (run.getRunState() != -1) {
			setStateFinishedOK(); // mark run completed
		}

		return run;
	}

	protected AgentBackupWorker newWorker(){
		return new AgentBackupWorker(signal, run, checkedFileList);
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

	/**
	 * @return the altLocation
	 */

	public String getAltLocation() {
		return altLocation;
	}

	/**
	 * @param altLocation the altLocation to set
	 */
	public void setAltLocation(String altLocation) {
		this.altLocation = altLocation;
	}

	/**
	 * @return the checkedFileList
	 */
	
	public CheckedFileList getCheckedFileList() {
		return checkedFileList;
	}

	/**
	 * @param checkedFileList the checkedFileList to set
	 */
	public void setCheckedFileList(CheckedFileList checkedFileList) {
		this.checkedFileList = checkedFileList;
	}

	/**
	 * @return the isEncrypted
	 */
	public boolean isEncrypted() {
		return isEncrypted;
	}

	/**
	 * @param isEncrypted the isEncrypted to set
	 */
	public void setEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}

	public void setEncrypted(boolean isEncrypted, String passphrase) {
		this.setEncrypted(isEncrypted);
		this.setPassphrase(passphrase);
	}
	
	
	/**
	 * @return the overwrite
	 */
	public boolean isOverwrite() {
		return overwrite;
	}

	/**
	 * @param overwrite the overwrite to set
	 */
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * @return the toSameLocation
	 */
	public boolean isToSameLocation() {
		return toSameLocation;
	}

	/**
	 * @param toSameLocation the toSameLocation to set
	 */
	public void setToSameLocation(boolean toSameLocation) {
		this.toSameLocation = toSameLocation;
	}
	
	public void setToSameLocation(boolean toSameLocation, String altLocation) {
		this.setToSameLocation(toSameLocation);
		this.setAltLocation(altLocation);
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
	
	public long getSetID() {
		return setID;
	}

	public UUID getAltHostID() {
		if( toIPHostName) {
			return null;
		}
		return new UUID(altHostIDMost,altHostIDLeast);
	}

	public void setAltHostID(UUID altHostID) {
		if( altHostID != null ) {
			altHostIDMost = altHostID.getMostSignificantBits();
			altHostIDLeast = altHostID.getLeastSignificantBits();
			toIPHostName = false;
		} else {
			toIPHostName = true;
		}
	}

	public String getAltHostName() {
		return altHostName;
	}

	public void setAltHostName(String altHostName) {
		this.altHostName = altHostName;
	}

	/**
	 * @return the toSameHost
	 */
	public boolean isToSameHost() {
		return toSameHost;
	}

	/**
	 * @param toSameHost the toSameHost to set
	 */
	public void setToSameHost(boolean toSameHost) {
		this.toSameHost = toSameHost;
	}
	
	public void setToSameHost(boolean toSameHost, UUID AltHostID, String altHostName) {
		this.setToSameHost(toSameHost);
		this.setAltHostID(AltHostID);
		this.setAltHostName(altHostName);
	}
	
	public String getPassphrase(){
		return passphrase;
	}
}
