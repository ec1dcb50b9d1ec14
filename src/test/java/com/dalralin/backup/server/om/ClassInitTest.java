/*
 * Loads a fixed list of om classes by name, which runs each class's static initializer. The
 * 20-second timeout turns a hang in any initializer into a failure, and an exception thrown there
 * also fails the test.
 */
package com.dalralin.backup.server.om;

import org.junit.Test;

/** Each class decodes its hidden strings when it loads; an empty string must not hang or throw there. */
public class ClassInitTest {

	@Test(timeout = 20000)
	public void peersAndObjectsLoad() throws Exception {
		String[] names = { "DataEngine", "Peer", "HostPeer", "SetPeer", "ClusterNodePeer", "ScheduledTaskPeer",
				"StorageDiskPeer", "StoragePoolPeer", "TaskRunPeer", "UserPeer", "UserHostPermissionsPeer",
				"UserUserPermissionsPeer", "UserVolumePermissionsPeer", "VolumePeer", "IncrementalPeer",
				"PartitionPeer", "DiskPeer", "OMDataFilePeer", "MYSQLInstancePeer", "MYSQLIncrementalPeer",
				"Host", "Set", "StorageDisk", "Volume", "User", "ScheduledTask", "BaseTaskRun", "HostsFilter",
				"TaskRunFilter", "UsersFilter", "VolumesFilter" };
		for (String name : names) {
			// With a single argument, Class.forName initializes the class, so a static-initializer
			// failure appears here as an ExceptionInInitializerError.
			Class.forName("com.dalralin.backup.server.om." + name);
		}
	}
}
