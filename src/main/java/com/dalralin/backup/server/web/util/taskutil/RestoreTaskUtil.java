/*
 * Builds and checks a restore task from web request parameters, and fills the restore options form
 * back in from an existing task. validateTask reads each option into a field, checks it against
 * what the host supports and records problems in errors. getTask then loads the set, parses the
 * device list into disk and partition RestoreDevices, and copies the fields into a RestoreTask, so
 * it depends on validateTask having run first. initTemplateForTask and putTaskOptionsForTask work
 * in the other direction, putting encryption markers, device vectors and a host select box into
 * the template. Parameter names and messages come from the STRINGS table by fixed index.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.RestoreTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.backup.server.web.support.BackupObjectHolder;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.browser.BrowserLink;
import com.dalralin.backup.server.web.util.FormUtil;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RestoreTaskUtil extends TaskUtil {
	private static Logger logger;

	protected RestoreTask task;

	protected String passphrase;

	/**
	 * Two-element vector built by parseDeviceIncrementalList: index 0 holds disk RestoreDevices
	 * and index 1 holds partition RestoreDevices.
	 */
	protected Vector devices;

	protected RestoreDevices restoreDev;

	/**
	 * Raw device list from the request; it is set only when validateTask runs with volume resize
	 * enabled, and getTask parses it.
	 */
	protected String deviceIncrementalList;
	
	/**
	 * An alternate host is named either by ID or by free-text name; validateAlternateHost fills at
	 * most one of the two in a usable form.
	 */
	boolean useAlternateHost;
	UUID alternateHostID;
	String alternateHostName;
	
	/**
	 * Option flags read during validation and copied onto the task in getTask.
	 */
	boolean checkFS;
	boolean resizeFS;
	boolean rebootHost;
	
	boolean makeSwaps;

	// Encoded string table, decoded once when the class loads.
	private static final String[] STRINGS;

	static {
		// Every entry is read elsewhere by its fixed position, so entries must not be reordered or
		// removed.
		String[] encoded = new String[] {
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		STRINGS = decoded;
		logger = Logger.getLogger(RestoreTaskUtil.class.getName());
	}

	// XORs each character with a repeating five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends only on the position modulo 5, so characters 2, 7 and 12 all use the
			// same key.
			switch (i % 5) {
			case 0:
				key = 103;
				break;
			case 1:
				key = 18;
				break;
			case 2:
				key = 78;
				break;
			case 3:
				key = 88;
				break;
			default:
				key = 50;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	public RestoreTaskUtil(String taskName, User user, Host host,
			BackupObjectHolder data, WebRequest wrequest) {
		super(taskName, user, host, data, wrequest);
	}

	@Override
	public void validateTask(boolean enableVolumeResize)
			throws WebException, WebDisplayErrorException {
		
		validateSet(false);
		
		// Order matters here: validateUseAlternateHost sets useAlternateHost, and
		// validateAlternateHost reads it to decide whether to look at the host fields at all.
		validateUseAlternateHost();
		validateAlternateHost();
		validateCheckFS();
		validateResizeFS();
		validateRebootHost();
		validateMakeSwaps();
		try {
			// loadSet must come before validatePassphrase, which needs the set to know whether
			// encryption is used; if loadSet throws, the passphrase check is skipped.
			loadSet();
			validatePassphrase();
		} catch (WebDisplayErrorException e) {
			// Keep validating so the remaining field errors are collected too.
		}
		// When resize is disabled, deviceIncrementalList is never read and stays null.
		if (enableVolumeResize) {
			validateDeviceIncrementalList();
		}
	}

	
	/**
	 * Each capability flag follows the same pattern: the same table entry is both the request
	 * parameter and the error field, and the message is a prefix, the host type label and a
	 * suffix.
	 */
	protected void validateCheckFS(){
		checkFS = params.getBoolean(STRINGS[5]);
		if(checkFS){
			if(!host.isCheckableFS()){
				errors.addError(STRINGS[5], STRINGS[3] + host.getHostTypeLabel() + STRINGS[4]);
			}
		}
	}
	protected void validateResizeFS(){
		resizeFS= params.getBoolean(STRINGS[20]);
		if(resizeFS){
			if(!host.isResizableFS()){
				errors.addError(STRINGS[20], STRINGS[21] + host.getHostTypeLabel() + STRINGS[4]);
			}
		}
	}
	/**
	 * Only records the choice; the host fields themselves are checked in validateAlternateHost.
	 */
	protected void validateUseAlternateHost(){
		useAlternateHost = params.getBoolean(STRINGS[36]);
	}
	protected void validateRebootHost(){
		rebootHost = params.getBoolean(STRINGS[37]);
		if(rebootHost){
			if(!host.isRebootable()){
				errors.addError(STRINGS[37], STRINGS[41] + host.getHostTypeLabel() + STRINGS[4]);
			}
		}
	}
	protected void validateMakeSwaps(){
		makeSwaps = params.getBoolean(STRINGS[26]);
		if(makeSwaps){
			if(!host.isMakeSwapable()){
				errors.addError(STRINGS[26], STRINGS[27] + host.getHostTypeLabel() + STRINGS[4]);
			}
		}
	}
	
	/**
	 * An ID wins over a name: when a non-blank ID is given, it is parsed, checked for the required
	 * permissions and the method returns, leaving alternateHostName as read and untrimmed. A
	 * malformed ID and a missing ID and name both add errors.
	 */
	protected void validateAlternateHost(){
		if(!useAlternateHost){
			return;
		}
		String altHostIDStr = params.getString(STRINGS[7], null);
		alternateHostName = params.getString(STRINGS[35],null);
		if(altHostIDStr != null && altHostIDStr.trim().length() > 0){
			try {
				alternateHostID = new UUID(altHostIDStr);
				if(!user.hasAnyOfThesePermissionsOnHost(this.alternateHostID, getRequiredPermissions())){
					errors.addError(STRINGS[33], STRINGS[31]);
				}
				return;
			} catch (UUIDFormatException e) {
				errors.addError(STRINGS[33], STRINGS[32]);
				return;
			}
		}else if(alternateHostName != null  && alternateHostName.trim().length() > 0){
			// no need to do anything
		}else{
			errors.addError(STRINGS[33], STRINGS[34]);
			return;
		}
		// Reached only when no ID was given and the name is non-blank, so the name is known to be
		// non-null.
		this.alternateHostName = this.alternateHostName.trim();
	}
	protected void validateDeviceIncrementalList() {
		deviceIncrementalList = getDeviceIncrementalList();

		if (deviceIncrementalList == null) {
			errors
					.addError(STRINGS[11],
							STRINGS[15]);
		}

		if (logger.isDebugEnabled() && (deviceIncrementalList != null)) {
			logger.debug(STRINGS[16]
					+ deviceIncrementalList + STRINGS[17]);
		}
	}

	/**
	 * Reads from data's parameters rather than params; initTemplateForTask uses it too.
	 */
	protected String getDeviceIncrementalList() {
		return data.getParameters().getString(STRINGS[11]);
	}
	
	protected void validatePassphrase(){
		// Don't validate passphrase.. there is no set or the user has not
		// entered a set yet.
        if (set == null) {
            return;
        }
		
        // The passphrase is read only for encrypted sets; otherwise it stays null and getTask
        // passes null to setPassphrase. A whitespace-only passphrase counts as missing.
        if (set.isUsingEncryption()) {
            passphrase = params.getString(STRINGS[28], null);
            if (passphrase == null || passphrase.trim().length() < 1) {
                errors.addError(STRINGS[28], STRINGS[29]);
            }
        }
    }
	
	protected void loadRestoreDevices()
	        throws WebException, WebDisplayErrorException {
		// Uses the set-checked overload, so the first device from another set, duplicate device or
		// unknown incremental stops with WebDisplayErrorException.
		devices = parseDeviceIncrementalList(set, deviceIncrementalList);
	}

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		// The task may already have been supplied through setTask.
		if (task == null) {
			// Runs only when no task was given through setTask.
			loadSet();
			loadRestoreDevices();
			task = new RestoreTask(set.getSetID(), (Vector) devices.get(0),
			        (Vector) devices.get(1));
		}
		// Combining resize with any disk restore records an error, but the task is still built and
		// returned.
		if(task.getRestoreDisks() != null && !task.getRestoreDisks().isEmpty()){
			if(resizeFS){
				errors.addError(STRINGS[20], STRINGS[30]);
			}
		}
		
		// These settings are applied on every call, so values from validation overwrite those of a
		// task given through setTask.
		task.setToSameHost(!useAlternateHost);
		if(useAlternateHost){
			task.setAltHostID(alternateHostID);
			task.setAltHostName(alternateHostName);
		}
		task.setCheckFS(checkFS);
		task.setResizeFS(resizeFS);
		task.setPassphrase(passphrase);
		task.setRebootHost(rebootHost);
		task.setMakeSwaps(makeSwaps);
		
		return task;
	}

	@Override
	public void setTask(Task task) {
		this.task = (RestoreTask) task;
	}
	
	@Override
	public void putTaskOptionsForTask(Task task) throws WebException{
		RestoreTask restoreTask = (RestoreTask) task;
		
		data.getTemplateParams().put(STRINGS[40], restoreTask.getRestoreDisks());
		data.getTemplateParams().put(STRINGS[39], restoreTask.getRestorePartitions());

		// Stored as a string so initTemplateForTask can read it back with getLong.
		params.setString(STRINGS[38], ""+restoreTask.getSetID());
		putEncryption(restoreTask.getSetID());
		// The negation turns the same-host flag back into the use-alternate-host form value.
		params.setString(STRINGS[36], ""+!restoreTask.isToSameHost());
		if(restoreTask.getAltHostID() != null){
			params.setString(STRINGS[7], restoreTask.getAltHostID().toString());
		}
		// When the task carries a name, the ID field is blanked, so a name takes precedence over
		// an ID in the form.
		if(restoreTask.getAltHostName() != null){
			params.setString(STRINGS[7],"");
			params.setString(STRINGS[35], restoreTask.getAltHostName());
		}
		params.setString(STRINGS[5], ""+restoreTask.isCheckFS());
		params.setString(STRINGS[20],""+restoreTask.isResizeFS());
		params.setString(STRINGS[37],""+restoreTask.isRebootHost());
		params.setString(STRINGS[26],""+restoreTask.isMakeSwaps());
		
	}
	
	@Override
	public void initTemplateForTask() throws WebException{
		// A missing set parameter yields -1, which skips the encryption lookup.
		long setID = params.getLong(STRINGS[38], -1L);
		if(setID != -1){
			putEncryption(setID);
		}
		
		
		String deviceIncList = getDeviceIncrementalList();
		
		if (deviceIncList != null) { 
			
			// Uses the lenient overload, which records duplicate and unknown devices as errors and
			// keeps going, so the entries it could classify can still be shown.
			Vector nl = parseDeviceIncrementalList(deviceIncList);
			
			if(nl != null){
				data.getTemplateParams().put(STRINGS[40], nl.get(0));
				data.getTemplateParams().put(STRINGS[39], nl.get(1));
			}
		}
		
		
		putHostSelectBox();
		
	}
	
	
	protected void putHostSelectBox() throws WebException{
        try {
            Collection hosts = null;
            // Superusers get every host and other users only their own; Integer.MAX_VALUE as the
            // limit means no paging.
            if (user.isSuperUser()) {
                hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(
                    0, Integer.MAX_VALUE);
            } else {
                hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(
                    user.getUserID(), 0, Integer.MAX_VALUE);
            }
            // The host being restored is removed so the list offers only other hosts as
            // alternates.
            hosts.remove(host);
            SelectBox hsb = FormUtil.makeSelectBox(data, hosts, STRINGS[7]);
            // A blank first option is selected, so no alternate host is preselected.
            hsb.add(0, new SelectOption("", STRINGS[8]));
            hsb.setSelected("");
            data.getTemplateParams().put(STRINGS[6], hsb);
        } catch (OMException e) {
            throw new WebException(STRINGS[9], e);
        } catch (OMNotFoundException e) {

        }
    }

    /**
     * Looks up the set by key for this host and, when it uses encryption, adds two template
     * markers; a set that is not found adds nothing.
     */
    private void putEncryption(long setID) throws WebException {
    	try{
    		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
    		if(set.isUsingEncryption()){
    			data.getTemplateParams().put(STRINGS[25], STRINGS[24]);
    			data.getTemplateParams().put(STRINGS[23], STRINGS[24]);
    		}
    	}catch(OMException e){
    		throw new WebException(STRINGS[22] + host.getHostName() + "");
    	}catch(OMNotFoundException e){
    		
    	}
    }

	protected RestoreDevices parseDeviceIncrementalString(String htmlParam)
			throws WebException {
		BrowserLink bl = null;
		String fromDev = null;
		long incrementalID = 0;

		bl = BrowserLink.parse(htmlParam);
		try {
			fromDev = bl.getDevice();
			incrementalID = bl.getIncrementalID();
			// The device name is passed as both source and destination, so each entry restores
			// onto a device of the same name.
			return new RestoreDevices(fromDev, fromDev, incrementalID);
		} catch (NumberFormatException e) {
			throw new WebException(STRINGS[2]);
		}
	}

	/**
	 * Lenient parse: duplicate and unknown devices add errors but the loop continues, while an
	 * OMException aborts with WebException. A device is tested as a partition first, then as a
	 * disk, and one that is neither goes into no vector.
	 */
	protected Vector parseDeviceIncrementalList(String deviceIncrementalList)
			throws WebException {
		Vector v = new Vector(2);
		Vector diskv = new Vector();
		Vector partitionv = new Vector();
		RestoreDevices rd = null;
		BaseDevice bd = null;
		long incrementalID = 0;
		HashMap fromDevMap = new HashMap();

		String[] deviceParams = getDeviceIncrementalStrings(deviceIncrementalList);
		for (int i = 0; i < deviceParams.length; i++) {
			rd = parseDeviceIncrementalString(deviceParams[i]);

			String fromDev = rd.getFromDev();
			incrementalID = rd.getIncrementalID();

			// A restore task may not define the same
			// fromDev more than once.

			if (fromDevMap.containsKey(fromDev)) {
				errors
						.addError(STRINGS[11],
								STRINGS[12]);
			}

			try {
				bd = PeerClientFactory.getPeerClientFactory().getBaseDevicePeerClient().doGetBaseDeviceByPK(
						fromDev, host);
			} catch (OMException e) {
				throw new WebException(STRINGS[13]);
			} catch (OMNotFoundException e) {
				errors.addError(STRINGS[11], STRINGS[10] + fromDev);
			}

			// Only the keys of this map are checked; the stored incremental ID is not read back.
			fromDevMap.put(fromDev, new Long(incrementalID));
			if (bd != null) {
				if (bd.isPartition()) {
					partitionv.add(rd);
				} else if (bd.isDisk()) {
					diskv.add(rd);
				}
			}

		}
		v.add(0, diskv);
		v.add(1, partitionv);
		return v;
	}

	/**
	 * The link must carry the same set ID as the loaded set; for example, set 42 with a link for
	 * set 41 records an error and throws WebDisplayErrorException before the device is read.
	 */
	protected RestoreDevices parseDeviceIncrementalString(long setID,
			String htmlParam) throws WebException, WebDisplayErrorException {
		BrowserLink bl = null;
		String fromDev = null;
		long incrementalID = 0;
		long setIDInDevParam = 0;

		bl = BrowserLink.parse(htmlParam);
		setIDInDevParam = bl.getSetID();
		if (setID != setIDInDevParam) {
			errors
					.addError(STRINGS[1],
							STRINGS[0]);
			throw new WebDisplayErrorException();
		}
		try {
			fromDev = bl.getDevice();
			incrementalID = bl.getIncrementalID();
			return new RestoreDevices(fromDev, fromDev, incrementalID);
		} catch (NumberFormatException e) {
			throw new WebException(STRINGS[2]);
		}
	}

	/**
	 * Strict parse: each problem records an error and throws at once, so the first bad entry ends
	 * parsing. Besides the device lookup, it also checks that the incremental exists for this set
	 * and device.
	 */
	protected Vector parseDeviceIncrementalList(Set set,
			String deviceIncrementalList) throws WebException,
			WebDisplayErrorException {
		Vector v = new Vector(2);
		Vector diskv = new Vector();
		Vector partitionv = new Vector();
		RestoreDevices rd = null;
		BaseDevice bd = null;
		long incrementalID = 0;
		HashMap fromDevMap = new HashMap();

		String[] deviceParams = getDeviceIncrementalStrings(deviceIncrementalList);
		for (int i = 0; i < deviceParams.length; i++) {
			rd = parseDeviceIncrementalString(set.getSetID(), deviceParams[i]);

			String fromDev = rd.getFromDev();
			incrementalID = rd.getIncrementalID();

			// A restore task may not define the same
			// fromDev more than once.

			if (fromDevMap.containsKey(fromDev)) {
				errors
						.addError(STRINGS[11],
								STRINGS[12]);
				throw new WebDisplayErrorException();
			}

			try {
				bd = PeerClientFactory.getPeerClientFactory().getBaseDevicePeerClient().doGetBaseDeviceByPK(
						fromDev, host);
			} catch (OMException e) {
				throw new WebException(STRINGS[13]);
			} catch (OMNotFoundException e) {
				errors.addError(STRINGS[11], STRINGS[10] + fromDev);
				throw new WebDisplayErrorException();
			}

			try {
                PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(
                		incrementalID, set, bd);
            } catch (OMException e) {
                throw new WebException(STRINGS[19]);
            } catch (OMNotFoundException e) {
                errors.addError(STRINGS[11], STRINGS[18]
                        + incrementalID);
                throw new WebDisplayErrorException();
            }
			fromDevMap.put(fromDev, new Long(incrementalID));
			// bd is non-null here because a missing device throws above.
			if (bd.isPartition()) {
				partitionv.add(rd);
			} else if (bd.isDisk()) {
				diskv.add(rd);
			}

		}
		v.add(0, diskv);
		v.add(1, partitionv);
		return v;
	}

	public static final String DEVICE_STRING_DELIM = "";

	protected String[] getDeviceIncrementalStrings(String deviceIncrementalList) {
		// StringUtils.split treats each character of the delimiter as a separator and drops empty
		// tokens, so adjacent separators produce no empty entries.
		return StringUtils.split(deviceIncrementalList, DEVICE_STRING_DELIM);
	}

	@Override
	public String getTaskOptionTemplateName() {
		return STRINGS[14];
	}


	@Override
	public void validateTaskIsPossible() {
		
	}

	@Override
	protected int[] getRequiredPermissions() {
		return RestoreTask.REQUIRED_PERMISSIONS;
	}

	@Override
	protected boolean isDefaultSave() {
		return false;
	}

}
