/*
 * Each request flows handle, then handleRequest, then prepare, then setup. handle casts the
 * request to WebRequest. Subclasses override handleRequest and call prepare first, so setup has
 * filled user, context, preferences and formData before they are used. recycle clears that
 * per-request state so a pooled screen carries nothing into the next request.
 */
package com.dalralin.backup.server.web.screens;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.Recyclable;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.Request;
import com.dalralin.util.web.Screen;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import org.apache.velocity.context.Context;

/**
 * A screen of the web UI: it sets itself up from the request of a signed-in user (template
 * context, form values, the user's preferences), prepares its template data, then handles the request.
 */
public abstract class BaseScreen extends Screen implements Recyclable {
	protected String title;
	protected String description;
	protected User user;
	protected Context context;
	/** The user's preferences, kept for the session. */
	protected Parameters preferences;
	/** The values of the screen's form. */
	protected Parameters formData;
	/** Message resources for the labels of select boxes; labels come from the objects themselves. */
	protected Object resources;
	/** The cluster node whose worker server the screen talks to. */
	protected ClusterNode clusterNode;

	/**
	 * Clears the per-request fields so a reused screen starts empty; setup must run again before
	 * the screen is used.
	 */
	public void recycle() throws Exception {
		title = null;
		description = null;
		user = null;
		context = null;
		preferences = null;
		formData = null;
		clusterNode = null;
	}

	public void setup(WebRequest req) throws WebException, InvalidUserException {
		user = req.getUser();
		// A missing user stops the request here, before any field a subclass reads is set, so
		// later code can assume user is not null.
		if (user == null) {
			throw new InvalidUserException("Not signed in");
		}
		context = req.getContext();
		preferences = user.getSessionParams();
		formData = req.getParameters();
	}

	public void prepare(WebRequest req) throws WebException, InvalidUserException {
		setup(req);
	}

	public void handleRequest(WebRequest req) throws WebException, InvalidUserException {
		prepare(req);
	}

	public void handle(Request request) throws WebException, InvalidUserException {
		// The request must be a WebRequest; any other Request fails here with ClassCastException.
		handleRequest((WebRequest) request);
	}

	public abstract String getName();

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	protected WorkerServerClient getClusterNodeClient() throws WebException {
		// Nothing in this class sets clusterNode, so a subclass must set it before calling;
		// otherwise the call fails with WebException.
		if (clusterNode == null) {
			throw new WebException("No cluster node");
		}
		try {
			return clusterNode.getWorkerServerClient();
		} catch (ServerException e) {
			throw new WebException(e.getMessage(), e);
		}
	}
}
