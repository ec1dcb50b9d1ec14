package com.dalralin.backup.server.fs.blocks;

/**
 * The file system tree that a record was read from.
 */
public interface TreeContext {
}
