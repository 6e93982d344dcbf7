/*
 * Stand-in for Manatee Works' com.manateeworks.ScannerActivity: the scanning screen. It shows the
 * app's "scanner" layout (found by name) with the back camera's preview in preview_view. The
 * decoder is a native part of the SDK and is not here: whatever decodes a frame hands the code to
 * onScanned, and the screen finishes with RESULT_OK and the scan's JSON in the "scan" extra. Back
 * finishes with RESULT_CANCELED.
 */
package com.manateeworks;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerActivity extends Activity implements SurfaceHolder.Callback {
	public static final String EXTRA_SCAN = "scan";
	public static final String LAYOUT_NAME = "scanner";
	public static final String ID_PREVIEW_NAME = "preview_view";

	private static final Log log = LogFactory.getLog(ScannerActivity.class);

	/**
	 * The page's parameters for this screen, kept by BarcodeScannerPlugin.
	 */
	public static Map<String, Object> customParams;
	/**
	 * The callback of the scan under way.
	 */
	public static CallbackContext cbc;

	private Camera camera;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getResources().getIdentifier(LAYOUT_NAME, "layout", getPackageName()));

		final SurfaceView preview = (SurfaceView) findViewById(getResources().getIdentifier(ID_PREVIEW_NAME, "id", getPackageName()));
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			camera = Camera.open();
		}
		catch (final RuntimeException re) {
			log.error("Unable to open the camera", re);
		}

		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(final SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		startPreview();
	}

	@Override
	public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
		holder = surfaceHolder;
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
		holder = null;
	}

	private void startPreview() {
		if ((camera != null) && (holder != null)) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
			catch (final IOException ioe) {
				log.error("Unable to show the camera preview", ioe);
			}
		}
	}

	/**
	 * Finishes with the decoded code: the "scan" extra holds {code, type, bytes}.
	 */
	public void onScanned(final String code, final String type, final byte[] bytes) {
		final JSONObject scan = new JSONObject();

		try {
			final JSONArray raw = new JSONArray();

			for (final byte b : bytes) {
				raw.put(b & 0xff);
			}

			scan.put("code", code);
			scan.put("type", type);
			scan.put("bytes", raw);
		}
		catch (final JSONException jsone) {
			log.error("Unable to generate scan JSON", jsone);
		}

		setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCAN, scan.toString()));
		finish();
	}
}
