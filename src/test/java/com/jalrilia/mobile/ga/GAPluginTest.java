/*
 * Drives GAPlugin actions through Page against the Google Analytics tracker and reads back the
 * hits that tracker keeps. reply runs one action with an options object, requires an OK status and
 * returns the message as text. The first test sets the session, dimensions and a metric, then
 * checks that they ride on the first hit. The second checks that opting out is reported and stops
 * hits. The third covers tracking before initGA, missing fields and an unknown action.
 */
package com.jalrilia.mobile.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import ford.direct.mobile.Page;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GAPluginTest {
	private static String reply(final Page page, final String action, final String options) throws Exception {
		final PluginResult result = page.exec("GAPlugin", action, "[" + options + "]").await();
		// The message doubles as the assertion text, so a failing status shows the plugin's error.
		assertEquals(result.getStrMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
		// String messages come back unquoted through getStrMessage; other types, such as the
		// getOptOut object, come back as JSON text from getMessage.
		return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
	}

	private static Tracker tracker(final Page page) {
		// Returns null until initGA has made a default tracker, which the third test relies on.
		return GoogleAnalytics.getInstance(page.activity).getDefaultTracker();
	}

	@Test
	public void trackingActionsKeepHitsWithDimensionsAndMetricsUntilExit() throws Exception {
		final Page page = Page.open();

		assertEquals("initGA - id = UA-1-1; interval = 1800 seconds",
				reply(page, "initGA", "{\"prodKey\":\"UA-1-1\",\"period\":1800,\"debug\":true}"));
		assertEquals("startNewSession", reply(page, "startNewSession", "{}"));
		assertEquals("setDimension passed - index = 1; value = dealer",
				reply(page, "setDimension", "{\"index\":1,\"value\":\"dealer\"}"));
		assertEquals("setVariable passed - index = 2; value = east",
				reply(page, "setVariable", "{\"index\":2,\"value\":\"east\"}"));
		assertEquals("setMetric passed - index = 3; key = UA-1-1; value = 7",
				reply(page, "setMetric", "{\"prodKey\":\"UA-1-1\",\"index\":3,\"value\":7}"));
		assertEquals("trackPage - url = /inventory", reply(page, "trackPage", "{\"url\":\"/inventory\"}"));
		assertEquals("trackEvent - category = ui; action = tap; label = scan; value = -1",
				reply(page, "trackEvent", "{\"category\":\"ui\",\"action\":\"tap\",\"label\":\"scan\"}"));
		assertEquals("trackTime - category = load; time = 250; name = page; label = home",
				reply(page, "trackTime", "{\"category\":\"load\",\"time\":250,\"name\":\"page\",\"label\":\"home\"}"));
		assertEquals("sendException - description = oops; fatal = false",
				reply(page, "sendException", "{\"description\":\"oops\",\"fatal\":false}"));

		final List<Map<String, String>> hits = tracker(page).getHits();
		// Four tracking calls made four hits; setting dimensions, the metric and the session added
		// none.
		assertEquals(4, hits.size());
		final Map<String, String> view = hits.get(0);
		assertEquals("appview", view.get("hitType"));
		assertEquals("/inventory", view.get("screen"));
		// The session start, the secure flag, both custom dimensions (setVariable fills cd2 just
		// as setDimension fills cd1) and the metric all ride on the first hit.
		assertEquals("start", view.get("sessionControl"));
		assertEquals("true", view.get("useSecure"));
		assertEquals("dealer", view.get("cd1"));
		assertEquals("east", view.get("cd2"));
		assertEquals("7", view.get("cm3"));
		// trackEvent without a value sends -1, and the session flag is not repeated on the second
		// hit.
		assertEquals("-1", hits.get(1).get("value"));
		assertNull(hits.get(1).get("sessionControl"));
		assertEquals("250", hits.get(2).get("interval"));
		assertEquals("oops", hits.get(3).get("description"));

		assertEquals("exitGA", reply(page, "exitGA", "{}"));
		// exitGA clears the kept hits.
		assertTrue(tracker(page).getHits().isEmpty());
	}

	@Test
	public void optOutIsKeptReportedAndDropsHits() throws Exception {
		final Page page = Page.open();
		reply(page, "initGA", "{\"prodKey\":\"UA-1-1\",\"period\":1800,\"debug\":false}");
		reply(page, "trackPage", "{\"url\":\"/before\"}");

		// getOptOut answers a JSON object, which is parsed here, while setOptOut answers the
		// option as text.
		assertEquals(false, new JSONObject(reply(page, "getOptOut", "{}")).getBoolean("optOut"));
		assertEquals("true", reply(page, "setOptOut", "{\"option\":true}"));
		assertEquals(true, new JSONObject(reply(page, "getOptOut", "{}")).getBoolean("optOut"));
		// Opting out also drops the /before hit that was kept earlier.
		assertTrue(tracker(page).getHits().isEmpty());

		reply(page, "trackPage", "{\"url\":\"/after\"}");
		assertTrue(tracker(page).getHits().isEmpty());
	}

	@Test
	public void trackingBeforeInitIsOnlyLoggedAndAMissingFieldOrAnUnknownActionIsAnError() throws Exception {
		final Page page = Page.open();
		final GAPlugin plugin = (GAPlugin) page.plugin("GAPlugin");
		final Page.Call call = new Page.Call(page.webView);

		// Run in place so that nothing is answered later on the thread pool.
		assertTrue(plugin.executeInternal("trackPage", new CordovaArgs(new JSONArray("[{\"url\":\"/early\"}]")), call));
		assertTrue(call.results.isEmpty());
		assertNull(tracker(page));

		PluginResult result = page.exec("GAPlugin", "initGA", "[{\"period\":1800,\"debug\":false}]").await();
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		// initGA without prodKey fails with the JSON error text for the missing key.
		assertEquals("No value for prodKey", result.getStrMessage());

		reply(page, "initGA", "{\"prodKey\":\"UA-1-1\",\"period\":1800,\"debug\":false}");
		result = page.exec("GAPlugin", "trackEvent", "[{\"category\":\"ui\",\"action\":\"tap\"}]").await();
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals("No value for label", result.getStrMessage());
		// The failed trackEvent leaves no hit behind.
		assertTrue(tracker(page).getHits().isEmpty());

		result = page.exec("GAPlugin", "trackScreen", "[{}]").await();
		// An action the plugin does not know gives INVALID_ACTION.
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
	}
}
