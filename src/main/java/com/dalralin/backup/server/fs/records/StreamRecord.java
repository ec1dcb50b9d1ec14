package com.dalralin.backup.server.fs.records;

import com.dalralin.backup.server.fs.RecordTree;

/**
 * A record whose data streams hold a name or a link target.
 */
public interface StreamRecord extends RecordTree {
}
