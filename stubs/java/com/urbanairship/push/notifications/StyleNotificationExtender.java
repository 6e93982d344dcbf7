/*
 * Stand-in for Urban Airship's com.urbanairship.push.notifications.StyleNotificationExtender: gives
 * the notification the default style it was handed, when there is one; otherwise the builder's own
 * style stays.
 */
package com.urbanairship.push.notifications;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.push.PushMessage;

public class StyleNotificationExtender implements NotificationCompat.Extender {
	private NotificationCompat.Style defaultStyle;

	/**
	 * Ignores the push, whereas Urban Airship's extender tries the push's own style first and
	 * falls back to the default style.
	 */
	public StyleNotificationExtender(final Context context, final PushMessage message) {
	}

	public StyleNotificationExtender setDefaultStyle(final NotificationCompat.Style defaultStyle) {
		this.defaultStyle = defaultStyle;
		return this;
	}

	@Override
	public NotificationCompat.Builder extend(final NotificationCompat.Builder builder) {
		if (defaultStyle != null) {
			builder.setStyle(defaultStyle);
		}
		return builder;
	}
}
