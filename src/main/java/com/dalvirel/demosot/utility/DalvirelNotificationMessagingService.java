/*
 * Receives Firebase Cloud Messaging pushes and shows those carrying a notification payload as a
 * system notification that opens MainActivity when tapped. Data-only messages are dropped at the
 * null check.
 */
package com.dalvirel.demosot.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.flows.main.MainActivity;

public class DalvirelNotificationMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification == null) return;
        String notificationTitle = notification.getTitle();
        String notificationBody = notification.getBody();

        Log.e("Received", "fcm #### New message " + remoteMessage.getNotification().getBody());

        showNotification(notificationTitle, notificationBody);
    }

    @Override
    public void onNewToken(String token)
    {
        // Only logs that the token was refreshed; this method neither logs nor sends the token
        // itself.
        Log.d("NEWTOKEN", "Refreshed token");

        String deviceVersion = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName();
    }

    public void showNotification(String title, String body)
    {
        final Intent intent = new Intent(this, MainActivity.class);
        // The channel id and name come from string resources. The builder and the channel use the
        // same id, which ties the notification to that channel.
        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);

        // CLEAR_TOP removes any activities above an existing MainActivity in the task when the
        // notification is opened.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is reused for every notification; the intent carries no extras, so
        // sharing one PendingIntent loses nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true) //Automatically delete the notification
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setOnlyAlertOnce(true) //so when data is updated don't make sound and alert in android 8.0+
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Re-creating a channel that already exists does not change the importance it already has.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
        // The fixed id 0 makes each new message replace the previous notification rather than add
        // another.
        notificationManager.notify(0, notificationBuilder.build()); // 0 is the notification id
    }
}
