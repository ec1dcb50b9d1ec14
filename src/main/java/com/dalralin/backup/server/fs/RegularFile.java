package com.dalralin.backup.server.fs;

/**
 * A regular file: a record tree whose first stream is the file's content.
 */
public interface RegularFile extends RecordTree {
}
