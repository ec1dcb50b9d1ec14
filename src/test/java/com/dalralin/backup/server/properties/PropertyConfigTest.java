package com.dalralin.backup.server.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PropertyConfigTest {
	private static final String NAME = "propertyconfig.test";

	@After
	public void clear() {
		System.getProperties().remove(NAME);
	}

	@Test
	public void readsSettingsFromTheVM() {
		assertFalse(PropertyConfig.isPropertySet(NAME));
		assertEquals(-1, PropertyConfig.getIntegerProperty(NAME));
		assertEquals(-1L, PropertyConfig.getLongProperty(NAME));
		assertTrue(PropertyConfig.getBooleanProperty(NAME, true));
		assertNull(PropertyConfig.getStringProperty(NAME));

		System.setProperty(NAME, "42");
		assertTrue(PropertyConfig.isPropertySet(NAME));
		assertEquals(42, PropertyConfig.getIntegerProperty(NAME));
		assertEquals(42L, PropertyConfig.getLongProperty(NAME));
		assertEquals("42", PropertyConfig.getStringProperty(NAME));
	}

	@Test
	public void aSetBooleanOverridesItsDefault() {
		System.setProperty(NAME, "false");
		assertFalse(PropertyConfig.getBooleanProperty(NAME, true));
		System.setProperty(NAME, "TRUE");
		assertTrue(PropertyConfig.getBooleanProperty(NAME));
	}
}
