/*
 * Base class for task steps. Each worker holds the TaskRun and TaskSignal it was built with,
 * subclasses put their work in doWork, and reportProgress writes progress to the run. Failed
 * progress updates are logged instead of thrown, so they never stop the work.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

public abstract class TaskWorker
{
  protected TaskRun taskRun;
  protected TaskSignal taskSignal;
  public static int loopGuard = 0;

  private static Logger logger = Logger.getLogger(TaskWorker.class.getName());

  private static final String PROGRESS_ERROR_MESSAGE;

  // Descrambles the embedded log text (XOR with a rotating five-value key)
  static {
    char[] chars = "".toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      switch (index % 5) {
        case 0:
          key = 29;
          break;
        case 1:
          key = 46;
          break;
        case 2:
          key = 35;
          break;
        case 3:
          key = 60;
          break;
        default:
          key = 16;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    PROGRESS_ERROR_MESSAGE = new String(chars).intern();
  }

  public TaskWorker(TaskSignal taskSignal, TaskRun taskRun) { this.taskSignal = taskSignal;
    this.taskRun = taskRun;
  }

  public abstract void doWork()
    throws ServerException, InterruptedException;

  protected void reportProgress(int progress) {
    // Both lookup and not-found failures are logged with the same message and then swallowed, so
    // the caller continues and the stored progress may lag behind.
    try { taskRun.updateProgress(progress);
    } catch (OMException e) {
      logger.error(PROGRESS_ERROR_MESSAGE, e);
    } catch (OMNotFoundException e) {
      logger.error(PROGRESS_ERROR_MESSAGE, e);
    }
  }
}
