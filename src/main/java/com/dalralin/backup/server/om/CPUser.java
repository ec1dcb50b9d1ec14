package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.util.CPUserDir;

import java.io.Serializable;

/**
 * A control panel user of a host, with the directories that hold the user's files.
 */
public class CPUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private CPUserDir[] userDirs;

	public CPUserDir[] getUserDirs() {
		return userDirs;
	}
}
