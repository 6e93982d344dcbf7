/*
 * Checks that EXIF orientation is applied in two cases: when CaptureMedia saves a JPEG it shot,
 * and when a picture's EXIF is read, its bitmap turned and the tags copied onto a re-encoded file.
 * assertUpright reads each result back independently, with pixel size through javax.imageio and
 * tags through ExifInterface. The last test shows that every ImageUtils call accepts a null EXIF
 * and then changes nothing.
 */
package com.jalrilia.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.jalrilia.mobile.camera.CameraDevice;
import com.jalrilia.mobile.camera.CaptureMedia;

import ford.direct.mobile.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EXIF orientation: pictures are turned upright and rewritten with matching metadata.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * An upright file has the turned pixel size, the normal orientation tag, and width and length
	 * tags that match the pixels rather than the 80x40 the sensor wrote.
	 */
	private static void assertUpright(final File file, final int width, final int height) throws Exception {
		final BufferedImage image = ImageIO.read(file);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		assertEquals(width, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
		assertEquals(height, exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
	}

	@Test
	public void capturedJpegIsTurnedUprightAndItsExifRewritten() throws Exception {
		CameraDevice.install();
		// A temporary JPEG in the cache directory for CaptureMedia to write the shot into.
		final File file = File.createTempFile("IMG", ".jpg", context.getCacheDir());
		final Intent intent = new Intent(context, CaptureMedia.class).putExtra(CaptureMedia.EXTRA_FILE, file)
			.putExtra(CaptureMedia.EXTRA_FORMAT, Bitmap.CompressFormat.JPEG);
		final CaptureMedia camera = Robolectric.buildActivity(CaptureMedia.class, intent).setup().get();

		// the sensor writes 80x40 with orientation 6 (turn 90 degrees clockwise)
		CameraDevice.shoot(camera, R.id.capture_picture, CameraDevice.jpeg(80, 40));

		// A quarter turn swaps the sides, so 80x40 becomes 40 wide and 80 high.
		assertUpright(file, 40, 80);
	}

	@Test
	public void exifOfAPictureUriIsCopiedToItsUprightCopy() throws Exception {
		final File source = new File(context.getCacheDir(), "source.jpg");
		FileUtils.writeByteArrayToFile(source, CameraDevice.jpeg(80, 40));
		final ExifInterface tagged = new ExifInterface(source.getAbsolutePath());
		// A tag unrelated to orientation, so the test can see that copyExif carries other tags
		// across.
		tagged.setAttribute(ExifInterface.TAG_MAKE, "Acme");
		tagged.saveAttributes();

		// as ComposeMail.getResizedImage rewrites an attachment
		final ExifInterface exif = ImageUtils.getExif(context, Uri.fromFile(source));
		// The source carries a non-normal orientation, so the bitmap must be turned.
		assertTrue(ImageUtils.isRotated(exif));
		final Bitmap image = ImageUtils.rotateToNormalOrientation(BitmapFactory.decodeFile(source.getAbsolutePath()), exif);
		final File target = new File(context.getCacheDir(), "target.jpg");
		try (OutputStream out = new FileOutputStream(target)) {
			image.compress(Bitmap.CompressFormat.JPEG, 50, out);
		}
		// Writes the source's tags onto the target file's EXIF; the upright bitmap is passed along
		// so the stored size and orientation match its 40x80 pixels.
		ImageUtils.copyExif(image, exif, ImageUtils.getExif(target));

		assertUpright(target, 40, 80);
		assertEquals("Acme", new ExifInterface(target.getAbsolutePath()).getAttribute(ExifInterface.TAG_MAKE));
	}

	@Test
	public void unreadableExifGivesNoneAndLeavesThePictureAlone() {
		final File missing = new File(context.getCacheDir(), "missing.jpg");
		// A missing file gives no EXIF rather than an exception, whether it is named as a File or
		// as a file: Uri.
		assertNull(ImageUtils.getExif(missing));
		assertNull(ImageUtils.getExif(context, Uri.fromFile(missing)));

		final Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		assertFalse(ImageUtils.isRotated(null));
		// With no EXIF the same bitmap object comes back, not a copy.
		assertSame(bitmap, ImageUtils.rotateToNormalOrientation(bitmap, null));
		ImageUtils.updateExif(bitmap, null);
		ImageUtils.copyExif(bitmap, null, null);
		// None of the calls above created the file.
		assertFalse(missing.exists());
	}
}
