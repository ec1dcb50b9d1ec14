/*
 * Backs the web form for a task that archives checked files from a host's backups.
 * initTemplateForTask and putTaskOptionsForTask fill the form with archive and destination
 * choices, example filename patterns, saved values and encryption flags. validateTask reads the
 * submitted parameters into fields, records per-field errors and, when only the configuration is
 * checked, resolves the checked file list into archive paths. getTask then copies those fields
 * into an ArchiveFilesTask, so it should run after validation. Parameter names and messages come
 * from a string table that the static initializer fills.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.archive.ArchiveTypeSupport;
import com.dalralin.backup.server.archive.DestinationType;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.ArchiveFilesTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.backup.server.web.support.BackupObjectHolder;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.option.IntegerUIInputOption;
import com.dalralin.backup.server.web.option.IntegerUISelectOption;
import com.dalralin.backup.server.web.option.UIOption;
import com.dalralin.backup.server.web.option.UIInputValidationException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ArchiveFilesTaskUtil extends CheckedFileListTaskUtil {

	public static final String OPTIONS_TEMPLATE_NAME;

	/**
	 * Built once by getTask or supplied through setTask; later getTask calls only refresh its
	 * options.
	 */
	protected ArchiveFilesTask task;

	protected String localFSPath;

	protected Boolean isEncrypted;

	/**
	 * Unboxed directly in several places, so it must be set by validateUseLatestRecoveryPoint or
	 * putTaskOptionsForTask before use.
	 */
	protected Boolean useLatestRecoveryPoint;
	protected Boolean useRecoveryPointDate;

	protected String passphrase;

	protected FileArchiveType archiveType;
	protected DestinationType destinationType;
	/**
	 * The three path lists are filled only by convertCheckedFileList.
	 */
	protected List archiveFullDirs;
	protected List archiveSomeDirs;
	protected List archiveFiles;
	/**
	 * Keyed by each UIOption's parameter name and holding the value that option's validate
	 * returned.
	 */
	protected Map archiveInputOptions;
	protected Map destinationInputOptions;

	private static final String examplePattern1;
	private static final String examplePattern2;
	private static final String examplePattern3;

	private static final String[] stringTable;

	public ArchiveFilesTaskUtil(String taskName, User user, Host host,
			BackupObjectHolder backupObject, WebRequest params) {
		super(taskName, user, host, backupObject, params);
	}

	protected ArchiveFilesTask newTask() {
		return new ArchiveFilesTask();
	}

	/**
	 * The selection and path fields are copied only when the task is first built. The archive,
	 * destination, encryption and recovery-point settings are copied on every call, so fresh
	 * validation results replace the stored ones.
	 */
	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		if (task == null) {
			loadStateIDs();
			loadStateDirs();
			loadCheckedFileList();
			loadSet();

			task = new ArchiveFilesTask();
			task.setArchiveFiles(archiveFiles);
			task.setArchiveFullDirs(archiveFullDirs);
			task.setArchiveSomeDirs(archiveSomeDirs);

			// With the latest recovery point, no particular set or recovery point is pinned to the
			// task.
			if (!useLatestRecoveryPoint) {
				task.setDiskSafe(set);
				task.setRecoveryPoint(incremental);
			}
		}

		task.setEncrypted(isEncrypted);
		task.setUseLatestRecoveryPoint(useLatestRecoveryPoint);
		task.setUseRecoveryPointDate(useRecoveryPointDate);

		task.setArchiveType(archiveType);
		task.setArchiveOptions(archiveInputOptions);
		task.setDestinationType(destinationType);
		task.setDestinationOptions(destinationInputOptions);

		// The passphrase is copied only for encrypted sets; otherwise the task keeps whatever
		// passphrase it had.
		if (((Boolean) isEncrypted).booleanValue() == true) {
			task.setPassphrase(passphrase);
		}

		return task;
	}

	@Override
	public String getTaskOptionTemplateName() {
		return OPTIONS_TEMPLATE_NAME;
	}

	@Override
	public void initTemplateForTask() throws WebException {
		putArchiveTypes();
		putArchiveTypeSelectBox();
		putDestinationTypes();
		putDestinationTypeSelectBox();
		putExamplePatterns();

		// A missing set ID parameter defaults to -1, which means no set is known and the
		// encryption flags are skipped.
		long setID = ((Long) params.getLong(stringTable[25], new Long(-1L)))
				.longValue();
		if (setID != -1L)
			putEncryption(setID);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void putTaskOptionsForTask(Task task) throws WebException {
		// Writes the saved task back into the request parameters so the form shows its values
		// again.
		ArchiveFilesTask arcTask = (ArchiveFilesTask) task;
		params.setString(stringTable[4], stringTable[7]);
		params.setString(stringTable[6], arcTask.getEncrypted() + "");

		params.setInt(stringTable[5], arcTask.getArchiveType().ordinal());
		params.setInt(stringTable[3], arcTask.getDestinationType().ordinal());

		params.setObject(stringTable[0],
				arcTask.getUseLatestRecoveryPoint());
		params.setObject(stringTable[1],
				arcTask.getUseRecoveryPointDate());

		// The archive and destination option maps are read using the parameter names of the
		// selected type's input options, matching how validateInputOptions filled them.
		List options = (List) arcTask.getArchiveType().getInputOptions();
		for (Iterator it = options.iterator(); it.hasNext();) {
			UIOption op = (UIOption) it.next();
			putUIOptionValue(op, arcTask.getArchiveOptions());
		}

		options = (List) arcTask.getDestinationType().getInputOptions();
		for (Iterator it = options.iterator(); it.hasNext();) {
			UIOption op = (UIOption) it.next();
			putUIOptionValue(op, arcTask.getDestinationOptions());
		}

		// getSet reads this field, so it must be set before the call.
		useLatestRecoveryPoint = arcTask.getUseLatestRecoveryPoint();
		getSet();

		long setID;
		// A task without a stored set falls back to the host's active set for the encryption
		// check.
		if (arcTask.getDiskSafe() == null)
			try {
				setID = host.getActiveSet().getSetID();
			} catch (OMException e) {
				throw new WebException(stringTable[2] + host.getHostName() + "",
						e);
			} catch (OMNotFoundException e) {
				throw new WebException(stringTable[2] + host.getHostName() + "",
						e);
			}
		else
			setID = arcTask.getDiskSafe().getSetID();

		putEncryption(setID);
	}

	/**
	 * Integer options are stored as Integer values; all other options are stored as the string
	 * form of the saved value.
	 */
	protected void putUIOptionValue(UIOption op, Map archiveOptions) {
		if ((op instanceof IntegerUIInputOption)
				|| (op instanceof IntegerUISelectOption))
			params.setInteger(op.getParamName(),
					(Integer) archiveOptions.get(op.getParamName()));
		else
			params.setString(op.getParamName(), archiveOptions.get(
					op.getParamName()).toString());
	}

	/**
	 * Configuration-only checks, or a pinned recovery point, validate the partition, incremental
	 * and set from the parameters. Otherwise only the host's active set is verified.
	 */
	@Override
	public void validateTask(boolean validateConfigurationOnly)
			throws WebException, WebDisplayErrorException {
		validateUseLatestRecoveryPoint();
		validateUseRecoveryPointDate();

		if ((validateConfigurationOnly) || (!useLatestRecoveryPoint)) {
			validatePartitionDevicePath(false);
			validateIncremental(false);
			validateSet(false);
		} else {
			verifySet(host.getActiveSetID());
		}

		validateArchiveType();
		validateArchiveOptions();
		validateDestinationType();
		validateDestinationOptions();

		// Any error recorded so far stops validation here, before the set is loaded or the
		// passphrase is read.
		if (!errors.isEmpty()) {
			throw new WebDisplayErrorException(stringTable[29]);
		}

		// A WebException from loading the set or reading the passphrase is dropped, so validation
		// continues.
		try {
			loadSet();
			validatePassphrase();
		} catch (WebException e) {
		}

		// Only configuration-only validation resolves the checked file list. The loads run in
		// order because convertCheckedFileList needs the set, partition, incremental and
		// passphrase.
		if (validateConfigurationOnly) {
			validateCheckedFileList();
			validateStateLists();
			try {
				loadSet();
				loadPartition();
				loadIncremental();
				loadStateIDs();
				loadStateDirs();
				loadCheckedFileList();
				convertCheckedFileList();
			} catch (ServerException e) {
				throw new WebException(e);
			}
		}
	}

	@Override
	public void validateTaskIsPossible() throws WebException {
		// When the archiving module is off, that is the only error recorded and the user check is
		// skipped.
		if (!this.host.isArchivingModuleEnabled()) {
			this.errors.addError(stringTable[18],
					stringTable[17]);
			return;
		}

		if (this.user.isCPUser())
			this.errors.addError(stringTable[18],
					stringTable[16]);
	}

	@Override
	public void setTask(Task task) {
		this.task = ((ArchiveFilesTask) ArchiveFilesTask.class.cast(task));
	}

	@Override
	protected int[] getRequiredPermissions() {
		return ArchiveFilesTask.REQUIRED_PERMISSIONS;
	}

	@Override
	protected boolean isDefaultSave() {
		return true;
	}

	/**
	 * Chooses the set and publishes its ID to the template. With the latest recovery point it uses
	 * the host's active set; if the host has none, it returns without changing the set or
	 * recording an error.
	 */
	protected void getSet() throws WebException {
		if (useLatestRecoveryPoint) {
			try {
				set = host.getActiveSet();
				data.getTemplateParams().put(stringTable[25],
						new Long(set.getSetID()));

				return;
			} catch (OMException e) {
				throw new WebException(stringTable[2]
						+ host.getHostName() + "");
			} catch (OMNotFoundException e) {
				return;
			}
		}

		// Otherwise the set ID comes from the request. A set that is not found becomes a field
		// error, not an exception.
		setID = params.getLong(stringTable[25]);
		try {
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient()
					.doGetByPK(setID, host);
			data.getTemplateParams().put(stringTable[25],
					Long.valueOf(setID));
		} catch (OMException e) {
			throw new WebException(stringTable[2]
					+ host.getHostName() + "");
		} catch (OMNotFoundException e) {
			errors.addError(stringTable[23],
					stringTable[24]);
		}
	}

	protected void putArchiveTypeSelectBox() {
		SelectBox box = ArchiveTypeSupport.buildFileArchiveSelectBox();
		data.getTemplateParams().put(box.getName(), box);
	}

	protected void putDestinationTypeSelectBox() {
		SelectBox box = ArchiveTypeSupport.buildDestinationSelectBox(user);
		data.getTemplateParams().put(box.getName(), box);
	}

	protected void putArchiveTypes() {
		data.getTemplateParams().put(stringTable[26],
				FileArchiveType.values());
	}

	/**
	 * Non-superusers see every destination type except LOCAL. validateDestinationType enforces the
	 * same rule on submission.
	 */
	protected void putDestinationTypes() {
		List<DestinationType> types = new ArrayList<DestinationType>();
		for (DestinationType type : DestinationType.values()) {
			if ((type != DestinationType.LOCAL) || (this.user.isSuperUser())) {
				types.add(type);
			}
		}
		data.getTemplateParams().put(stringTable[8],
				types.toArray());
	}

	protected void putExamplePatterns() {
		// One timestamp is taken so all three formatted examples show the same moment.
		Date date = Calendar.getInstance().getTime();
		data.getTemplateParams().put(stringTable[12],
				examplePattern1);
		data.getTemplateParams().put(
				stringTable[10],
				FilenameTemplateUtil.format(examplePattern1, date));
		data.getTemplateParams().put(stringTable[11],
				examplePattern2);
		data.getTemplateParams().put(
				stringTable[15],
				FilenameTemplateUtil.format(examplePattern2, date));
		data.getTemplateParams().put(stringTable[13],
				examplePattern3);
		data.getTemplateParams().put(
				stringTable[14],
				FilenameTemplateUtil.format(examplePattern3, date));
	}

	protected void validateUseLatestRecoveryPoint() throws WebException {
		this.useLatestRecoveryPoint = params
				.getBoolean(stringTable[0]);
	}

	protected void validateUseRecoveryPointDate() throws WebException {
		this.useRecoveryPointDate = params
				.getBoolean(stringTable[1]);
	}

	/**
	 * A type code that cannot be converted becomes a field error and leaves archiveType unchanged.
	 */
	protected void validateArchiveType() throws WebException {
		Integer type = params.getInteger(stringTable[5]);
		try {
			this.archiveType = ArchiveTypeSupport.toFileArchiveType(type);
		} catch (ServerException e) {
			this.errors.addError(stringTable[5],
					stringTable[9]);
		}
	}

	/**
	 * A new map is made on each validation, so options from an earlier submission are not kept.
	 */
	protected void validateArchiveOptions() {
		this.archiveInputOptions = new HashMap();
		validateInputOptions(this.archiveType.getInputOptions(),
				this.archiveInputOptions);
	}

	protected void validateDestinationOptions() {
		this.destinationInputOptions = new HashMap();
		validateInputOptions(this.destinationType.getInputOptions(),
				this.destinationInputOptions);
	}

	/**
	 * Each option is validated separately. A failure records an error under that option's name and
	 * the loop goes on, so the output map holds only the options that passed.
	 */
	@SuppressWarnings("unchecked")
	protected void validateInputOptions(List options, Map outMap) {
		for (Iterator it = options.iterator(); it.hasNext();) {
			UIOption op = (UIOption) it.next();
			try {
				String rawValue = params.getString(
						op.getParamName(), null);
				Object value = op.validate(rawValue);
				outMap.put(op.getParamName(), value);
			} catch (UIInputValidationException e) {
				this.errors.addError(op.getParamName(),
						e.getLocalizedMessage());
			}
		}
	}

	protected void validateDestinationType() throws WebException {
		Integer type = params.getInteger(stringTable[3]);
		try {
			this.destinationType = ArchiveTypeSupport.toDestinationType(type);
			// A LOCAL destination chosen by a non-superuser gets the same error as an unknown
			// code, although the type is still stored.
			if ((this.destinationType == DestinationType.LOCAL) && (!this.user.isSuperUser()))
				this.errors.addError(stringTable[3],
						stringTable[28]);
		} catch (ServerException e) {
			this.errors.addError(stringTable[3],
					stringTable[28]);
		}
	}

	/**
	 * Sets isEncrypted from the loaded set and, for encrypted sets, requires a passphrase.
	 */
	protected void validatePassphrase() {
		if (set.isUsingEncryption()) {
			isEncrypted = new Boolean(true);

			passphrase = params.getString(
					stringTable[20], null);
			// A whitespace-only passphrase counts as missing; for example, "  " trims to length 0,
			// which is less than 1.
			if ((passphrase == null) || (passphrase.trim().length() < 1)) {
				errors.addError(
						stringTable[20],
						stringTable[19]);
				return;
			}
		} else {
			isEncrypted = new Boolean(false);
		}
	}

	/**
	 * The worker server resolves the checked file list into fully included directories, partly
	 * included directories and single files. The passphrase is passed along, so it must be read
	 * first.
	 */
	protected void convertCheckedFileList() throws ServerException {
		CheckedFileListPaths paths = getWorkerServerClient()
				.getCheckedFileListPaths(this.host, this.set, this.partition,
						this.incremental, this.passphrase,
						this.checkedFileList);
		this.archiveFullDirs = paths.getArchiveFullDirs();
		this.archiveSomeDirs = paths.getArchiveSomeDirs();
		this.archiveFiles = paths.getArchiveFiles();
	}

	/**
	 * Sets two template flags when the set uses encryption. A set that cannot be found sets no
	 * flags and raises no error.
	 */
	private void putEncryption(long setID) throws WebException {
		try {
			if (PeerClientFactory.getPeerClientFactory()
					.getSetPeerClient().doGetByPK(setID, this.host)
					.isUsingEncryption()) {
				data.getTemplateParams().put(stringTable[21],
						stringTable[7]);
				data.getTemplateParams().put(stringTable[22],
						stringTable[7]);
			}
		} catch (OMException e) {
			throw new WebException(stringTable[2]
					+ this.host.getHostName() + "");
		} catch (OMNotFoundException e) {
		}
	}

	static {
		// The table has 30 slots. Four decoded strings go to the template name and the example
		// patterns, and then slots 0 through 29 are filled in order.
		String[] table = new String[30];
		int index = 0;
		String encoded = "";
		int state = 29;
		String templateName = null;
		String pattern1 = null;
		String pattern2 = null;
		String pattern3 = null;
		// Each pass decodes one string and hands it to the slot that the current state selects.
		decode: while (true) {
			// each character is XORed with a key that repeats every five positions
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			while (pos < length) {
				int key;
				switch (pos % 5) {
					case 0: {
						key = 36;
						break;
					}
					case 1: {
						key = 5;
						break;
					}
					case 2: {
						key = 38;
						break;
					}
					case 3: {
						key = 18;
						break;
					}
					default: {
						key = 84;
						break;
					}
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			}
			String decoded = new String(chars).intern();
			// The states 29 to 32 are taken in order first. Note that the third string goes to
			// examplePattern3 and the fourth to examplePattern2.
			switch (state) {
				case 29: {
					templateName = decoded;
					state = 30;
					break;
				}
				case 30: {
					pattern1 = decoded;
					state = 31;
					break;
				}
				case 31: {
					pattern3 = decoded;
					state = 32;
					break;
				}
				case 32: {
					pattern2 = decoded;
					state = -1;
					break;
				}
				default: {
					// state -1 fills slot 0, state n fills slot n + 1
					table[index] = decoded;
					// State 28 fills slot 29, the last slot, so the loop ends there.
					if (state == 28) {
						break decode;
					}
					index++;
					state++;
					break;
				}
			}
			encoded = "";
		}
		stringTable = table;
		OPTIONS_TEMPLATE_NAME = templateName;
		examplePattern1 = pattern1;
		examplePattern2 = pattern2;
		examplePattern3 = pattern3;
	}
}
