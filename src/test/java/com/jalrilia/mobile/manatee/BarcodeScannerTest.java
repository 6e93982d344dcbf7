/*
 * Checks the BarcodeScanner plugin: setCustomParams stores overlay texts and an optional reticle
 * style, and startScanner launches ScanBarcode for a result. The helper startScanner executes the
 * plugin with a Page.Call the test holds, so that call later receives the scan result. The test
 * builds ScanBarcode from the captured intent, then hands its result back to the page activity as
 * the system would. Params are set before each scanner starts, and the activity shows the ones in
 * force then.
 */
package com.jalrilia.mobile.manatee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ford.direct.mobile.Page;
import ford.direct.mobile.R;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
	/**
	 * %s takes extra JSON members: empty, or a leading comma and the style entry.
	 */
	private static final String PARAMS = "[{\"overlayTitleText\":\"Scan the VIN\",\"overlayText\":\"Hold steady\","
			+ "\"scannerHelpText\":\"Line up the code\",\"label\":\"VIN\"%s}]";

	private static Intent startScanner(final Page page, final Page.Call call) throws Exception {
		// Executes the plugin directly rather than through exec, so the caller chooses the Call
		// that the result completes.
		page.plugin("BarcodeScanner").execute("startScanner", "[]", call);
		final ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
		assertEquals(ScanBarcode.class.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	private static int reticleResource(final Activity scanner) {
		// The reticle background's resource id, which tells the red-box style from the default.
		return shadowOf(scanner.findViewById(R.id.scanner_reticle).getBackground()).getCreatedFromResId();
	}

	@Test
	public void startScannerOpensScanBarcodeWithThePageTextsAndReticle() throws Exception {
		final Page page = Page.open();
		// style is a JSON string inside the JSON: redBox with size [0,0,80,50], whose last two
		// values are read as percent of the preview's width and height.
		final String style = ",\"style\":\"{\\\"type\\\":\\\"redBox\\\",\\\"redBoxSize\\\":[0,0,80,50]}\"";
		assertEquals(PluginResult.Status.OK.ordinal(),
				page.exec("BarcodeScanner", "setCustomParams", String.format(PARAMS, style)).await().getStatus());

		final ScanBarcode scanner = Robolectric.buildActivity(ScanBarcode.class, startScanner(page, new Page.Call(page.webView)))
				.setup().get();
		// Lets layout run so the preview has a size.
		Page.idle();

		assertEquals("Scan the VIN", ((TextView) scanner.findViewById(R.id.scanner_title)).getText().toString());
		assertEquals("Hold steady", ((TextView) scanner.findViewById(R.id.overlay_text)).getText().toString());
		assertEquals("Line up the code", ((TextView) scanner.findViewById(R.id.help_text)).getText().toString());
		assertEquals("VIN", ((TextView) scanner.findViewById(R.id.scanner_label)).getText().toString());
		assertEquals(R.drawable.reticle_red, reticleResource(scanner));
		final View preview = scanner.findViewById(R.id.preview_view);
		final View reticle = scanner.findViewById(R.id.scanner_reticle);
		assertTrue(preview.getWidth() > 0);
		// E.g. a 480-pixel-wide preview gives a 384-pixel reticle, with integer division
		// truncating.
		assertEquals(preview.getWidth() * 80 / 100, reticle.getLayoutParams().width);
		assertEquals(preview.getHeight() * 50 / 100, reticle.getLayoutParams().height);

		// Params without a style turn the next scanner back to the white reticle.
		page.exec("BarcodeScanner", "setCustomParams", String.format(PARAMS, ""));
		final ScanBarcode plain = Robolectric.buildActivity(ScanBarcode.class, startScanner(page, new Page.Call(page.webView)))
				.setup().get();
		assertEquals(R.drawable.reticle_white, reticleResource(plain));
	}

	@Test
	public void aScanReachesThePageAsSuccessAndACancelAsError() throws Exception {
		final Page page = Page.open();
		page.exec("BarcodeScanner", "setCustomParams", String.format(PARAMS, ""));

		final Page.Call scanCall = new Page.Call(page.webView);
		final Intent request = startScanner(page, scanCall);
		final ScanBarcode scanner = Robolectric.buildActivity(ScanBarcode.class, request).setup().get();
		// The native decoder is not here: play it with a code it would hand over.
		scanner.onScanned("1FTFW1ET5DFC10312", "Code 39", "1FTFW1ET5DFC10312".getBytes("US-ASCII"));
		assertTrue(scanner.isFinishing());
		shadowOf(page.activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

		final PluginResult scanned = scanCall.await();
		assertEquals(PluginResult.Status.OK.ordinal(), scanned.getStatus());
		final JSONObject scan = new JSONObject(scanned.getMessage());
		assertEquals("1FTFW1ET5DFC10312", scan.getString("code"));
		assertEquals("Code 39", scan.getString("type"));
		// bytes comes as an array of numbers; the first is the code of the character 1.
		assertEquals('1', scan.getJSONArray("bytes").getInt(0));

		final Page.Call cancelCall = new Page.Call(page.webView);
		final Intent again = startScanner(page, cancelCall);
		// A cancel with no data intent reaches the page as an ERROR with the message Scanning
		// cancelled.
		shadowOf(page.activity).receiveResult(again, Activity.RESULT_CANCELED, null);
		final PluginResult cancelled = cancelCall.await();
		assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.getStatus());
		assertEquals("Scanning cancelled", cancelled.getStrMessage());
	}
}
