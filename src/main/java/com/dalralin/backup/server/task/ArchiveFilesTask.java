/*
 * Runs a task that writes files from a backup set's recovery point into an archive sent to a
 * destination. executeTask takes the host from the run, may swap in the host's active set, and
 * builds a PartitionBackupWorker from the configured path lists. It then picks the date handed to
 * the destination, opens the destination stream and then the archive stream on top of it, and lets
 * the worker write into the archive. Both wrappers are created by reflection, with their fields
 * filled from the option maps. The transient fields hold per-run state that is not serialized with
 * the task.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.archive.DestinationOutputStreamWrapper;
import com.dalralin.backup.server.archive.DestinationType;
import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.PartitionBackupWorker;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ArchiveFilesTask extends Task implements Serializable,TaskForSet {
	public static final int []REQUIRED_PERMISSIONS={4,2};
	private static final long serialVersionUID = 1L;
	private static Logger logger=Logger.getLogger(RestoreFilesTask.class.getName());
	@Override public String getClassName(){return ArchiveFilesTask.class.getName();}
	@Override public int[] getRequiredPermissions(){return REQUIRED_PERMISSIONS;}
	@Override public String getTaskDescription(){return DESCRIPTION;}
	@Override public String getTaskName(){return NAME;}
	@Override public int getTaskType(){return TYPE;}
	@Override public boolean needsTaskLock(){return true;}
	@Override public String toString(){return NAME;}
	/**
	 * Always -1 here, whatever diskSafe holds.
	 */
	@Override public long getSetID(){return -1;}
	@Override public boolean supportsRecurrenceWhenEncrypted(){return false;}
	public static final String NAME;
	public static final String DESCRIPTION;
	static{
		DESCRIPTION=decode("");
		NAME=decode("");
	}
	public static final int TYPE=5;
	protected Host host=null;
	protected Set diskSafe=null;
	protected Incremental incremental=null;
	
	/**
	 * Both flags are unboxed during executeTask, so a task left with null here fails with a
	 * NullPointerException.
	 */
	protected Boolean useLatestRecoveryPoint=null;
	protected Boolean useRecoveryPointDate=null;
	
	protected FileArchiveType archiveType=null;
	protected DestinationType destinationType=null;
	protected Boolean encrypted=false;
	protected String passphrase=null;
	protected List archiveFullDirs=null;
	protected List archiveSomeDirs=null;
	protected List archiveFiles=null;
	protected Map archiveOptions=null;
	protected Map destinationOptions=null;
	
	protected transient FileArchiveOutputStreamWrapper archOS=null;
	protected transient OutputStream destOS=null;
	protected transient String fullFilePath=null;
	protected transient List archiveFullCleanedPaths=new ArrayList();
	protected transient Date filenameDate=null;
	protected transient String realPassphrase=null;
	
	public FileArchiveType getArchiveType() { return archiveType; }
	public void setArchiveType(FileArchiveType archiveType) { this.archiveType = archiveType; }
	public DestinationType getDestinationType() { return destinationType; }
	public void setDestinationType(DestinationType destinationType) { this.destinationType = destinationType; }
	public Boolean getEncrypted() { return encrypted; }
	public void setEncrypted(Boolean encrypted) { this.encrypted = encrypted; }
	/**
	 * The passphrase accessors read and write realPassphrase, which is transient and so is not
	 * kept when the task is serialized.
	 */
	@Override public String getPassphrase() { return realPassphrase; }
	@Override public void setPassphrase(String passphrase) { this.realPassphrase = passphrase; }

	public List getArchiveFullDirs() {
		return archiveFullDirs;
	}

	public void setArchiveFullDirs(List archiveFullDirs) {
		this.archiveFullDirs = archiveFullDirs;
	}

	public List getArchiveSomeDirs() {
		return archiveSomeDirs;
	}

	public void setArchiveSomeDirs(List archiveSomeDirs) {
		this.archiveSomeDirs = archiveSomeDirs;
	}

	public List getArchiveFiles() {
		return archiveFiles;
	}

	public void setArchiveFiles(List archiveFiles) {
		this.archiveFiles = archiveFiles;
	}

	public Map getArchiveOptions() {
		return archiveOptions;
	}

	public void setArchiveOptions(Map archiveOptions) {
		this.archiveOptions = archiveOptions;
	}

	public Map getDestinationOptions() {
		return destinationOptions;
	}

	public void setDestinationOptions(Map destinationOptions) {
		this.destinationOptions = destinationOptions;
	}
	public Boolean getUseLatestRecoveryPoint() {
		return useLatestRecoveryPoint;
	}

	public void setUseLatestRecoveryPoint(Boolean useLatestRecoveryPoint) {
		this.useLatestRecoveryPoint = useLatestRecoveryPoint;
	}

	public Incremental getRecoveryPoint() {
		return incremental;
	}

	public void setRecoveryPoint(Incremental incremental) {
		this.incremental = incremental;
	}

	public Set getDiskSafe() {
		return diskSafe;
	}

	public void setDiskSafe(Set diskSafe) {
		this.diskSafe = diskSafe;
	}

	public Boolean getUseRecoveryPointDate() {
		return useRecoveryPointDate;
	}

	public void setUseRecoveryPointDate(Boolean useRecoveryPointDate) {
		this.useRecoveryPointDate = useRecoveryPointDate;
	}
	@Override
	protected TaskRun cleanupTask() throws ServerException,InterruptedException {
		return null;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		// Set the machine and backup set
		setHost();
		setDiskSafe();
		// The debug strings are only built when debug logging is on.
		if(logger.isDebugEnabled()){logger.debug(messages[6]+host.getHostID());logger.debug(messages[5]+diskSafe.getSetID());logger.debug(messages[7]+this.archiveType);logger.debug(messages[4]+this.destinationType);logger.debug(messages[3]+this.encrypted);}
		
		PartitionBackupWorker worker=null;
		try{
			worker=new PartitionBackupWorker(this.signal,this.run,host,this.diskSafe,this.incremental);
			worker.setBasePath(this.realPassphrase);
			worker.setLastFinishedMode(this.useLatestRecoveryPoint);
			worker.setPathLists(archiveFullDirs, archiveSomeDirs, archiveFiles);
			// When the flag is true, the worker's latest-created time is used; when it is false,
			// the current time is used.
			filenameDate=useRecoveryPointDate?worker.getLatestCreated():Calendar.getInstance().getTime();
			// The destination must be opened first, because openArchiveOutputStream wraps destOS.
			openDestinationOutputStream();
			openArchiveOutputStream();
			// The worker gets the archive writer only after it is open, so everything it writes
			// goes through the archive into the destination.
			worker.setArchiveWriter(archOS);
			worker.doWork();
		}catch(ServerException e){
			// Only ServerException is rewrapped with a message prefix; RuntimeExceptions from the
			// reflective setup pass through unchanged, and the finally block runs in both cases.
			throw new ServerException(messages[0]+e.getLocalizedMessage());
		}finally{
			// The archive is closed before the destination, so anything it still holds can reach
			// destOS while destOS is open.
			if(this.archOS!=null){
				try {
					this.archOS.close();
				} catch (IOException e) {
					throw new ServerException(messages[2],e);
				}
			}
			if(this.destOS!=null){
				try {
					this.destOS.close();
				} catch (IOException e) {
					throw new ServerException(messages[2],e);
				}
			}
		}
		// Reached only when the worker and both closes finished without throwing.
		setStateFinishedOK();
		logger.info(new TaskLog4JMsg(run.getTaskRunID(),messages[1]));
		return run;
	}

	protected void openDestinationOutputStream() throws ServerException{
		// The destination type names the wrapper class, which needs a public no-argument
		// constructor.
		Class outputClass=this.destinationType.getOutputStreamClass();
		try{
			DestinationOutputStreamWrapper destStream=(DestinationOutputStreamWrapper)(outputClass.getConstructor().newInstance());
			// Each key must name a field declared directly on the output class, because
			// getDeclaredField does not search superclasses. The value is assigned as is, so its
			// type must fit the field or IllegalArgumentException is thrown. A null map fails
			// here.
			java.util.Set options=destinationOptions.keySet();
			for(Iterator optionsIt=options.iterator();optionsIt.hasNext();){
				String currentOption=(String)optionsIt.next();
				Field field=outputClass.getDeclaredField(currentOption); 
				field.setAccessible(true);
				field.set(destStream,destinationOptions.get(currentOption));
			}
			// The date is set before open() so the wrapper already has it when it opens.
			destStream.setSourceDate(this.filenameDate);
			this.destOS=destStream.open();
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
	
	protected void openArchiveOutputStream() throws ServerException{

		Class archiveClass=this.archiveType.getOutputStreamClass();
		try{
			// Created the same way as the destination wrapper: a no-argument constructor, then the
			// archiveOptions keys as declared field names.
			this.archOS=(FileArchiveOutputStreamWrapper)archiveClass.cast(archiveClass.getConstructor().newInstance());
	
			java.util.Set options=archiveOptions.keySet();
			for(Iterator optionsIt=options.iterator();optionsIt.hasNext();){
				String currentOption=(String)optionsIt.next();
				Field field=archiveClass.getDeclaredField(currentOption); 
				field.setAccessible(true);
				field.set(archOS,archiveOptions.get(currentOption));
			}
			
			// The archive writes into destOS, which must already be open or it will be null.
			this.archOS.open(destOS);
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
	
	
	public void setHost(Host host) {
		this.host = host;
	}

	protected void setHost() throws ServerException {
		// The run's host replaces any host given through setHost(Host).
		this.host = run.getHost();
		logger.info(new TaskLog4JMsg(run.getTaskRunID(),messages[8] + host.getHostName() + messages[9]));
	}
	
	protected void setDiskSafe() throws ServerException {
		// Only in latest-recovery-point mode is the configured set replaced by the host's active
		// set; otherwise diskSafe stays as set through setDiskSafe(Set). A null flag throws a
		// NullPointerException when it is unboxed.
		if(this.useLatestRecoveryPoint.booleanValue() == true){
			// A host without an active set stops the task before any stream is opened.
			if(!host.hasActiveSet())
				throw new ServerException(messages[10]);
			this.diskSafe = host.getActiveSet();
		}
	}
	// removes the XOR mask the values are stored with
	private static String decode(String encoded) {
		char []array=encoded.toCharArray();
		for(int i=0 ; i<array.length ; ++i) {
			int val=array[i];
			// Keys cycle by position modulo 5, e.g. position 4 takes 81 and position 5 starts
			// again at 72.
			switch(i%5){
				case 0:array[i]=(char)(val^72);break;
				case 1:array[i]=(char)(val^76);break;
				case 2:array[i]=(char)(val^122);break;
				case 3:array[i]=(char)(val^101);break;
				default:array[i]=(char)(val^81);break;
			}
		}

		return new String(array).intern();
	}
	/**
	 * Eleven entries, read by index 0 to 10 in executeTask, setHost and setDiskSafe, so reordering
	 * them changes which text each place shows.
	 */
	static private final String []messages;
	static {
		messages =	new String[]{
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode("")
		};
	}
}
