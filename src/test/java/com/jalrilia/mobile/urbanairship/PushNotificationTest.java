/*
 * Delivers pushes through the SDK's PushManager and inspects what the app's
 * CustomNotificationFactory posts under its fixed notification id. setUp resets the factory's
 * static unread state, creates the manifest's content providers, then takes the push manager and
 * the notification manager's shadow. Each deliver replaces the one notification under that id. The
 * tests read the count title, inbox lines, summary, sound and defaults off the latest one.
 */
package com.jalrilia.mobile.urbanairship;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import ford.direct.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Pushes delivered to the SDK that took off at app start, through the autopilot the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private Context context;
	private PushManager pushManager;
	private ShadowNotificationManager notifications;

	/**
	 * Robolectric (4.18.1) does not create the manifest's content providers when it starts the app
	 * (AndroidTestEnvironment's installContentProviders stays false), so the test plays that part
	 * of Android's start: it creates each provider the manifest declares, as ActivityThread does.
	 */
	@Before
	public void setUp() throws Exception {
		// The unread count is static, so it outlives the app of an earlier test.
		CustomNotificationFactory.reset();
		context = RuntimeEnvironment.getApplication();
		final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_PROVIDERS);
		// Each provider is created with its manifest entry, the same info the platform passes when
		// it starts the app.
		for (final ProviderInfo provider : packageInfo.providers) {
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
					.create(provider);
		}
		pushManager = UAirship.shared().getPushManager();
		notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private Notification deliver(final String alert) {
		final Bundle extras = new Bundle();
		extras.putString(PushMessage.EXTRA_ALERT, alert);
		pushManager.deliverPush(new PushMessage(extras));
		// Answers null when nothing was posted under that id.
		return notifications.getNotification(CustomNotificationFactory.DEFAULT_CONSTANT_NOTIFICATION_ID);
	}

	private static String title(final Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static String[] lines(final Notification notification) {
		final CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		final String[] result = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			result[i] = lines[i].toString();
		}
		return result;
	}

	@Test
	public void pushesWithinASecondShowTheUnreadCountAndOnlyTheFirstSounds() {
		final Notification first = deliver("Lead from Smith");
		assertEquals("1 new notification", title(first));
		// The first push plays the app's raw notification sound by resource URI and vibrates with
		// the default pattern.
		assertEquals("android.resource://ford.direct.mobile/" + R.raw.notification, String.valueOf(first.sound));
		assertEquals(Notification.DEFAULT_VIBRATE, first.defaults);

		final Notification second = deliver("Lead from Jones");
		assertEquals("2 new notifications", title(second));
		assertEquals("Lead from Jones", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A push within a second of the last updates silently: no sound and no defaults.
		assertNull(second.sound);
		assertEquals(0, second.defaults);
		// Both pushes share one id, so only one notification is posted.
		assertEquals(1, notifications.size());
	}

	@Test
	public void inboxListsTheNewestFiveAndCountsTheRest() {
		Notification notification = null;
		for (int i = 1; i <= 7; i++) {
			notification = deliver("Message " + i);
		}
		assertEquals("7 new notifications", title(notification));
		// The inbox shows newest first, five lines at most: of 7 messages, 7 down to 3 are listed
		// and the 2 older ones become +2 more.
		assertArrayEquals(new String[] {"Message 7", "Message 6", "Message 5", "Message 4", "Message 3"},
				lines(notification));
		assertEquals("+2 more", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
	}

	@Test
	public void blankPushPostsNothing() {
		// A whitespace-only alert posts nothing.
		assertNull(deliver(" "));
		assertEquals(0, notifications.size());

		// A blank push is not counted as unread.
		assertEquals("1 new notification", title(deliver("Lead from Smith")));
	}

	@Test
	public void openingANotificationResetsTheCount() throws Exception {
		deliver("Message 1");
		final Notification notification = deliver("Message 2");
		assertNotNull(notification.contentIntent);

		// Opening the notification sends its content intent; idling the main looper lets that
		// handling run before the next push.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		final Notification next = deliver("Message 3");
		assertEquals("1 new notification", title(next));
		assertArrayEquals(new String[] {"Message 3"}, lines(next));
		// With a single unread message there is no summary line.
		assertTrue(next.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT) == null);
	}
}
