package com.solroria.ros.caller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class RosCallerBroadcastReceiver extends BroadcastReceiver{
    private static final String TAG = "ros:ros-caller-broadcast-receiver";

    /**
     * Action codes travel in the "action" extra. A missing extra reads as 0, which is ActionStart.
     */
    private static short ActionStart = 0;
    private static short ActionStop = 1;

    private static String Action = "action";

    @Override
    public void onReceive(Context context, Intent intent) {
        short action = intent.getExtras().getShort(Action);

        // A start is honoured only while the stored flag is set; a stop always goes through.
        if (action == ActionStart && RosCaller.isConfigEnabled(context)) {
            Log.e(TAG, "Received action start");
            startService(context);
        } else if (action == ActionStop) {
            Log.e(TAG, "Received action stop");
            stopService(context);
        }
    }

    private void startService(Context context) {
        Intent serviceIntent = new Intent(context, RosCallerForegroundService.class);

        ContextCompat.startForegroundService(context, serviceIntent);
    }

    private void stopService(Context context) {
        Intent serviceIntent = new Intent(context, RosCallerForegroundService.class);

        context.stopService(serviceIntent);
    }

    private static void sendBroadcast(Context context, short action) {
        // An explicit intent naming this class, so only this receiver handles it.
        Intent intent = new Intent(context, RosCallerBroadcastReceiver.class);

        intent.putExtra(Action, action);

        context.sendBroadcast(intent);
    }

    public static void sendStart(Context context) {
        sendBroadcast(context, ActionStart);
    }

    public static void sendStop(Context context) {
        sendBroadcast(context, ActionStop);
    }
}
