package com.solroria.ros.caller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solroria.ros.MainActivity;
import com.solroria.ros.R;

public class RosCallerForegroundService extends Service {

    private static final String TAG = "ros:ros-caller-foreground-service";
    private static final int SERVICE_ID = 1;
    private static final String CHANNEL_NAME = "ROSCaller";
    private static final String CHANNEL_ID = "roscaller";

    private CallStateReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e(TAG, "Created");

        // Registered at runtime for PHONE_STATE so call events reach CallStateReceiver for as long
        // as the service lives.
        if (receiver == null) {
            Log.e(TAG, "Registering receiver");
            receiver = new CallStateReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PHONE_STATE");

            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "Start command");
        // On Android 8+ the channel must exist before the notification is posted; creating it
        // again with the same id is harmless.
        createNotificationChannel();

        // Title and text are read fresh on each start command, so a reconfiguration shows up after
        // the next start.
        CallerConfig callerConfig = CallerConfig.fromSharedPreferences(this);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = new NotificationCompat.Builder(this,
                CHANNEL_ID)
                .setSmallIcon(R.mipmap.icon_notification)
                .setColor(0xFF1B1543)
                .setContentTitle(callerConfig.getForegroundNotificationTitle())
                .setContentText(callerConfig.getForegroundNotificationText())
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();

        // Notification ID cannot be 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The three-argument startForeground with a service type needs API 29.
            startForeground(SERVICE_ID, notification);
        } else {
            // Declares the phone-call foreground service type.
            startForeground(SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e(TAG, "Destroy");

        if (receiver != null) {
            Log.e(TAG, "Unregistering receiver");
            unregisterReceiver(receiver);
        }

        // If the service is destroyed while still enabled, it sends a start so it comes back. Only
        // a cleared flag lets it stay stopped.
        if ( RosCaller.isConfigEnabled(this) ) {
            RosCallerBroadcastReceiver.sendStart(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            // High importance, yet silent and without a badge.
            serviceChannel.setSound(null, null);
            serviceChannel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
