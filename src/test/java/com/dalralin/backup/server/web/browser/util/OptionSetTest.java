/*
 * Checks that an OptionSet accepts a batch in which some options name others in mustUseWith,
 * whether the needed option comes before or after them in the batch. option(...) builds an Option
 * that conflicts with nothing and requires exactly the options passed to it.
 */
package com.dalralin.backup.server.web.browser.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

public class OptionSetTest {

	private static Option option(final Option... required) {
		return new Option() {
			public Collection cantUseWith() {
				return Collections.EMPTY_SET;
			}

			public Collection mustUseWith() {
				return Arrays.asList(required);
			}
		};
	}

	@Test
	public void anOptionMayComeWithTheOptionsItNeeds() {
		Option plain = option();
		OptionSet options = new OptionSet();
		options.addAll(Arrays.asList(plain, option(plain)));
		assertEquals(2, options.size());
	}

	@Test
	public void theOptionsNeededMayComeAfterTheOptionInTheBatch() {
		Option plain = option();
		OptionSet options = new OptionSet();
		options.add(option());
		// Here the option that needs plain comes before plain in the batch, and all three options
		// still end up in the set.
		options.addAll(Arrays.asList(option(plain), plain));
		assertEquals(3, options.size());
	}
}
