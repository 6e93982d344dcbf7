/*
 * Stand-in for the push SDK's start-up provider: a ContentProvider declared in the manifest, which
 * Android creates when the app's process starts, before any activity. Creating it takes the
 * airship off (UAirship.takeOff). It serves no data.
 */
package com.urbanairship;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class AirshipProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		UAirship.takeOff(getContext());
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		return null;
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return null;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection,
			final String[] selectionArgs) {
		return 0;
	}
}
