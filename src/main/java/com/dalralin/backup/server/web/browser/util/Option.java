/*
 * Lets a file browser option check a combination of options: it gives those it excludes and those
 * it requires.
 */
package com.dalralin.backup.server.web.browser.util;

import java.util.Collection;

/** An option of the file browser, with the options it cannot be used with and those it needs. */
public interface Option {
	Collection cantUseWith();

	Collection mustUseWith();
}
