/*
 * Stand-in for the Google Analytics v3 SDK's com.google.analytics.tracking.android.GoogleAnalytics:
 * one per application; makes and keeps the trackers by property id, holds the default tracker,
 * the debug flag and the app opt-out (kept in the app's preferences and reported back through
 * AppOptOutCallback).
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoogleAnalytics {
	/**
	 * Preferences file and key holding the app opt-out.
	 */
	protected static final String PREFERENCES = "google_analytics";
	protected static final String PREFERENCE_APP_OPT_OUT = "appOptOut";

	private static final Log log = LogFactory.getLog(GoogleAnalytics.class);
	private static final Map<Context, GoogleAnalytics> instances = new WeakHashMap<Context, GoogleAnalytics>();

	/**
	 * Receives the app opt-out asked for with requestAppOptOut.
	 */
	public interface AppOptOutCallback {
		void reportAppOptOut(boolean optOut);
	}

	private final Context context;
	private final Map<String, Tracker> trackers = new LinkedHashMap<String, Tracker>();
	private volatile Tracker defaultTracker;
	private volatile boolean debug = false;

	protected GoogleAnalytics(final Context context) {
		this.context = context;
	}

	/**
	 * The instance of the context's application.
	 */
	public static GoogleAnalytics getInstance(final Context context) {
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

		synchronized (instances) {
			GoogleAnalytics instance = instances.get(appContext);

			if (instance == null) {
				instance = new GoogleAnalytics(appContext);
				instances.put(appContext, instance);
			}

			return instance;
		}
	}

	/**
	 * The tracker of the property id, made on first use.
	 */
	public synchronized Tracker getTracker(final String trackingId) {
		Tracker tracker = trackers.get(trackingId);

		if (tracker == null) {
			// The new tracker never becomes the default tracker in this stub, while in the v3 SDK
			// the first tracker made becomes the default tracker.
			tracker = new Tracker(trackingId, this);
			trackers.put(trackingId, tracker);
			GAServiceManager.getInstance().addTracker(tracker);
		}

		return tracker;
	}

	/**
	 * Null until setDefaultTracker.
	 */
	public Tracker getDefaultTracker() {
		return defaultTracker;
	}

	public void setDefaultTracker(final Tracker tracker) {
		this.defaultTracker = tracker;
	}

	/**
	 * In debug mode every hit is logged as it is kept.
	 */
	public void setDebug(final boolean debug) {
		this.debug = debug;
	}

	public boolean isDebugEnabled() {
		return debug;
	}

	/**
	 * Keeps the opt-out. While opted out, trackers keep no hits, and the hits not yet dispatched
	 * are dropped.
	 */
	public void setAppOptOut(final boolean optOut) {
		getPreferences().edit().putBoolean(PREFERENCE_APP_OPT_OUT, optOut).apply();
		log.info(String.format("App opt-out set to: %s", optOut));

		if (optOut) {
			synchronized (this) {
				for (final Tracker tracker : trackers.values()) {
					tracker.clearHits();
				}
			}
		}
	}

	/**
	 * Reports the kept opt-out (false when never set) to the callback.
	 */
	public void requestAppOptOut(final AppOptOutCallback callback) {
		callback.reportAppOptOut(isAppOptOut());
	}

	protected boolean isAppOptOut() {
		return getPreferences().getBoolean(PREFERENCE_APP_OPT_OUT, false);
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
