/*
 * Stand-in for Urban Airship's com.urbanairship.UAirship: the push SDK's root object. It takes off
 * once when the app starts (through AirshipProvider, which Android creates at app start), creates
 * the PushManager and calls the autopilot that the manifest's <meta-data> named
 * "com.urbanairship.autopilot" names.
 */
package com.urbanairship;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.urbanairship.cordova.CordovaAutopilot;
import com.urbanairship.push.PushManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UAirship {
	/**
	 * The manifest's <meta-data> whose value is the class name of the autopilot.
	 */
	public static final String AUTOPILOT_META_DATA = "com.urbanairship.autopilot";

	private static final Log log = LogFactory.getLog(UAirship.class);
	private static volatile UAirship sharedAirship;

	private final Context applicationContext;
	private final PushManager pushManager;

	private UAirship(final Context applicationContext) {
		this.applicationContext = applicationContext;
		this.pushManager = new PushManager(applicationContext);
	}

	/**
	 * Takes off: makes the app's airship and hands it to the autopilot the manifest names.
	 */
	public static synchronized void takeOff(final Context context) {
		final Context applicationContext = context.getApplicationContext();
		// In this stub every call makes a new airship and replaces the shared one, while Urban
		// Airship allows one take-off and logs an error on a repeated call.
		final UAirship airship = new UAirship(applicationContext);
		sharedAirship = airship;
		final CordovaAutopilot autopilot = createAutopilot(applicationContext);
		if (autopilot != null) {
			autopilot.onAirshipReady(airship);
		}
		log.info("Airship took off for " + applicationContext.getPackageName());
	}

	private static CordovaAutopilot createAutopilot(final Context context) {
		final String className;
		try {
			final ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			final Bundle metaData = info.metaData;
			className = (metaData == null ? null : metaData.getString(AUTOPILOT_META_DATA));
		} catch (final PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No package information for " + context.getPackageName(), e);
		}
		if (className == null) {
			log.warn("No autopilot named by the manifest's " + AUTOPILOT_META_DATA);
			return null;
		}
		try {
			return (CordovaAutopilot) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (final ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException("Cannot create the autopilot " + className, e);
		}
	}

	/**
	 * The airship made by the last take-off.
	 */
	public static UAirship shared() {
		final UAirship airship = sharedAirship;
		if (airship == null) {
			throw new IllegalStateException("The airship has not taken off");
		}
		return airship;
	}

	public static Context getApplicationContext() {
		return shared().applicationContext;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
