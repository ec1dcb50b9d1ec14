/*
 * Builds the file browser's trees at three depths, each a Tree of TreeItems keyed by BrowserLink
 * strings: the host's disk safes (optionally with devices beneath), one page of a device's
 * recovery points, and one page of the subdirectories inside a recovery point. The first two read
 * records through the peer clients of PeerClientFactory. The third opens the recovery point's file
 * system with the inherited open and close, and always closes it in a finally. A not-found lookup
 * gives an empty tree, while any other record or I/O failure becomes a WebException.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.FileCompare;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.fs.DirectoryListing;
import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsEntryType;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.browser.BrowserLink;
import com.dalralin.util.DateFormats;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Tree;
import com.dalralin.util.web.util.xml.TreeItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The tree of the file browser: the host's disk safes and their devices, the recovery points of a
 * device, and the directories of a recovery point, a page at a time.
 */
public class BrowserTreeBuilder extends AbstractBrowser {
	/**
	 * Rows per page for both recovery points and directories, so page n starts at row n * 100.
	 */
	public static final int PAGE_SIZE = 100;

	public BrowserTreeBuilder(User user, Host host, String clusterTaskId) {
		super(user, host, clusterTaskId);
	}

	/** The host's disk safes; expanded, each with the host's devices under it. */
	public Tree buildTree(boolean expandChildren) throws WebException {
		Tree tree = new Tree("");
		try {
			// Offset 0 and Integer.MAX_VALUE ask for every safe of the host in one read; an
			// OMNotFoundException here lands in the outer catch and leaves the tree empty.
			Records sets = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
			// Stays empty unless children are expanded, so the loop below then adds safes without
			// children.
			Records devices = new Records();
			if (expandChildren) {
				// Caught on its own so that a host with safes but no devices still lists its
				// safes.
				try {
					devices = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient()
							.doGetAllHost(host, 0, Integer.MAX_VALUE);
				} catch (OMNotFoundException e) {
					// a host without devices
				}
			}
			for (Iterator it = sets.iterator(); it.hasNext();) {
				Set set = (Set) it.next();
				// Device "" and recovery point -1 make a link to the safe itself rather than to a
				// device or a point in it.
				TreeItem setItem = new TreeItem(link(set.getSetID(), "", -1L), "Disk Safe " + set.getSetID());
				// Devices are read per host, not per safe, so every safe gets the same full list
				// of the host's devices.
				for (Iterator dit = devices.iterator(); dit.hasNext();) {
					BaseDevice device = (BaseDevice) dit.next();
					// The device path is HTML-escaped only for the label; the link keeps the raw
					// path.
					setItem.addChild(new TreeItem(link(set.getSetID(), device.getDevicePath(), -1L),
							StringEscapeUtils.escapeHtml(device.getDevicePath())));
				}
				tree.addChild(setItem);
			}
		} catch (OMNotFoundException e) {
			// a host without disk safes or devices
		} catch (OMException e) {
			throw new WebException("Cannot read the disk safes of " + host.getHostName(), e);
		}
		return tree;
	}

	/**
	 * The options are not read: the result is always the unexpanded list of safes.
	 */
	public Tree buildTree(OptionSet options) throws WebException {
		return buildTree(false);
	}

	/** The recovery points of the device in the disk safe, on the given page. */
	public Tree buildTree(Set set, BaseDevice device, String path, int currentPage, boolean cumulative)
			throws WebException {
		Tree tree = new Tree(path);
		try {
			// The offset is currentPage * PAGE_SIZE, so page 2 asks for rows 200 to 299; the
			// cumulative flag is not passed on.
			Records incrementals = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetAllSetBaseDevice(set, device, currentPage * PAGE_SIZE, PAGE_SIZE);
			for (Iterator it = incrementals.iterator(); it.hasNext();) {
				Incremental incremental = (Incremental) it.next();
				// The formatted creation time serves as both the item's label and the name inside
				// its link.
				String label = DateFormats.getDateFormat().format(incremental.getTimeIncrementalCreated());
				BrowserLink link = new BrowserLink();
				link.init(set.getSetID(), label, device.getDevicePath(), incremental.getIncrementalID(), -1L, -1L);
				tree.addChild(new TreeItem(link.toLinkString(), label));
			}
		} catch (OMNotFoundException e) {
			// no recovery point yet
		} catch (OMException e) {
			throw new WebException("Cannot read the recovery points of disk safe " + set.getSetID(), e);
		}
		return tree;
	}

	public Tree buildTree(Set set, BaseDevice device, String path, OptionSet options) throws WebException {
		// Options are not read; this always gives the first page.
		return buildTree(set, device, path, 0, false);
	}

	/** The directories in the linked directory of the recovery point, on the given page. */
	public Tree buildTree(Set set, Partition partition, Incremental incremental, String path, int currentPage)
			throws WebException {
		// The path is the BrowserLink string of the item being expanded; a file ID of -1 marks the
		// recovery point's root.
		BrowserLink parent = BrowserLink.parse(path);
		Tree tree = new Tree(path);
		try {
			// Opened inside the try, so the finally closes the file system even when open or any
			// later step throws.
			open(set, incremental);
			FsInode dir = parent.getFileId() == -1L ? fileSystem.getRoot() : fileSystem.getInodeByKey(parent.getDirectoryKey());
			// Entries map each name to its inode, and the whole directory is gathered before any
			// paging.
			Map entries = ((DirectoryListing) fileSystem.getNodeObject(fileSystem.toNodeId(dir))).getEntries();
			List directories = new ArrayList();
			for (Iterator it = entries.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				FsInode inode = (FsInode) entries.get(name);
				FileStat stat = fileSystem.toNodeId(inode);
				// Skips the self and parent entries and anything whose entry type is not 0x4000,
				// the directory type of a POSIX file mode, so files never appear in the tree.
				if (name.equals(".") || name.equals("..") || FsEntryType.getEntryType(stat) != 0x4000) {
					continue;
				}
				ListDirectory directory = new ListDirectory();
				directory.copyFromInode(name, stat, inode, 0);
				directory.setFileLocatedAtOffet(0L);
				directories.add(directory);
			}
			// Sorting the full list before slicing keeps each page stable between requests, so
			// page n shows the same names each time.
			Collections.sort(directories, new FileCompare());
			// Both ends are clamped to the list size: with 250 directories, page 2 covers rows 200
			// to 249 and page 3 runs from 250 to 250, which is an empty page rather than an
			// exception.
			int from = Math.min(currentPage * PAGE_SIZE, directories.size());
			int to = Math.min(from + PAGE_SIZE, directories.size());
			for (Iterator it = directories.subList(from, to).iterator(); it.hasNext();) {
				ListDirectory directory = (ListDirectory) it.next();
				tree.addChild(new TreeItem(buildLink(directory, set, partition, incremental),
						StringEscapeUtils.escapeHtml(directory.getName())));
			}
		} catch (IOException e) {
			throw new WebException("Cannot list the directory of recovery point " + incremental.getIncrementalID(), e);
		} finally {
			close();
		}
		return tree;
	}

	public Tree buildTree(Set set, Partition partition, Incremental incremental, String path, OptionSet options)
			throws WebException {
		return buildTree(set, partition, incremental, path, 0);
	}

	/**
	 * Builds the link string for a safe or device node; the two trailing -1 values leave the file
	 * fields unset, as in the recovery point links.
	 */
	private static String link(long setID, String device, long incrementalID) {
		BrowserLink link = new BrowserLink();
		link.init(setID, "", device, incrementalID, -1L, -1L);
		return link.toLinkString();
	}
}
