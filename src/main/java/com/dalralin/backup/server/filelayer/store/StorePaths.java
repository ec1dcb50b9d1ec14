/*
 * Holds one public string constant that callers read by the class name; the class has no state or
 * behavior.
 */
package com.dalralin.backup.server.filelayer.store;

/**
 * The name pattern that the quota tracker leaves out of its count. Like the product's other names it is not
 * given in the code, so it stays empty.
 */
public class StorePaths {
	public static final String EXEMPT_NAME = "";
}
