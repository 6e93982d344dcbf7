/*
 * Exercises the Aviary plugin's show action through Page. Without the editor library, show answers
 * the untouched file's URI and name, and a missing file comes back as an error. With the plugin
 * package instrumented by Robolectric, the edit helper drives the real editor activity: Done
 * leaves the file rewritten as PNG, and Cancel deletes it.
 */
package com.jalrilia.mobile.aviary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.jalrilia.mobile.camera.CameraDevice;

import ford.direct.mobile.Page;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AviaryTest {
	@Test
	public void showAnswersTheUneditedFileWithoutTheEditorLibraries() throws Exception {
		final Page page = Page.open();
		final File image = new File(page.activity.getCacheDir(), "photo.jpg");
		// Three arbitrary bytes are enough, because the test only checks that the same file is
		// answered and still exists.
		FileUtils.writeByteArrayToFile(image, new byte[] { 1, 2, 3 });

		final PluginResult result = page.exec("Aviary", "show",
				new JSONArray().put(new JSONObject().put("imagePath", image.getPath())).toString()).await();

		// Status is compared by ordinal because getStatus returns an int.
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		final JSONObject answer = new JSONObject(result.getMessage());
		assertEquals(Uri.fromFile(image).toString(), answer.getString("src"));
		assertEquals("photo.jpg", answer.getString("name"));
		assertTrue(image.exists());
	}

	@Test
	public void showOnAMissingFileAnswersTheError() throws Exception {
		final Page page = Page.open();
		final File missing = new File(page.activity.getCacheDir(), "missing.jpg");

		final PluginResult result = page.exec("Aviary", "show",
				new JSONArray().put(new JSONObject().put("imagePath", missing.getPath())).toString()).await();

		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals("Unable to launch Aviary image editor: File not found: " + missing.getPath(), result.getStrMessage());
	}

	/**
	 * Presses the editor's Done (0) or Cancel (1) on the intent that show started for result, and
	 * hands the editor's result to MainActivity as Android does.
	 */
	private static Page.Call edit(final Page page, final File image, final int button) throws Exception {
		// Asks to save even without changes, to remove the file on cancel and to write PNG, so
		// that each button has a visible effect on the file.
		final Page.Call call = page.exec("Aviary", "show", new JSONArray().put(new JSONObject().put("imagePath", image.getPath())
				.put("saveOnNoChanges", true).put("removeFileOnCancel", true).put("format", "PNG")).toString());
		// Idles first, so that the intent show starts is on record before it is read.
		Page.idle();
		final ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
		// Builds the real editor from the started intent. Its buttons are then reached as children
		// of the first content view at index 1 + button, so Done is child 1 and Cancel is child 2.
		final FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, started.intent).setup().get();

		((ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1 + button).performClick();
		// Feeds the editor's result code and intent back to the page activity, which completes the
		// pending call that the test then awaits.
		shadowOf(page.activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return call;
	}

	@Test
	@Config(instrumentedPackages = "com.jalrilia.mobile.aviary")
	public void showEditsTheFileInTheEditorAndCancelRemovesIt() throws Exception {
		final Page page = Page.open();
		final File image = new File(page.activity.getCacheDir(), "photo.jpg");
		FileUtils.writeByteArrayToFile(image, CameraDevice.jpeg(8, 4));

		final PluginResult done = edit(page, image, 0).await();

		assertEquals(PluginResult.Status.OK.ordinal(), done.getStatus());
		final JSONObject answer = new JSONObject(done.getMessage());
		assertEquals(Uri.fromFile(image).toString(), answer.getString("src"));
		assertEquals("photo.jpg", answer.getString("name"));
		// Bytes 1 to 3 of a PNG file spell PNG, which shows that the JPEG written earlier was
		// rewritten as PNG.
		assertEquals("PNG", new String(FileUtils.readFileToByteArray(image), 1, 3, StandardCharsets.US_ASCII));

		final PluginResult canceled = edit(page, image, 1).await();

		assertEquals(PluginResult.Status.ERROR.ordinal(), canceled.getStatus());
		assertEquals("Aviary image editor canceled", canceled.getStrMessage());
		assertFalse(image.exists());
	}
}
