/*
 * Page type codes. A data page is 0, the type that BlockFile.readVersion gives its versions.
 */
package com.dalralin.backup.server.filelayer;

/**
 * The kinds of page in a storage file.
 */
public class PageType {
	public static final int DATA_PAGE_TYPE = 0;
}
