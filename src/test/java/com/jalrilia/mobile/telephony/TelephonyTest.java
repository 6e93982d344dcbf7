/*
 * Sends phone-state broadcasts to the page's activity and checks which document event the
 * telephony plugin fires in the WebView after each. The event is read as the WebView's last loaded
 * URL after Page.idle. Ringing, off-hook, then idle gives incoming, answered and completed;
 * ringing straight to idle gives missed.
 */
package com.jalrilia.mobile.telephony;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import ford.direct.mobile.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {
	private Page page;

	private String phoneState(final String state) {
		// The incoming number goes in as an extra and comes back in the event's data.
		page.activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "555-0100"));
		Page.idle();
		// Only the last URL is seen, so a state that fired nothing would return the earlier event.
		return shadowOf((WebView) page.webView.getView()).getLastLoadedUrl();
	}

	private static String event(final String name) {
		return "javascript:cordova.fireDocumentEvent('" + name + "', {number: \"555-0100\"});";
	}

	@Test
	public void anAnsweredCallFiresIncomingAnsweredAndCompleted() throws Exception {
		page = Page.open();

		assertEquals(event("callincoming"), phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		assertEquals(event("callanswered"), phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
		assertEquals(event("callcompleted"), phoneState(TelephonyManager.EXTRA_STATE_IDLE));
	}

	@Test
	public void aCallThatRingsOutFiresMissed() throws Exception {
		page = Page.open();

		// Only the following idle matters here: after ringing with no answer it must fire missed,
		// not completed.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(event("callmissed"), phoneState(TelephonyManager.EXTRA_STATE_IDLE));
	}
}
