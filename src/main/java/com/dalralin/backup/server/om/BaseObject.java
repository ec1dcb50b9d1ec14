/*
 * Base of every object-model class: tracks whether an object has been saved yet and whether it
 * changed since, and saves through the peer client.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.io.Serializable;

/**
 * An object of the object model: new until it is first saved, modified until its changes are saved.
 */
public abstract class BaseObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both marks start true, so a freshly built object counts as new and modified until saved or
	 * refreshed.
	 */
	private boolean isNew = true;
	private boolean modified = true;

	/** This method will always return a subclass of {@link Peer} */
	protected abstract Peer getPeer();

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Persists the object to the datastore.
	 * @throws OMException if there was a failure persisting the object
	 */
	public void save() throws OMException {
		PeerClientFactory.getPeerClientFactory().getPeerClient().doSave(this);
		// The marks are cleared only after doSave returns; if it throws, the object stays new and
		// modified, so a retry saves it again.
		setNew(false);
		setModified(false);
	}
}
