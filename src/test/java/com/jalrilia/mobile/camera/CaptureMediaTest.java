/*
 * Drives CaptureMedia through picture and video captures with faked camera input, followed by
 * ConfirmMedia's answer. open builds the launch intent and keeps the file, controller and activity
 * in fields that record, confirm and assertMediaStoreCopy share, so every test calls open first.
 * confirm plays the round trip to ConfirmMedia by hand: it stops CaptureMedia, runs ConfirmMedia
 * on the recorded request, clicks a button, hands the result back and restarts CaptureMedia.
 */
package com.jalrilia.mobile.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import ford.direct.mobile.Page;
import ford.direct.mobile.R;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/**
 * CaptureMedia as the mail composer starts it: picture and video capture confirmed by ConfirmMedia.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureMediaTest {
	private File file;
	private ActivityController<CaptureMedia> controller;
	private CaptureMedia camera;

	@Before
	public void setUp() {
		// Every test starts with a back camera installed, and the no-camera test removes it again.
		CameraDevice.install();
	}

	/** The extras ComposeMail.onTakePictureAttachment and onRecordVideoAttachmentInternal send. */
	private CaptureMedia open(final boolean video) throws Exception {
		// Creates a fresh temp file in the cache each time, with the prefix and suffix for the
		// kind of capture.
		file = File.createTempFile(video ? "VIDEO" : "IMAG", video ? ".mp4" : ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureMedia.class).putExtra("file", file)
			.putExtra("width", video ? 640 : 1024).putExtra("height", video ? 360 : 768)
			.putExtra("i18n.picture.accept", "Use").putExtra("i18n.picture.retake", "Retry");
		// Video gets a mode plus duration and size limits; the 30000 ms limit is asserted later on
		// the recorder.
		if (video) {
			intent.putExtra("mode", CaptureMedia.Mode.VIDEO).putExtra("videoMaxDuration", 30000).putExtra("videoMaxSize", 7299270L);
		} else {
			// Picture gets an output format and a quality; one test removes the format again to
			// reach the JPEG default.
			intent.putExtra("format", Bitmap.CompressFormat.JPEG).putExtra("quality", 50);
		}
		// setup takes the activity through to resumed, so the camera is already open when open
		// returns.
		controller = Robolectric.buildActivity(CaptureMedia.class, intent).setup();
		return camera = controller.get();
	}

	/** Records, the device writing the bytes the shadow does not, and stops with the stop button. */
	private void record(final boolean stop) throws Exception {
		camera.findViewById(R.id.record).performClick();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.stop).getVisibility());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.recording_status).getVisibility());
		// The shadow recorder writes no bytes, so the test writes some to the recorder's output
		// path itself, which gives assertMediaStoreCopy content to compare.
		FileUtils.writeStringToFile(new File(shadowOf(camera.getMediaRecorder()).getOutputPath()), "ftypmp42 frames", "UTF-8");
		if (stop) {
			camera.findViewById(R.id.stop).performClick();
		}
	}

	/**
	 * Opens the ConfirmMedia that CaptureMedia started, answers with its button and returns to
	 * CaptureMedia; gives the preview ConfirmMedia showed.
	 */
	private View confirm(final int button) {
		final Intent request = shadowOf(camera).getNextStartedActivityForResult().intent;
		// CaptureMedia is paused and stopped as it would be when another activity covers it, and
		// it is restarted only after the result arrives.
		controller.pause().stop();
		final ConfirmMedia confirm = Robolectric.buildActivity(ConfirmMedia.class, request).setup().get();
		// The preview is taken before the click, while ConfirmMedia still shows it.
		final View preview = CameraDevice.content(confirm, R.id.preview_frame);
		confirm.findViewById(button).performClick();
		shadowOf(camera).receiveResult(request, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		controller.restart().resume();
		// Idles after resuming, so that work following the result finishes before the caller
		// checks anything.
		Page.idle();
		return preview;
	}

	private void assertMediaStoreCopy(final String prefix) throws Exception {
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		final Intent result = shadowOf(camera).getResultIntent();
		assertEquals(file, result.getSerializableExtra(CaptureMedia.EXTRA_FILE));
		// The data URI names a copy in a Mobile folder under public DCIM, named with the prefix
		// and an underscore and holding bytes identical to the requested file.
		final File copy = new File(result.getData().getPath());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Mobile"), copy.getParentFile());
		assertTrue(copy.getName().startsWith(prefix + "_"));
		assertTrue(FileUtils.contentEquals(file, copy));
	}

	@Test
	public void pictureIsConfirmedByConfirmMediaAndComesBackWithTheMediaStoreCopy() throws Exception {
		open(false);
		CameraDevice.shoot(camera, R.id.capture_picture, CameraDevice.jpeg(80, 40));
		// peek leaves the request in place, so confirm can still take it with
		// getNextStartedActivityForResult.
		final Intent request = shadowOf(camera).peekNextStartedActivityForResult().intent;
		assertEquals(CaptureMedia.Mode.PICTURE, request.getSerializableExtra(ConfirmMedia.EXTRA_MODE));

		final View preview = confirm(R.id.accept);

		assertNotNull(((ConfirmImage) preview).getImageBitmap());
		assertMediaStoreCopy("IMG");
	}

	@Test
	public void aPictureAskedForWithoutAFormatIsKeptAsAJpeg() throws Exception {
		open(false);
		camera.getIntent().removeExtra(CaptureMedia.EXTRA_FORMAT);
		CameraDevice.shoot(camera, R.id.capture_picture, CameraDevice.jpeg(80, 40));

		// turned upright, from the sensor's 80x40
		final BufferedImage picture = ImageIO.read(file);
		assertTrue(picture.getHeight() > picture.getWidth());
	}

	@Test
	public void videoRetakeReopensTheViewfinderThenAcceptComesBackWithTheMediaStoreCopy() throws Exception {
		open(true);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.record).getVisibility());
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.capture_picture).getVisibility());
		record(true);
		assertFalse(camera.isRecording());

		// Cancel here acts as retake: CaptureMedia stays open and shows the Viewfinder again.
		final ConfirmVideo video = (ConfirmVideo) confirm(R.id.cancel);
		// After a 640x360 layout, a report of a 1280x720 video size must ask for a new layout.
		video.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
		video.layout(0, 0, 640, 360);
		video.getOnVideoSizeChangedListener().onVideoSizeChanged(null, 1280, 720);
		assertTrue(video.isLayoutRequested());
		assertFalse(camera.isFinishing());
		assertTrue(CameraDevice.content(camera, R.id.camera_preview_frame) instanceof Viewfinder);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.record).getVisibility());

		record(true);
		confirm(R.id.accept);
		assertMediaStoreCopy("VID");
	}

	@Test
	public void reachingTheMaximumDurationStopsTheRecordingWithItsMessage() throws Exception {
		open(true);
		record(false);
		final MediaRecorder recorder = camera.getMediaRecorder();
		final ShadowMediaRecorder shadow = shadowOf(recorder);
		assertEquals(30000, shadow.getMaxDuration());

		// Calls the activity's info listener as the recorder would on hitting the limit. The
		// recorder must then be released, the status hidden, a toast shown and ConfirmMedia
		// started in video mode.
		shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);

		assertFalse(camera.isRecording());
		assertNull(camera.getMediaRecorder());
		assertEquals(View.GONE, camera.findViewById(R.id.recording_status).getVisibility());
		assertEquals(camera.getString(R.string.camera_message_max_duration_reached), ShadowToast.getTextOfLatestToast());
		assertEquals(CaptureMedia.Mode.VIDEO, shadowOf(camera).getNextStartedActivityForResult().intent
			.getSerializableExtra(ConfirmMedia.EXTRA_MODE));
	}

	@Test
	public void withoutACameraTheErrorDialogCancelsTheCapture() throws Exception {
		// Clears both the camera list and the camera feature, undoing install.
		ShadowCamera.clearCameraInfo();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
		open(false);
		controller.saveInstanceState(new Bundle());

		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(camera.getString(R.string.camera_not_available), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that the work the click posts runs before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
	}
}
