package com.dalralin.backup.server.task.worker.devicediscovery2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalralin.backup.server.task.worker.GetPartitionsListData;

import java.util.Collections;

import org.junit.Test;

public class Device2ConverterTest {

	@Test
	public void linuxPartitionConverted() {
		GetPartitionsListData data = new GetPartitionsListData("/dev/sda1", "/dev/sda", "/boot", false, true, true,
				1048576L, 1, 63L, 2048L, 0);
		data.setParentType(Integer.valueOf(2));
		Device2 device = Device2Converter.convertPartition(data);
		assertEquals("/dev/sda1", device.getDevicePath());
		assertEquals("/dev/sda1", device.getContentUniqueID());
		assertEquals("/dev/sda", device.getParentUniqueID());
		assertEquals(1048576L, device.getSizeInBytes());
		assertEquals(Collections.singletonList("/boot"), device.getUnixFSMountPoints());
		assertEquals(DeviceType.DEVICE_TYPE_SIMPLE_PARTITION, device.getDeviceType());
		assertEquals(ContentType.CONTENT_TYPE_EXT2, device.getContentType());
	}

	@Test
	public void wholeDiskHoldsAnMbrAndItsTypeComesFromItsCode() {
		GetPartitionsListData data = new GetPartitionsListData("/dev/md0", "/dev/md0", "", true, false, true, 0L, 3,
				0L, 0L, 0);
		Device2 device = Device2Converter.convertPartition(data);
		assertEquals(DeviceType.DEVICE_TYPE_DISK_MD, device.getDeviceType());
		assertEquals(ContentType.CONTENT_TYPE_MBR, device.getContentType());
	}

	@Test
	public void windowsPartitionGetsAWindowsMountPoint() {
		GetPartitionsListData data = new GetPartitionsListData("\\\\.\\C:", "\\\\.\\PhysicalDrive0", "C:\\", false,
				true, true, 0L, 4, 0L, 0L, 1);
		data.setParentType(Integer.valueOf(6));
		Device2 device = Device2Converter.convertPartition(data);
		assertEquals("C:\\", device.getWindowsFSMountPoints().get(0).getMountPointDir());
		assertNull(device.getUnixFSMountPoints());
		assertEquals(DeviceType.DEVICE_TYPE_DYNAMIC_VOLUME, device.getDeviceType());
		assertEquals(ContentType.CONTENT_TYPE_NTFS, device.getContentType());
	}
}
