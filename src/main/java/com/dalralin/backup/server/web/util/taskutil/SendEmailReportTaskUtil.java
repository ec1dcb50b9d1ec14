/*
 * Backs the web form for a task that e-mails reports. validateTask reads each request parameter
 * into a field and records an error for missing or out-of-range input. getTask copies those fields
 * onto a SendEmailReportTask, creating one on first use, and putTaskOptionsForTask does the
 * reverse, writing a stored task's settings back into the form parameters. initTemplateForTask
 * fills three select boxes, and putDefaultTaskOptions seeds the task-type and run-state parameters
 * for a new form. Parameter names, error texts and the template name all come from lookupStrings,
 * and a selection covering every allowed value is stored as null.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.support.BackupObjectHolder;
import com.dalralin.backup.server.web.taskrun.TaskRunHistoryScreen;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class SendEmailReportTaskUtil extends TaskUtil
{
  /**
   * Filled once by the static initializer and indexed by position; the same entry names a request
   * parameter and the field its error is filed under.
   */
  private static final String[] lookupStrings;
  /**
   * Only thresholds a user may pick; validateLogLevels rejects any other value, and
   * putTaskOptionsForTask recognises only these two.
   */
  protected static final int[] ALLOWED_THRESHOLDS = { 30000, 40000 };
  /**
   * Run states offered in the filter; isAllRunStates compares a selection against this array, and
   * this order is the order shown in the select box.
   */
  protected static final int[] ALLOWED_RUN_STATES = { 1, 0, 2, 4, -1 };
  protected SendEmailReportTask task;
  protected String fromEmailAddress;
  protected String[] emailAddresses;
  protected boolean sendEmailEvenIfNoNotifications;
  protected String smtpHost;
  protected int smtpPort;
  protected boolean isHtmlEmail;
  /**
   * Null means every allowed run state was selected.
   */
  protected int[] runStates;
  /**
   * Null means every allowed task name was selected.
   */
  protected String[] taskTypes;
  /**
   * Set only when log filtering is enabled with an allowed threshold; otherwise it keeps its
   * previous value.
   */
  protected int[] logLevels;
  protected boolean smtpAuthRequired;
  protected String smtpUsername;
  protected String smtpPassword;

  // The string table is stored XOR-encoded and decoded once here
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++)
      {
        int key;
        // The key cycles with period five, so positions 0, 5, 10 and so on share one key, and
        // applying the same XOR twice restores a character.
        switch (pos % 5)
        {
        case 0:
          key = 26;
          break;
        case 1:
          key = 91;
          break;
        case 2:
          key = 84;
          break;
        case 3:
          key = 25;
          break;
        default:
          key = 45;
          break;
        }
        chars[pos] = (char)(chars[pos] ^ key);
      }
      // Interning lets equal entries share one String instance.
      decoded[index] = new String(chars).intern();
    }
    lookupStrings = decoded;
  }

  public SendEmailReportTaskUtil(String name, User user, Host host, BackupObjectHolder holder, WebRequest request)
  {
    super(name, user, host, holder, request);
  }

  @Override
  protected int[] getRequiredPermissions()
  {
    return SendEmailReportTask.REQUIRED_PERMISSIONS;
  }

  @Override
  public void validateTask(boolean flag)
    throws WebException, WebDisplayErrorException
  {
    // Each step reads its own parameter and adds any problem to this.errors rather than throwing,
    // so every error is collected in one pass; the flag argument is not used.
    validateFromEmailAddress();
    validateEmailAddressList();
    validateIsHtmlEmail();
    validateSendEmailEvenIfNoNotifications();
    validateSmtpHost();
    validateSmtpPort();
    validateSmtpAuth();
    validateRunStates();
    validateTaskTypes();
    validateLogLevels();
  }

  protected void validateFromEmailAddress()
  {
    // A missing or whitespace-only value records an error but is still stored in the field.
    this.fromEmailAddress = this.params.getString(lookupStrings[7], null);

    if ((this.fromEmailAddress == null) || (this.fromEmailAddress.trim().isEmpty()))
      this.errors.addError(lookupStrings[7], lookupStrings[19]);
  }

  protected void validateEmailAddressList()
  {
    String addressList = this.params.getString(lookupStrings[8], null);
    // A missing list records an error, after which the method returns when controlFlag is false,
    // leaving emailAddresses unchanged.
    if (addressList == null)
    {
      this.errors.addError(lookupStrings[8], lookupStrings[16]);
      if (!controlFlag) return;
    }
    this.emailAddresses = addressList.split("");
  }

  protected void validateSendEmailEvenIfNoNotifications() {
    this.sendEmailEvenIfNoNotifications = this.params.getBoolean(lookupStrings[12]);
  }

  protected void validateIsHtmlEmail() {
    this.isHtmlEmail = this.params.getBoolean(lookupStrings[2]);
  }

  protected void validateSmtpHost() {
    this.smtpHost = this.params.getString(lookupStrings[6], null);

    if ((this.smtpHost == null) || (this.smtpHost.trim().isEmpty()))
      this.errors.addError(lookupStrings[6], lookupStrings[22]);
  }

  protected void validateSmtpPort()
  {
    // -1 marks an absent parameter and becomes 25, the standard SMTP port, returning without the
    // range check when controlFlag is false; any given value must lie in 1..65535, so 0 or 70000
    // adds an error.
    this.smtpPort = this.params.getInt(lookupStrings[3], -1);
    if (this.smtpPort == -1)
    {
      this.smtpPort = 25;
      if (!controlFlag) return;
    }
    if ((this.smtpPort < 1) || (this.smtpPort > 65535))
      this.errors.addError(lookupStrings[3], lookupStrings[21]);
  }

  protected void validateSmtpAuth()
  {
    // When auth is required, each missing or empty credential adds its own error, and the early
    // return happens only when a password is present, keeping both values.
    this.smtpAuthRequired = this.params.getBoolean(lookupStrings[9]);
    if (this.smtpAuthRequired)
    {
      this.smtpUsername = this.params.getString(lookupStrings[1], null);
      if ((this.smtpUsername == null) || (this.smtpUsername.isEmpty())) {
        this.errors.addError(lookupStrings[1], lookupStrings[17]);
      }
      this.smtpPassword = this.params.getString(lookupStrings[11], null);
      if ((this.smtpPassword != null) && (!this.smtpPassword.isEmpty())) {
        return;
      }
      this.errors.addError(lookupStrings[11], lookupStrings[18]);
      if (!controlFlag) return;
    }
    // Without auth, both credentials are cleared, so getTask does not pass earlier values to the
    // task.
    this.smtpUsername = null;
    this.smtpPassword = null;
  }

  protected void validateTaskTypes()
  {
    // An absent selection is an error; a selection containing every allowed name collapses to
    // null, which putTaskOptionsForTask expands back to the full list.
    this.taskTypes = this.params.getStrings(lookupStrings[5], null);
    if (this.taskTypes == null)
    {
      this.errors.addError(lookupStrings[5], lookupStrings[24]);
      if (!controlFlag) return;
    }
    if (isAllTaskTypes(this.taskTypes))
      this.taskTypes = null;
  }

  /**
   * Walks the allowed names and stops at the first one missing from types; null input yields
   * false, and extra entries in types are ignored. For allowed {A, B}, types {B, A, C} gives true
   * and {A} gives false. The loop repeats only while controlFlag is false.
   */
  protected boolean isAllTaskTypes(String[] types)
  {
    boolean flag = controlFlag;
    boolean allPresent = false;
    String[] allowedTaskNames = getAllowedTaskNames();
    if (types != null)
    {
      allPresent = true;
      int i = 0;
      do {
        if ((i >= allowedTaskNames.length) || (!allPresent))
          break;
        allPresent = ArrayUtils.contains(types, allowedTaskNames[i]);

        i++;
      }
      while (!flag);
    }
    return allPresent;
  }

  protected void validateRunStates()
  {
    // Absent or empty selections are errors; a selection of every allowed state becomes null.
    this.runStates = this.params.getInts(lookupStrings[10]);
    if ((this.runStates == null) || (this.runStates.length == 0))
    {
      this.errors.addError(lookupStrings[10], lookupStrings[23]);
      if (!controlFlag) return;
    }
    if (isAllRunStates(this.runStates))
      this.runStates = null;
  }

  /**
   * Same check as isAllTaskTypes against ALLOWED_RUN_STATES: {-1, 4, 2, 0, 1} in any order gives
   * true, {1, 0} gives false.
   */
  protected boolean isAllRunStates(int[] states)
  {
    boolean flag = controlFlag;
    boolean allPresent = false;
    if (states != null)
    {
      allPresent = true;
      int i = 0;
      do {
        if ((i >= ALLOWED_RUN_STATES.length) || (!allPresent))
          break;
        allPresent = ArrayUtils.contains(states, ALLOWED_RUN_STATES[i]);

        i++;
      }
      while (!flag);
    }
    return allPresent;
  }

  protected void validateLogLevels()
  {
    // Filtering applies only when this checkbox parameter is set; the chosen level must then be in
    // ALLOWED_THRESHOLDS, so the absent default -1 adds an error. A valid level is expanded by
    // TaskLogMsg.getThresholdForLevel into the array stored on the task.
    if (this.params.getBoolean(lookupStrings[0]))
    {
      int level = this.params.getInt(lookupStrings[4], -1);
      if (ArrayUtils.contains(ALLOWED_THRESHOLDS, level)) {
        this.logLevels = TaskLogMsg.getThresholdForLevel(level);
        if (!controlFlag) return;
      }
      this.errors.addError(lookupStrings[4], lookupStrings[20]);
    }
  }

  public SendEmailReportTask newTask()
  {
    return new SendEmailReportTask();
  }

  @Override
  public Task getTask() throws WebException, WebDisplayErrorException
  {
    // The task is reused if setTask supplied one, then every validated field overwrites its
    // settings, so validateTask must run before this.
    if (this.task == null)
      this.task = newTask();
    this.task.setFromEmailAddress(this.fromEmailAddress);
    this.task.setEmailAddresses(this.emailAddresses);
    this.task.setSendEmailEvenIfNoNotifications(this.sendEmailEvenIfNoNotifications);
    this.task.setHtmlEmail(this.isHtmlEmail);
    this.task.setSmtpHost(this.smtpHost);
    this.task.setSmtpPort(this.smtpPort);
    this.task.setSmtpAuthRequired(this.smtpAuthRequired);
    this.task.setSmtpUsername(this.smtpUsername);
    this.task.setSmtpPassword(this.smtpPassword);
    this.task.setRunStates(this.runStates);
    this.task.setTaskTypes(this.taskTypes);
    this.task.setLogLevels(this.logLevels);
    return this.task;
  }

  @Override
  public void setTask(Task task)
  {
    // Any other Task subtype fails the cast with ClassCastException.
    this.task = ((SendEmailReportTask)task);
  }

  @Override
  public void putTaskOptionsForTask(Task task)
    throws WebException
  {
    boolean flag = controlFlag;

    // Reverses getTask: each setting is written back under the parameter name its validate method
    // reads.
    SendEmailReportTask reportTask = (SendEmailReportTask)task;
    this.params.setString(lookupStrings[7], reportTask.getFromEmailAddress());
    StringBuffer buffer = new StringBuffer();
    // The address array must be non-null, since its length is read directly.
    String[] addresses = reportTask.getEmailAddresses();
    int count = addresses.length;

    int index = 0;
    do {
      if (index >= count)
        break;
      String address = addresses[index];
      buffer.append(address).append("");

      index++;
    }
    while (!flag);
    this.params.setString(lookupStrings[8], buffer.toString());
    this.params.setString(lookupStrings[12], "" + reportTask.isSendEmailEvenIfNoNotifications());
    this.params.setString(lookupStrings[2], "" + reportTask.isHtmlEmail());
    this.params.setString(lookupStrings[6], reportTask.getSmtpHost());
    this.params.setInt(lookupStrings[3], reportTask.getSmtpPort());
    this.params.setString(lookupStrings[9], Boolean.toString(reportTask.isSmtpAuthRequired()));
    this.params.setString(lookupStrings[1], reportTask.getSmtpUsername());
    this.params.setString(lookupStrings[11], reportTask.getSmtpPassword());
    // A null or empty filter on the task means all types, so the form shows every allowed name
    // selected.
    if ((reportTask.getTaskTypes() != null) && (reportTask.getTaskTypes().length > 0))
    {
      this.params.setStrings(lookupStrings[5], reportTask.getTaskTypes());
      if (flag) {
        this.params.setStrings(lookupStrings[5], getAllowedTaskNames());
      }
    }
    else
    {
      this.params.setStrings(lookupStrings[5], getAllowedTaskNames());
    }
    // Likewise, no stored run states means every allowed state is preselected.
    if ((reportTask.getRunStates() != null) && (reportTask.getRunStates().length > 0))
    {
      this.params.setInts(lookupStrings[10], reportTask.getRunStates());
      if (flag) {
        this.params.setInts(lookupStrings[10], ALLOWED_RUN_STATES);
      }
    }
    else
    {
      this.params.setInts(lookupStrings[10], ALLOWED_RUN_STATES);
    }
    putLevels:
    if (reportTask.getLogLevels() != null)
    {
      // When flag is false, 30000 takes priority and the 40000 check is skipped; a task holding
      // neither leaves the level parameters untouched.
      if (ArrayUtils.contains(reportTask.getLogLevels(), 30000))
      {
        this.params.setString(lookupStrings[0], lookupStrings[13]);
        this.params.setInt(lookupStrings[4], 30000);
        if (!flag) break putLevels;
      }
      if (ArrayUtils.contains(reportTask.getLogLevels(), 40000))
      {
        this.params.setString(lookupStrings[0], lookupStrings[13]);
        this.params.setInt(lookupStrings[4], 40000);
      }
    }
    if (ScreenCounter.count != 0)
      controlFlag = !flag;
  }

  @Override
  public void initTemplateForTask()
    throws WebException
  {
    // Each select box is stored in the template params under its own name for the option template
    // to render.
    putTaskTypeFilterSelectBox();
    putTaskRunStatesFilterSelectBox();
    putLogLevelSelectBox();
  }

  protected String[] getAllowedTaskNames()
  {
    return TaskRunHistoryScreen.allTaskTypes;
  }

  protected void putTaskTypeFilterSelectBox()
  {
    boolean flag = controlFlag;

    SelectBox selectBox = new SelectBox(lookupStrings[5]);
    String[] allowedTaskNames = getAllowedTaskNames();
    // Sorting happens in place on the returned array, which by default is
    // TaskRunHistoryScreen.allTaskTypes itself.
    Arrays.sort(allowedTaskNames);

    int index = 0;
    do {
      if (index >= allowedTaskNames.length)
        break;
      String taskName = allowedTaskNames[index];
      selectBox.add(new SelectOption(taskName, taskName));

      index++;
    }
    while (!flag);
    this.data.getTemplateParams().put(selectBox.getName(), selectBox);
  }

  protected void putTaskRunStatesFilterSelectBox()
  {
    boolean flag = controlFlag;

    SelectBox selectBox = new SelectBox(lookupStrings[10]);

    int[] states = ALLOWED_RUN_STATES; int count = states.length;

    int index = 0;
    do {
      int state;
      if (index >= count)
        break;
      state = states[index];
      // The option value is the numeric state; the label is TaskRun's name for it with the first
      // letter capitalised.
      selectBox.add(new SelectOption(state, StringUtils.capitalize(TaskRun.runStateToString(state))));

      index++;
    }
    while (!flag);
    this.data.getTemplateParams().put(selectBox.getName(), selectBox);
  }

  protected void putLogLevelSelectBox()
  {
    boolean flag = controlFlag;

    SelectBox selectBox = new SelectBox(lookupStrings[4]);

    int[] thresholds = ALLOWED_THRESHOLDS; int count = thresholds.length;

    int index = 0;
    do {
      int threshold;
      if (index >= count)
        break;
      threshold = thresholds[index];
      // Labels come from log4j Level.toLevel for each threshold value.
      selectBox.add(new SelectOption(threshold, Level.toLevel(threshold).toString()));

      index++;
    }
    while (!flag);
    this.data.getTemplateParams().put(selectBox.getName(), selectBox);
  }

  @Override
  public void validateTaskIsPossible()
    throws WebException
  {
  }

  @Override
  public void putDefaultTaskOptions()
    throws WebException
  {
    // A new form starts with one task-type entry and the single run state -1 preselected.
    this.params.setStrings(lookupStrings[5], new String[] { lookupStrings[15] });
    this.params.setInts(lookupStrings[10], new int[] { -1 });
  }

  @Override
  public boolean isMustSaveTask() {
    return true;
  }

  @Override
  public String getTaskOptionTemplateName()
  {
    return lookupStrings[14];
  }
}
