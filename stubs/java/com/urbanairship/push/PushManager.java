/*
 * Stand-in for Urban Airship's com.urbanairship.push.PushManager: receives each push, has the
 * notification factory build its notification and posts it with the NotificationManager. Opening
 * the notification sends the broadcast ACTION_NOTIFICATION_OPENED to the app's receivers.
 */
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PushManager {
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
	public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

	private static final Log log = LogFactory.getLog(PushManager.class);
	/**
	 * Ids for the notifications of a factory without a constant notification id.
	 */
	private static final AtomicInteger NEXT_NOTIFICATION_ID = new AtomicInteger(1000);

	private final Context context;
	private volatile NotificationFactory notificationFactory;

	public PushManager(final Context context) {
		this.context = context;
		this.notificationFactory = new NotificationFactory(context);
	}

	public void setNotificationFactory(final NotificationFactory notificationFactory) {
		this.notificationFactory = notificationFactory;
	}

	/**
	 * Delivers a push: builds its notification and posts it; posts nothing when the factory
	 * builds none.
	 */
	public void deliverPush(final PushMessage message) {
		final NotificationFactory factory = this.notificationFactory;
		final int constantId = factory.getConstantNotificationId();
		final int notificationId = (constantId > 0 ? constantId : NEXT_NOTIFICATION_ID.incrementAndGet());
		final Notification notification = factory.createNotification(message, notificationId);
		if (notification == null) {
			log.info("No notification for the push " + notificationId);
			return;
		}
		final Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(context.getPackageName())
				.putExtras(message.getPushBundle()).putExtra(EXTRA_NOTIFICATION_ID, notificationId);
		final int flags = PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		notification.contentIntent = PendingIntent.getBroadcast(context, notificationId, opened, flags);
		final NotificationManager manager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationId, notification);
	}
}
