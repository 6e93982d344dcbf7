/*
 * Checks FileInfo.getFileInfo against both Uri schemes: a real file in the cache directory for
 * file:, and an in-process ContentProvider registered with Robolectric for content:. The provider
 * answers the display-name and size query and the type lookup, so one row stands for what a
 * gallery app returns. Where its type is null, the expected MIME type comes from the name's
 * extension instead.
 */
package com.jalrilia.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Name, MIME type and length of attachments and captures, for file: and content: Uris.
 */
@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {

	/** A gallery: "clip" is a typed video, "photo" an untyped picture. */
	public static class Gallery extends ContentProvider {
		/**
		 * Always returns one row with the display name and size columns, choosing the clip or the
		 * photo by the Uri's path and ignoring projection, selection and order.
		 */
		@Override
		public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {
			final MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
			cursor.addRow(uri.getPath().equals("/clip") ? new Object[] { "clip.mp4", 1234L } : new Object[] { "Photo.JPG", 56L });
			return cursor;
		}

		@Override
		public String getType(final Uri uri) {
			// Null for everything but the clip, so the photo's type must come from its name.
			return uri.getPath().equals("/clip") ? "video/mp4" : null;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The writing methods do nothing; these tests only query and ask for types.
		 */
		@Override
		public Uri insert(final Uri uri, final ContentValues values) {
			return null;
		}

		@Override
		public int delete(final Uri uri, final String selection, final String[] args) {
			return 0;
		}

		@Override
		public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
			return 0;
		}
	}

	@Test
	public void fileUriGivesTheFilesNameLengthAndTheTypeOfItsExtension() throws Exception {
		final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
		// Three bytes are written, so the expected length is 3.
		FileUtils.writeByteArrayToFile(file, new byte[] { 1, 2, 3 });

		final FileInfo info = FileInfo.getFileInfo(RuntimeEnvironment.getApplication().getContentResolver(), Uri.fromFile(file));

		assertEquals("shot.png", info.getName());
		assertEquals(3, info.getLength());
		// ComposeMail's MIME_TYPE_IMAGE_PNG, which picks the PNG encoding for a resized attachment
		assertEquals(FileInfo.getMimeType(FileInfo.MIME_TYPE_IMAGE, "png"), info.getMimeType());
		assertTrue(FileInfo.isImage(info.getMimeType()));
		assertFalse(FileInfo.isVideo(info.getMimeType()));
	}

	@Test
	public void contentUriGivesTheProvidersNameSizeAndTypeElseTheTypeOfTheName() {
		// Registers the provider under the authority that the content: Uris below name; without it
		// the resolver has no provider for them.
		Robolectric.buildContentProvider(Gallery.class).create("test.gallery");
		final android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

		final FileInfo clip = FileInfo.getFileInfo(resolver, Uri.parse("content://test.gallery/clip"));
		assertEquals("clip.mp4", clip.getName());
		assertEquals(1234, clip.getLength());
		assertTrue(FileInfo.isVideo(clip.getMimeType()));

		final FileInfo photo = FileInfo.getFileInfo(resolver, Uri.parse("content://test.gallery/photo"));
		assertEquals("Photo.JPG", photo.getName());
		assertEquals(56, photo.getLength());
		// The provider gave no type, so this comes from the upper-case .JPG extension of the
		// display name.
		assertEquals("image/jpeg", photo.getMimeType());
	}
}
