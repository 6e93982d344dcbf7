/*
 * Checks Base64Utils on lengths that are not a multiple of three: four bytes must end in a padded
 * partial group, and five bytes must survive a round trip.
 */
package com.jalrilia.mobile.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64UtilsTest {
	@Test
	public void encodeWritesTheLastPartialGroup() throws Exception {
		assertEquals("YWJjZA==", Base64Utils.encodeToString("abcd"));
		assertEquals("abcde", new String(Base64Utils.decode(Base64Utils.encodeToString("abcde"))));
	}
}
