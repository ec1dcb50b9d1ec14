/*
 * Declares saving and deleting for any BaseObject; several entity client interfaces extend it.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.OMException;

/**
 * Saves and deletes any object of the object model, on this server or through the cluster's RPC.
 */
public interface PeerClient {

	/**
	 * Returns the saved object typed only as BaseObject.
	 */
	BaseObject doSave(BaseObject bo) throws OMException;

	int doDelete(BaseObject bo) throws OMException;
}
