/*
 * Recovers the partition file layers for one backup set on the run's host and prunes partitions
 * whose last incremental for that set is not the last finished one. doWork loads the host and the
 * set, then handles either every enabled partition on the host or only the named one. The task
 * signal is checked for interruption between these steps. processPartition always releases the
 * file layer back to the factory after recovery, whether or not recovery throws. It then runs a
 * PartitionPruneWorker on the partition's device path when needed. Lookup failures become
 * ServerExceptions.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.prune.PartitionPruneWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SetPartitionWorker extends TaskWorker
{
	//~ Static fields/initializers -------------------------------------------------------------------------------------

	private static Logger logger = Logger.getLogger(SetPartitionWorker.class.getName());

	//~ Instance fields ------------------------------------------------------------------------------------------------

	protected long setId;
	/**
	 * A null name means every enabled partition on the host is processed.
	 */
	protected String partitionName;
	/**
	 * Set by doWork before any partition is handled; processPartition reads it without checking.
	 */
	protected Set set;
	protected Host host;

	//~ Constructors ---------------------------------------------------------------------------------------------------

	public SetPartitionWorker(TaskSignal taskSignal, TaskRun taskRun, long setId, String partitionName)
	{
		super(taskSignal, taskRun);
		this.setId = setId;
		this.partitionName = partitionName;
	}

	//~ Methods --------------------------------------------------------------------------------------------------------

	@Override
	public void doWork() throws ServerException, InterruptedException
	{
		try
		{
			// The host is fetched first because the set and partition lookups are all scoped to
			// it.
			host = taskRun.getHost();
			// get the set from the server
			try
			{
				set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, host);
			}
			catch(OMException ex)
			{
				// The cause is wrapped, logged against the task run id and rethrown, so the run
				// stops before any partition is touched.
				ServerException sex = new ServerException(strings[8], ex);

				logger.error(new TaskLog4JMsg(taskRun.getTaskRunID(), sex.getMessage()));
				throw sex;
			}
			catch(OMNotFoundException ex)
			{
				// The message includes the requested setId.
				ServerException sex = new ServerException(strings[6] + setId + strings[5], ex);

				logger.error(new TaskLog4JMsg(taskRun.getTaskRunID(), sex.getMessage()));
				throw sex;
			}

			taskSignal.checkInterrupt();

			if(partitionName == null)
			{
				processPartitions();
			}
			else
			{
				processPartitionById(partitionName);
			}

			// A run flagged with an error during processing gets an error log instead of the
			// completion message; no exception is thrown here.
			if(taskRun.isError())
			{
				logger.error(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[7]));

				return;
			}

			logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[3]));
		}
		catch(ServerException ex)
		{
			// Only ServerException is caught; it is noted at debug level and rethrown unchanged,
			// while InterruptedException passes straight through.
			if(logger.isDebugEnabled())
			{
				logger.debug(strings[4]);
			}

			throw ex;
		}
	}

	private void processPartitions() throws InterruptedException, ServerException
	{
		Records partitions = null;

		try
		{
			// Asking for offset 0 through Integer.MAX_VALUE fetches all enabled partitions in a
			// single call.
			partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHostEnabled(host,
					0, Integer.MAX_VALUE);
		}
		catch(OMException e)
		{
			throw new ServerException(strings[0], e);
		}
		catch(OMNotFoundException e)
		{
			// No partitions is not an error: it is logged and partitions stays null, so the loop
			// below is skipped.
			logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[1]));
		}

		taskSignal.checkInterrupt();

		if(null != partitions)
		{
			Iterator haystack = partitions.iterator();

			while(haystack.hasNext())
			{
				// Checking before each partition lets a long run stop between partitions.
				taskSignal.checkInterrupt();

				Partition partition = (Partition)haystack.next();

				processPartition(partition);
			}
		}
	}

	private void processPartitionById(String partitionId) throws InterruptedException, ServerException
	{
		Partition partition = null;

		try
		{
			// Unlike processPartitions, a missing partition here is an error; both failure kinds
			// produce the same message.
			partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionId, host);
		}
		catch(OMException e)
		{
			throw new ServerException(strings[0], e);
		}
		catch(OMNotFoundException e)
		{
			throw new ServerException(strings[0], e);
		}

		taskSignal.checkInterrupt();

		processPartition(partition);
	}

	protected void processPartition(Partition partition) throws ServerException, InterruptedException
	{
		PartitionFileLayer fl = FileLayerFactory.getInstance().getFileLayer(host, set, partition, false);

		try
		{
			// The layer is released in the finally block, so it goes back to the factory even if
			// recovery throws.
			fl.recover();
		}
		finally
		{
			FileLayerFactory.getInstance().releaseFileLayer(fl);
		}

		Incremental incremental = null;

		try
		{
			// A not-found result leaves incremental null, which skips pruning below.
			incremental = partition.getLastIncrementalForSet(set);
		}
		catch(OMNotFoundException e)
		{
			// no incremental for this set
		}

		// Example: an incremental exists and isLastFinishedIncremental() is false, so pruning
		// runs; when no incremental is found, nothing happens.
		if(null != incremental && !incremental.isLastFinishedIncremental())
		{
			logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[2]));

			Vector deviceList = new Vector();

			deviceList.add(partition.getDevicePath());

			// The prune worker shares this run's signal and task run and runs synchronously, so
			// its interruptions and errors belong to this run.
			PartitionPruneWorker prune = new PartitionPruneWorker(taskSignal, taskRun, deviceList);

			prune.doWork();
		}
	}

	/**
	 * Message fragments used in log and exception text, built once when the class loads.
	 */
	private static final String[] strings;

	static
	{
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "" };

		strings = new String[encoded.length];

		for(int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			int pos = 0;

			// each character is XOR-ed with a rolling five-value key
			while(pos < chars.length)
			{
				int key;

				// The key is chosen by position modulo five and repeats every five characters.
				switch(pos % 5)
				{
				case 0:
					key = 36;
					break;
				case 1:
					key = 90;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 105;
					break;
				default:
					key = 62;
				}

				chars[pos] = (char)(chars[pos] ^ key);
				pos++;
			}

			strings[n] = new String(chars).intern();
		}
	}
}
