/*
 * Checks the DDCInfo plugin's simpler calls on a freshly opened page: version and app info, camera
 * info, the keep-screen-on flag and a forced crash. Each call goes through Page.exec and is read
 * back with await. The window flag is read only after Page.idle has run the main looper.
 */
package com.jalrilia.mobile.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.WindowManager;

import ford.direct.mobile.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class DDCInfoTest {
	@Test
	public void appVersionAndAppInfoReportTheManifestVersionAndAStoredId() throws Exception {
		final Page page = Page.open();

		assertEquals("1.0.0", page.exec("DDCInfo", "appVersion", "[]").await().getStrMessage());

		// getAppInfo answers an array: [0] the unique id, [1] the version, [2] whether the device
		// has telephony; two calls must give the same id, the one kept in the PREF_UNIQUE_ID
		// preferences.
		final JSONArray first = new JSONArray(page.exec("DDCInfo", "getAppInfo", "[]").await().getMessage());
		final JSONArray second = new JSONArray(page.exec("DDCInfo", "getAppInfo", "[]").await().getMessage());
		final String stored = page.activity.getSharedPreferences("PREF_UNIQUE_ID", 0).getString("PREF_UNIQUE_ID", null);
		assertEquals(stored, first.getString(0));
		assertEquals(first.getString(0), second.getString(0));
		assertEquals("1.0.0", first.getString(1));
		// Compared with what the package manager reports, so the test holds whether or not the
		// environment has telephony.
		assertEquals(page.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY), first.getBoolean(2));
	}

	@Test
	public void cameraInfoListsTheCameraAndIsEmptyWithoutOne() throws Exception {
		final Page page = Page.open();
		// With no camera feature the plugin answers an empty JSON object.
		shadowOf(page.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
		assertEquals("{}", page.exec("DDCInfo", "getCameraInfo", "[]").await().getStrMessage());

		shadowOf(page.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		final Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers camera 0 as back-facing; the size lists asserted below only need to be
		// non-empty, with a positive first preview width.
		ShadowCamera.addCameraInfo(0, back);
		final JSONObject info = new JSONObject(page.exec("DDCInfo", "getCameraInfo", "[]").await().getStrMessage());
		assertEquals(0, info.getInt("id"));
		assertTrue(info.getJSONArray("pictureSizes").length() > 0);
		assertTrue(info.getJSONArray("previewSizes").getJSONObject(0).getInt("width") > 0);
	}

	@Test
	public void idleTimerTogglesKeepScreenOnAndForceCrashThrowsOnTheUiThread() throws Exception {
		final Page page = Page.open();

		page.exec("DDCInfo", "disableIdleTimer", "[]").await();
		Page.idle();
		// Masks out the single flag bit, so other window flags do not matter.
		assertNotEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		page.exec("DDCInfo", "enableIdleTimer", "[]").await();
		Page.idle();
		assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		page.exec("DDCInfo", "forceCrash", "[]");
		// forceCrash throws on the UI thread, so the exception surfaces from the looper run in
		// Page.idle rather than from exec.
		assertThrows(RuntimeException.class, Page::idle);
	}
}
