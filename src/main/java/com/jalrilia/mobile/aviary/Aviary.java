/*
 * Cordova plugin whose "show" action opens an image editor activity on a local file, writes the
 * edited image back to that same file, and returns its Uri and name to JavaScript. startAviary
 * stores the source file, the remove-on-cancel flag and the callback in instance fields before
 * launching, and onActivityResult reads them back to answer the call, so one edit can be pending
 * per plugin instance and a second show replaces the stored callback. When the editor's native
 * libraries cannot be loaded, the unchanged source file is returned as a success without opening
 * the editor.
 */
package com.jalrilia.mobile.aviary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.jalrilia.mobile.DdcCordovaPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Aviary extends DdcCordovaPlugin {
	/**
	 * Request code sent with startActivityForResult and matched in onActivityResult.
	 */
	private static final int ACTION_REQUEST_FEATHER = 0x01;
	public static final String ACTION_SHOW = "show";
	private static final String API_KEY_SECRET = "YOUR_API_KEY_SECRET";
	public static final String OPTION_DISABLE_VIBRATION = "disableVibration";
	public static final String OPTION_FOLDER_NAME = "folderName";
	public static final String OPTION_FORMAT = "format";
	public static final String OPTION_HIDE_EXIT_UNSAVE_CONFIRMATION = "hideExitUnsaveConfirmation";
	public static final String OPTION_QUALITY = "quality";
	public static final String OPTION_REMOVE_FILE_ON_CANCEL = "removeFileOnCancel";
	public static final String OPTION_SAVE_ON_NO_CHANGES = "saveOnNoChanges";
	public static final String OPTION_SOURCE = "imagePath";
	public static final String OPTION_TOOLS = "tools";
	// results
	public static final String RESULT_NAME = "name";
	public static final String RESULT_SOURCE = "src";
	private CallbackContext callbackContext;
	private File source;
	private boolean removeFileOnCancel = false;

	/**
	 * Optionally deletes the source file, then fails the JavaScript call with a fixed message.
	 */
	protected void cancel(final CallbackContext callbackContext) {
		final String message = "Aviary image editor canceled";
		log.info(message);
		cleanup();
		callbackContext.error(message);
	}

	/**
	 * Deletes only when the caller asked for removeFileOnCancel and the stored file still exists;
	 * a failed delete is only logged, not reported to the caller.
	 */
	protected void cleanup() {
		final File source = getSource();

		if (isRemoveFileOnCancel() && (source != null) && source.exists()) {
			log.info(String.format("Deleting image file: %s (size: %s)", source, source.length()));

			if (!source.delete()) {
				log.warn(String.format("Unable to delete image file: %s", source));
			}
		}
	}

	@Override
	public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext)
			throws JSONException {
		boolean success = true;
		final JSONObject options = getOptions(args);
		log.info(String.format("Processing action: %s with options: %s", action, options));

		if (StringUtils.equals(action, ACTION_SHOW)) {
			// Any Throwable from startAviary, such as a JSONException for a missing imagePath or
			// FileNotFoundException for a missing file, becomes an error callback carrying its
			// message, so execute still returns true for show.
			try {
				startAviary(options, callbackContext);
			} catch (final Throwable t) {
				final String message = "Unable to launch Aviary image editor";
				log.error(message, t);
				callbackContext.error(String.format("%s: %s", message, t.getMessage()));
			}
		} else {
			// Actions other than show are left to the base class's handling.
			success = super.execute(action, args, callbackContext);
		}

		return success;
	}

	public CallbackContext getCallbackContext() {
		return callbackContext;
	}

	public File getSource() {
		return source;
	}

	/**
	 * Keeps the caller's order and drops duplicates, so ["crop","text","crop"] gives crop, text;
	 * without the key the set is empty, and a non-array value throws JSONException.
	 */
	protected Set<String> getTools(final JSONObject options) throws JSONException {
		final Set<String> tools = new LinkedHashSet<String>();

		if (options.has(OPTION_TOOLS)) {
			final JSONArray optionsTools = options.getJSONArray(OPTION_TOOLS);

			for (int i = 0; i < optionsTools.length(); i++) {
				tools.add(optionsTools.getString(i));
			}
		}

		return tools;
	}

	protected String[] toArray(final Collection<String> c) throws JSONException {
		return c.toArray(new String[] {});
	}

	public boolean isRemoveFileOnCancel() {
		return removeFileOnCancel;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ACTION_REQUEST_FEATHER: {
			final CallbackContext callbackContext = getCallbackContext();

			// On RESULT_OK the edited image is at the returned Uri. On RESULT_CANCELED, with data
			// the source file is reported as the result; without data the file may be deleted and
			// an error is sent.
			if (resultCode == Activity.RESULT_OK) {
				// The path of the returned data Uri is taken as the edited file's path.
				success(callbackContext, new File(data.getData().getPath()));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (data != null) {
					// The editor writes to the source file, so the source file is reported as the
					// result here.
					success(callbackContext, getSource());
				} else {
					cancel(callbackContext);
				}
			}

			break;
		}

		default: {
			// Other request codes are only logged and send no callback.
			log.warn(String.format("Unsupported request code: %s", requestCode));
		}
		}
	}

	public void setCallbackContext(final CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

	public void setRemoveFileOnCancel(final boolean removeFileOnCancel) {
		this.removeFileOnCancel = removeFileOnCancel;
	}

	public void setSource(final File source) {
		this.source = source;
	}

	@SuppressWarnings("deprecation")
	protected void startAviary(final JSONObject options, final CallbackContext callbackContext) throws JSONException,
			FileNotFoundException {
		// imagePath is required and getString throws JSONException without it; the other options
		// default to JPEG, quality 95 and false for every flag.
		final File source = new File(options.getString(OPTION_SOURCE));
		final String format = options.optString(OPTION_FORMAT, Bitmap.CompressFormat.JPEG.name());
		final int quality = options.optInt(OPTION_QUALITY, 95);
		final Set<String> tools = getTools(options);
		final boolean hideExitUnsaveConfirmation = options.optBoolean(OPTION_HIDE_EXIT_UNSAVE_CONFIRMATION, false);
		final boolean disableVibration = options.optBoolean(OPTION_DISABLE_VIBRATION, false);
		final boolean saveOnNoChanges = options.optBoolean(OPTION_SAVE_ON_NO_CHANGES, false);
		final boolean removeFileOnCancel = options.optBoolean(OPTION_REMOVE_FILE_ON_CANCEL, false);

		if (source.exists()) {
			if (isAviaryAvailable()) {
				log.info(String.format("Launching Aviary editor on file: %s with tools: %s", source,
						StringUtils.defaultIfBlank(StringUtils.join(tools, ","), "all")));

				// output to the existing source
				final Uri sourceUri = Uri.fromFile(source);
				// Stored before launching because the result arrives later in onActivityResult,
				// which reads these fields back.
				setSource(source);
				setRemoveFileOnCancel(removeFileOnCancel);
				setCallbackContext(callbackContext);

				final Intent intent = new Intent(getActivity(), FeatherActivity.class);
				// The same Uri is used as input and as output, so the edited image overwrites the
				// source file.
				intent.setData(sourceUri);
				intent.putExtra("extra-api-key-secret", API_KEY_SECRET);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, sourceUri);
				intent.putExtra("output-format", format);
				intent.putExtra("output-quality", quality);
				intent.putExtra("hide-exit-unsave-confirmation", hideExitUnsaveConfirmation);
				intent.putExtra("save-on-no-changes", saveOnNoChanges);

				if (disableVibration) {
					intent.putExtra("tools-vibration-disabled", disableVibration);
				}

				// An empty set sends no tools-list extra, the case the log line above reports as
				// all tools.
				if (!tools.isEmpty()) {
					intent.putExtra("tools-list", toArray(tools));
				}

				// Passing this plugin routes the editor's result back to its onActivityResult.
				getCordovaInterface().startActivityForResult(this, intent, ACTION_REQUEST_FEATHER);
			} else {
				// Without the native libraries the untouched source file is still reported as a
				// success.
				success(callbackContext, source);
			}
		} else {
			throw new FileNotFoundException(String.format("File not found: %s", source));
		}
	}

	protected void success(final CallbackContext callbackContext, final File source) {
		final JSONObject result = new JSONObject();

		try {
			result.put(RESULT_SOURCE, Uri.fromFile(source));
			result.put(RESULT_NAME, source.getName());

			callbackContext.success(result);
		} catch (final JSONException e) {
			log.error("Unable to generate JSON response", e);
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Both native libraries must load; an UnsatisfiedLinkError from either is logged with the CPU
	 * architecture and makes the result false.
	 */
	protected boolean isAviaryAvailable() {
		boolean available = false;

		try {
			System.loadLibrary("aviary_native");
			System.loadLibrary("aviary_moalite");
			available = true;
		} catch (final UnsatisfiedLinkError e) {
			log.warn(String.format("Aviary is not available for architecture %s: %s", System.getProperty("os.arch"),
					e.getMessage()));
		}

		return available;
	}
}
