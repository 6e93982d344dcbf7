/*
 * Runs ShotProfileCamera's getPicture through Page with one options object and drives the
 * TakeShotProfilePicture activity it starts. It checks the overlay, the labels and the answered
 * file path, and it checks that cancel answers OK with the text Cancel.
 */
package com.jalrilia.mobile.camera.shotprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jalrilia.mobile.camera.CameraDevice;

import ford.direct.mobile.Page;
import ford.direct.mobile.R;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShotProfileCameraTest {
	/**
	 * perspectiveLabel and doneBtnLabel later appear on the label and accept views, and style and
	 * perspective appear in the answered file name.
	 */
	private static final String OPTIONS = "[{\"style\": \"car\", \"perspective\": \"front\", \"perspectiveLabel\": \"Front view\", "
		+ "\"retryBtnLabel\": \"Retry\", \"cancelBtnLabel\": \"Cancel\", \"doneBtnLabel\": \"Done\"}]";

	@Test
	public void getPictureShowsTheOverlayAndAnswersThePath() throws Exception {
		CameraDevice.install();
		final Page page = Page.open();
		final Page.Call call = page.exec("ShotProfileCamera", "getPicture", OPTIONS);
		final Intent request = shadowOf(page.activity).getNextStartedActivityForResult().intent;
		final TakeShotProfilePicture camera = Robolectric.buildActivity(TakeShotProfilePicture.class, request).setup().get();

		final ShotProfileOverlayViewfinder viewfinder = (ShotProfileOverlayViewfinder) CameraDevice.content(camera,
			R.id.camera_preview_frame);
		// The overlay is checked only after the surface is created and sized, as a shown window
		// would do.
		CameraDevice.showSurface(viewfinder, 320, 240);
		assertNotNull(viewfinder.getOverlayImage());
		// willNotDraw being false means the viewfinder's onDraw runs.
		assertFalse(viewfinder.willNotDraw());
		assertEquals("Front view", ((TextView) camera.findViewById(R.id.label)).getText().toString());
		assertEquals("Done", ((TextView) camera.findViewById(R.id.accept_picture)).getText().toString());

		CameraDevice.shoot(camera, R.id.take_picture, CameraDevice.jpeg(80, 40));
		camera.findViewById(R.id.accept_picture).performClick();
		// Hands the activity's result back to the page activity, which completes the pending call.
		shadowOf(page.activity).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

		final PluginResult result = call.results.get(call.results.size() - 1);
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		// The name must start with shot-profile.car.front and end in .jpg, built from the style
		// and perspective options.
		assertTrue(result.getStrMessage().matches(".*/shot-profile\\.car\\.front.*\\.jpg"));
		assertTrue(new File(result.getStrMessage()).length() > 0);
	}

	@Test
	public void cancelAnswersCancel() throws Exception {
		final PluginResult result = Page.open().exec("ShotProfileCamera", "cancel", "[]").await();
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals("Cancel", result.getStrMessage());
	}
}
