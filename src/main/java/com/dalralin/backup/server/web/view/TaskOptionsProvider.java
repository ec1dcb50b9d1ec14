package com.dalralin.backup.server.web.view;

/**
 * A task form that provides the options of its task to a view.
 */
public interface TaskOptionsProvider {
}
