/*
 * Builds a Grid with one row for each entry in a single directory of an incremental, where the
 * directory is chosen by a BrowserLink path. The filesystem is opened with open(set, incremental)
 * and closed in a finally block on every exit. At the top level, a CPUser gets one row for each of
 * their configured directories that lies on this partition; any other request lists the root or
 * the directory named by the link's key. The rows are sorted with FileCompare and passed one at a
 * time to addFileRow. addFileRow sets each row's check cell from checkMode, the selection and the
 * CheckedDirectory, and it returns the running checked count, which is passed into the next call.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.FileCompare;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.DirectoryListing;
import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.backup.server.fs.FsEntryType;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.backup.server.web.browser.BrowserLink;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ExceptionMessages;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.GridRow;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FileGridBuilder extends AbstractBrowser
{
	private static Logger logger = Logger.getLogger(FileGridBuilder.class.getName());
	/**
	 * Used in addFileRow to encode each entry name: first to Base64, then URL-encoded using the
	 * strings[0] charset.
	 */
	private Base64 base64Codec = new Base64();
	private URLCodec urlCodec = new URLCodec(strings[0]);

	public FileGridBuilder(User user, Host host, String mongoURI)
	{
		super(user, host, mongoURI);
	}
	
	public Grid buildGrid(Set set, Partition partition, Incremental incremental, String path, int checkMode, String selection, CheckedFileList checkedfilelist) throws WebException
	{
		boolean bFlag = OptionSet.checksDisabled;
		BrowserLink browserlink = null;
		HashMap hashmap = new HashMap();
		int fileCount = 0;
		int checkedCount = 0;
		TreeSet selectedLinks = null;
		Grid grid = new Grid();
		// A fileId of -1 means the top level of the incremental; any other value means the link's
		// directory key is used.
		browserlink = BrowserLink.parse(path);
		
		try
		{
			open(set, incremental);
			int selectedCount = 0;
			// The split tokens fill selectedLinks, and addFileRow checks this set for directory
			// links when checkMode is 2.
			if (selection != null)
			{
				String selectedItems[] = StringUtils.split(selection, "");
				selectedCount = selectedItems.length;
				selectedLinks = new TreeSet();
				int index = 0;
				do
				{
					if (index >= selectedCount)
					{
						break;
					}
					selectedLinks.add(selectedItems[index]);
					index++;
				} while (!bFlag);
			}
			if (logger.isDebugEnabled())
				logger.debug(strings[14] + path + strings[10] + browserlink.getFileId() + strings[12]);
			
			// Can be null when this directory has no checked state; addFileRow accepts null and
			// handles it.
			CheckedDirectory checkeddirectory = checkedfilelist.getDirectory(new Long(browserlink.getDirectoryKey()));
			
			if (logger.isDebugEnabled() && checkeddirectory == null)
			{
				logger.debug(strings[5]);
			}
			Vector vector = new Vector();
			if (user.isCPUser() && browserlink.getFileId() == -1L)
			{
				CPUserDir userDirs[] = ((CPUser)user).getUserDirs();
				String fileName = null;
				FsInode fsinode = null;
				FileStat filestat = null;
				FileEntry entry = null;
				int dirIndex = 0;
				do
				{
					if (dirIndex >= userDirs.length)
					{
						break;
					}
					// Only user directories on the device of the partition being browsed become
					// rows.
					if (partition.getDevicePath().equals(userDirs[dirIndex].getDevice()))
					{
						fsinode = fileSystem.getNodeByPath(userDirs[dirIndex].getPathInDevice());
						filestat = null;
						entry = null;
						// If the stat or listing read fails, the error is logged and entry stays
						// null, so that directory is left out of the grid.
						try
						{
							filestat = fileSystem.toNodeId(fsinode);
							if (filestat != null)
								entry = fileSystem.getNodeObject(filestat);
						}
						catch (FsException fse)
						{
							logger.warn(strings[8] + userDirs[dirIndex].getName() + strings[7] + fsinode.getInodeNumber() + strings[6] + fse.getMessage());
							entry = null;
						}
						if (entry != null)
						{
							ListFile listfile = null;
							List pathComponents = fileSystem.splitPathList(userDirs[dirIndex].getPathInDevice());
							// The last path component is the row's file name; empty names and
							// strings[1] are skipped.
							fileName = (String)pathComponents.get(pathComponents.size() - 1);
							if (!fileName.equals("") && !fileName.equals(strings[1]))
							{
								// Entry type 0x4000 goes down the ListDirectory branch, which
								// records how many children the listing has.
								if (FsEntryType.getEntryType(filestat) == 0x4000)
								{
									listfile = new ListDirectory();
									ListDirectory listdirectory = (ListDirectory)listfile;
									DirectoryListing directoryListing = (DirectoryListing)entry;
									listdirectory.copyFromInode(fileName, filestat, fsinode, directoryListing.getEntries().size());
								}
								// Non-directory entries become plain ListFile rows, and only these
								// are counted in fileCount.
								if (listfile == null || bFlag)
								{
									listfile = new ListFile();
									listfile.copyFromInode(FsEntryType.getEntryType(filestat), fileName, filestat, fsinode);
									fileCount++;
								}
								listfile.setFileLocatedAtOffet(0L);
								vector.add(listfile);
								// The user directory's name is stored for this row; rows with no
								// entry here get null from the map, so addFileRow shows the file
								// name instead.
								hashmap.put(listfile, userDirs[dirIndex].getName());
							}
						}
					}
					dirIndex++;
				} while (!bFlag);
			}
			else
			{
				FsInode dirInode = null;
				boolean isRoot = false;
				Object listing = null;
				if (browserlink.getFileId() == -1L)
				{
					try
					{
						FsInode rootInode = fileSystem.getRoot();
						FileStat rootStat = fileSystem.toNodeId(rootInode);
						DirectoryListing directorylisting = (DirectoryListing)fileSystem.getNodeObject(rootStat);
						listing = directorylisting;
						dirInode = rootInode;
						isRoot = true;
					}
					catch (FsException e)
					{
						// A failure to read the root is rethrown with the incremental, set and
						// device identifiers.
						throw new WebException(strings[9] + incremental.getIncrementalID() + strings[11] + set.getSetID() + strings[4] + partition.getDevicePath() + strings[12],e);
					}
				}
				else
				{
					FsInode keyInode = fileSystem.getInodeByKey(browserlink.getDirectoryKey());
					FileStat keyStat = fileSystem.toNodeId(keyInode);
					DirectoryListing directorylisting = (DirectoryListing)fileSystem.getNodeObject(keyStat);
					listing = directorylisting;
					dirInode = keyInode;
				}
				Map entries = ((DirectoryListing)(listing)).getEntries();
				// Options are applied from the entries of the root listing only.
				if (isRoot)
					fileSystem.setOptions(entries);
				String name = null;
				for (Iterator iterator = entries.keySet().iterator(); iterator.hasNext();)
				{
					name = (String)iterator.next();
					FsInode entryInode = (FsInode)entries.get(name);
					ListFile listfile = null;
					FileStat entryStat = null;
					FileEntry entry = null;
					try
					{
						// If the stat fails, the error is logged and entryStat stays null, which
						// drops this entry below.
						entryStat = fileSystem.toNodeId(entryInode);
					}
					catch (FsException fse)
					{
						logger.warn(strings[15] + name + strings[7] + entryInode.getInodeNumber() + strings[3] + strings[13] + dirInode.getInodeNumber() + strings[6] + fse.getMessage());
					}
					if (entryStat != null && !name.equals("") && !name.equals(strings[1]))
					{
						if (FsEntryType.getEntryType(entryStat) == 0x4000)
						{
							try
							{
								if (entryStat != null)
									entry = fileSystem.getNodeObject(entryStat);
							}
							catch (FsException fse)
							{
								logger.warn(strings[8] + name + strings[7] + entryInode.getInodeNumber()  + strings[6] + fse.getMessage());
								entry = null;
							}
							ListDirectory listdirectory = new ListDirectory();
							DirectoryListing directoryListing = (DirectoryListing)entry;
							// If the child listing could not be read, the directory row shows zero
							// children and is still included.
							listdirectory.copyFromInode(name, entryStat, entryInode, directoryListing == null ? 0 : directoryListing.getEntries().size());
							listfile = listdirectory;
						}
						else
						{
							listfile = new ListFile();
							listfile.copyFromInode(FsEntryType.getEntryType(entryStat), name, entryStat, entryInode);
							fileCount++;
						}
						listfile.setFileLocatedAtOffet(0L);
						vector.add(listfile);
					}
					if (bFlag)
						break;
				}

			}
			// Rows are sorted before they are emitted, so FileCompare sets the row order and
			// decides which row counts as the last one.
			Collections.sort(vector, new FileCompare());
			for (Iterator rowIterator = vector.iterator(); rowIterator.hasNext();)
			{
				ListFile listfile = (ListFile)rowIterator.next();
				// !rowIterator.hasNext() marks the final row, and checkedCount is threaded through
				// each call.
				checkedCount = addFileRow(set, partition, incremental, path, grid, (String)hashmap.get(listfile), listfile, fileCount, selectedCount, selectedLinks, checkeddirectory, !rowIterator.hasNext(), checkedCount, checkMode);
				if (bFlag)
					break;
			}

		}
		catch (IOException e)
		{
			throw new WebException(strings[2] + ExceptionMessages.getMessage(e), e);
		}
		finally
		{
			// The filesystem opened by open() is closed on success and on failure.
			close();
		}
		// When the screen counter is nonzero, the static flag read at entry is flipped;
		// CheckedPathCollector also reads this flag.
		if (ScreenCounters.ScreenCounter.count != 0)
			OptionSet.checksDisabled = !bFlag;
		return grid;
	}

	/**
	 * Passes a null displayName, so the row is labelled with the entry's own name.
	 */
	protected int addFileRow(Set set, Partition partition, Incremental incremental, String path, Grid grid, ListFile listfile, int fileCount, int selectedCount, TreeSet selectedLinks, CheckedDirectory checkeddirectory,
			boolean lastRow, int checkedCount, int checkMode)
	{
		return addFileRow(set, partition, incremental, path, grid, null, listfile, fileCount, selectedCount, selectedLinks, checkeddirectory, lastRow, checkedCount, checkMode);
	}

	protected int addFileRow(Set set, Partition partition, Incremental incremental, String path, Grid grid, String displayName, ListFile listfile, int fileCount, int selectedCount, TreeSet selectedLinks, CheckedDirectory checkeddirectory,
			boolean lastRow, int checkedCount, int checkMode)
	{
		// A null row adds nothing and leaves the count unchanged.
		if (listfile == null)
		{
			return checkedCount;
		}
		// The link is used as the row id and as the value looked up in selectedLinks.
		String link = buildLink(listfile, set, partition, incremental);
		String fileType = null;
		String imgSrc = null;
		String checked = null;
		if (listfile.isDirectory())
		{
			imgSrc = "";
			fileType = strings[26];
			// Directory rows never add to checkedCount; only their check cell depends on checkMode
			// and, in mode 2, on whether a selection was given and contains the link.
			if (checkMode == 1)
			{
				checked = "";
			}
			else if (checkMode == 2)
			{
				if (selectedCount > 0)
					if (selectedLinks.contains(link))
						checked = "";
					else
						checked = "";
				else
					checked = "";
			}
			else
			{
				checked = "";
			}
		}
		else
		{
			imgSrc = "";
			fileType = strings[24];
			// In mode 1 every file is counted. In mode 2 only files reported by isFileChecked are
			// counted, and a directory marked all-files-checked sets the cell without adding to
			// the count.
			if (checkMode == 1)
			{
				checked = "";
				checkedCount++;
			}
			else if (checkMode == 2)
			{
				if (checkeddirectory != null)
					if (checkeddirectory.isAllFilesChecked())
					{
						checked = "";
					}
					else
					{
						try
						{
							if (checkeddirectory.isFileChecked(listfile.getName()))
							{
								checked = "";
								checkedCount++;
								if (logger.isDebugEnabled())
									logger.debug(strings[20] + listfile.getInodeNumber() + strings[28]);
							}
							else
							{
								checked = "";
							}
						}
						catch (Exception e)
						{
							checked = "";
						}
					}
				else
				{
					checked = "";
				}
			}
			else
			{
				checked = "";
			}
		}
		GridRow gridrow = new GridRow(link);
		gridrow.addUserData(strings[19], imgSrc);
		gridrow.addUserData(strings[18], path);
		try
		{
			// Base64 followed by URL encoding lets any name be carried as user data; if the
			// charset is unsupported, a fixed placeholder from strings[21] is encoded instead.
			String encodedName = new String(base64Codec.encode(listfile.getName().getBytes(strings[0])));
			String urlEncodedName = new String(urlCodec.encode(encodedName.getBytes(strings[0])));
			gridrow.addUserData(strings[17], urlEncodedName);
		}
		catch (UnsupportedEncodingException e)
		{
			gridrow.addUserData(strings[17], new String(base64Codec.encode(strings[21].getBytes())));
		}
		gridrow.addUserData(strings[23], listfile.getSize());
		gridrow.addUserData(strings[25], listfile.getModifiedTime());
		gridrow.addUserData(strings[27], fileCount);
		gridrow.addUserData(strings[16], checked);
		
		// The count is accumulated over the rows in order, so only the last row carries the total
		// for the whole directory.
		if (lastRow)
			gridrow.addUserData(strings[22], checkedCount);
		if(displayName == null)
			displayName = listfile.getName();
		
		// The name is escaped twice, once for HTML and once for XML; "a&b" becomes "a&amp;b" and
		// then "a&amp;amp;b".
		displayName = StringEscapeUtils.escapeXml(StringEscapeUtils.escapeHtml(displayName));
		
		gridrow.addCell(checked); //checked
		gridrow.addCell(fileType); //type
		gridrow.addCell(displayName);
		gridrow.addCell(Quota.getFriendlyDiskString(listfile.getSize()));
		gridrow.addCell(DateFormats.getDateFormat().format(listfile.getRealModifiedTime()));
		gridrow.addCell(FsEntryType.formatMode((int)listfile.getMode()));
		gridrow.addCell(listfile.getUserID());
		gridrow.addCell(listfile.getGroupID());
		gridrow.addCell(listfile.getInodeNumber());
		grid.addRow(gridrow);
		return checkedCount;
	}
	
	/**
	 * Table of the message texts, user-data keys and charset name used by index throughout this
	 * class.
	 */
	private static final String[] strings;
	
	// strings are stored XOR-encoded and decoded once at class load
	static
	{
		String encoded[] = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		String decoded[] = new String[29];
		// Each entry is processed on its own, so the key cycle starts again at position 0 for each
		// string.
		for (int index = 0; index < decoded.length; index++)
		{
			char chars[] = encoded[index].toCharArray();
			int pos = 0;
			while (pos < chars.length)
			{
				char key;
				switch (pos % 5)
				{
				case 0:
					key = '>';
					break;

				case 1:
					key = 'y';
					break;

				case 2:
					key = '\\';
					break;

				case 3:
					key = '<';
					break;

				default:
					key = '\037';
					break;
				}
				chars[pos] = (char)(chars[pos] ^ key);
				pos++;
			}
			decoded[index] = (new String(chars)).intern();
		}
		strings = decoded;
	}
}
