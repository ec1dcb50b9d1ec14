/*
 * Runs a server job on its own thread and records the outcome in a TaskRun. A caller binds a
 * TaskRun with setTaskRun, may switch on cleanup mode, then starts the thread. run() marks the run
 * started, calls the subclass's executeTask, and calls cleanupTask after an error or a set
 * TaskSignal. A DirtyException that names a disk safe makes TaskScheduler schedule a
 * RepairDiskSafeTask, and the failed step is retried once. Every exit releases the run ID from the
 * scheduler and, when a run is bound and the signal is not a kill, stamps the run finished at
 * progress 100.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.ServerSettings;
import com.dalralin.backup.server.cron.TaskScheduler;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.partition.DiskSafeIdentity;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ExceptionMessages;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;
import org.apache.log4j.Logger;

public abstract class Task extends Thread implements Serializable, Cloneable
{

	private static Logger logger = Logger.getLogger(Task.class.getName());

	private static final long serialVersionUID = 1L;
	
	/**
	 * Type codes that subclasses return from getTaskType.
	 */
	public static final int TYPE_INVALID = -1;
	public static final int TYPE_FAST_TASK = 0;
	public static final int TYPE_BACKUP_TASK = 1;
	public static final int TYPE_RESTORE_TASK = 2;
	public static final int TYPE_MAKE_FILE_LIST_TASK = 3;
	public static final int TYPE_SEED_BACKUP_TASK = 4;
	public static final int TYPE_RESTORE_FILES_TASK = 5;
	
	/**
	 * These are static, so a subclass hides them rather than overriding them; run() uses the
	 * instance methods such as getTaskName instead.
	 */
	public static final String NAME = decode("");
	public static final String DESCRIPTION = decode("");
	public static final int TYPE = TYPE_FAST_TASK;
	
	/**
	 * Transient fields are skipped by serialization, so a clone gets Java defaults: run null,
	 * taskRunID 0 rather than -1, runCleanup false, signal null.
	 */
	protected transient TaskRun run;
	protected transient long taskRunID;


	protected transient boolean runCleanup;
	protected transient TaskSignal signal;
	
	/**
	 * Not transient, so clone() copies it.
	 */
	private boolean isSeconaryTask;

	// Encoded string literals, decoded once when the class is loaded
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Reverses the XOR encoding of a string literal.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 112;
					break;
				case 1:
					mask = 91;
					break;
				case 2:
					mask = 30;
					break;
				case 3:
					mask = 78;
					break;
				default:
					mask = 70;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public Task()
	{
		init();
	}
	/**
	 * A taskRunID of -1 means no run is bound, and run() refuses to work in that state.
	 */
	public void init()
	{
		run = null;
		taskRunID = -1;
		runCleanup = false;
	}

	/**
	 * Failures are only logged, so a failed progress write never aborts the task. A run must be
	 * bound.
	 */
	protected void updateProgress(int progress)
	{
		try
		{
			run.updateProgress(progress);
		}
		catch (OMException e)
		{
			logger.error(strings[1], e);
		}
		catch (OMNotFoundException e) 
		{
			logger.error(strings[1], e);
		}
	}

	protected void saveTaskRun()
	{
		try
		{
			run.save();
		}
		catch (OMException e)
		{
			logger.error(strings[19], e);
		}
	}

	protected void setStateQueued()
	{
		run.setRunState( 2 );
		run.setStatusMessage( strings[24] );
		run.setTimeEnded(null);
		saveTaskRun();
	}
	/**
	 * Unlike the queued and started states, this keeps any end time already set.
	 */
	protected void setStateError()
	{
		run.setRunState( -1 );
		run.setStatusMessage( strings[8] );
		saveTaskRun();
	}

	protected void setStateStarted()
	{
		run.setRunState( 0 );
		run.setStatusMessage( strings[23] );
		run.setTimeEnded(null);
		saveTaskRun();
	}

	protected void setStateFinishedOK()
	{
		run.setRunState( 1 );
		run.setStatusMessage(strings[25]);
		saveTaskRun();
	}

	/**
	 * This is kept apart from the state setters so that failed runs also get an end time and
	 * progress 100.
	 */
	protected void setProgressFinished()
	{
		run.setTimeEnded();
		run.setProgress(100);
		saveTaskRun();
	}

	public void setTaskRun(TaskRun run)
	{
		// Rebinding is allowed only when no run is bound, the bound ID is -1, or the IDs match,
		// and this is checked only when assertions are on. A null argument fails with
		// NullPointerException.
		assert this.run == null || this.run.getTaskRunID() == -1 || this.run.getTaskRunID() == run.getTaskRunID()  : this.run.getTaskRunID() + strings[2] + run.getTaskRunID();
		this.run = run;
		this.taskRunID = this.run.getTaskRunID();
	}


	/**
	 * When true, run() skips executeTask and only runs the cleanup.
	 */
	public void setRunCleanup(boolean runCleanup)
	{
		this.runCleanup = runCleanup;
	}

	public boolean isRunCleanup()
	{
		return runCleanup;
	}



	public void run()
	{
		setName( getTaskName() + "" + taskRunID);
		if(logger.isDebugEnabled())
		{
			logger.debug( strings[5] + taskRunID + strings[13]);
		}
		// This is called before the try blocks so that both finally blocks see a non-null signal.
		getSignal();

		try
		{
			// Returning here still passes through the outer finally, which releases taskRunID from
			// the scheduler but skips the finish stamp.
			if(this.run == null || this.taskRunID == -1){
				logger.fatal(strings[5] + taskRunID + strings[15]);
				return;
			}
			if(this.run.getHostID() != null)
			{
				try
				{
					Host host = this.run.getHost();
					logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[14] + this.run.getTaskName() +strings[9] + host.getHostName() +strings[16]+ host.getHostID() + ""));
				}catch(OMException e){
					// A host lookup failure marks the run as failed and ends it without cleanup.
					fatalError(e);
					return;
				}
			}
			if( runCleanup )
			{
				// In cleanup mode the run counts as failed when no signal is set or the quota was
				// exceeded.
				if( ! signal.isSignalSet() || signal.isQuotaExceeded()) {
					setStateError();
				}

				tryDoRunCleanup();

				return;

			}

			try
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug( strings[5] + taskRunID + strings[12] );
				}
				setStateStarted();


				if( logger.isDebugEnabled() )
				{
					logger.debug( strings[5] + taskRunID + strings[17] );
				}
				tryExecuteTask();

			}
			catch (GlobalTaskSignalInterruptedException e)
			{
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), TaskSignal.getGlobalTaskSignal().getMessage()));
				// The global signal's state is copied into this task's signal before the finally
				// block checks it.
				TaskSignal.getGlobalTaskSignal().copyTo(signal);
			}
			catch (UncheckedInterruptedException e)
			{
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), signal.getMessage()));
			}
			catch (InterruptedException e)
			{
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), signal.getMessage()));
			}
			catch(OutOfMemoryError e) {
				// The stack trace is logged only when full error logging is on.
				if(ServerSettings.isFullErrorLogging()) {
					logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), strings[10]), e);
				} else {
					logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), strings[10]));					
				}
				setStateError();
			} 
			catch (Throwable e)
			{				
				fatalError(e);
			}
			finally
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug( strings[5] + taskRunID + strings[11] + run.isError() );
				}
				// Cleanup follows an error or a set signal, but never a kill. A quota signal
				// forces the error state even if the task itself reported success. The signal is
				// reset before cleanup begins.
				if( ( run.isError() || signal.isSignalSet() ) && !signal.isKill() )
				{
					if( signal.isQuotaExceeded() )
					{
						setStateError();
					}
					signal.reset();
					tryDoRunCleanup();
				}
			}
		}
		finally
		{
			if( !signal.isKill() && run != null && taskRunID != -1 )
			{
				setProgressFinished();
			}
			deleteFromRunQueue( taskRunID );
		}
	}

	/**
	 * A DirtyException with a disk safe identity schedules a repair for that safe and then calls
	 * executeTask once more. A second DirtyException, or one without an identity, propagates to
	 * run(), whose Throwable handler calls fatalError.
	 */
	private void tryExecuteTask() throws ServerException, InterruptedException
	{
		try
		{
			executeTask();
		}
		catch(DirtyException e)
		{


			DiskSafeIdentity diskSafeID = e.getDiskSafeID();

			if(diskSafeID != null)
			{
				RepairDiskSafeTask repairDiskSafeTask = new RepairDiskSafeTask(diskSafeID.getSafeId(), diskSafeID.getSafeName());
				TaskScheduler.getInstance().createAndRunTask(run.getHost(), repairDiskSafeTask, this.run.getScheduledTask(), true, this.run.getRunBy());
				executeTask();
			}
			else
			{
				throw e;
			}
		}
	}

	/**
	 * Same repair-and-retry-once pattern as tryExecuteTask, but nothing propagates: a failed retry
	 * or repair scheduling is only logged as fatal.
	 */
	private void tryDoRunCleanup() 
	{
		try 
		{
			doRunCleanup();
		} 
		catch (DirtyException e) {
			try
			{
				DiskSafeIdentity diskSafeID = e.getDiskSafeID();

				if(diskSafeID != null)
				{
					RepairDiskSafeTask repairDiskSafeTask = new RepairDiskSafeTask(diskSafeID.getSafeId(), diskSafeID.getSafeName());
					TaskScheduler.getInstance().createAndRunTask(run.getHost(), repairDiskSafeTask, this.run.getScheduledTask(),true, this.run.getRunBy());
					doRunCleanup();
				}
				else
				{
					fatalError(e);
				}
			}
			catch(Exception e1)
			{
				logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), e1.getMessage()) );
			}
		}			
	}

	/**
	 * Only DirtyException escapes, so tryDoRunCleanup can retry. An interrupt during cleanup is
	 * logged at debug level and does not mark the run failed.
	 */
	private void doRunCleanup() throws DirtyException
	{
		try
		{

			cleanupTask();

		}
		catch(DirtyException e){
			throw e;
		}
		catch (InterruptedException e)
		{
			if( logger.isDebugEnabled() ) {
				logger.debug( strings[5] + taskRunID + strings[6] + taskRunID + strings[7] + signal + "", e);
			}
		} catch (Throwable e) {
			fatalError(e);
		}
	}

	/**
	 * Called from the outer finally in run(), so the ID is released on every exit, including -1
	 * when no run was bound.
	 */
	private void deleteFromRunQueue( long runID )
	{
		if(logger.isDebugEnabled())
		{
			logger.debug(strings[5] + runID + strings[27]);
		}
		TaskScheduler.getInstance().releaseTask(runID);
		if(logger.isDebugEnabled())
		{
			logger.debug(strings[5] + runID + strings[26]);
		}
	}

	public TaskRun getTaskRun()
	{
		return run;
	}

	public long getTaskRunID()
	{
		return taskRunID;
	}

	/**
	 * The synchronized lazy creation means a caller signalling the task before its thread starts
	 * and run() itself share one TaskSignal object.
	 */
	public synchronized TaskSignal getSignal()
	{
		if(signal == null)
		{
			signal = new TaskSignal();
		}
		return signal;
	}

	/**
	 * Can do any cleanup necessary if the server crashes in the middle of this task.
	 */
	public void doCriticalCleanup()
	{
		// Do nothing
	}

	/**
	 * This is the main executing method for a task to do work
	 */
	protected abstract TaskRun executeTask() throws ServerException, InterruptedException;

	/**
	 * This cleans up from Executing the task
	 */
	protected abstract TaskRun cleanupTask() throws ServerException, InterruptedException;

	public abstract String toString();
	public abstract String getTaskName();
	public abstract String getTaskDescription();
	public abstract String getClassName();
	public abstract int getTaskType();
	public abstract boolean needsTaskLock();

	/**
	 * The new run inherits this run's scheduled task, runner and cluster node ID. The debug
	 * message logs both task names and the new run ID.
	 */
	protected TaskRun runSecondaryTask(Host host, Task task) throws OMException, InterruptedException
	{
		TaskRun run = TaskScheduler.getInstance().createClusterTaskRun(host, task, this.run.getScheduledTask(), this.run.getRunBy(), this.run.getClusterNodeID());

		if( logger.isDebugEnabled() )
		{
			logger.debug( strings[5] + taskRunID + strings[21] + getTaskName() + strings[20] + task.getTaskName() + strings[22] + run.getTaskRunID() + "");
		}
		return run;
	}

	/**
	 * Logs at fatal level with a prefix, while taskError logs at error level. Both require a bound
	 * run and mark it failed.
	 */
	protected void fatalError(Throwable e) {
		logger.fatal(new TaskLog4JMsg(run.getTaskRunID(),strings[18] + getUsefulMessage(e)), e);
		setStateError();
	}

	protected void taskError(ServerException e) {
		logger.error(new TaskLog4JMsg(run.getTaskRunID(),getUsefulMessage(e)), e);
		setStateError();
	}

	/**
	 * Uses a default prefix ahead of the chain of exception messages.
	 */
	protected String getMessage(Throwable e) {
		return getMessage(e, strings[0]);
	}

	protected String getMessage(Throwable e, String prefix) {
		return prefix + ExceptionMessages.getMessageChain(e);		
	}

	protected String getUsefulMessage(Throwable e) {
		return ExceptionMessages.getUsefulMessage(e);
	}

	/**
	 * Deep copy by serialization, so subclass fields must be serializable. Transient fields come
	 * back at Java defaults unless init() is called on the copy.
	 */
	public Object clone() throws CloneNotSupportedException {
		return SerializationUtils.clone(this);
	}

	public abstract int[] getRequiredPermissions();



	public final boolean isSeconaryTask()
	{
		return isSeconaryTask;
	}
	public final void setSeconaryTask(boolean isSeconaryTask)
	{
		this.isSeconaryTask = isSeconaryTask;
	}
	/**
	 * Defaults that subclasses may override.
	 */
	public boolean isSystemTask() {
		return false;
	}
	public boolean isDeletableTask() {
		return true;
	}
	/**
	 * A subclass must override this to be exposed through the API; by default it throws with the
	 * task name in the message.
	 */
	public Map toMapForApi() {
		throw new UnsupportedOperationException(strings[3] + getTaskName() + strings[4]);
	}
	public boolean canRunForDisabledHost() {
		return false;
	}

}
