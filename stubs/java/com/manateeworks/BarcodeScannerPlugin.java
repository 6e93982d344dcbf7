/*
 * Stand-in for Manatee Works' com.manateeworks.BarcodeScannerPlugin: the scanner SDK's Cordova
 * plugin. It keeps the page's parameters for the scanning screen ("setCustomParams", a JSON object,
 * into ScannerActivity.customParams), opens ScannerActivity ("startScanner") and answers the
 * static callback cbc with the scan, or with an error for a cancelled or empty scan.
 */
package com.manateeworks;

import android.app.Activity;
import android.content.Intent;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScannerPlugin extends CordovaPlugin {
	public static final String ACTION_SET_CUSTOM_PARAMS = "setCustomParams";
	public static final String ACTION_START_SCANNER = "startScanner";
	public static final String MESSAGE_CANCELLED = "Scanning cancelled";
	public static final String MESSAGE_NO_RESULT = "No barcode was scanned";
	protected static final int REQUEST_CODE_SCAN = 0x01;

	private static final Log log = LogFactory.getLog(BarcodeScannerPlugin.class);

	/**
	 * The callback of the scan under way, answered in onActivityResult.
	 */
	protected static CallbackContext cbc;

	@Override
	public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext)
			throws JSONException {
		boolean handled = true;

		if (StringUtils.equals(action, ACTION_SET_CUSTOM_PARAMS)) {
			final JSONObject params = args.optJSONObject(0);
			final Map<String, Object> map = new LinkedHashMap<String, Object>();

			if (params != null) {
				final Iterator<String> keys = params.keys();

				while (keys.hasNext()) {
					final String key = keys.next();
					map.put(key, params.get(key));
				}
			}

			ScannerActivity.customParams = map;
			callbackContext.success();
		}
		else if (StringUtils.equals(action, ACTION_START_SCANNER)) {
			cbc = callbackContext;
			ScannerActivity.cbc = callbackContext;
			cordova.startActivityForResult(this, new Intent(cordova.getActivity(), ScannerActivity.class), REQUEST_CODE_SCAN);
		}
		else {
			// Every other action returns false here, so Cordova reports it as invalid, while the
			// Manatee Works plugin also handles other actions, such as its decoder settings.
			handled = false;
		}

		return handled;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode != REQUEST_CODE_SCAN) {
			return;
		}

		if (cbc == null) {
			log.warn("No scan is waiting for a result");
			return;
		}

		if (resultCode == Activity.RESULT_OK) {
			final String scan = (intent != null) ? intent.getStringExtra(ScannerActivity.EXTRA_SCAN) : null;

			try {
				if (StringUtils.isBlank(scan)) {
					cbc.error(MESSAGE_NO_RESULT);
				}
				else {
					cbc.success(new JSONObject(scan));
				}
			}
			catch (final JSONException jsone) {
				log.error(String.format("Unable to parse scan: %s", scan), jsone);
				cbc.error(MESSAGE_NO_RESULT);
			}
		}
		else {
			cbc.error(MESSAGE_CANCELLED);
		}
	}
}
