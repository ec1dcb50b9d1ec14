/*
 * Checks that ConfigOption hands value checks to the validator chosen by its type, accepts any
 * value for a type that has no validator, refuses an unknown type number, and stores a display
 * value in its type's stored form. setConfigOptionType runs before every check, since it is what
 * chooses the validator.
 */
package com.dalralin.backup.server.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.util.InvalidArgumentException;

import org.junit.Test;

public class ConfigOptionTest {

	@Test
	public void checksValuesByTheValidatorOfItsType() throws Exception {
		ConfigOption option = new ConfigOption("results", "25", "", "", 0, 0);
		option.setConfigOptionType(ConfigOption.DEFAULT_RESULTS_PER_PAGE_TYPE);
		// The results-per-page type takes only its predefined numbers: 50 and 100 pass, while 30
		// fails and leaves an error message.
		assertTrue(option.isValidValue("50"));
		assertTrue(option.isValidDisplayValue("100"));
		assertFalse(option.isValidValue("30"));
		assertNotNull(option.getErrorMessage());
		assertTrue(option.isPredefinedNumberType());
	}

	@Test
	public void acceptsAnyValueOfATypeWithoutValidator() throws Exception {
		ConfigOption option = new ConfigOption("port", "80");
		option.setConfigOptionType(ConfigOption.NUMBER_TYPE);
		// For NUMBER_TYPE even a non-numeric string passes, with no error message and no
		// predefined display values.
		assertTrue(option.isValidValue("any"));
		assertNull(option.getErrorMessage());
		assertNull(option.getPossibleDisplayValues());
	}

	@Test(expected = InvalidArgumentException.class)
	public void refusesAnUnknownType() throws Exception {
		new ConfigOption("x").setConfigOptionType(17);
	}

	@Test
	public void storesADisplayValueInTheFormOfItsType() throws Exception {
		ConfigOption option = new ConfigOption("key");
		option.setConfigOptionType(ConfigOption.PRIVATE_KEY_TYPE);
		// The CRLF from a form field is stored as a bare LF, and the change marks the option as
		// modified.
		option.setDisplayValue("line1\r\nline2");
		assertEquals("line1\nline2", option.getValue());
		assertTrue(option.isModified());
	}
}
