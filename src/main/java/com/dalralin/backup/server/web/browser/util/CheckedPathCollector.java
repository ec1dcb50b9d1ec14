/*
 * Gathers the paths of the checked entries in a CheckedFileList for one host, set, partition,
 * incremental and path, and sorts them into three lists: fully checked directories, other
 * directories and files. All the work runs from the constructor, so getPaths only returns the
 * stored result. An FsSession is opened and handed to the list as its reader before iteration, and
 * it is closed in a finally block. The checkedPrefix value is carried across loop passes so that
 * entries under a fully checked directory are not listed again.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFile;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.FsSession;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CheckedPathCollector
{
	private static Logger logger = Logger.getLogger(CheckedPathCollector.class.getName());
	private Host host;
	private Set set;
	private Partition partition;
	private Incremental incremental;
	private String path;
	private CheckedFileList checkedFileList;
	private CheckedFileListPaths paths;

	public CheckedPathCollector(Host host, Set set, Partition partition, Incremental incremental, String path, CheckedFileList checkedFileList) throws ServerException
	{
		this.host = host;
		this.set = set;
		this.partition = partition;
		this.incremental = incremental;
		this.path = path;
		this.checkedFileList = checkedFileList;
		collectCheckedPaths();
	}

	public CheckedFileListPaths getPaths()
	{
		return paths;
	}

	private void collectCheckedPaths() throws ServerException
	{
		// Reads the shared static flag once, so a change made elsewhere during the walk does not
		// affect this pass.
		boolean bFlag = OptionSet.checksDisabled;
		String checkedPrefix = null;
		FsSession session = null;
		List fullDirectoryPaths = new ArrayList();
		List directoryPaths = new ArrayList();
		List filePaths = new ArrayList();
		// Turns the device mount point into a '/'-separated form, then drops any trailing slash so
		// that mountPoint + "/" + path has a single separator: "/mnt/data/" plus "a/b" gives
		// "/mnt/data/a/b".
		String mountPoint = ((Partition)Partition.class.cast(incremental.getDevice())).getDeviceMountPoint().replaceAll(separatorPattern, "/");
		if (mountPoint.endsWith("/"))
			mountPoint = mountPoint.substring(0, mountPoint.length() - 1);
		try
		{
			session = new FsSession(host, set, partition, incremental, path);
			session.open();
			// The list reads entries through this session, so it must be set before getRootNode
			// and getNextChecked are called.
			checkedFileList.setDiskSafeFileReader(session);
			
			FsInode rootInode = session.getRootNode();
			FileStat rootStat = session.toFileStat(rootInode);
			
			// Key -1 stands for the root directory, and the same key is used for the directory
			// lookup below.
			int dirState = checkedFileList.getDirState(-1L);
			
			// Reuses the list's existing root entry if there is one, so its checked state is kept,
			// and otherwise creates a new one.
			CheckedDirectory rootDirectory = checkedFileList.getDirectory(Long.valueOf(-1L)) != null ? checkedFileList.getDirectory(Long.valueOf(-1L)) : new CheckedDirectory(Long.valueOf(-1L));
			
			// The root gets an empty path, so child paths are relative to the mount point.
			rootDirectory.setPath("");
			rootDirectory.setInode(rootStat);
			rootDirectory.setInodePtr(rootInode);
			if (dirState == 1)
				rootDirectory.setAllFilesChecked(true);
			checkedFileList.setCurrentDirectory(rootDirectory);
			CheckedFile checkedfile = null;
			// getNextChecked returns null at the end of the list and is advanced at the bottom of
			// the loop body.
			for (checkedfile = checkedFileList.getNextChecked(); checkedfile != null;)
			{
				collect:
				if (checkedPrefix == null || !checkedfile.getPath().startsWith(checkedPrefix))
				{
					if (checkedfile instanceof CheckedDirectory && checkedFileList.isDirCheckedFull(checkedfile.getInodePtr().getInodeNumber()))
					{
						fullDirectoryPaths.add(mountPoint + "/" + checkedfile.getPath());
						// The trailing slash keeps a sibling such as "docs2" from matching the
						// prefix "docs/".
						checkedPrefix = checkedfile.getPath() + "/";
						// When the flag is false, a fully checked directory goes only into the
						// full list and not into the directory list.
						if (!bFlag)
							break collect;
					}

					if (checkedfile instanceof CheckedDirectory)
					{
						directoryPaths.add(mountPoint + "/" + checkedfile.getPath());
						checkedPrefix = null;
					}
					else if (!(checkedfile instanceof CheckedDirectory))
						if (checkedPrefix == null || !checkedfile.getPath().startsWith(checkedPrefix))
							filePaths.add(mountPoint + "/" + checkedfile.getPath());
				}
				checkedfile = checkedFileList.getNextChecked();
				if (bFlag)
					break;
			}

			// Stored only when the walk completes normally; if an exception propagates, getPaths
			// keeps returning null.
			paths = new CheckedFileListPaths(fullDirectoryPaths, directoryPaths, filePaths);
			return;
		}
		finally
		{
			// session stays null if the FsSession constructor threw, so close is only called on a
			// session that was created.
			if (session != null)
				session.close();
		}
	}

	/**
	 * Regex given to replaceAll when the mount point is normalized; it is set once in the static
	 * block below.
	 */
	private static final String separatorPattern;

	// the pattern is stored XOR-encoded and decoded once at class load
	static 
	{
		char chars[] = "".toCharArray();
		int pos = 0;
		while (pos < chars.length)
		{
			char key;
			switch (pos % 5)
			{
			case 0:
				key = '\f';
				break;

			case 1:
				key = '\031';
				break;

			case 2:
				key = 'E';
				break;

			case 3:
				key = 'E';
				break;

			default:
				key = 'f';
				break;
			}
			chars[pos] = (char)(chars[pos] ^ key);
			pos++;
		}
		
		separatorPattern = (new String(chars)).intern();
	}
}
