/*
 * Drives DeviceOrientationMonitor by calling onOrientationChanged directly with chosen degrees, as
 * the sensor would. One test feeds the monitor that CaptureMedia owns and checks the capture
 * buttons' view rotation and the camera's rotation parameter. The other builds a monitor on a
 * plain activity whose display is turned, and records in order what each kind of listener hears.
 * CameraDevice.install runs first in both, so the camera setup is in place before any rotation is
 * worked out.
 */
package com.jalrilia.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;

import com.jalrilia.mobile.camera.CameraDevice;
import com.jalrilia.mobile.camera.CaptureMedia;
import com.jalrilia.mobile.camera.Viewfinder;

import ford.direct.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's orientation events, as Android delivers them, reach the listeners only as changes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceOrientationMonitorTest {

	@Test
	public void turningTheDeviceTurnsCaptureMediasButtonsAndCameraRotation() throws Exception {
		CameraDevice.install(); // back camera 0, sensor at 90 degrees
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureMedia.class);
		final CaptureMedia camera = Robolectric.buildActivity(CaptureMedia.class, intent).setup().get();
		// The activity's own monitor, read by reflection from its private field, so the events
		// below reach the listeners CaptureMedia registered.
		final OrientationEventListener monitor = (OrientationEventListener) FieldUtils.readField(camera, "deviceOrientationMonitor", true);
		final Camera device = ((Viewfinder) CameraDevice.content(camera, R.id.camera_preview_frame)).getCamera();

		// device turned clockwise: the portrait screen turns with it, so the buttons turn back
		monitor.onOrientationChanged(100);

		for (final int id : new int[] { R.id.capture_picture, R.id.record, R.id.stop }) {
			assertEquals(270f, camera.findViewById(id).getRotation(), 0f);
		}
		// 100 rounds to 90, and the camera gets the sensor's 90 plus that 90.
		assertEquals("180", device.getParameters().get("rotation"));

		// lying flat changes nothing
		monitor.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
		assertEquals(270f, camera.findViewById(R.id.record).getRotation(), 0f);
		// The unknown reading is ignored, so the rounded orientation stays at the 90 from the last
		// real reading.
		assertEquals(90, ((DeviceOrientationMonitor) monitor).getOrientationAsInt());
	}

	@Test
	public void listenersHearOnlyChangesOfTheValueTheyFollow() {
		CameraDevice.install();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		final List<String> heard = new ArrayList<String>();
		final DeviceOrientationMonitor monitor = new DeviceOrientationMonitor(activity);
		monitor.addOrientationChangedListener((m, orientation) -> heard.add("device " + orientation));
		// Camera 0's rotation is the sensor's 90 plus the rounded orientation: 270 gives 0 and 0
		// gives 90.
		monitor.addCameraRotationChangedListener(activity, 0, (m, a, orientation, id, rotation) -> heard.add("camera " + rotation));
		monitor.addRotationDeltaChangedListener(activity, (m, a, orientation, degrees, normalized) -> heard.add("view " + degrees), true);
		// The raw values fit 270 minus the unrounded degrees, brought into 0 to 359: 260 gives 10,
		// 280 gives 350 and 10 gives 260.
		monitor.addRotationDeltaChangedListener(activity, (m, a, orientation, degrees, normalized) -> heard.add("raw " + degrees), false);

		// 260 rounds to 270, so every listener fires. The repeated 260 adds nothing, and 280 still
		// rounds to 270, so only the raw listener, which follows the unrounded degrees, hears it.
		monitor.onOrientationChanged(260);
		monitor.onOrientationChanged(260);
		monitor.onOrientationChanged(280);
		// 10 rounds to 0, a new quarter turn, so all four listeners fire again.
		monitor.onOrientationChanged(10);

		// the display turned by 90 already keeps the views upright at 270
		assertEquals(Arrays.asList("device 270", "camera 0", "view 0", "raw 10", "raw 350",
			"device 0", "camera 90", "view 270", "raw 260"), heard);
	}
}
