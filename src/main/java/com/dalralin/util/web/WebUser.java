/*
 * Implemented by the session's user object: authorize checks a password, and the session
 * Parameters live on the user, so whatever is stored in them lasts as long as that user.
 */
package com.dalralin.util.web;

import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.Parameters;

/**
 * The user of a web session: signs in with a password and keeps the session's parameters.
 */
public interface WebUser {
	boolean authorize(String password) throws ServerException;

	boolean isAuthorized();

	Parameters getSessionParams();

	void setSessionParams(Parameters sessionParams);

	boolean getCanAddHost();

	boolean getCanAddUser();

	boolean getCanChangePassword();

	boolean isValid();

	String getInvalidMessage();
}
