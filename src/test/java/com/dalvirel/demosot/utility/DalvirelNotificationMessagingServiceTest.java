/*
 * Calls DalvirelNotificationMessagingService.onMessageReceived with RemoteMessages built from
 * Bundles, then inspects the shadow NotificationManager. The first test follows a notification
 * message from its title and body to the posted notification, its channel and the activity its tap
 * opens. The second shows that a message without those keys posts nothing.
 */
package com.dalvirel.demosot.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message with a title and body becomes a system notification that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class DalvirelNotificationMessagingServiceTest {

    @Test
    public void notificationMessageShowsOnTheAppChannelAndOpensMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the extras FCM delivers for a notification message
        Bundle fcm = new Bundle();
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.notification.title", "Treatment reminder");
        fcm.putString("gcm.notification.body", "Time for today's session");
        // setupService creates the service and runs its onCreate, so the handler runs with a live
        // service Context.
        Robolectric.setupService(DalvirelNotificationMessagingService.class)
                .onMessageReceived(new RemoteMessage(fcm));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        String channel = app.getString(R.string.default_notification_channel_id);
        assertEquals(channel, shown.getChannelId());
        // The channel must exist, not only be named: for apps targeting Android 8 or later, a
        // notification posted to a missing channel is not shown.
        assertNotNull(manager.getNotificationChannel(channel));
        assertEquals("Treatment reminder", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time for today's session", shown.extras.getString(Notification.EXTRA_TEXT));

        // Sending the content PendingIntent does what a tap does; Robolectric records the activity
        // that was started, which is read next.
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** A data-only message carries nothing to show: no notification, and the service goes on. */
    @Test
    public void dataOnlyMessageShowsNothing() {
        Bundle fcm = new Bundle();
        // No gcm.notification key is set, so the message carries data only.
        fcm.putString("reminder", "1");
        Robolectric.setupService(DalvirelNotificationMessagingService.class).onMessageReceived(new RemoteMessage(fcm));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }
}
