/*
 * Abstract base for Cordova plugins that gives subclasses short paths to the host activity, its
 * package and application info, window, content resolver and storage directory. Options for a call
 * are read as a JSON object from the call arguments, falling back to an empty object. A
 * per-install identifier is kept in a static field shared by every plugin instance, loaded from
 * private shared preferences or created and saved there on first use.
 */
package com.jalrilia.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.jalrilia.mobile.util.ActivityHelper;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DdcCordovaPlugin extends CordovaPlugin {
	protected static final String PREFERENCES_UNIQUE_ID = "PREF_UNIQUE_ID";
	/**
	 * Shared by all instances in the process; stays null until getId first runs.
	 */
	private static String id = null;

	protected final Log log = LogFactory.getLog(getClass());

	protected Activity getActivity() {
		return getCordovaInterface().getActivity();
	}

	protected String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns null when the package manager cannot find this package, after logging the error, so
	 * callers must check for null.
	 */
	protected ApplicationInfo getApplicationInfo() {
		ApplicationInfo applicationInfo = null;
		final String packageName = getPackageName();

		try {
			applicationInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (final PackageManager.NameNotFoundException nnfe) {
			log.error(String.format("Unable to find application information for package: %s", packageName), nnfe);
		}

		return applicationInfo;
	}

	protected ContentResolver getContentResolver() {
		return getActivity().getContentResolver();
	}

	public CordovaInterface getCordovaInterface() {
		return super.cordova;
	}

	public CordovaWebView getCordovaWebview() {
		return super.webView;
	}

	/**
	 * The unlocked check keeps later calls cheap; the recheck inside the class lock stops two
	 * threads from both reading or creating the value. When the stored preference is missing or
	 * blank a random UUID is generated and saved with apply, which writes in the background, while
	 * the static field already holds the value for later calls in this process.
	 */
	protected String getId() {
		if (StringUtils.isBlank(id)) {
			synchronized (DdcCordovaPlugin.class) {
				if (StringUtils.isBlank(id)) {
					final SharedPreferences preferences = getActivity().getSharedPreferences(PREFERENCES_UNIQUE_ID, Context.MODE_PRIVATE);
					id = preferences.getString(PREFERENCES_UNIQUE_ID, null);

					if (StringUtils.isBlank(id)) {
						id = UUID.randomUUID().toString();

						final SharedPreferences.Editor editor = preferences.edit();
						editor.putString(PREFERENCES_UNIQUE_ID, id);
						editor.apply();
					}
				}
			}
		}

		return id;
	}

	protected JSONObject getOptions(final CordovaArgs args) throws JSONException {
		return getOptions(args, 0);
	}

	/**
	 * Returns the object at index, or a new empty object when args is null or that slot is null,
	 * so callers can use opt getters without null checks; a slot holding a non-object value makes
	 * getJSONObject throw JSONException.
	 */
	protected JSONObject getOptions(final CordovaArgs args, final int index) throws JSONException {
		final JSONObject options;

		if ((args != null) && !args.isNull(index)) {
			options = args.getJSONObject(index);
		} else {
			options = new JSONObject();
		}

		return options;
	}

	/**
	 * Unlike getApplicationInfo, this lets NameNotFoundException reach the caller.
	 */
	protected PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
		return getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
	}

	protected PackageManager getPackageManager() {
		return getCordovaInterface().getActivity().getPackageManager();
	}

	protected String getPackageName() {
		return getActivity().getPackageName();
	}

	protected File getStorageDirectory() {
		return ActivityHelper.getStorageDirectory(getActivity(), log);
	}

	protected Window getWindow() {
		return getActivity().getWindow();
	}

	protected WindowManager getWindowManager() {
		return getActivity().getWindowManager();
	}

	/**
	 * True only when every bit of flag is set in the window's layout flags; for example flag 0x3
	 * with window flags 0x1 gives 0x1, which is not 0x3, so false.
	 */
	protected boolean isFlagEnabled(final int flag) {
		return (getWindow().getAttributes().flags & flag) == flag;
	}

	/**
	 * Reports success with no payload.
	 */
	protected void noop(final CallbackContext callbackContext) {
		callbackContext.success();
	}
}
