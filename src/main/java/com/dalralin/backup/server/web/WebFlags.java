/*
 * Holds a single public static int, mode, that any class can read or write.
 */
package com.dalralin.backup.server.web;

/**
 * Mode switch of the web server; it starts at 0 and its readers expect 0.
 */
public class WebFlags {
	public static int mode = 0;
}
