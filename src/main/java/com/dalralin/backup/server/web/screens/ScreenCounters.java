/*
 * Declares no fields of its own: reading ScreenCounters.Counter.count reads ScreenCounter.count.
 */
package com.dalralin.backup.server.web.screens;

/**
 * Other names of the shared counters of ScreenCounter (the same fields, inherited).
 */
public class ScreenCounters extends com.dalralin.backup.server.web.screens.ScreenCounter {

	public static class ScreenCounter extends com.dalralin.backup.server.web.screens.ScreenCounter {
	}

	public static class Counter extends com.dalralin.backup.server.web.screens.ScreenCounter {
	}
}
