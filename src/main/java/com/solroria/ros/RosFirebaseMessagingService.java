/*
 * Firebase messaging service that handles the app's push traffic. Each data message may show a
 * notification on the orders channel when it carries web.title, may bring MainActivity to the
 * front when app.open is true, and is then passed to RosFirebaseMessaging for delivery to
 * JavaScript; new tokens are passed on the same way. When a notification is shown it also records
 * in RosPlugin until when the bell sound will be playing.
 */
package com.solroria.ros;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class RosFirebaseMessagingService extends FirebaseMessagingService {
    private final static String TAG = "ros:fcm:service";
    private final static String DEFAULT_NOTIFICATION_CHANNEL = "orders";
    private final static String DEFAULT_NOTIFICATION_CHANNEL_NAME = "Orders";

    // Playback length of the ros_bell notification sound.
    private static long AUDIO_FILE_LENGTH_MS = 5140;

    @Override
    public void onNewToken(String token) {
        RosFirebaseMessaging.receiveNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "received message from FCM");
        showNotificationIfNeeded(remoteMessage);
        // Only the exact string true launches the app; TRUE, 1 or a missing key do not.
        if (shouldLaunchApp(remoteMessage)) {
            Log.d(TAG, "Launching app");
            Intent intent = launchAppIntent();
            startActivity(intent);
        }
        // The message is forwarded whether or not a notification was shown or the app launched.
        RosFirebaseMessaging.receiveMessage(remoteMessage);
    }

    private Intent launchAppIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A new-task flag is needed because the activity is started from a service context rather
        // than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(this, MainActivity.class));
        return intent;
    }

    private boolean shouldLaunchApp(RemoteMessage rm) {
        return "true".equals(rm.getData().get("app.open"));
    }

    private void showNotificationIfNeeded(RemoteMessage rm) {
        String title = rm.getData().get("web.title");
        if (title != null) {
            Log.d(TAG, "Displaying notification");
            // FLAG_IMMUTABLE is set because Android 12 and later require every PendingIntent to
            // declare its mutability.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchAppIntent(), PendingIntent.FLAG_IMMUTABLE);
            Uri sound = Uri.parse("android.resource://" + getPackageName() + "/raw/ros_bell");
            // Lights, vibration and priority set here apply only below Android O; later versions
            // take them from the channel.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, DEFAULT_NOTIFICATION_CHANNEL)
                    .setSmallIcon(R.mipmap.icon_notification)
                    .setColor(0xFF1B1543)
                    .setSound(sound, AudioManager.STREAM_RING)
                    .setLights(Color.BLUE, 500, 500)
                    .setVibrate(new long[]{500})
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Android O and later need a channel, and play the channel's sound, not the builder's.
            // Creating one that already exists leaves its importance unchanged, so this is safe to
            // repeat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL, DEFAULT_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(sound, new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_RING).build());
                notificationManager.createNotificationChannel(channel);
            }
            // The fixed id 1 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(1, notification.build());
            // With an uptime of 100000 ms this stores 105140, the moment the bell is expected to
            // end; uptime does not advance in deep sleep.
            RosPlugin.notificationSoundAllowedAt = SystemClock.uptimeMillis() + AUDIO_FILE_LENGTH_MS;
        } else {
            Log.d(TAG, "Not displaying notification");
        }
    }
}
