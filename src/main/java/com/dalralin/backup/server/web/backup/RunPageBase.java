/*
 * Gives run pages one execute path: initRequest first, then prepareRun. prepareRun reads the host
 * and disk safe from the request, checks the errors and only then loads both. A
 * WebDisplayErrorException thrown there marks the request to display its errors instead of failing
 * it. Any other WebException still propagates.
 */
package com.dalralin.backup.server.web.backup;

import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.page.WorkerServerPage;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/**
 * A page that starts a run on a host's disk safe: it reads and loads the host and disk safe
 * named in the request before the run.
 */
public abstract class RunPageBase extends WorkerServerPage {

	@Override
	public void execute(WebRequest request) throws WebException, InvalidUserException {
		initRequest(request);
		try {
			prepareRun();
		} catch (WebDisplayErrorException e) {
			request.setDisplayError(true);
		}
	}

	protected void prepareRun() throws WebException {
		readHost(true);
		readBackupSet(true);
		checkErrors();
		loadHost();
		loadBackupSet();
	}

	/** A run page is described by its name. */
	public String getDescription() {
		return getPageName();
	}
}
