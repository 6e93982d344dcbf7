/*
 * Checks the degree arithmetic of OrientationUtils, and how CameraUtils turns the display rotation
 * and a device orientation into camera angles. The display of a plain activity is set to 270
 * through its shadow.
 */
package com.jalrilia.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Surface;

import com.jalrilia.mobile.camera.CameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Degrees brought into 0 to 359 and rounded to quarter turns, as the camera's rotations use them.
 */
@RunWith(RobolectricTestRunner.class)
public class OrientationUtilsTest {

	@Test
	public void degreesAreNormalizedAndRoundedToTheNearestQuarterTurn() {
		assertEquals(270, OrientationUtils.getNormalizedDegrees(-90));
		assertEquals(90, OrientationUtils.getNormalizedDegrees(450));
		assertEquals(0, OrientationUtils.getNormalizedDegrees(-720));
		// Rounding goes to the nearest multiple of 90, with 45 going up. 315 rounds to 360, which
		// normalizes to 0, and -60 first becomes 300.
		assertEquals(0, OrientationUtils.getNormalizedOrientation(44));
		assertEquals(90, OrientationUtils.getNormalizedOrientation(45));
		assertEquals(270, OrientationUtils.getNormalizedOrientation(314));
		assertEquals(0, OrientationUtils.getNormalizedOrientation(315));
		assertEquals(270, OrientationUtils.getNormalizedOrientation(-60));
	}

	@Test
	public void cameraRotationsFollowTheDisplayRotationAndTheRoundedDeviceOrientation() {
		CameraDevice.install(); // back camera 0, sensor at 90 degrees
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);

		assertEquals(270, OrientationUtils.getOrientation(activity));
		// The expected 180 fits the sensor's 90 minus the display's 270, brought into 0 to 359.
		assertEquals(180, CameraUtils.getDisplayOrientation(0, activity));
		// without a device orientation the display's stands in: 360 - 270 = 90, plus the sensor's 90
		assertEquals(Integer.valueOf(180), CameraUtils.getRotation(0, activity, -1));
		// 350 rounds to 0
		assertEquals(Integer.valueOf(90), CameraUtils.getRotation(0, activity, 350));
	}
}
