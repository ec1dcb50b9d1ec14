/*
 * Brings FileContent's nested stream type into this package and adds one static debug switch that
 * all streams share.
 */
package com.dalralin.backup.server.fs.blocks;

import com.dalralin.backup.server.fs.FileContent;

/**
 * A stream over the bytes of a file in a block store (the content stream of FileContent).
 */
public abstract class ContentStream extends FileContent.ContentStream {
	public static boolean debug = false;
}
