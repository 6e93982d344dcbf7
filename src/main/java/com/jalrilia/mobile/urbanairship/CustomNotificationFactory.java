/*
 * Builds push notifications that collapse into one running inbox-style entry. Each non-blank alert
 * bumps an unread counter and goes to the front of a bounded deque of recent alerts, and the
 * title, number and lines are rebuilt from both. The counter and deque are shared only when a
 * constant notification ID above zero is set, which is 100 by default; otherwise each push gets a
 * fresh counter and list. createNotification records the time of every call, and the next build
 * uses it to drop sound and vibration during the quiet period. ResetUnreadNotificationCounter
 * zeroes the counter when it receives a broadcast.
 */
package com.jalrilia.mobile.urbanairship;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.ActionsNotificationExtender;
import com.urbanairship.push.notifications.NotificationFactory;
import com.urbanairship.push.notifications.PublicNotificationExtender;
import com.urbanairship.push.notifications.StyleNotificationExtender;
import com.urbanairship.push.notifications.WearableNotificationExtender;

import ford.direct.mobile.R;

import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomNotificationFactory extends NotificationFactory {

    /**
     * Positive, so the default constructor turns on the shared counter and alert list; see
     * isUseConstantNotificationId.
     */
    public static final int DEFAULT_CONSTANT_NOTIFICATION_ID = 100;
    /**
     * Default cap on the lines kept in the inbox list; see addUnreadAlert.
     */
    public static final int MAX_NUMBER_OF_NOTIFICATIONS = 5;
    /**
     * Quiet period in milliseconds: a push that arrives within this time of the previous one is
     * silent.
     */
    public static final int MIN_TIME_BETWEEN_SOUNDS = 1000;
    private static final Log log = LogFactory.getLog(CustomNotificationFactory.class);
    /**
     * Static, so every factory instance and the reset receiver see one count; it is read or bumped
     * only when a constant ID is in use.
     */
    private static final AtomicInteger UNREAD_NOTIFICATIONS_COUNTER =
            new AtomicInteger(0);
    /**
     * Null until the first createNotification call, so the first push is never silenced.
     */
    private Date lastNotificationDate;
    private int numberOfGroupedNotificationsToShow = MAX_NUMBER_OF_NOTIFICATIONS;
    /**
     * Newest alert first. It is locked on itself while it is trimmed and read, since the builder
     * and addUnreadAlert both touch it.
     */
    private Deque<String> unreadAlerts = new LinkedList<String>();
    private long minimumTimeBetweenSounds = MIN_TIME_BETWEEN_SOUNDS;

    public CustomNotificationFactory(Context context, int constantNotificationId) {
        super(context);
        setConstantNotificationId(constantNotificationId);
        // Points the sound at the app's bundled raw resource, using the package name and the
        // numeric resource ID.
        setSound(Uri.parse(String.format("android.resource://%s/%s",
                context.getPackageName(), R.raw.notification)));
    }

    public CustomNotificationFactory(Context context) {
        this(context, DEFAULT_CONSTANT_NOTIFICATION_ID);
    }

    @Override
    protected NotificationCompat.Builder createNotificationBuilder(
            @NonNull PushMessage message, int notificationId,
            @Nullable NotificationCompat.Style defaultStyle) {
        Context context = getContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Basic notification data
        String alert = message.getAlert();
        // Count including this push. With a constant ID it is the shared total since the last
        // reset, e.g. 3 for the third unread push; otherwise the counter is fresh, so the count is
        // always 1.
        int notificationCount = getUnreadNotificationCounter().incrementAndGet();
        String title = getUnreadNotificationsText(notificationCount);
        int smallIconId = getSmallIconId();
        // Passing true means a bitmap is always decoded, with the small icon standing in when no
        // large icon ID is set.
        Bitmap largeIcon = getLargeIcon(true);
        boolean onlyAlertOnce = true;
        boolean autoCancel = true;
        boolean localOnly = message.isLocalOnly();
        int number = notificationCount;
        String category = message.getCategory();
        int priority = message.getPriority();
        int visibility = message.getVisibility();
        Uri sound = getSound();
        Deque<String> unreadAlerts = getUnreadAlerts();

        // Stay silent if the previous notification arrived too recently
        int defaults = 0;
        // During the quiet period neither vibration nor sound is set. With the 1000 ms default, a
        // push 800 ms after the previous one is silent, while one 1500 ms later vibrates and plays
        // the custom sound.
        if (!isSilentNotificationRequested()) {
            defaults = Notification.DEFAULT_VIBRATE;
        } else {
            sound = null;
        }
        builder.setDefaults(defaults);

        // Basic notification data
        builder.setLocalOnly(localOnly);
        builder.setOnlyAlertOnce(onlyAlertOnce);
        builder.setAutoCancel(autoCancel);
        builder.setCategory(category);
        builder.setNumber(number);
        builder.setPriority(priority);
        builder.setVisibility(visibility);

        // Displayed notification data
        builder.setContentTitle(title);
        builder.setContentText(alert);
        builder.setSmallIcon(smallIconId);
        builder.setLargeIcon(largeIcon);

        // Sound is null only in the quiet-period case, so no sound is set then.
        if(sound != null) builder.setSound(sound);

        // Larger, multi-line view
        synchronized (unreadAlerts) {

            // First unread notification: start a new list
            if (notificationCount == 1) unreadAlerts.clear();
            // A count of 1 means the counter was just reset or is per push, so the clear above
            // drops alerts left from earlier. The new alert then goes to the front after the deque
            // is trimmed to the line cap.
            int size = addUnreadAlert(alert, unreadAlerts);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (String unreadAlert : unreadAlerts) {
                style.addLine(unreadAlert);
            }

            // Too many to be displayed
            if (notificationCount > getMaxLines()) {
                // Pushes beyond the kept lines: for the 7th unread push with a cap of 5, 5 lines
                // are kept, so the summary reports 2 more.
                int numberRemoved = (notificationCount - size);
                String summaryText = getSummaryText(numberRemoved);
                style.setSummaryText(summaryText);
            }

            builder.setStyle(style);

        }

        // Public notification (lock screen)
        PublicNotificationExtender publicNotification =
                new PublicNotificationExtender(context, message);
        // The lock-screen version reuses the same small icon but gets the large icon as a resource
        // ID, not as the decoded bitmap.
        publicNotification.setAccentColor(getColor());
        publicNotification.setLargeIcon(getLargeIcon());
        publicNotification.setSmallIcon(smallIconId);
        builder.extend(publicNotification);

        // Wearable support for Android
        builder.extend(new WearableNotificationExtender(context, message, notificationId));

        // Actions support for Android (inc. wearables)
        builder.extend(new ActionsNotificationExtender(context, message, notificationId));

        // Multi-line and big picture styles
        builder.extend(new StyleNotificationExtender(context, message).setDefaultStyle(defaultStyle));

        return builder;

    }

    @Override
    @Nullable
    public Notification createNotification(@NonNull PushMessage message, int notificationId) {

        Notification notification = null;
        // StringUtils treats null, empty and whitespace-only alerts as blank, and these produce no
        // notification, so null is returned. The timestamp below is set in either case, so a blank
        // push also starts a quiet period.
        if(StringUtils.isNotBlank(message.getAlert())) {
            // Create the notification
            notification = super.createNotification(message, notificationId);
            String infoMsg = String.format("Built notification number: %s on SDK level: %s with defaults: %s and flags: %s",
                    notificationId, Build.VERSION.SDK_INT, notification.defaults, notification.flags);
            log.info(infoMsg);
        } else {
            // Empty message
            log.warn("A blank push message was received: no notification will be created");
        }

        // Notification "last received" time to support quiet period
        setLastNotificationDate(new Date());

        return notification;

    }

    protected static AtomicInteger getUnreadNotifications() {
        return UNREAD_NOTIFICATIONS_COUNTER;
    }

    /**
     * Zeroes only the counter. The deque keeps its lines until the next build sees a count of 1
     * and clears it.
     */
    public static void reset() {
        AtomicInteger unreadNotifications = CustomNotificationFactory.getUnreadNotifications();
        String str = String.format(
                "Resetting unread notification counter - unread notification count: %s",
                unreadNotifications.get());
        log.info(str);
        unreadNotifications.set(0);
    }

    protected int addUnreadAlert(String alert, Deque<String> unreadAlerts) {

        // Reentrant with the builder's lock on the same deque.
        synchronized (unreadAlerts) {

            // Make sure there is room for the new alert
            int n = (unreadAlerts.size() - getMaxLines() + 1);
            while (n-- > 0) {
                unreadAlerts.removeLast();
            }

            // Add the new alert
            unreadAlerts.offerFirst(alert);

            int size = unreadAlerts.size();
            return size;

        }

    }

    protected Bitmap getLargeIcon(boolean always) {

        Bitmap largeIcon = null;

        int largeIconId = getLargeIcon();
        // Decodes when a large icon ID is set or when always is true; with false and no ID the
        // result is null.
        if ((largeIconId > 0) || always) {
            Resources resources = getContext().getResources();
            // There is no positive large icon ID, so the small icon's drawable is decoded instead.
            if (largeIconId <= 0) largeIconId = getSmallIconId();
            largeIcon = BitmapFactory.decodeResource(resources, largeIconId);
        }

        return largeIcon;
    }

    public Date getLastNotificationDate() {
        return this.lastNotificationDate;
    }

    protected int getMaxLines() {
        return numberOfGroupedNotificationsToShow;
    }

    public long getMinimumTimeBetweenSounds() {
        return this.minimumTimeBetweenSounds;
    }

    protected String getSummaryText(int numberRemoved) {
        Context context = getContext();
        String summaryText = context.getString(R.string.message_summary, String.valueOf(numberRemoved));
        return summaryText;
    }

    /**
     * A constant ID of zero or below switches off all sharing, so the counter and alert list
     * become per push.
     */
    protected boolean isUseConstantNotificationId() {
        int constantNotificationId = getConstantNotificationId();
        return (constantNotificationId > 0);
    }

    protected Deque<String> getUnreadAlerts() {
        boolean useConstantNotificationId = isUseConstantNotificationId();
        Deque<String> unreadAlerts =
                (useConstantNotificationId ? this.unreadAlerts : new LinkedList<String>());
        return unreadAlerts;
    }

    protected AtomicInteger getUnreadNotificationCounter() {
        boolean useConstantNotificationId = isUseConstantNotificationId();
        AtomicInteger unreadNotificationCounter =
                (useConstantNotificationId ? getUnreadNotifications() :
                        new AtomicInteger(0));
        return unreadNotificationCounter;
    }

    protected String getUnreadNotificationsText(int notificationCount) {
        Context context = getContext();
        // Singular text for one unread push; for more, the plural string formatted with the count,
        // e.g. "3".
        String title = context.getString(R.string.new_notification);
        if (notificationCount > 1) {
            title = context.getString(R.string.new_notifications, String.valueOf(notificationCount));
        }
        return title;
    }

    protected boolean isSilentNotificationRequested() {

        boolean silentNotificationRequested = false;

        Date nowDate = new Date();
        Date lastNotificationDate = this.getLastNotificationDate();
        if (lastNotificationDate != null) {
            long timeSinceLastNotification = (nowDate.getTime() - lastNotificationDate.getTime());
            long minimumTimeBetweenSounds = getMinimumTimeBetweenSounds();
            // Inclusive: a gap exactly equal to the minimum is still silent.
            silentNotificationRequested = (timeSinceLastNotification <= minimumTimeBetweenSounds);
        }

        return silentNotificationRequested;

    }

    public void setLastNotificationDate(Date lastNotificationDate) {
        this.lastNotificationDate = lastNotificationDate;
    }

    public void setMinimumTimeBetweenSounds(long timeInMilliseconds) {
        this.minimumTimeBetweenSounds = timeInMilliseconds;
    }

    /**
     * Changes the cap used both to trim the deque and to decide when a summary line appears.
     */
    protected void setNumberOfGroupedNotificationsToShow(int numberOfNotifications) {
        this.numberOfGroupedNotificationsToShow = numberOfNotifications;
    }

    protected void setUnreadAlerts(Deque<String> unreadAlerts) {
        this.unreadAlerts = unreadAlerts;
    }

    /**
     * Receiver that zeroes the shared unread counter for any broadcast it gets, ignoring the
     * intent's content.
     */
    public static class ResetUnreadNotificationCounter extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            reset();
        }
    }
}
