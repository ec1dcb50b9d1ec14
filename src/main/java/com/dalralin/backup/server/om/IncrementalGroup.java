/*
 * Collects the recovery points made in one backup run under a shared group id. Each Incremental
 * built with this group adds itself, in the order the recovery points are made.
 */
package com.dalralin.backup.server.om;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The recovery points of one backup run of a disk safe: one for each partition, under one group id.
 */
public class IncrementalGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; every Incremental built with this group takes it as its own id.
	 */
	private final long groupID;
	private final List<Incremental> incrementals = new ArrayList<Incremental>();

	public IncrementalGroup(long groupID) {
		this.groupID = groupID;
	}

	public long getGroupID() {
		return groupID;
	}

	public void addIncremental(Incremental incremental) {
		incrementals.add(incremental);
	}
}
