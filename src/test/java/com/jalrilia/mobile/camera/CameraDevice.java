/*
 * Stands in for camera hardware under Robolectric. install registers a back camera and the camera
 * feature before an activity opens the camera. jpeg builds a small EXIF-tagged picture, and shoot
 * clicks a capture button and feeds that picture to the activity's takePicture callback.
 * showSurface replays the surface callbacks a shown window sends, and content gives a frame's
 * first child so that tests can tell which view it holds.
 */
package com.jalrilia.mobile.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import ford.direct.mobile.R;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plays the camera device in tests. Robolectric's Camera shadow opens a camera but delivers no
 * picture, so the test hands a JPEG it made to the callback the activity registered.
 */
public class CameraDevice {

	/**
	 * Fits a back camera whose sensor is turned 90 degrees, as on most phones.
	 */
	public static void install() {
		final Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// The no-camera test clears both this feature and the camera info in order to reach the
		// error dialog.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
	}

	/**
	 * A real width x height JPEG tagged with EXIF orientation 6 (turn 90 degrees clockwise to show
	 * it upright), as a sensor held sideways writes it.
	 */
	public static byte[] jpeg(final int width, final int height) throws IOException {
		final ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", plain);
		final byte[] bytes = plain.toByteArray();
		// APP1 "Exif": a big-endian TIFF header and one IFD entry, Orientation (0x0112) = 6
		final byte[] app1 = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
			0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
		// kept after the JFIF APP0 segment, which Java's reader wants first
		final int app0End = 4 + (((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF));
		// Splices APP1 in just after APP0. app0End is 4 plus the big-endian length in bytes 4 and
		// 5, which follow the SOI and APP0 markers, so it points just past APP0.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bytes, 0, app0End);
		out.write(app1);
		out.write(bytes, app0End, bytes.length - app0End);
		return out.toByteArray();
	}

	public static View content(final Activity activity, final int frameId) {
		final FrameLayout frame = (FrameLayout) activity.findViewById(frameId);
		return frame.getChildCount() == 0 ? null : frame.getChildAt(0);
	}

	/**
	 * Presses the capture button and answers the JPEG callback the activity gave Camera.takePicture.
	 */
	public static void shoot(final Activity activity, final int buttonId, final byte[] jpeg) throws IllegalAccessException {
		// Takes the camera while the preview frame holds the Viewfinder; the cast fails if any
		// other view is there.
		final Camera camera = ((Viewfinder) content(activity, R.id.camera_preview_frame)).getCamera();
		activity.findViewById(buttonId).performClick();
		// The shadow keeps the JPEG callback in its private mJpegCallback field without calling
		// it, so the field is read by reflection and the callback is invoked by hand.
		final Camera.PictureCallback callback = (Camera.PictureCallback) FieldUtils.readField(camera, "mJpegCallback", true);
		callback.onPictureTaken(jpeg, camera);
	}

	/**
	 * Creates the viewfinder's surface and sizes it, as the window does once the view is shown.
	 */
	public static void showSurface(final Viewfinder viewfinder, final int width, final int height) {
		final SurfaceHolder holder = viewfinder.getHolder();
		// Copies the callback list first, since a callback may add or remove callbacks while the
		// loop runs.
		for (final SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
			shadowOf(viewfinder).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}
}
