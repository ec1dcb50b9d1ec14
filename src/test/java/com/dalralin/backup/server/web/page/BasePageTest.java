/*
 * Tests the request handling that BasePage gives every page, through a subclass whose execute only
 * calls initRequest. handle must refuse a request without a user and keep the request's
 * parameters. Afterwards checkTransId compares the transaction id parameter with the request's
 * own, and checkErrors turns the request's error list into a WebDisplayErrorException.
 */
package com.dalralin.backup.server.web.page;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.web.InvalidTransIDException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import org.junit.Test;

public class BasePageTest {

	/**
	 * The smallest concrete page. It only calls initRequest, so each test sees just what BasePage
	 * itself does during handle.
	 */
	static class Page extends BasePage {
		public void execute(WebRequest request) throws WebException, InvalidUserException {
			initRequest(request);
		}
	}

	@Test
	public void aPageTakesTheRequestOfASignedInUser() throws Exception {
		Parameters params = new Parameters();
		params.setString(WebRequest.TRANS_ID_PARAM_NAME, "7");
		// The parameter and the request's third argument are both "7", so checkTransId below
		// passes.
		WebRequest request = new WebRequest(new User("anna", "secret", "anna@example.org", 0), params, "7");
		Page page = new Page();
		page.handle(request);
		assertSame(params, page.parameters);
		// the date format goes into the template context (under its hidden name)
		assertNotNull(request.getContext().get(""));
		page.checkTransId();
		page.checkErrors();

		// An error added to the request after handle still makes the page's checkErrors throw, so
		// the page sees the request's live error list.
		request.getErrors().addError("name", "missing");
		try {
			page.checkErrors();
			fail();
		} catch (WebDisplayErrorException e) {
			// shown to the user
		}
	}

	@Test(expected = InvalidUserException.class)
	public void aRequestWithoutUserIsRefused() throws Exception {
		// A null user is enough for handle to throw InvalidUserException; no parameters or
		// transaction id are needed.
		new Page().handle(new WebRequest(null, new Parameters(), null));
	}

	@Test(expected = InvalidTransIDException.class)
	public void aStaleTransactionIdIsRefused() throws Exception {
		Parameters params = new Parameters();
		// The parameter's "6" differs from the request's "7", and checkTransId refuses the
		// mismatch.
		params.setString(WebRequest.TRANS_ID_PARAM_NAME, "6");
		Page page = new Page();
		page.handle(new WebRequest(new User("anna", "secret", "anna@example.org", 0), params, "7"));
		page.checkTransId();
	}
}
