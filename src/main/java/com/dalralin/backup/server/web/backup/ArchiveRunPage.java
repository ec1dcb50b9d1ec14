/*
 * Streams a downloadable archive of files picked in the browser, built from a backed-up host, as
 * the HTTP response body. The request runs through a two-step transaction: step 0 records
 * progress, and step 1 reads and checks the parameters and loads the host, device, backup set and
 * incremental. It then expands the checked directory states into path lists on the worker server
 * and builds the archive stream chosen by the type parameter. Finally a PartitionBackupWorker
 * writes those paths into that stream. The fields are request state filled in that order and read
 * by the later steps.
 */
package com.dalralin.backup.server.web.backup;

import com.dalralin.backup.server.archive.ArchiveTypeSupport;
import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.task.worker.PartitionBackupWorker;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.page.WorkerServerPage;
import com.dalralin.backup.server.web.browser.BrowserLink;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.option.UIInputOption;
import com.dalralin.backup.server.web.option.UIInputValidationException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.ACLException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ArchiveRunPage extends WorkerServerPage {
	private static Logger logger = Logger.getLogger(ArchiveRunPage.class.getName());
	public static final String pageName = decode("");
	/**
	 * Texts are decoded once at class load; each index serves one purpose, such as a parameter
	 * name, error text, header name or log prefix.
	 */
	private static final String[] strings = {
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("") };
	
	protected Boolean skipChecks;
	protected Boolean runOnce;
	protected String sourcePath;
	protected String destinationPath;
	/**
	 * Set by loadArchiveType; it stays null when the type id is rejected, and collectInputOptions
	 * then collects nothing.
	 */
	protected FileArchiveType archiveType;
	protected List archiveFullDirs;
	protected List archiveSomeDirs;
	protected List archiveFiles;
	/**
	 * Maps each option's parameter name to its validated value; createArchiveStream uses the same
	 * names as field names on the stream class.
	 */
	protected Map inputOptionValues;
	protected CheckedFileList checkedFileList;
	protected String includeDirStates;
	protected String excludeDirStates;
	protected  String[] includeDirStateTokens;
	protected  String[] excludeDirStateTokens;
	protected  Long[] includeDirStateIds;
	protected  Long[] excludeDirStateIds;
	
	protected FileArchiveOutputStreamWrapper archiveStream;
	protected OutputStream outputStream;
	protected String archiveName;
	
	/**
	 * Dispatches on the transaction step stored for this page, so one user action spans more than
	 * one request.
	 */
	@Override
	public void execute(WebRequest request) throws WebException,
			InvalidUserException {
		boolean doLoop = BackupPageBase.runOnce;
		try {
			initRequest(request);
			transaction = Transaction.get(request, getPageName());
			// Without BackupPageBase.runOnce each request runs one step and returns; with it, step
			// 0 falls through into step 1.
			switch(transaction.getStep()) {
				case 0:
					markStarted();
					if(!doLoop)
						return;
				case 1:
					resolveWorkerClient();
					if(!doLoop)
						return;
			}
			// Reached by any step other than 0 or 1, and by step 1 when runOnce is set.
			throw new WebException(strings[10]);
		} catch (WebDisplayErrorException e) {
			request.setDisplayError(true);
		}

	}

	/**
	 * Advances the transaction to 1, so the next request for this page goes to
	 * resolveWorkerClient.
	 */
	protected void markStarted() throws WebException, WebDisplayErrorException {
		request.setResponsePage(strings[9]);
		transaction.update(request, 1);
	}
	
	protected void resolveWorkerClient() throws WebException, WebDisplayErrorException {
		// The response body is written below as raw archive data, so rendering is turned off and
		// the template, document and page are cleared.
		request.setRender(false);
		request.setResponseTemplate(null);
		request.setResponseDocument(null);
		// The cast picks the String overload of setResponsePage for the null argument.
		request.setResponsePage((String)null);
		
		// Request reads come first and report into errors; checkErrors runs before any load, so
		// bad input is handled before the worker server is contacted.
		readHost(true);
		readDevice(false);
		readBackupSet(false);
		readIncremental(false);
		initCheckedFileList();
		readDirStateParams();
		checkErrors();

		try {
			loadHost();
			checkRestoreAccess();
			loadDevice();
			loadBackupSet();
			loadIncremental();
			// Order matters: tokens are parsed, turned into ids, added to the checked list, and
			// only then expanded into paths.
			parseDirStates();
			parseDirStateIds();
			addDirStates();
			collectArchivePaths();
		} catch (ServerException e) {
			throw new WebException(e);
		}
		checkErrors();
		// Type and option checks need no server data and run after the loads; the third
		// checkErrors gate comes before any byte of the response is written.
		loadArchiveType();
		collectInputOptions();
		readArchiveName();
		checkErrors();

		try {
			try {
				outputStream = request.getResponse().getOutputStream();
			} catch (IOException e) {
				throw new WebException(strings[6]);
			}
			try {
				createArchiveStream();
			} catch (ServerException e) {
				throw new WebException(e);
			}
			// The content type comes from the stream wrapper, so it can only be set after
			// createArchiveStream; both headers are set before doWork writes archive data.
			request.getResponse().setContentType(archiveStream.getMIMEType());
			// line breaks in the name would end the header early
			request.getResponse().setHeader(strings[5],
					strings[4] + archiveName.replaceAll("[\\r\\n]", ""));
			// The worker writes into the archive stream rather than to storage, using the three
			// path lists from collectArchivePaths.
			PartitionBackupWorker worker = new PartitionBackupWorker(host,
					backupSet, incremental, archiveStream);
			worker.setLastFinishedMode(false);
			try {
				worker.setPathLists(archiveFullDirs, archiveSomeDirs,
						archiveFiles);
				worker.doWork();
			} catch (ServerException e) {
				throw new WebException(strings[8], e);
			} catch (InterruptedException e) {
				// interruption is ignored
			}
		} finally {
			// Closing happens even when the worker fails; in Java an IOException thrown here
			// replaces any exception already leaving the try block.
			if (archiveStream != null)
				try {
					archiveStream.close();
				} catch (IOException e) {
					throw new WebException(strings[7], e);
				}
		}
	}
	

	@Override
	public String getPageName() {
		return pageName;
	}

	protected void loadArchiveType() {
		// An absent type parameter gives -1; any id the converter rejects is recorded as a field
		// error instead of being thrown.
		Integer archiveTypeId = parameters
				.getInt(strings[22], -1);
		try {
			this.archiveType = ArchiveTypeSupport
					.toFileArchiveType(archiveTypeId);
		} catch (ServerException e) {
			errors.addError(strings[22],
					strings[23]);
		}
	}

	/**
	 * Each option of the chosen type validates its raw string parameter, which is null when
	 * absent; failures are recorded per option, so all bad options can be reported together.
	 */
	protected void collectInputOptions() {
		boolean doLoop = BackupPageBase.runOnce;
		inputOptionValues = new HashMap();
		if (archiveType == null)
			return;
		for (Iterator optionIter = archiveType.getInputOptions().iterator(); optionIter
				.hasNext();) {
			UIInputOption curOption = (UIInputOption) optionIter.next();
			try {
				Object value = curOption.validate(parameters.getString(curOption
						.getParamName(), null));
				inputOptionValues.put(curOption.getParamName(), value);
			} catch (UIInputValidationException e) {
				errors.addError(curOption.getParamName(), e
						.getLocalizedMessage());
			}
			if(doLoop)
				break;
		}
	}

	/**
	 * The checked list lives in the user's session, so selections persist across requests.
	 */
	protected void initCheckedFileList() {
		Parameters ctx = user
				.getSessionParams();
		checkedFileList = (CheckedFileList) ctx
				.getObject(strings[14]);
		if (checkedFileList == null) {
			// A new list is built from the current volume, incremental and server, so it needs no
			// sameness check.
			checkedFileList = new CheckedFileList(volumeId, incrementalId, serverName);
			ctx.setObject(strings[14],
					checkedFileList);
			if(!BackupPageBase.runOnce)
				return;
		}
		// A stored list made for another volume, incremental or server is reset, so selections
		// never carry over between them.
		if (!checkedFileList.isSameList(volumeId, incrementalId, serverName)) {
			checkedFileList.reset(volumeId, incrementalId, serverName);
		}
	}

	protected void readDirStateParams() throws WebDisplayErrorException {
		includeDirStates = request.getParameters().getString(
				strings[16]);
		excludeDirStates = request.getParameters().getString(
				strings[21]);
		// At least one of the include or exclude parameters must be sent; both may be present.
		if (includeDirStates == null && excludeDirStates == null) {
			errors
					.addError(
							strings[19],
							strings[15]);
		}
		if (logger.isDebugEnabled()) {
			if (includeDirStates != null)
				logger.debug(strings[18] + includeDirStates + strings[17]);
			if (excludeDirStates != null)
				logger.debug(strings[20] + excludeDirStates + strings[17]);
		}
	}

	protected void readArchiveName() throws WebDisplayErrorException {
		archiveName = request.getParameters().getString(
				strings[12]);
		// A missing name or one holding only whitespace is reported against the name parameter.
		if(archiveName == null || archiveName.trim().equals("")) {
			errors.addError(strings[12], strings[11]);
		}
	}
	
	protected void parseDirStates() {
		includeDirStateTokens = StringUtils.split(StringUtils.defaultString(includeDirStates), "");
		excludeDirStateTokens = StringUtils.split(StringUtils.defaultString(excludeDirStates), "");
	}
	
	protected void parseDirStateIds() throws WebException, WebDisplayErrorException {
		boolean doLoop = BackupPageBase.runOnce;
		// The id arrays match the token counts, so index i of a token array maps to index i of its
		// id array.
		includeDirStateIds = new Long[includeDirStateTokens.length];
		excludeDirStateIds = new Long[excludeDirStateTokens.length];
		try {
			for(int i = 0; i < includeDirStateTokens.length; i++) {
				includeDirStateIds[i] = BrowserLink.parseId(includeDirStateTokens[i]);
				if(doLoop)
					break;
			}
			for(int i = 0; i < excludeDirStateTokens.length; i++) {
				excludeDirStateIds[i] = BrowserLink.parseId(excludeDirStateTokens[i]);
				if(doLoop)
					break;
			}
		} catch (IllegalArgumentException e) {
			// One unparsable token aborts the whole request rather than being skipped.
			throw new WebException(strings[13], e);
		}
	}
	
	protected void addDirStates() throws WebException {
		checkedFileList.addDirStates(includeDirStateIds, excludeDirStateIds);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[0] + checkedFileList);
			logger.debug(strings[1] + checkedFileList.dirStatesToString());
		}
	}

	/**
	 * The worker server expands the checked list into whole directories, partly selected
	 * directories and single files.
	 */
	protected void collectArchivePaths() throws ServerException {
		CheckedFileListPaths archive = connectWorkerServer()
				.getCheckedFileListPaths(host, backupSet, partition,
						incremental, sourcePath, checkedFileList);
		archiveFullDirs = archive.getArchiveFullDirs();
		archiveSomeDirs = archive.getArchiveSomeDirs();
		archiveFiles = archive.getArchiveFiles();
	}

	protected void createArchiveStream() throws ServerException {
		boolean doLoop = BackupPageBase.runOnce;
		// The wrapper class comes from the archive type and needs a public no-argument
		// constructor.
		Class archiveStreamClass = archiveType.getOutputStreamClass();
		try {
			Constructor archiveStreamConstructor = archiveStreamClass
					.getConstructor();
			Object archiveStreamObj = archiveStreamConstructor.newInstance();
			archiveStream = (FileArchiveOutputStreamWrapper) archiveStreamClass
					.cast(archiveStreamObj);
			for (Iterator valueIter = inputOptionValues.keySet().iterator(); valueIter
					.hasNext();) {
				String optionName = (String) valueIter.next();
				// getDeclaredField looks only at fields declared on that class itself, not
				// inherited ones, so each option name must match such a field exactly.
				Field optionField = archiveStreamClass
						.getDeclaredField(optionName);
				// Lets the option value be assigned even to a private field.
				optionField.setAccessible(true);
				optionField.set(archiveStream, inputOptionValues
						.get(optionName));
				if(doLoop)
					break;
			}
			// The stream is opened only after all option fields are set, so open sees the final
			// settings.
			archiveStream.open(outputStream);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * An error is recorded for display and an ACLException is thrown, so the load steps after this
	 * check do not run.
	 */
	protected void checkRestoreAccess() throws ACLException {
		if (!user.canRestoreHostFiles(host)) {
			errors
					.addError(strings[3],
							strings[2]);
			throw new ACLException(strings[2]);
		}
	}
	
	@Override
	protected boolean allowsCpUser() {
		return true;
	}

	// texts are stored masked; each char is xor-ed with a 5-step mask
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 109;
					break;
				case 1:
					mask = 10;
					break;
				case 2:
					mask = 102;
					break;
				case 3:
					mask = 34;
					break;
				default:
					mask = 20;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
