/*
 * Runs DDCCamera's takePicture through Page, which starts CaptureMedia for a result. The Before
 * step builds that activity from the recorded request, so each test drives it directly. answer
 * hands CaptureMedia's result back to the page activity and returns the call's latest result. One
 * test accepts a shot and checks the PNG at the requested size; the other retakes, backs out and
 * expects the file deleted and an error.
 */
package com.jalrilia.mobile.camera.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.jalrilia.mobile.camera.CameraDevice;
import com.jalrilia.mobile.camera.CaptureMedia;
import com.jalrilia.mobile.camera.ConfirmImage;
import com.jalrilia.mobile.camera.Viewfinder;

import ford.direct.mobile.Page;
import ford.direct.mobile.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * DDCCamera.takePicture as the page calls it: CaptureMedia in legacy mode, confirm in place.
 */
@RunWith(RobolectricTestRunner.class)
public class DDCCameraTest {
	// quality, destination, source, 20x40, PNG (1), media type, edit, orientation, album, texts
	private static final String ARGS = "[80, 1, 1, 20, 40, 1, 0, false, true, false, \"Car in frame\", \"Front\", \"lic\", \"Retake\", \"Cancel\", \"Use\"]";

	private Page page;
	private Page.Call call;
	private Intent request;
	private CaptureMedia camera;

	@Before
	public void openCamera() throws Exception {
		CameraDevice.install();
		page = Page.open();
		call = page.exec("DDCCamera", "takePicture", ARGS);
		// The request also carries the file that CaptureMedia writes to, which the retake test
		// reads.
		request = shadowOf(page.activity).getNextStartedActivityForResult().intent;
		camera = Robolectric.buildActivity(CaptureMedia.class, request).setup().get();
	}

	private PluginResult answer() {
		shadowOf(page.activity).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		// A call can report several results, with NO_RESULT first, so only the last one is the
		// answer.
		return call.results.get(call.results.size() - 1);
	}

	@Test
	public void takePictureAnswersThePathOfTheUprightResizedPicture() throws Exception {
		// The first result is NO_RESULT, sent while the camera is still open.
		assertEquals(PluginResult.Status.NO_RESULT.ordinal(), call.results.get(0).getStatus());
		// The title text comes from ARGS, where Front is given.
		assertEquals("Front", ((android.widget.TextView) camera.findViewById(R.id.title)).getText().toString());

		// the sensor writes 80x40 lying on its side
		CameraDevice.shoot(camera, R.id.take_picture, CameraDevice.jpeg(80, 40));
		// Confirmation happens in place: the preview frame now holds a ConfirmImage rather than a
		// new activity.
		assertTrue(CameraDevice.content(camera, R.id.camera_preview_frame) instanceof ConfirmImage);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.accept_picture).getVisibility());
		camera.findViewById(R.id.accept_picture).performClick();

		final PluginResult result = answer();
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		final File picture = new File(result.getStrMessage());
		// The answer is a file path; its .png name and opening signature bytes match the PNG
		// format argument.
		assertTrue(picture.getName().endsWith(".png"));
		final byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		assertArrayEquals(png, Arrays.copyOf(FileUtils.readFileToByteArray(picture), 4));
		final BufferedImage image = ImageIO.read(picture);
		// 80x40 turned upright is 40x80, which is then scaled to the requested 20x40.
		assertEquals(20, image.getWidth());
		assertEquals(40, image.getHeight());
	}

	@Test
	public void retakeOpensTheViewfinderAgainAndCancelDeletesTheFile() throws Exception {
		final File file = (File) request.getSerializableExtra(CaptureMedia.EXTRA_FILE);
		CameraDevice.shoot(camera, R.id.take_picture, CameraDevice.jpeg(80, 40));
		camera.findViewById(R.id.retake_picture).performClick();
		assertTrue(CameraDevice.content(camera, R.id.camera_preview_frame) instanceof Viewfinder);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.take_picture).getVisibility());
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.accept_picture).getVisibility());
		// Retake leaves the first shot's file in place; only backing out removes it.
		assertTrue(file.exists());

		camera.onBackPressed();

		assertFalse(file.exists());
		final PluginResult result = answer();
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals("Take picture action has been canceled", result.getStrMessage());
	}
}
