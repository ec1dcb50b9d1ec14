/*
 * The fields are static, so this class and every subclass read and write one shared copy of each.
 */
package com.dalralin.backup.server.web.screens;

/**
 * Shared opaque counters read by several parts; they start at 0 and their readers expect 0.
 * ScreenCounters and its nested ScreenCounter and Counter are other names of these same fields.
 */
public class ScreenCounter {
	public static int count = 0;
	public static int counter = 0;
	public static int flag = 0;
}
