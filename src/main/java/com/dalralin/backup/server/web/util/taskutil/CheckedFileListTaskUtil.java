/*
 * Adds to TaskUtil the form fields of a task run on files picked in the file browser. Each
 * validate method reads one request parameter, or the session list, and records a missing one in
 * errors; each load method turns what was read into objects. The calls must follow the data:
 * validatePartitionDevicePath before loadPartition, and loadSet and loadPartition before
 * loadIncremental. validateStateLists, loadStateIDs, loadStateDirs and loadCheckedFileList must
 * run in that order, and the last merges the directory ids into the session's checked-file list.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.browser.BrowserLink;
import com.dalralin.backup.server.web.support.BackupObjectHolder;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

import org.apache.commons.lang.StringUtils;

/**
 * The form of a task on files checked in the file browser: the device and recovery point they
 * were checked in, the directories checked or unchecked on the form, and the checked-file list
 * kept in the user's session.
 */
public abstract class CheckedFileListTaskUtil extends TaskUtil {
	public static final String DEVICE_PARAM_NAME = "device";
	public static final String INCREMENTAL_ID_PARAM_NAME = "incrementalId";
	public static final String INCLUDE_DIR_STATES_PARAM_NAME = "includeDirStates";
	public static final String EXCLUDE_DIR_STATES_PARAM_NAME = "excludeDirStates";
	public static final String CHECKED_FILE_LIST_SESSION_KEY = CheckedFileList.class.getName();

	protected String devicePath;
	protected long incrementalID = -1;
	protected Partition partition;
	protected Incremental incremental;
	protected CheckedFileList checkedFileList;
	protected String includeDirStates;
	protected String excludeDirStates;
	protected String[] includeStateIDs;
	protected String[] excludeStateIDs;
	protected Long[] includeDirIDs;
	protected Long[] excludeDirIDs;

	protected CheckedFileListTaskUtil(String name, User user, Host host, BackupObjectHolder holder, WebRequest data) {
		super(name, user, host, holder, data);
	}

	protected void validatePartitionDevicePath(boolean required) {
		devicePath = params.getString(DEVICE_PARAM_NAME, null);
		if (devicePath == null && required) {
			errors.addError(DEVICE_PARAM_NAME, "Choose a device");
		}
	}

	protected void validateIncremental(boolean required) {
		// A missing id and a negative id both count as no recovery point, and the field keeps -1.
		incrementalID = params.getLong(INCREMENTAL_ID_PARAM_NAME, -1L);
		if (incrementalID < 0 && required) {
			errors.addError(INCREMENTAL_ID_PARAM_NAME, "Choose a recovery point");
		}
	}

	/** The files checked in the browser are kept in the user's session. */
	protected void validateCheckedFileList() {
		// The list is read from the user's session params under the class-name key, the same key
		// the error uses.
		checkedFileList = (CheckedFileList) user.getSessionParams().getObject(CHECKED_FILE_LIST_SESSION_KEY);
		if (checkedFileList == null) {
			errors.addError(CHECKED_FILE_LIST_SESSION_KEY, "No files are checked");
		}
	}

	protected void validateStateLists() {
		includeDirStates = params.getString(INCLUDE_DIR_STATES_PARAM_NAME, null);
		excludeDirStates = params.getString(EXCLUDE_DIR_STATES_PARAM_NAME, null);
	}

	protected void loadPartition() throws WebException, WebDisplayErrorException {
		try {
			// A missing device adds an error, and handleErrors then always throws, so the method
			// returns only with partition loaded; other lookup failures become WebException.
			partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(devicePath, host);
		} catch (OMNotFoundException e) {
			errors.addError(DEVICE_PARAM_NAME, "Device " + devicePath + " not found");
			handleErrors();
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	protected void loadIncremental() throws WebException, WebDisplayErrorException {
		try {
			// Needs set (from TaskUtil.loadSet) and partition loaded first, because the recovery
			// point is looked up within both.
			incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalID, set,
					partition);
		} catch (OMNotFoundException e) {
			errors.addError(INCREMENTAL_ID_PARAM_NAME, "Recovery point " + incrementalID + " not found");
			handleErrors();
		} catch (OMException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	/** Splits the comma-separated browser links of the checked and unchecked directories. */
	protected void loadStateIDs() {
		// Empty entries are dropped, so "a,,b" gives two links, and a missing parameter gives an
		// empty array; later steps never see null.
		includeStateIDs = split(includeDirStates);
		excludeStateIDs = split(excludeDirStates);
	}

	protected void loadStateDirs() throws WebException {
		try {
			// Any IllegalArgumentException raised while parsing a link, NumberFormatException
			// included, becomes a WebException.
			includeDirIDs = parseIds(includeStateIDs);
			excludeDirIDs = parseIds(excludeStateIDs);
		} catch (IllegalArgumentException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	protected void loadCheckedFileList() throws WebDisplayErrorException {
		// If the list was not read yet, it is read now. handleErrors then throws if the list is
		// still missing or if any earlier error was recorded, so addDirStates below never runs on
		// null.
		if (checkedFileList == null) {
			validateCheckedFileList();
			handleErrors();
		}
		// Uses the arrays that loadStateDirs built, so that step must come first.
		checkedFileList.addDirStates(includeDirIDs, excludeDirIDs);
	}

	private static String[] split(String list) {
		return list == null ? new String[0] : StringUtils.split(list, ",");
	}

	private static Long[] parseIds(String[] links) {
		Long[] ids = new Long[links.length];
		for (int i = 0; i < links.length; i++) {
			ids[i] = BrowserLink.parseId(links[i]);
		}
		return ids;
	}
}
