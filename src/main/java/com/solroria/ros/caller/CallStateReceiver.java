package com.solroria.ros.caller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Watches call-state changes and hands each one to a ReportCallTask.
 */
public class CallStateReceiver extends BroadcastReceiver {
    private static final String TAG = "ros:call-state-receiver";

    public CallStateReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "CallStateReceiver::onReceive");

        if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            String incomingNumber = intent.getExtras().getString("incoming_number");
            String state = intent.getExtras().getString("state");

            Log.e(TAG, "CallStateReceiver::onReceive "+incomingNumber+" "+state);

            CallerConfig config = CallerConfig.fromSharedPreferences(context);

            // Reports only when both extras are present; a broadcast without the caller's number
            // is dropped.
            if (incomingNumber != null && state != null) {
                // Runs on its own thread so the network request stays off the receiver callback.
                new ReportCallTask(state, incomingNumber, config).start();
            }
        }
    }
}
