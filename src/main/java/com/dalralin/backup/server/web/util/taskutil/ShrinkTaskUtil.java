/*
 * Backs the web form for a shrink task, which needs only a set. validateTask checks the set
 * parameter and tries to load it, getTask builds a ShrinkTask from the loaded set's ID on first
 * call, and putTaskOptionsForTask writes a task's set ID back into the form. The task is not saved
 * by default and adds no template data or feasibility checks.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.ShrinkTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.support.BackupObjectHolder;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

public class ShrinkTaskUtil extends TaskUtil
{
  /**
   * Entry 0 names the set ID parameter; entry 1 is the option template name.
   */
  private static final String[] lookupStrings;
  private ShrinkTask task;

  // The string table is stored XOR-encoded and decoded once here
  static
  {
    String[] encoded = { "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++)
      {
        int key;
        switch (pos % 5)
        {
        case 0:
          key = 5;
          break;
        case 1:
          key = 24;
          break;
        case 2:
          key = 42;
          break;
        case 3:
          key = 109;
          break;
        default:
          key = 103;
          break;
        }
        chars[pos] = (char)(chars[pos] ^ key);
      }
      decoded[index] = new String(chars).intern();
    }
    lookupStrings = decoded;
  }

  public ShrinkTaskUtil(String name, User user, Host host, BackupObjectHolder holder, WebRequest request)
  {
    super(name, user, host, holder, request);
  }

  @Override
  protected int[] getRequiredPermissions()
  {
    return ShrinkTask.REQUIRED_PERMISSIONS;
  }

  @Override
  protected boolean isDefaultSave()
  {
    // Overridden to false, so this task is not saved unless something else requests it.
    return false;
  }

  @Override
  public void validateTask(boolean flag)
    throws WebException, WebDisplayErrorException
  {
    // A display error from loadSet is swallowed, so validation finishes and this.set may stay
    // unloaded.
    validateSet(false);
    try
    {
      loadSet();
    }
    catch (WebDisplayErrorException ignored)
    {
    }
  }

  @Override
  public Task getTask() throws WebException, WebDisplayErrorException {
    // Reads the set ID from the set loaded during validation; a task supplied through setTask is
    // returned unchanged.
    if (this.task == null) {
      this.task = new ShrinkTask(this.set.getSetID());
    }
    return this.task;
  }

  @Override
  public void setTask(Task task)
  {
    this.task = ((ShrinkTask)task);
  }

  @Override
  public void putTaskOptionsForTask(Task task)
    throws WebException
  {
    ShrinkTask shrinkTask = (ShrinkTask)task;

    // The set ID goes into the form as its decimal string.
    this.params.setString(lookupStrings[0], "" + shrinkTask.getSetID());
  }

  @Override
  public void initTemplateForTask()
    throws WebException
  {
  }

  @Override
  public void validateTaskIsPossible()
    throws WebException
  {
  }

  @Override
  public String getTaskOptionTemplateName()
  {
    return lookupStrings[1];
  }
}
