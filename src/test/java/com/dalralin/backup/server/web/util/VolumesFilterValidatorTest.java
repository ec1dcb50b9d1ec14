/*
 * Checks that VolumesFilterValidator builds its filter from a request's parameters.
 */
package com.dalralin.backup.server.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Parameters;

import org.junit.Test;

public class VolumesFilterValidatorTest {

	/** The parameter names are hidden (""), so every field reads the same parameter. */
	@Test
	public void aStoragePoolGivenByUuid() throws Exception {
		String uuid = "6ba7b810-9dad-11d1-80b4-00c04fd430c8";
		Parameters params = new Parameters();
		params.setString("", uuid);
		// Since every field reads the one parameter, the UUID string becomes the storage pool id
		// and the volume name, and it turns on the use of the cp module.
		VolumesFilter filter = new VolumesFilterValidator(null, new WebRequest(null, params, null)).getVolumesFilter();
		assertEquals(UUID.fromString(uuid), filter.getStoragePoolID());
		assertTrue(filter.useCpModuleEnabled().booleanValue());
		assertEquals(uuid, filter.getVolumeName());
	}
}
