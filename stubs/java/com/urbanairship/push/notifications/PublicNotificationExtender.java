/*
 * Stand-in for Urban Airship's com.urbanairship.push.notifications.PublicNotificationExtender: for a
 * push whose visibility is private, adds the public version shown on a locked screen: the app's
 * name with the icons and accent colour set here, without the push's text.
 */
package com.urbanairship.push.notifications;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.push.PushMessage;

public class PublicNotificationExtender implements NotificationCompat.Extender {
	private final Context context;
	private final PushMessage message;
	private int accentColor = NotificationCompat.COLOR_DEFAULT;
	private int largeIcon;
	private int smallIcon;

	public PublicNotificationExtender(final Context context, final PushMessage message) {
		this.context = context;
		this.message = message;
		this.smallIcon = context.getApplicationInfo().icon;
	}

	public PublicNotificationExtender setAccentColor(final int accentColor) {
		this.accentColor = accentColor;
		return this;
	}

	/**
	 * The large icon's drawable id, 0 for none.
	 */
	public PublicNotificationExtender setLargeIcon(final int largeIcon) {
		this.largeIcon = largeIcon;
		return this;
	}

	public PublicNotificationExtender setSmallIcon(final int smallIcon) {
		this.smallIcon = smallIcon;
		return this;
	}

	@Override
	public NotificationCompat.Builder extend(final NotificationCompat.Builder builder) {
		// Keyed on private visibility and showing only the app's name here; Urban Airship's
		// extender builds the public version from the push's public-notification payload and
		// leaves the builder unchanged when the push has none.
		if (message.getVisibility() != NotificationCompat.VISIBILITY_PRIVATE) {
			return builder;
		}
		final NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setSmallIcon(smallIcon)
				.setColor(accentColor);
		if (largeIcon > 0) {
			publicBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
		}
		return builder.setPublicVersion(publicBuilder.build());
	}
}
