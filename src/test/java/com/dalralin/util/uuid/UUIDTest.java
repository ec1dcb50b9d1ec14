package com.dalralin.util.uuid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UUIDTest {

	@Test
	public void parsedAndFormattedBack() {
		UUID id = new UUID("0123abcd-4567-89ef-0011-2233445566ff");
		assertEquals(0x0123abcd456789efL, id.getMostSignificantBits());
		assertEquals(0x00112233445566ffL, id.getLeastSignificantBits());
		assertEquals("0123abcd-4567-89ef-0011-2233445566ff", id.toString());
		assertEquals(id, UUID.fromString(id.toString().toUpperCase()));
		assertEquals("00000000-0000-0001-0000-000000000002", new UUID(1L, 2L).toString());
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2 }, new UUID(1L, 2L).getRawBytes());
	}

	@Test
	public void generatedIdsDifferAndReadBack() {
		UUID a = new UUIDGenerator().generateUUID();
		UUID b = new UUID();
		assertFalse(a.equals(b));
		assertEquals(a, new UUID(a.toString()));
	}

	@Test
	public void malformedRefused() {
		String[] texts = { null, "", "0123abcd-4567-89ef-0011-2233445566f", "0123abcd-4567-89ef-0011_2233445566ff",
				"0123abcd-4567-89ef-0011-2233445566fg" };
		for (int i = 0; i < texts.length; i++) {
			try {
				new UUID(texts[i]);
				fail("accepted " + texts[i]);
			} catch (UUIDFormatException expected) {
			}
		}
	}
}
