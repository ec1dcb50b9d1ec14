/*
 * Checks DiskUtil against the volumes of the machine running the tests. Every listed volume must
 * have capacity and free space within it, and the first file system root must be among them. A
 * single path is described with its own path and file store name, a path that does not exist
 * throws VolumeNotFoundException, and utilization is -1 when capacity is zero.
 */
package com.dalralin.backup.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.nat.VolumeNotFoundException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;

import org.junit.Test;

public class DiskUtilTest {

	@Test
	public void listsTheVolumesOfThisMachine() throws Exception {
		Collection volumes = DiskUtil.getNativeDiskInfoForAllDiskVolumes();
		// The first root from File.listRoots must match one volume path exactly, so the listing
		// uses the same path form as java.io.File.
		String root = File.listRoots()[0].getPath();
		boolean rootFound = false;
		for (Iterator i = volumes.iterator(); i.hasNext();) {
			NativeDiskInfo info = (NativeDiskInfo) i.next();
			// volumes without capacity (such as /proc) are left out
			assertTrue(info.getPath(), info.getCapacityBytes() > 0);
			assertTrue(info.getPath(), info.getFreeBytes() <= info.getCapacityBytes());
			rootFound |= info.getPath().equals(root);
		}
		assertTrue(rootFound);
		// Both listings must find the same number of volumes.
		assertEquals(volumes.size(), DiskUtil.getAllDiskVolumes().size());
	}

	@Test
	public void describesTheVolumeOfAPath() throws Exception {
		File dir = Files.createTempDirectory("disk").toFile();
		try {
			NativeDiskInfo info = DiskUtil.getNativeDiskInfo(dir.getPath());
			assertEquals(dir.getPath(), info.getPath());
			// The device must equal the name that java.nio reports for the directory's file store.
			assertEquals(Files.getFileStore(dir.toPath()).name(), info.getDevice());
			assertTrue(info.getUsageBytes() >= 0 && info.getUsageBytes() <= info.getCapacityBytes());
			double utilization = info.getUtilization();
			assertTrue(utilization >= 0 && utilization <= 1);
		} finally {
			// The directory stays empty, so delete in the finally block removes it whether or not
			// an assertion failed.
			dir.delete();
		}
	}

	@Test(expected = VolumeNotFoundException.class)
	public void aMissingPathHasNoVolume() throws Exception {
		// The nanoTime suffix gives a name that does not exist yet.
		DiskUtil.getNativeDiskInfo(new File(System.getProperty("java.io.tmpdir"), "no-such-dir-" + System.nanoTime()).getPath());
	}

	@Test
	public void utilizationIsUnknownWithoutCapacity() {
		// The first argument is capacity and the second usage: zero capacity gives -1, and 100 of
		// 400 gives 0.25. A NativeDiskInfo created with no values also reports -1.
		assertEquals(-1.0, new DiskUtil().getUtilization(0, 10), 0);
		assertEquals(0.25, new DiskUtil().getUtilization(400, 100), 0);
		assertEquals(-1.0, new NativeDiskInfo().getUtilization(), 0);
	}
}
