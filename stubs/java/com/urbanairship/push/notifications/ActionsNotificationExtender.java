/*
 * Stand-in for Urban Airship's com.urbanairship.push.notifications.ActionsNotificationExtender: the
 * action buttons of a push's notification. The stand-in's pushes carry no actions, so the builder
 * stays as it is.
 */
package com.urbanairship.push.notifications;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.push.PushMessage;

public class ActionsNotificationExtender implements NotificationCompat.Extender {

	public ActionsNotificationExtender(final Context context, final PushMessage message, final int notificationId) {
	}

	@Override
	public NotificationCompat.Builder extend(final NotificationCompat.Builder builder) {
		// Returns the builder unchanged; Urban Airship's extender adds the buttons of the push's
		// interactive type.
		return builder;
	}
}
