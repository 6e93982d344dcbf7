/*
 * Stand-in for Urban Airship's com.urbanairship.push.notifications.NotificationFactory: builds the
 * notification of a push for the PushManager. The base factory shows the app's name over the
 * push's alert with the app's icon; subclasses build their own through createNotificationBuilder.
 */
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.push.PushMessage;

import org.apache.commons.lang3.StringUtils;

public class NotificationFactory {
	private final Context context;
	private int constantNotificationId = -1;
	private Uri sound;
	private final int smallIconId;
	/**
	 * Fixed at 0 here, as is color below, with no setter; Urban Airship's factory lets the large
	 * icon and colour be set.
	 */
	private final int largeIcon = 0;
	private final int color = NotificationCompat.COLOR_DEFAULT;

	public NotificationFactory(final Context context) {
		this.context = context.getApplicationContext();
		this.smallIconId = context.getApplicationInfo().icon;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The id every notification of this factory is posted under (so each replaces the last), or
	 * 0 or less for a new id per push.
	 */
	public int getConstantNotificationId() {
		return constantNotificationId;
	}

	public void setConstantNotificationId(final int constantNotificationId) {
		this.constantNotificationId = constantNotificationId;
	}

	/**
	 * The notification sound, or null for the device's default sound.
	 */
	public Uri getSound() {
		return sound;
	}

	public void setSound(final Uri sound) {
		this.sound = sound;
	}

	/**
	 * The small icon: the app's icon.
	 */
	public int getSmallIconId() {
		return smallIconId;
	}

	/**
	 * The large icon's drawable id, 0 for none.
	 */
	public int getLargeIcon() {
		return largeIcon;
	}

	/**
	 * The accent colour (NotificationCompat.COLOR_DEFAULT).
	 */
	public int getColor() {
		return color;
	}

	protected NotificationCompat.Builder createNotificationBuilder(@NonNull final PushMessage message,
			final int notificationId, @Nullable final NotificationCompat.Style defaultStyle) {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(message.getAlert())
				.setSmallIcon(getSmallIconId())
				.setColor(getColor())
				.setAutoCancel(true)
				.setLocalOnly(message.isLocalOnly())
				.setCategory(message.getCategory())
				.setPriority(message.getPriority())
				.setVisibility(message.getVisibility());
		if (getSound() != null) {
			builder.setSound(getSound());
		} else {
			builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
		}
		// Only the style extender runs here; Urban Airship's factory also applies its actions,
		// wearable and public-version extenders to the builder.
		return builder.extend(new StyleNotificationExtender(context, message).setDefaultStyle(defaultStyle));
	}

	/**
	 * Builds the notification of a push through createNotificationBuilder (with no default style,
	 * so the builder's own style stays); none for a push with no alert.
	 */
	@Nullable
	public Notification createNotification(@NonNull final PushMessage message, final int notificationId) {
		if (StringUtils.isBlank(message.getAlert())) {
			return null;
		}
		return createNotificationBuilder(message, notificationId, null).build();
	}
}
