/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric: starts the kits (crash reporting) the app
 * hands it and keeps them for lookup.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the started kits by class. A later call to with replaces a kit of the same class, as a
 * new application process would.
 */
public class Fabric {
	private static final Log log = LogFactory.getLog(Fabric.class);
	private static final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<Class<? extends Kit>, Kit>();

	/**
	 * Starts each kit with the application's context.
	 */
	public static synchronized void with(final Context context, final Kit... started) {
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

		// Kits start in turn on the calling thread and nothing is returned; Fabric's own with
		// returns the Fabric instance and initializes kits in the background.
		for (final Kit kit : started) {
			log.info(String.format("Starting kit: %s", kit.getClass().getName()));
			kit.onStart(appContext);
			kits.put(kit.getClass(), kit);
		}
	}

	/**
	 * The started kit of the given class, or null when with has not started one.
	 */
	public static synchronized <T extends Kit> T getKit(final Class<T> type) {
		return type.cast(kits.get(type));
	}
}
