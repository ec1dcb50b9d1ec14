/*
 * Implementations report gathered errors by throwing WebDisplayErrorException from checkErrors.
 */
package com.dalralin.backup.server.web.support;

import com.dalralin.util.web.WebDisplayErrorException;

/**
 * A page that collects input errors and shows them when checked.
 */
public interface ErrorCheckable {
	void checkErrors() throws WebDisplayErrorException;
}
