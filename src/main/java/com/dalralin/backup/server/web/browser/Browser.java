package com.dalralin.backup.server.web.browser;

/** A browser of the files of a recovery point. */
public interface Browser {
}
