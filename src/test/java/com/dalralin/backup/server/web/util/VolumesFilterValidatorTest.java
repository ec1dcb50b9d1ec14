package com.dalralin.backup.server.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import org.junit.Test;

public class VolumesFilterValidatorTest {

	private static VolumesFilterValidator validator(String value) {
		Parameters params = new Parameters();
		if (value != null) {
			params.setString("", value);
		}
		return new VolumesFilterValidator(null, new WebRequest(null, params, null));
	}

	@Test
	public void noParametersGiveAnOpenFilter() throws Exception {
		VolumesFilterValidator validator = validator(null);
		VolumesFilter filter = validator.getVolumesFilter();
		assertFalse(filter.useCpModuleEnabled().booleanValue());
		assertNull(filter.getVolumeName());
		assertNull(filter.getStoragePoolID());
		assertEquals(0, filter.getOrderByCol());
		assertSame(filter, validator.getVolumesFilter());
	}

	/** The parameter names are hidden (""), so every field reads the same parameter. */
	@Test
	public void aStoragePoolGivenByUuid() throws Exception {
		String uuid = "6ba7b810-9dad-11d1-80b4-00c04fd430c8";
		VolumesFilter filter = validator(uuid).getVolumesFilter();
		assertEquals(UUID.fromString(uuid), filter.getStoragePoolID());
		assertTrue(filter.useCpModuleEnabled().booleanValue());
		assertEquals(uuid, filter.getVolumeName());
	}

	@Test
	public void aStoragePoolNameIsLookedUpInTheDatabase() {
		try {
			validator("pool one").getVolumesFilter();
			fail();
		} catch (WebException e) {
			// no database here
		}
	}
}
