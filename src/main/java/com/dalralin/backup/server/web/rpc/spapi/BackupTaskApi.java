/*
 * Exposes remote calls that create, edit, list and start scheduled backup tasks for a host. Each
 * call first loads a host or scheduled task through the inherited loaders, which fill the shared
 * host and scheduledTask fields, and then checks the caller's backup rights against that host.
 * Create calls also check that the host is ready. Each create or edit call validates the
 * frequency, builds a fresh BackupTask and recurrence, attaches them to a ScheduledTask and stores
 * it. Message and name strings come from a static table that is filled at class load, before any
 * instance exists.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import edu.columbia.cpl.Recurrence;

import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class BackupTaskApi extends BaseScheduledTaskApi {
	/**
	 * Returned by getHandlerName and set in the static block.
	 */
	public static String HANDLER_NAME;
	/**
	 * Holds one entry, taken from decodedStrings[1]. It is handed to the base constructor and used
	 * as the task type for frequency checks and host queries.
	 */
	private static String[] SUPPORTED_TASK_TYPES;
	/**
	 * Message table indexed by position. Entries 0 and 2 to 8 are error texts, and entry 1 is the
	 * task type.
	 */
	private static final String[] decodedStrings;
	
	public BackupTaskApi() {
		// SUPPORTED_TASK_TYPES is already set here because the static block runs before any
		// constructor.
		super(SUPPORTED_TASK_TYPES);
	}
	
	public String scheduleMinutelyBackupTask(boolean enabled, String scheduledTaskName, String hostName, int maxIncrementals, boolean runVerify, boolean runDefrag, boolean backupAllActiveDevices, Object[] devices, Object[] reserverNodes, int frequencyInMinutes) throws ServerException {
		loadHost(hostName);
		requireBackupPermissions();
		isTaskPossible();
		
		// The fixed frequency code 1 is checked against the task type. frequencyInMinutes only
		// shapes the recurrence.
		checkFrequency(SUPPORTED_TASK_TYPES[0], 1);
		
		com.dalralin.backup.server.task.BackupTask backupTask = createBackupTask(maxIncrementals, runVerify, runDefrag, backupAllActiveDevices, devices, reserverNodes);
		
		Recurrence recurrence = ApiRecurrenceUtil.createMinutelyRecurrence(frequencyInMinutes);
		
		// The scheduledTask field is assigned so that storeScheduledTask and the returned ID both
		// refer to this new task.
		scheduledTask = new ScheduledTask(scheduledTaskName, host, backupTask, recurrence, enabled);
		storeScheduledTask(scheduledTask);
		
		return scheduledTask.getScheduledTaskID().toString();
	}

	public String scheduleBackupTask(boolean enabled, String scheduledTaskName, String hostName, int maxIncrementals, boolean runVerify, boolean runDefrag, boolean backupAllActiveDevices, Object[] devices, Object[] reserverNodes, int frequency, int weekDay, Object[] monthDays, Object[] months) throws ServerException {
		loadHost(hostName);
		requireBackupPermissions();
		isTaskPossible();
		
		checkFrequency(SUPPORTED_TASK_TYPES[0], frequency);
		
		com.dalralin.backup.server.task.BackupTask backupTask = createBackupTask(maxIncrementals, runVerify, runDefrag, backupAllActiveDevices, devices, reserverNodes);
		
		Recurrence recurrence = createRecurrence(frequency, weekDay, monthDays, months);
		
		scheduledTask = new ScheduledTask(scheduledTaskName, host, backupTask, recurrence, enabled);
		storeScheduledTask(scheduledTask);
		
		return scheduledTask.getScheduledTaskID().toString();
	}
	
	public String editBackupTask(String scheduledTaskID, boolean enabled, String scheduledTaskName, int maxIncrementals, boolean runVerify, boolean runDefrag, boolean backupAllActiveDevices, Object[] devices, Object[] reserverNodes, int frequency, int weekDay, Object[] days, Object[] months) throws ServerException {
		// requireBackupPermissions reads host, so this load must leave host set, otherwise that
		// check throws. Unlike the create calls, editing skips the host readiness check.
		loadScheduledTask(scheduledTaskID);
		requireBackupPermissions();
		checkFrequency(SUPPORTED_TASK_TYPES[0], frequency);

		
		// The task body is replaced by a newly built BackupTask rather than updated in place.
		com.dalralin.backup.server.task.BackupTask backupTask = createBackupTask(maxIncrementals, runVerify, runDefrag, backupAllActiveDevices, devices, reserverNodes);
		
		Recurrence recurrence = createRecurrence(frequency, weekDay, days, months);
		
		scheduledTask.setScheduledTaskName(scheduledTaskName);
		scheduledTask.setTask(backupTask);
		scheduledTask.setRecurrence(recurrence);
		scheduledTask.setEnabled(enabled);
		
		storeScheduledTask(scheduledTask);
		
		return scheduledTask.getScheduledTaskID().toString();
	}
	
	public Object[] getScheduledTaskIdsByHost(String hostName) throws ServerException{
		loadHost(hostName);
		requireBackupPermissions();
		String[] scheduledTaskIDs;
		try {
			// The bounds 0 and Integer.MAX_VALUE ask for every matching task of the supported type
			// in one call.
			Records scheduledTasks = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetAllHostTaskType(host, SUPPORTED_TASK_TYPES[0], 0, Integer.MAX_VALUE);
			scheduledTaskIDs = new String[scheduledTasks.size()];
			for(int x = 0; x < scheduledTasks.size(); x++) {
				ScheduledTask scheduledTask = (ScheduledTask) scheduledTasks.get(x);
				scheduledTaskIDs[x] = scheduledTask.getScheduledTaskID().toString();
			}
		}catch (OMException t) {
			// Rethrown with a message from the table, keeping the original as cause.
			throw new OMException(decodedStrings[4], t);
		}catch (OMNotFoundException t) {
			// A host without tasks yields an empty array rather than an error.
			scheduledTaskIDs = new String[0];
		}
		
		return scheduledTaskIDs;

	}
	
	public double runNow(String scheduledTaskID) throws ServerException{
		// A null key means the run gets no passphrase from the caller.
		return runNow(scheduledTaskID, null);
	}
	
	public double runNowWithPassphrase(String scheduledTaskID, String encryptionKey) throws ServerException {
		return runNow(scheduledTaskID, encryptionKey);
	}
	
	/**
	 * Unchecked because the Object[] elements go into String vectors without type checks.
	 */
	@SuppressWarnings("unchecked")
	protected BackupTask createBackupTask(int maxIncrementals, boolean runVerify, boolean runDefrag, boolean backupAllActiveDevices, Object[] devices, Object[] reserverNodes) throws ServerException{
		if(!backupAllActiveDevices) {
			// ArrayUtils.isEmpty treats null as empty. For example, with backupAllActiveDevices
			// false, devices null and reserverNodes {} this throws, while one device in either
			// array passes.
			if(ArrayUtils.isEmpty(devices) && ArrayUtils.isEmpty(reserverNodes)){
				throw new ServerException(decodedStrings[0]);
			}
		}
		Vector<String> selectedDevices = new Vector<String>();
		CollectionUtils.addAll(selectedDevices, devices);
		Vector<String> selectedReserveNodes = new Vector<String>();
		CollectionUtils.addAll(selectedReserveNodes, reserverNodes);
		
		com.dalralin.backup.server.task.BackupTask backupTask = new com.dalralin.backup.server.task.BackupTask(selectedDevices, selectedReserveNodes);
		backupTask.setBackupAllActiveDevices(backupAllActiveDevices);
		backupTask.setMaxIncrementals(maxIncrementals);
		backupTask.setRunVerify(runVerify);
		backupTask.setRunDefrag(runDefrag);
		return backupTask;
	}
	
	protected void requireBackupPermissions() throws ServerException{
		if(host == null) {
			throw new ServerException(decodedStrings[3]);
		}
		if(!user.canBackupHost(host)) {
			// The message is built as username, then table text, then host name.
			throw new ServerException("" + user.getUsername() + decodedStrings[2] + host.getHostName() + "");
		}
	}
	
	@Override
	protected String getHandlerName() {
		return HANDLER_NAME;
	}

	protected void isTaskPossible() throws ServerException{
		if(!host.isHostInitDone()) {
			throw new ServerException(decodedStrings[6]);
		}
		try {
			// Only encrypted active sets must have finished encryption setup. Unencrypted ones
			// pass.
			if(host.getActiveSet().isUsingEncryption()) {
				if(!host.getActiveSet().isEncryptInitDoneFinished()) {
					throw new ServerException(decodedStrings[7]);
				}
			}
		}catch(OMException t){
			// A lookup failure and a missing active set are reported with different messages.
			throw new ServerException(decodedStrings[5], t);
		}catch(OMNotFoundException t){
			throw new ServerException(decodedStrings[8]);
		}
	}

	// Single-character strings get their only char masked with 0x1a before the main XOR pass
	private static char[] maskSingleChar(String encoded) {
		// Longer strings pass through unchanged, and the array returned is a copy that decodeChars
		// may overwrite.
		char[] chars = encoded.toCharArray();
		if(chars.length == 1) {
			chars[0] ^= 0x1a;
		}
		return chars;
	}

	// XORs every char with a repeating five-value key
	private static String decodeChars(char[] chars) {
		// Each char is changed in place, and the key is chosen by i % 5, so positions 1 and 6
		// share a key.
		for(int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 119;
				break;
			case 1:
				key = 70;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 59;
				break;
			default:
				key = 26;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings the same instance.
		return new String(chars).intern();
	}
	
	static {
		// All entries are decoded once, at class load.
		String[] encodedStrings = new String[]{"", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[encodedStrings.length];
		for(int i = 0; i < encodedStrings.length; i++) {
			decoded[i] = decodeChars(maskSingleChar(encodedStrings[i]));
		}
		// This must be assigned before SUPPORTED_TASK_TYPES reads index 1 below.
		decodedStrings = decoded;
		HANDLER_NAME = decodeChars(maskSingleChar(""));
		SUPPORTED_TASK_TYPES = new String[] {
				decodedStrings[1]};
	}
}
