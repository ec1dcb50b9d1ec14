/*
 * Holds the user and host a tree builder works for, and the attribute and image names its items
 * share. buildLink packs an item's place in the tree into a StateIdentifier link, and parseState
 * reads such a link back, so links made here are the ones parse accepts.
 */
package com.dalralin.backup.server.web.tree;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.util.web.WebException;

/**
 * Base of the builders of the database backup tree: the user and host it is built for, the
 * attributes and images its items carry, and the links between its levels.
 */
public abstract class BaseScreen {
	protected static final String attrExpandable = "expandable";
	protected static final String attrLeaf = "leaf";
	protected static final String attrSelectable = "selectable";
	protected static final String attrRecovery = "recovery";

	protected static final String imageRoot = "root";
	protected static final String imageInstance = "instance";
	protected static final String imageSet = "set";
	protected static final String imageIncremental = "incremental";
	protected static final String imageBackupSet = "backupset";
	protected static final String imageBackupPoint = "backuppoint";

	/** Opaque flag that the builders test; it stays false. */
	protected boolean sharedFlag = false;

	protected User user;
	protected Host host;

	public BaseScreen(User user, Host host) {
		this.user = user;
		this.host = host;
	}

	public static StateIdentifier parseState(String state) throws WebException {
		return StateIdentifier.parse(state);
	}

	/**
	 * The three boxed ids are unboxed, so none may be null. backupId fills the database slot of
	 * the link and recordId the table slot; e.g. set 3, instance "a", ids 7, 2 and -1 give
	 * "a:3:7:2:-1".
	 */
	public String buildLink(long setId, String instanceId, Long incrementalId, Long backupId, Long recordId) {
		StateIdentifier state = new StateIdentifier();
		state.setState(instanceId, setId, incrementalId.longValue(), backupId.longValue(), recordId.longValue());
		return state.toLink();
	}
}
