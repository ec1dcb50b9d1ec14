/*
 * Converts the backup form's request parameters into a BackupTask, and writes a task's settings
 * back into the parameters. validateTask reads the flags and device selections into the protected
 * fields, in a fixed order. Bad input becomes entries in errors, while lookup failures throw
 * WebException. getTask turns the looked-up partitions and disks into device path vectors and
 * copies every field onto a new or existing task, so it relies on validateTask having run first.
 * putTaskOptionsForTask does the reverse with the same parameter keys, and initTemplateForTask and
 * validateTaskIsPossible check the host's active set.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.support.BackupObjectHolder;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.web.WebException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BackupTaskUtil extends TaskUtil {
	static private Logger logger = Logger.getLogger(BackupTaskUtil.class.getName());
	protected Collection partitions = null;
    protected BackupTask task = null;	
	protected boolean backupAllActiveDevices = false;
	protected Vector partitionDevicePaths = null;
	protected Vector diskDevicePaths = null;
	protected Vector disks = null;
	protected boolean generateFileList = false;
	protected boolean runVerify = false;	
	protected boolean runDefrag = false;	
	protected String passphrase = null;
	protected int maxIncrementals = -1;
	protected boolean useMaxIncrementals = false;
	public BackupTaskUtil(String action, User user, Host host, BackupObjectHolder data, WebRequest params) {
		super(action, user, host, data, params);
	}

	public void validateTask(boolean createTransactionIfNeeded) throws WebException {
		// validateGenerateFileList must run before validatePassphrase, because the passphrase
		// check reads generateFileList and returns early while it is still false.
		validateGenerateFileList();
		validatePassphrase();
		validateDevices();
		validateMaxIncrementals();
		validateRunVerify();
		validateRunDefrag();
	}
	protected void validateMaxIncrementals() {
		// maxIncrementals is -1 when the option is off. When it is on, a missing value also reads
		// as -1 and is reported as an error, and 0 is raised to 1; for example, checked with 0
		// gives 1, and unchecked gives -1 whatever was typed.
		useMaxIncrementals = params.getBoolean(strings[34]);
		if(useMaxIncrementals) {
			maxIncrementals = params.getInt(strings[35], -1);
			if(maxIncrementals < 0) {
				errors.addError(strings[35], strings[36]);
			}
			
			if(maxIncrementals == 0) {
				maxIncrementals = 1;
			}

		}else {
			maxIncrementals = -1;
		}
	}
	protected void validateGenerateFileList() throws WebException {
		generateFileList = params.getBoolean(strings[27]);
		if(logger.isDebugEnabled()) {
			logger.debug(strings[28] + generateFileList);
		}
	}
	protected void validateRunVerify() throws WebException {
		runVerify = params.getBoolean(strings[9]);
		if(logger.isDebugEnabled()) {
			logger.debug(strings[8] + runVerify);
		}
	}	
	protected void validateRunDefrag() {
		runDefrag = params.getBoolean(strings[7]);
		if(logger.isDebugEnabled()) {
			logger.debug(strings[24] + runDefrag);
		}
	}
	protected void validatePassphrase() throws WebException {
		// A passphrase is only asked for when a file list is generated and the active set uses
		// encryption; otherwise the field keeps its earlier value.
		if(!generateFileList) {
			return;
		}
		validateSet();
		if(set == null) {
			return;
		}
		if(set.isUsingEncryption()) {
			passphrase = params.getString(strings[31], null);
			// A value made only of spaces trims to length 0 and is rejected like a missing one.
			if(passphrase == null || passphrase.trim().length() < 1) {
				errors.addError(strings[31], strings[32]);
			}
		}
	}
	protected void validateSet() throws WebException {
		// When the host has no active set, set is not assigned and only an error is recorded,
		// which validatePassphrase then sees as null.
		if(!host.hasActiveSet()) {
			errors.addError(strings[2], strings[1]);
			return;
		}
		try {
			set = host.getActiveSet();
		} catch (OMNotFoundException e) {
			errors.addError(strings[2], strings[3]);
		} catch (OMException e) {
			throw new WebException(strings[0], e);
		}
	}	
	
	protected void validateDevices() throws WebException {
		// With the all-active-devices flag on, the partition and disk selections are not read and
		// no empty-selection error is raised.
		backupAllActiveDevices = params.getBoolean(strings[4]);
		if(backupAllActiveDevices) {
			return;
		}else {
			validatePartitions();
			validateDisks();
			// The error needs both lists missing or empty; one partition and no disks passes.
			if( (partitions == null || partitions.isEmpty() ) && (disks == null || disks.isEmpty()) ) {
				errors.addError(strings[30], strings[29]);
			}
		}
	}
	protected void validatePartitions() throws WebException {
		Object obj = null;
		// Each requested partition is looked up by its string on this host. Names that are not
		// found are joined with a separator into one error, while any other lookup failure aborts
		// with an exception; for example, requesting a, b and c with b and c missing gives one
		// error listing b and c. An empty request returns before the vector is created, so
		// partitions keeps its earlier value.
		String[] devices = params.getStrings(strings[26]);
		if(devices == null || devices.length == 0) {
			return;
		}
		partitions = new Vector();

		StringBuffer notFoundDevices = new StringBuffer();
		for(int i = 0; i  < devices.length; i++) {
			try {
				obj = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(devices[i], host);
				partitions.add(obj);
			} catch (OMException e) {
				throw new WebException(strings[25], e);
			} catch (OMNotFoundException e) {
				if(notFoundDevices.length() != 0) {
					notFoundDevices.append(strings[20]);
				}
				notFoundDevices.append(devices[i]);
			}
		}
		if(notFoundDevices.length() != 0) {
			errors.addError(strings[26], strings[18] + notFoundDevices.toString());
		}
	}
	protected void validateDisks() throws WebException {
		Object obj = null;
		// Same lookup and error joining as for partitions, but for whole disks under their own
		// parameter key.
		String[] devices = params.getStrings(strings[19]);
		if(devices == null || devices.length == 0) {
			return;
		}
		disks = new Vector();

		StringBuffer notFoundDevices = new StringBuffer();
		for(int i = 0; i  < devices.length; i++) {
			try {
				obj = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(devices[i], host);
				disks.add(obj);
			} catch (OMException e) {
				throw new WebException(strings[17], e);
			} catch (OMNotFoundException e) {
				if(notFoundDevices.length() != 0) {
					notFoundDevices.append(strings[20]);
				}
				notFoundDevices.append(devices[i]);
			}
		}
		if(notFoundDevices.length() != 0) {
			errors.addError(strings[19], strings[18] + notFoundDevices.toString());
		}
	}	
	public Task getTask() throws WebException {
		// Device paths are rebuilt first so the task gets the current selection. A task passed to
		// setTask is updated in place; otherwise a new one is created.
		loadDevices();
		if(task == null) {
			task = new BackupTask(diskDevicePaths, partitionDevicePaths);
		}else {
			task.setDiskDevicePaths(diskDevicePaths);
			task.setPartitionDevicePaths(partitionDevicePaths);
		}
		task.setGenerateFileList(generateFileList);
		task.setPassphrase(passphrase);
		task.setMaxIncrementals(maxIncrementals);
		task.setRunVerify(runVerify);	
		task.setRunDefrag(runDefrag);
		task.setBackupAllActiveDevices(backupAllActiveDevices);
		return task;
	}
	
	protected void loadDevices() throws WebException {
		// A null list becomes an empty vector, so the task never receives null paths. Paths are
		// added in iterator order, with i tracking the position.
		if(partitions != null) {
			partitionDevicePaths = new Vector(partitions.size());
			int i = 0;
			for(Iterator iter = partitions.iterator(); iter.hasNext();) {
				Partition p = (Partition)iter.next();
				partitionDevicePaths.add(i, p.getDevicePath());
				i++;
			}
		}else {
			partitionDevicePaths = new Vector();
		}
		if(disks != null) {
			diskDevicePaths = new Vector(disks.size());
			int i = 0;
			for(Iterator iter = disks.iterator(); iter.hasNext();) {
				Disk d = (Disk)iter.next();
				diskDevicePaths.add(i, d.getDevicePath());
				i++;			
			}
		}else {
			diskDevicePaths = new Vector();
		}
	}

	public void putTaskOptionsForTask(com.dalralin.backup.server.task.Task actTask) {
		// The cast throws ClassCastException for any other Task type. The keys match those read
		// during validation, so a saved task can refill the form.
		BackupTask backupTask = (BackupTask)actTask;
		params.setString(strings[4], Boolean.toString(backupTask.isBackupAllActiveDevices()));
		Collection setPartitions = backupTask.getPartitionDevicePaths();
		String[] partitionsString = new String[setPartitions.size()];
		int i = 0;
		for(Iterator iter = setPartitions.iterator(); iter.hasNext();) {
			partitionsString[i] = (String)iter.next();
			i++;
		}
		params.setStrings(strings[26], partitionsString);
		
		Collection setDisks = backupTask.getDiskDevicePaths();
		String[] disksString = new String[setDisks.size()];
		i = 0;
		for(Iterator iter = setDisks.iterator(); iter.hasNext();) {
			disksString[i] = (String)iter.next();
			i++;
		}
		params.setStrings(strings[19], disksString);
		params.setString(strings[27], backupTask.isGenerateFileList() + "");
		params.setString(strings[9], backupTask.isRunVerify() + "");
		params.setString(strings[7], backupTask.isRunDefrag() + "");
		
		// Unlimited tasks write the on/off value with a blank count; otherwise the count is
		// written as decimal text, for example a limit of 5 becomes "5".
		if(backupTask.isUnlimitedIncrementals()) {
			params.setString(strings[34], strings[6]);
			params.setString(strings[35], "");
		}else {
			params.setString(strings[34], strings[5]);
			params.setString(strings[35], backupTask.getMaxIncrementals() + "");
		}
	}

	public String getTaskOptionTemplateName() {
		return strings[33];
	}

	public void initTemplateForTask() throws WebException {
		boolean usingEncryptionOnActiveSet = false;
		try {
			// The encryption flag is put into the template only when the active set encrypts. A
			// missing active set is recorded as an error, not thrown.
			usingEncryptionOnActiveSet = host.getActiveSet().isUsingEncryption();
			if(usingEncryptionOnActiveSet) {
				data.getTemplateParams().put(strings[12], strings[5]);
			}
		} catch (OMException e1) {
			throw new WebException(strings[13] + host.getHostName() + "");
		} catch (OMNotFoundException e1) {
			errors.addError(strings[11], strings[16]);
		}
		
		// The list defaults to empty, so the template key is always set, even when the host's
		// disks are not found.
		Vector disks = new Vector();
		try {
			PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(host, 0, 1);
			disks = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new WebException(strings[15] + host.getHostName() + "");
		} catch (OMNotFoundException e) {
			errors.addError(strings[10], strings[14]);
		}
		data.getTemplateParams().put(strings[10], disks);
	}

	public void validateTaskIsPossible() throws WebException {
		// Both checks always run, so an uninitialised host and unfinished encryption setup can add
		// two errors in one call.
		if(!host.isHostInitDone()) {
			errors.addError(strings[11], strings[22]);
		}
		try {
			if(host.getActiveSet().isUsingEncryption()) {
				if(!host.getActiveSet().isEncryptInitDoneFinished()) {
					errors.addError(strings[11], strings[21]);
				}
			}
		} catch (OMException e) {
			throw new WebException(strings[23], e);
		} catch (OMNotFoundException e) {
			errors.addError(strings[11], strings[16]);
		}
	}

	@Override
	public void setTask(Task task) {
		this.task = (BackupTask) task;
		
	}

	
	@Override
	protected int[] getRequiredPermissions() {
		return BackupTask.REQUIRED_PERMISSIONS;
		
	}

	public void putDefaultTaskOptions() throws WebException {
		// Defaults written under the same keys that validateDevices and validateRunDefrag read.
		params.setString(strings[4], strings[6]);
		params.setString(strings[7], strings[5]);
	}
	/**
	 * Holds the parameter keys, log prefixes and messages, indexed 0 to 36 by the methods above.
	 */
	private static final String[] strings;
	static {
		// the text constants are stored scrambled and XOR-decoded once when the class loads
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
		};
		String[] d = new String[37];
		for(int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for(int i = 0; i < chars.length; i++) {
				int mask;
				// The mask cycles every five characters, so for example the character at index 5
				// uses the same mask as index 0.
				switch(i % 5) {
				case 0: mask = 94; break;
				case 1: mask = 1; break;
				case 2: mask = 106; break;
				case 3: mask = 23; break;
				default: mask = 21; break;
				}
				chars[i] = (char)(chars[i] ^ mask);
			}
			// Interning makes equal constants share one String instance.
			d[n] = new String(chars).intern();
		}
		strings = d;
	}
}
