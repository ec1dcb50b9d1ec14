package com.dalralin.backup.server.cron;

/** The type of the server's task scheduler. */
public interface Scheduler {
}
