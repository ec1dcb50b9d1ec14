/*
 * Keeps per-directory check states for one recovery point and walks the chosen tree breadth first,
 * yielding every checked entry. setDiskSafeFileReader and setCurrentDirectory must be called
 * before getNextChecked, and the walk state is transient, so it does not survive serialization.
 * Directories checked whole are reported but not descended into, while partly checked ones are
 * reported and also queued for a later visit.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import com.dalralin.backup.server.fs.FileStat;
import com.dalralin.backup.server.fs.FsEntryType;
import com.dalralin.backup.server.fs.FsInode;
import com.dalralin.backup.server.fs.FsSession;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * The files and directories checked in one recovery point of a device, for a file restore or an archive. A
 * directory is known by its inode number (-1 for the root); its state is 0 when nothing under it is checked,
 * 1 when all of it is checked, and any other value when only some of it is: then its CheckedDirectory says which.
 */
public class CheckedFileList implements Serializable {
	static final long serialVersionUID = 1L;

	private long setID;
	private long incrementalID;
	private String device;
	/**
	 * Keyed by Long inode number; an absent key means state 0.
	 */
	private Map dirStates = new HashMap();
	private Map directories = new HashMap();
	private transient FsSession reader;
	/**
	 * Walk queues: toVisit holds directories still to scan, and found holds entries ready to
	 * return.
	 */
	private transient LinkedList toVisit;
	private transient LinkedList found;

	public CheckedFileList(long setID, long incrementalID, String device) {
		this.setID = setID;
		this.incrementalID = incrementalID;
		this.device = device;
	}

	public long getSetID() {
		return setID;
	}

	public long getIncrementalID() {
		return incrementalID;
	}

	public String getDevice() {
		return device;
	}

	public int getDirState(long inode) {
		Integer state = (Integer) dirStates.get(Long.valueOf(inode));
		return state == null ? 0 : state.intValue();
	}

	public CheckedDirectory getDirectory(long inode) {
		return (CheckedDirectory) directories.get(Long.valueOf(inode));
	}

	public boolean hasAnyChecked() {
		for (Iterator it = dirStates.values().iterator(); it.hasNext();) {
			if (((Integer) it.next()).intValue() != 0) {
				return true;
			}
		}
		return false;
	}

	public boolean isSameList(long setID, long incrementalID, String device) {
		// Devices compare with equals, and two nulls count as equal.
		return this.setID == setID && this.incrementalID == incrementalID
				&& (device == null ? this.device == null : device.equals(this.device));
	}

	/** Empties the list for another recovery point. */
	public void reset(long setID, long incrementalID, String device) {
		this.setID = setID;
		this.incrementalID = incrementalID;
		this.device = device;
		dirStates.clear();
		directories.clear();
	}

	/** Checks the included directories whole and unchecks the excluded ones. */
	public void addDirStates(Long[] include, Long[] exclude) {
		for (int i = 0; i < include.length; i++) {
			// Each include gets state 1 and a new CheckedDirectory, replacing any earlier one for
			// that inode.
			dirStates.put(include[i], Integer.valueOf(1));
			CheckedDirectory directory = new CheckedDirectory(include[i]);
			directory.setAllFilesChecked(true);
			directories.put(include[i], directory);
		}
		// Excludes run after includes, so an inode listed in both ends up unchecked.
		for (int i = 0; i < exclude.length; i++) {
			dirStates.remove(exclude[i]);
			directories.remove(exclude[i]);
		}
	}

	public String dirStatesToString() {
		return dirStates.toString();
	}

	public boolean isDirCheckedFull(long inode) {
		return getDirState(inode) == 1;
	}

	/** The recovery point's files, through which the walk finds the checked entries. */
	public void setDiskSafeFileReader(FsSession reader) {
		this.reader = reader;
	}

	/** Starts the walk at the directory. */
	public void setCurrentDirectory(CheckedDirectory directory) {
		toVisit = new LinkedList();
		found = new LinkedList();
		toVisit.add(directory);
	}

	/** The next checked directory or file of the walk, null at its end. */
	public CheckedFile getNextChecked() throws ServerException {
		// Keeps scanning queued directories until one yields entries, so a directory with nothing
		// checked produces no return value of its own.
		while (found.isEmpty() && !toVisit.isEmpty()) {
			visit((CheckedDirectory) toVisit.removeFirst());
		}
		return found.isEmpty() ? null : (CheckedFile) found.removeFirst();
	}

	private void visit(CheckedDirectory parent) throws ServerException {
		boolean whole = parent.isAllFilesChecked();
		// Needs the parent's inodePtr, so the starting directory must have it set before the walk
		// begins.
		Map entries = reader.getDirectory(parent.getInodePtr()).getEntries();
		for (Iterator it = entries.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			FsInode inode = (FsInode) entries.get(name);
			FileStat stat = reader.toFileStat(inode);
			// An empty parent path gives bare names; example: parent path a/b and name c give
			// a/b/c.
			String path = parent.getPath().length() == 0 ? name : parent.getPath() + "/" + name;
			if (FsEntryType.typeOf(stat) == 0x4000) {
				long key = inode.getInodeNumber();
				// Inside a whole directory every subdirectory counts as fully checked; otherwise
				// its stored state decides.
				int state = whole ? 1 : getDirState(key);
				if (state == 0) {
					continue;
				}
				// An existing CheckedDirectory is reused so its file checks are kept, and its
				// flag, path and inode are updated in place.
				CheckedDirectory directory = getDirectory(key) != null ? getDirectory(key) : new CheckedDirectory(Long.valueOf(key));
				directory.setAllFilesChecked(directory.isAllFilesChecked() || state == 1);
				directory.setPath(path);
				directory.setInode(stat);
				directory.setInodePtr(inode);
				found.add(directory);
				// Fully checked directories are not queued, because the reported entry already
				// stands for all of their contents.
				if (state != 1) {
					toVisit.add(directory);
				}
			} else if (whole || parent.isFileChecked(name)) {
				CheckedFile file = new CheckedFile();
				file.setPath(path);
				file.setInode(stat);
				file.setInodePtr(inode);
				found.add(file);
			}
		}
	}
}
