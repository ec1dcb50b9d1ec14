/*
 * Holds the five coordinates of a tree item and turns them into and out of a colon-joined link.
 * toLink followed by parse gives back the same fields as long as the instance id holds no colon.
 */
package com.dalralin.backup.server.web.tree;

import com.dalralin.util.web.WebException;

import java.io.Serializable;

/**
 * Where an item of the database backup tree stands: the MySQL instance, the disk safe, the recovery
 * point, and the database and table within its document (-1 where the item is above that level).
 * Its link is the id of the tree item.
 */
public class StateIdentifier implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String SEPARATOR = ":";

	private String instanceId = "";
	private long setId = -1L;
	private long incrementalId = -1L;
	private long dbIndex = -1L;
	private long tableIndex = -1L;

	public void setState(String instanceId, long setId, long incrementalId, long dbIndex, long tableIndex) {
		this.instanceId = instanceId;
		this.setId = setId;
		this.incrementalId = incrementalId;
		this.dbIndex = dbIndex;
		this.tableIndex = tableIndex;
	}

	public String toLink() {
		return instanceId + SEPARATOR + setId + SEPARATOR + incrementalId + SEPARATOR + dbIndex + SEPARATOR
				+ tableIndex;
	}

	/** Reads back a link made by toLink. */
	public static StateIdentifier parse(String link) throws WebException {
		// The limit of -1 keeps trailing empty fields, so a link must split into exactly five
		// parts; e.g. "a:3:7:-1:-1" gives instance "a", disk safe 3, recovery point 7, no database
		// and no table. A null link, or an instance id with a colon, fails this count.
		String[] parts = link == null ? new String[0] : link.split(SEPARATOR, -1);
		if (parts.length != 5) {
			throw new WebException("Not a tree state: " + link);
		}
		StateIdentifier state = new StateIdentifier();
		try {
			state.setState(parts[0], Long.parseLong(parts[1]), Long.parseLong(parts[2]), Long.parseLong(parts[3]),
					Long.parseLong(parts[4]));
		} catch (NumberFormatException e) {
			throw new WebException("Not a tree state: " + link, e);
		}
		return state;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public long getSetId() {
		return setId;
	}

	public long getIncrementalId() {
		return incrementalId;
	}

	/** The backup set (database) of the recovery point's document. */
	public long getRecordIndex() {
		return dbIndex;
	}

	public long getDbIndex() {
		return dbIndex;
	}

	public long getTableIndex() {
		return tableIndex;
	}
}
