/*
 * Serves one form for six task types. execute works out the type from a loaded scheduled task or
 * from the request, checks the user's rights on the host, and builds the matching TaskUtil form.
 * It then fills the form with defaults, the saved task or the posted values. On a submit, submit
 * validates and builds the task, then either saves it as a weekly scheduled task through save or
 * hands it to the crontab client to run now, putting the run id in the template context. The
 * arrays taskTypes and requiredPermissions and the switch in newForm all share one index.
 */
package com.dalralin.backup.server.web.page;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.ArchiveFilesTask;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.backup.server.task.RestoreDBTask;
import com.dalralin.backup.server.task.RestoreTask;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.ShrinkTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.util.taskutil.ArchiveFilesTaskUtil;
import com.dalralin.backup.server.web.util.taskutil.BackupTaskUtil;
import com.dalralin.backup.server.web.util.taskutil.RestoreDBTaskUtil;
import com.dalralin.backup.server.web.util.taskutil.RestoreTaskUtil;
import com.dalralin.backup.server.web.util.taskutil.SendEmailReportTaskUtil;
import com.dalralin.backup.server.web.util.taskutil.ShrinkTaskUtil;
import com.dalralin.backup.server.web.util.taskutil.TaskUtil;
import com.dalralin.util.web.ACLException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/**
 * The options form of a task: of a new task of the type that the request names, or of a saved
 * scheduled task. On submit the form is turned into its task, which is saved with a weekly schedule
 * or run at once.
 */
public class TaskOptionsPage extends WorkerServerPage {
	public static final String TASK_TYPE_PARAM_NAME = "taskType";
	public static final String SUBMIT_PARAM_NAME = "submit";
	public static final String SAVE_PARAM_NAME = "save";
	public static final String WEEK_DAY_PARAM_NAME = "weekDay";
	/**
	 * This is a context key, not a request parameter: submit puts the id of a started run under
	 * it.
	 */
	public static final String TASK_RUN_ID = "taskRunId";

	/** The task types of the form; a request names one by the simple name of its task class. */
	private static final Class[] taskTypes = { BackupTask.class, RestoreTask.class, RestoreDBTask.class,
			ArchiveFilesTask.class, SendEmailReportTask.class, ShrinkTask.class };
	/**
	 * Entry i holds the permissions for taskTypes[i], so a new type must go at the same place
	 * here, in taskTypes and as a case in newForm.
	 */
	private static final int[][] requiredPermissions = { BackupTask.REQUIRED_PERMISSIONS,
			RestoreTask.REQUIRED_PERMISSIONS, RestoreDBTask.REQUIRED_PERMISSIONS, ArchiveFilesTask.REQUIRED_PERMISSIONS,
			SendEmailReportTask.REQUIRED_PERMISSIONS, ShrinkTask.REQUIRED_PERMISSIONS };

	@Override
	public void execute(WebRequest request) throws WebException, InvalidUserException {
		initRequest(request);
		try {
			Task task = null;
			readScheduledTask(false);
			// When a saved scheduled task is named, its host and task replace anything the request
			// says, and the type comes from the task's class.
			if (scheduledTaskName != null) {
				loadScheduledTask();
				host = scheduledTask.getHost();
				task = scheduledTask.getTask();
			}
			// For example, a new backup posts taskType=BackupTask, which taskType maps to index 0.
			int type = taskType(task != null ? task.getClass().getSimpleName()
					: parameters.getString(TASK_TYPE_PARAM_NAME, null));
			// the e-mail report is the server's task; the others work on a host
			if (task == null && taskTypes[type] != SendEmailReportTask.class) {
				// Only a new task of a type other than the e-mail report reads its host from the
				// request, because a saved task already brought its host.
				readHost(true);
				checkErrors();
				loadHost();
			}
			// A null host id is passed when no host was loaded, as for a new e-mail report; the
			// user needs any one of the type's permissions.
			if (!user.hasAnyOfThesePermissionsOnHost(host != null ? host.getHostID() : null, requiredPermissions[type])) {
				throw new ACLException(user.getUsername() + " may not use " + taskTypes[type].getSimpleName());
			}
			TaskUtil form = newForm(type);
			if (task != null) {
				form.setTask(task);
			}
			// The template is set before any step that can raise a display error, so such an error
			// is shown with this template.
			request.setResponseTemplate(form.getTaskOptionTemplateName());
			boolean submit = parameters.getBoolean(SUBMIT_PARAM_NAME);
			// On a submit the posted values are kept and the transaction id is checked. Otherwise
			// the form starts from defaults for a new task, or from the options of the saved task.
			if (submit) {
				checkTransId();
			} else if (task == null) {
				form.putDefaultTaskOptions();
			} else {
				form.putTaskOptionsForTask(task);
			}
			// Runs in all three cases and before submit, so the template is ready whichever way
			// the request goes.
			form.initTemplateForTask();
			if (submit) {
				submit(form);
			}
		} catch (OMException e) {
			throw new WebException(messageOf(e), e);
		} catch (WebDisplayErrorException e) {
			request.setDisplayError(true);
		}
	}

	/**
	 * A linear search by simple class name. An unknown or missing name records an error under the
	 * taskType parameter and then calls checkErrors.
	 */
	private int taskType(String name) throws WebDisplayErrorException {
		for (int i = 0; i < taskTypes.length; i++) {
			if (taskTypes[i].getSimpleName().equals(name)) {
				return i;
			}
		}
		errors.addError(TASK_TYPE_PARAM_NAME, "Not a task type: " + name);
		checkErrors();
		return -1;
	}

	/**
	 * The case numbers follow the order of taskTypes, and index 5, ShrinkTask, falls to default.
	 * Each form gets the simple class name, the user, the host, this page and the request.
	 */
	private TaskUtil newForm(int type) {
		String name = taskTypes[type].getSimpleName();
		switch (type) {
		case 0:
			return new BackupTaskUtil(name, user, host, this, request);
		case 1:
			return new RestoreTaskUtil(name, user, host, this, request);
		case 2:
			return new RestoreDBTaskUtil(name, user, host, this, request);
		case 3:
			return new ArchiveFilesTaskUtil(name, user, host, this, request);
		case 4:
			return new SendEmailReportTaskUtil(name, user, host, this, request);
		default:
			return new ShrinkTaskUtil(name, user, host, this, request);
		}
	}

	/**
	 * The order matters. First the possibility check runs, then validation, where true marks a new
	 * task because no scheduled task is loaded. Errors are checked before getTask builds the task
	 * and again after it, so nothing is saved or run while an error is recorded.
	 */
	private void submit(TaskUtil form) throws WebException, WebDisplayErrorException, OMException {
		form.validateTaskIsPossible();
		form.validateTask(scheduledTask == null);
		checkErrors();
		Task task = form.getTask();
		checkErrors();
		// If the form must save, or the save flag is posted, the task is stored on a schedule and
		// nothing is started.
		if (form.isMustSaveTask() || parameters.getBoolean(SAVE_PARAM_NAME)) {
			save(task);
			return;
		}
		// the scheduler sets the passphrase that it is given on a disk safe's task
		String passphrase = task instanceof TaskForSet ? ((TaskForSet) task).getPassphrase() : null;
		long taskRunId;
		try {
			taskRunId = CrontabClientFactory.getCrontabClient().newTask(host, task, scheduledTask, user.getUsername(),
					passphrase);
		} catch (CronException e) {
			throw new WebException("Could not run the task: " + messageOf(e), e);
		}
		// A negative id is treated as no run started and is reported as an error.
		if (taskRunId < 0) {
			throw new WebException("The task could not be started");
		}
		context.put(TASK_RUN_ID, Long.valueOf(taskRunId));
	}

	private void save(Task task) throws WebDisplayErrorException, OMException {
		// weekDay defaults to 1 when it is not posted and must be from 1 to 7; for example, 0
		// records "Not a day of the week: 0".
		int weekDay = parameters.getInt(WEEK_DAY_PARAM_NAME, 1);
		if (weekDay < 1 || weekDay > 7) {
			errors.addError(WEEK_DAY_PARAM_NAME, "Not a day of the week: " + weekDay);
			checkErrors();
		}
		// A new scheduled task takes the task's name, the host, a weekly recurrence on that day
		// and true, and records its creator. An existing one keeps its name and creator and gets
		// the new task and recurrence.
		if (scheduledTask == null) {
			scheduledTask = new ScheduledTask(task.getTaskName(), host, task,
					ScheduledTask.createDefaultWeeklyRecurrence(weekDay), true);
			scheduledTask.setCreatedBy(user.getUsername());
		} else {
			scheduledTask.setTask(task);
			scheduledTask.setRecurrence(ScheduledTask.createDefaultWeeklyRecurrence(weekDay));
		}
		// Both paths record the editor before saving.
		scheduledTask.setLastEditedBy(user.getUsername());
		scheduledTask.save();
	}
}
