/*
 * Process-wide singleton that relays Firebase Cloud Messaging events to JavaScript callbacks. The
 * plugin registers a message callback and a token callback through the setters, and the messaging
 * service hands each incoming message or token to the static receive methods. Each event goes only
 * to the callback registered at that moment; with none registered it is dropped, not queued, and
 * registering again replaces the earlier callback.
 */
package com.solroria.ros;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class RosFirebaseMessaging {
    private final static String TAG = "ros:fcm";
    private static final RosFirebaseMessaging instance = new RosFirebaseMessaging();
    private CallbackContext messageCallback;
    private CallbackContext tokenRefreshCallback;

    public static RosFirebaseMessaging getInstance() {
        return instance;
    }

    private RosFirebaseMessaging() {
    }

    public void setMessageCallback(CallbackContext callback) {
        this.messageCallback = callback;
    }

    public void setTokenRefreshCallback(CallbackContext callback) {
        this.tokenRefreshCallback = callback;
    }

    public static void receiveMessage(RemoteMessage remoteMessage) {
        Log.d(TAG, "received new FCM message");
        if (instance == null) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            // The data map becomes the payload object; a null message id is not stored, since
            // putting null removes the key, leaving only payload.
            json.put("payload", new JSONObject(remoteMessage.getData()));
            json.put("messageId", remoteMessage.getMessageId());
        } catch (JSONException e) {
            Log.e(TAG, "Error while serializing FCM notification", e);
            // A serialization failure drops the message without notifying the callback.
            return;
        }

        instance.sendMessage(new PluginResult(PluginResult.Status.OK, json), instance.messageCallback);
    }

    public static void receiveNewToken(String token) {
        Log.d(TAG, "received new token: " + token);
        try {
            if (instance == null) {
                return;
            }
            // The token is plain text and reaches the callback as a string, as getToken answers it.
            instance.sendMessage(new PluginResult(PluginResult.Status.OK, token), instance.tokenRefreshCallback);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    // Keeps the callback alive so it can receive further results.
    private void sendMessage(PluginResult pluginResult, CallbackContext callback) {
        if (callback != null) {
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);
        }
    }
}
