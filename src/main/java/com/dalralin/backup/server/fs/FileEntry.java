package com.dalralin.backup.server.fs;

/**
 * What a file system holds for a file: a directory listing, or the named record of a link.
 */
public interface FileEntry {
}
