/*
 * Checks the path GetDeviceListTask takes for an agent that only sends a partition list.
 * listPartitions runs a GetPartitionsListWorker and turns each GetPartitionsListData it collects
 * into a Device2. A helper replaces the worker's doWork with one that copies a given reply into
 * its devices list, so no agent is contacted and each test controls what the conversion sees. The
 * tests cover a Linux disk with one partition and the mounted and unmounted cases of a Windows
 * volume.
 */
package com.dalralin.backup.server.task.devicediscovery2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.GetPartitionsListData;
import com.dalralin.backup.server.task.worker.GetPartitionsListWorker;
import com.dalralin.backup.server.task.worker.devicediscovery2.ContentType;
import com.dalralin.backup.server.task.worker.devicediscovery2.Device2;
import com.dalralin.backup.server.task.worker.devicediscovery2.DeviceType;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class GetDeviceListTaskTest {

	/** The fallback for an agent too old for device discovery, given the partition list that the agent sends. */
	private static List listThroughPartitionList(final GetPartitionsListData[] reply) throws Exception {
		GetDeviceListTask task = new GetDeviceListTask();
		TaskRun run = new TaskRun(new Host(null, "old-agent-host", 0, null), task, "devices", 2, "");
		task.setTaskRun(run);
		// The overridden doWork fills devices from the reply, so listPartitions converts exactly
		// the given entries.
		return task.listPartitions(new GetPartitionsListWorker(task.getSignal(), run, run.getHost(), new Vector()) {
			private static final long serialVersionUID = 1L;

			public void doWork() {
				Collections.addAll(devices, reply);
			}
		});
	}

	@Test
	public void anOldAgentsPartitionListBecomesItsDevices() throws Exception {
		GetPartitionsListData disk = new GetPartitionsListData("/dev/sda", "/dev/sda", "", true, false, true, 8192L, 2,
				0L, 16L, 0);
		GetPartitionsListData partition = new GetPartitionsListData("/dev/sda1", "/dev/sda", "/boot", false, true, true,
				4096L, 1, 1L, 8L, 0);
		// The parent type is set apart from the constructor, and the expected types below hold
		// with this value.
		partition.setParentType(Integer.valueOf(2));
		List devices = listThroughPartitionList(new GetPartitionsListData[] { disk, partition });
		// There is one Device2 per entry, in reply order: the disk first, then its partition.
		assertEquals(2, devices.size());
		Device2 d = (Device2) devices.get(0);
		assertEquals("/dev/sda", d.getDevicePath());
		assertEquals(DeviceType.DEVICE_TYPE_DISK, d.getDeviceType());
		assertEquals(ContentType.CONTENT_TYPE_MBR, d.getContentType());
		Device2 p = (Device2) devices.get(1);
		// A partition's content ID comes from its own path and its parent ID from its disk's path.
		assertEquals("/dev/sda1", p.getContentUniqueID());
		assertEquals("/dev/sda", p.getParentUniqueID());
		assertEquals(4096L, p.getSizeInBytes());
		assertEquals(Collections.singletonList("/boot"), p.getUnixFSMountPoints());
		assertEquals(DeviceType.DEVICE_TYPE_SIMPLE_PARTITION, p.getDeviceType());
		assertEquals(ContentType.CONTENT_TYPE_EXT2, p.getContentType());
	}

	@Test
	public void aMountedWindowsVolumeIsMounted() throws Exception {
		GetPartitionsListData volume = new GetPartitionsListData("\\\\.\\HarddiskVolume3", "\\\\.\\PhysicalDrive0", "D:\\",
				false, true, true, 4096L, 4, 0L, 0L, 1);
		volume.setParentType(Integer.valueOf(2));
		// A volume reported as mounted, with a drive letter as its mount point, comes out as
		// mounted.
		assertTrue(((Device2) listThroughPartitionList(new GetPartitionsListData[] { volume }).get(0)).isMounted());
	}

	/** The drive-letter pattern is hidden (empty): it matches the empty mount point, which has no group to read. */
	@Test
	public void anUnmountedWindowsVolumeStopsOnTheHiddenDrivePattern() throws Exception {
		GetPartitionsListData volume = new GetPartitionsListData("\\\\.\\HarddiskVolume2", "\\\\.\\PhysicalDrive0", "",
				false, false, true, 0L, 4, 0L, 0L, 1);
		volume.setParentType(Integer.valueOf(2));
		try {
			listThroughPartitionList(new GetPartitionsListData[] { volume });
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
	}
}
