/*
 * Checks the static range checks in ProtocolConstants and that checkFlagMatches accepts a flag
 * only when paired with a suitable KeyBlock, calling the checks directly with boundary values and
 * mismatched pairs.
 */
package com.dalralin.backup.server.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.crypto.KeyBlock;

import org.junit.Test;

public class ProtocolConstantsTest {

	@Test
	public void flagsAndLevelsInRangeAndTheFlagMatchingTheKeyMode() throws Exception {
		assertTrue(ProtocolConstants.isValidLevel(1) && ProtocolConstants.isValidLevel(9));
		assertFalse(ProtocolConstants.isValidLevel(0) || ProtocolConstants.isValidLevel(10));
		assertFalse(ProtocolConstants.isValidFlag(2));
		ProtocolConstants.checkFlagMatches(0, null);
		ProtocolConstants.checkFlagMatches(1, new KeyBlock(1, 32));
		// Each row holds a flag and a key block that must be refused: flag 1 with no block, flag 1
		// with a block built from 0, and flag 2, which isValidFlag already rejects.
		Object[][] refused = { { 1, null }, { 1, new KeyBlock(0, 32) }, { 2, new KeyBlock(2, 32) } };
		for (int i = 0; i < refused.length; i++) {
			try {
				ProtocolConstants.checkFlagMatches((Integer) refused[i][0], (KeyBlock) refused[i][1]);
				fail("accepted case " + i);
			} catch (InvalidArgumentException expected) {
			}
		}
	}
}
