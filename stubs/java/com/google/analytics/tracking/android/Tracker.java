/*
 * Stand-in for the Google Analytics v3 SDK's com.google.analytics.tracking.android.Tracker: keeps
 * each hit (exception, event, timing, app view) with the custom dimensions and metrics set on the
 * tracker, until GAServiceManager dispatches them.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Tracker {
	private static final Log log = LogFactory.getLog(Tracker.class);

	private final String trackingId;
	private final GoogleAnalytics analytics;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private final Map<Integer, String> customDimensions = new TreeMap<Integer, String>();
	private final Map<Integer, Long> customMetrics = new TreeMap<Integer, Long>();
	private boolean useSecure = true;
	private boolean startSession = false;

	Tracker(final String trackingId, final GoogleAnalytics analytics) {
		this.trackingId = trackingId;
		this.analytics = analytics;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public synchronized void setUseSecure(final boolean useSecure) {
		this.useSecure = useSecure;
	}

	/**
	 * With true, the next hit starts a new session.
	 */
	public synchronized void setStartSession(final boolean startSession) {
		this.startSession = startSession;
	}

	/**
	 * Carried by every later hit.
	 */
	public synchronized void setCustomDimension(final int index, final String value) {
		customDimensions.put(index, value);
	}

	/**
	 * Carried by every later hit.
	 */
	public synchronized void setCustomMetric(final int index, final Long value) {
		customMetrics.put(index, value);
	}

	public void sendException(final String description, final boolean fatal) {
		final Map<String, String> hit = newHit("exception");
		hit.put("description", description);
		hit.put("fatal", String.valueOf(fatal));
		keep(hit);
	}

	public void sendEvent(final String category, final String action, final String label, final Long value) {
		final Map<String, String> hit = newHit("event");
		hit.put("category", category);
		hit.put("action", action);
		hit.put("label", label);
		hit.put("value", String.valueOf(value));
		keep(hit);
	}

	public void sendTiming(final String category, final long intervalInMilliseconds, final String name, final String label) {
		final Map<String, String> hit = newHit("timing");
		hit.put("category", category);
		hit.put("interval", String.valueOf(intervalInMilliseconds));
		hit.put("name", name);
		hit.put("label", label);
		keep(hit);
	}

	public void sendView(final String appScreen) {
		final Map<String, String> hit = newHit("appview");
		hit.put("screen", appScreen);
		keep(hit);
	}

	/**
	 * The hits kept for the next dispatch, oldest first.
	 */
	public synchronized List<Map<String, String>> getHits() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
	}

	synchronized List<Map<String, String>> takeHits() {
		final List<Map<String, String>> taken = new ArrayList<Map<String, String>>(hits);
		hits.clear();
		return taken;
	}

	synchronized void clearHits() {
		hits.clear();
	}

	private Map<String, String> newHit(final String type) {
		final Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("hitType", type);
		hit.put("trackingId", trackingId);
		return hit;
	}

	private synchronized void keep(final Map<String, String> hit) {
		if (analytics.isAppOptOut()) {
			log.debug(String.format("App opted out, dropping hit: %s", hit));
			return;
		}

		// In this stub useSecure is only written into the hit, while in the SDK it chooses whether
		// hits are sent over HTTPS.
		hit.put("useSecure", String.valueOf(useSecure));

		if (startSession) {
			hit.put("sessionControl", "start");
			startSession = false;
		}

		for (final Map.Entry<Integer, String> dimension : customDimensions.entrySet()) {
			hit.put("cd" + dimension.getKey(), dimension.getValue());
		}

		for (final Map.Entry<Integer, Long> metric : customMetrics.entrySet()) {
			hit.put("cm" + metric.getKey(), String.valueOf(metric.getValue()));
		}

		hits.add(hit);

		if (analytics.isDebugEnabled()) {
			log.info(String.format("Kept hit: %s", hit));
		}
	}
}
