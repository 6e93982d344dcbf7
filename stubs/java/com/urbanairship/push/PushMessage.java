/*
 * Stand-in for Urban Airship's com.urbanairship.push.PushMessage: one push as it reaches the app,
 * the extras of the push intent (every value a string, as the push service sends them), read
 * through the getters the app's notification factory uses.
 */
package com.urbanairship.push;

import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import org.apache.commons.lang3.math.NumberUtils;

public class PushMessage {
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_LOCAL_ONLY = "com.urbanairship.local_only";
	public static final String EXTRA_CATEGORY = "com.urbanairship.category";
	public static final String EXTRA_PRIORITY = "com.urbanairship.priority";
	public static final String EXTRA_VISIBILITY = "com.urbanairship.visibility";

	private final Bundle pushBundle;

	public PushMessage(final Bundle pushBundle) {
		this.pushBundle = new Bundle(pushBundle);
	}

	public Bundle getPushBundle() {
		return new Bundle(pushBundle);
	}

	public String getAlert() {
		return pushBundle.getString(EXTRA_ALERT);
	}

	public boolean isLocalOnly() {
		return Boolean.parseBoolean(pushBundle.getString(EXTRA_LOCAL_ONLY));
	}

	public String getCategory() {
		return pushBundle.getString(EXTRA_CATEGORY);
	}

	/**
	 * The notification priority asked for, kept within NotificationCompat's range (default 0).
	 */
	public int getPriority() {
		final int priority = NumberUtils.toInt(pushBundle.getString(EXTRA_PRIORITY),
				NotificationCompat.PRIORITY_DEFAULT);
		return Math.max(NotificationCompat.PRIORITY_MIN, Math.min(NotificationCompat.PRIORITY_MAX, priority));
	}

	/**
	 * The lock screen visibility asked for, kept within NotificationCompat's range (default private).
	 */
	public int getVisibility() {
		final int visibility = NumberUtils.toInt(pushBundle.getString(EXTRA_VISIBILITY),
				NotificationCompat.VISIBILITY_PRIVATE);
		return Math.max(NotificationCompat.VISIBILITY_SECRET,
				Math.min(NotificationCompat.VISIBILITY_PUBLIC, visibility));
	}
}
