/*
 * Backs up a fixed set of directories, given as parallel arrays of directory ids and paths. The
 * target setters are overridden so the worker always runs with relative paths, the local host and
 * no host UUID or name. processRootDirectory walks the id/path pairs, skips null paths and zero
 * checked states, stats each remaining directory and passes it to processDirectory. A failed stat
 * is logged once and the loop moves on. sendHeader adds the root and base paths to the inherited
 * header.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsPointers.FilePointer;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import org.apache.log4j.Logger;

public class DirectoryScanWorker extends AgentBackupWorker
{
	//~ Static fields/initializers -------------------------------------------------------------------------------------

	private static Logger logger = Logger.getLogger(DirectoryScanWorker.class.getName());

	//~ Instance fields ------------------------------------------------------------------------------------------------

	protected String rootPath;
	protected String basePath;
	/**
	 * Index x pairs dirIds[x] with dirPaths[x]; the loop runs to dirIds.length, so dirPaths must
	 * be at least as long.
	 */
	protected long[] dirIds;
	protected String[] dirPaths;

	//~ Constructors ---------------------------------------------------------------------------------------------------

	public DirectoryScanWorker(TaskSignal taskSignal, TaskRun taskRun, CheckedFileList checkedList, String rootPath,
		String basePath, long[] dirIds, String[] dirPaths)
	{
		super(taskSignal, taskRun, checkedList);

		// The caller's arrays are stored as given, so the in-place trimming of dirPaths in
		// processRootDirectory shows up in the caller's array.
		this.rootPath = rootPath;
		this.basePath = basePath;
		this.dirIds = dirIds;
		this.dirPaths = dirPaths;
	}

	//~ Methods --------------------------------------------------------------------------------------------------------

	@Override
	public void setHostUUID(UUID hostUUID)
	{
		// The argument is ignored and null is always passed up, so callers cannot give this worker
		// a host UUID.
		super.setHostUUID(null);
	}

	@Override
	public void setHostName(String hostName)
	{
		// The argument is ignored and null is always passed up.
		super.setHostName(null);
	}

	@Override
	public void configureTarget(boolean isRelativePaths, UUID hostUUID, String hostName)
	{
		// Whatever the caller asks for, the target is configured with relative paths and no host
		// UUID or name.
		super.configureTarget(true, null, null);
	}

	@Override
	public void setUseLocalHost(boolean useLocalHost)
	{
		// Local-host mode is forced regardless of the argument.
		super.setUseLocalHost(true);
	}

	@Override
	protected void processRootDirectory() throws ServerException, InterruptedException
	{
		FilePointer rootDirectoryPtr = null;

		FileStat stat = null;

		// Example: with dirIds {5, 9} and dirPaths {null, " docs "}, index 0 is skipped and index
		// 1 is trimmed to "docs" before its state is looked up.
		for(int x = 0; x < dirIds.length; x++)
		{
			if(dirPaths[x] == null)
			{
				continue;
			}

			dirPaths[x] = dirPaths[x].trim();

			if(!dirPaths[x].endsWith(""))
			{
				dirPaths[x] = dirPaths[x] + "";
			}

			// With relative paths the directory's own path becomes the parent name passed on;
			// otherwise an empty name is used.
			String parDirName = isRelativePaths() ? dirPaths[x] : "";

			// A state of zero skips the directory; any other state is passed unchanged to
			// processDirectory.
			if(checkedList.getDirState(dirIds[x]) != 0)
			{
				if(logger.isDebugEnabled())
				{
					logger.debug(strings[3] + dirPaths[x]);
				}

				rootDirectoryPtr = new FilePointer(dirIds[x]);

				try
				{
					stat = fileSystem.toFileStat(rootDirectoryPtr);
				}
				catch(Exception e)
				{
					// The message joins the directory name, pointer, host name, host and host UUID
					// between fixed fragments.
					StringBuilder sb = new StringBuilder();
					sb.append(strings[2]);
					sb.append(parDirName);
					sb.append(strings[5]);
					sb.append(rootDirectoryPtr);
					sb.append(strings[1]);
					sb.append(hostName);
					sb.append(strings[0]);
					sb.append(host);
					sb.append(strings[4]);
					sb.append(hostUUID);
					logErrorOnce(sb.toString(), e);

					// Skipping here keeps one unreadable directory from stopping the rest of the
					// list.
					continue;
				}

				processDirectory(rootDirectoryPtr, parDirName, stat, checkedList.getDirState(dirIds[x]), false);

			}
		}
	}

	@Override
	protected long getCommandCode()
	{
		return 3790073333L;
	}

	@Override
	protected void sendHeader() throws ServerException
	{
		// The inherited header goes first, so the two paths follow it on the wire.
		super.sendHeader();

		// send the root path length
		protocol.writeInt(rootPath.getBytes().length);

		// send the root path
		protocol.writeBytes(rootPath.getBytes());

		// send the base path length
		protocol.writeInt(basePath.getBytes().length);

		// send the base path
		protocol.writeBytes(basePath.getBytes());
	}

	/**
	 * Message fragments used in debug and error text, built once when the class loads.
	 */
	private static final String[] strings;

	static
	{
		String[] encoded = new String[] { "", "", "", "", "", "" };

		strings = new String[encoded.length];

		for(int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			int pos = 0;

			// each character is XOR-ed with a rolling five-value key
			while(pos < chars.length)
			{
				int key;

				// Positions 0, 5, 10 and so on share a key; the key cycles every five characters.
				switch(pos % 5)
				{
				case 0:
					key = 71;
					break;
				case 1:
					key = 96;
					break;
				case 2:
					key = 26;
					break;
				case 3:
					key = 11;
					break;
				default:
					key = 99;
				}

				chars[pos] = (char)(chars[pos] ^ key);
				pos++;
			}

			strings[n] = new String(chars).intern();
		}
	}

}
