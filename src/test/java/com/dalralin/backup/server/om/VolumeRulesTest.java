/*
 * Checks which schedule frequencies a Volume allows as its flags change, and that a volume without
 * a host limit never reports itself full.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VolumeRulesTest {

	@Test
	public void volumeAllowsEveryScheduleUntilFrequenciesAreForbidden() {
		Volume volume = new Volume(new StoragePool("pool"), "volume");
		// A fresh volume allows all five frequencies, 1 through 5.
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, volume.getAllowedScheduleFrequenciesAsArray());

		// Flags 4|32 = 36 remove frequencies 2 and 5 from the list. isScheduleFrequencyAllowed is
		// not plain membership in that array, since 7 passes even though the array stops at 5,
		// while 0 fails.
		volume.setFlags(4 | 32);
		assertArrayEquals(new int[] { 1, 3, 4 }, volume.getAllowedScheduleFrequenciesAsArray());
		assertFalse(volume.isScheduleFrequencyAllowed(2));
		assertFalse(volume.isScheduleFrequencyAllowed(5));
		assertTrue(volume.isScheduleFrequencyAllowed(7));
		assertFalse(volume.isScheduleFrequencyAllowed(0));

		volume.enableAllScheduleFrequencies();
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, volume.getAllowedScheduleFrequenciesAsArray());
	}

	@Test
	public void volumeWithUnlimitedHostsIsNeverFull() {
		Volume volume = new Volume(new StoragePool("pool"), "volume");
		// Neither 0 hosts, nor 1 host, nor the no-argument form makes it full.
		assertFalse(volume.isFull(0));
		assertFalse(volume.isFull(1));
		assertFalse(volume.isFull());
	}
}
