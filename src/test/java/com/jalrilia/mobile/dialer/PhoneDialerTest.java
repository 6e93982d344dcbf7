/*
 * Checks that dialPhone opens the dialer with a tel: URI of the given number, and that a missing
 * number gives a JSON_EXCEPTION result.
 */
package com.jalrilia.mobile.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ford.direct.mobile.Page;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneDialerTest {
	@Test
	public void dialPhoneOpensTheDialerWithTheNumber() throws Exception {
		final Page page = Page.open();

		// There is no await here, because the test needs only the started intent, not a result.
		page.exec("PhoneDialer", "dialPhone", "[{\"number\":\"555-0100\"}]");

		final Intent intent = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:555-0100", intent.getDataString());
	}

	@Test
	public void dialPhoneWithoutANumberAnswersTheError() throws Exception {
		final Page page = Page.open();

		final PluginResult result = page.exec("PhoneDialer", "dialPhone", "[{}]").await();

		// An object without a number leads to JSON_EXCEPTION rather than ERROR.
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), result.getStatus());
	}
}
