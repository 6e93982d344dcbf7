package com.jalrilia.mobile.aviary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import ford.direct.mobile.Page;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AviaryTest {
	@Test
	public void showAnswersTheUneditedFileWithoutTheEditorLibraries() throws Exception {
		final Page page = Page.open();
		final File image = new File(page.activity.getCacheDir(), "photo.jpg");
		FileUtils.writeByteArrayToFile(image, new byte[] { 1, 2, 3 });

		final PluginResult result = page.exec("Aviary", "show",
				new JSONArray().put(new JSONObject().put("imagePath", image.getPath())).toString()).await();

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
}
