/*
 * Builds a VolumesFilter from the request and narrows it to the caller unless the caller is a
 * superuser. It then loads every matching volume and puts them into the context as volumes.
 */
package com.dalralin.backup.server.web.screens;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.util.VolumesFilterValidator;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;

/**
 * The volumes that the request's filter picks (name, storage pool, control-panel module, order);
 * a user other than a superuser sees only the volumes given to that user.
 */
public class VolumeListScreen extends BaseScreen {

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void handleRequest(WebRequest req) throws WebException, InvalidUserException {
		prepare(req);
		VolumesFilter filter = new VolumesFilterValidator(null, req).getVolumesFilter();
		if (!user.isSuperUser()) {
			filter.setUser(user);
		}
		Records volumes;
		try {
			// Rows from 0 to Integer.MAX_VALUE ask for all matches, with no paging.
			volumes = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByVolumesFilter(filter, 0,
					Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new WebException("Could not read the volumes", e);
		} catch (OMNotFoundException e) {
			// No match is not an error: the template gets an empty Records instead.
			volumes = new Records();
		}
		context.put("volumes", volumes);
	}
}
