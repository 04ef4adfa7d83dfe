package com.solroria.ros;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone and the page under Robolectric, for the tests and the start example. It launches
 * MainActivity, calls the plugin as cordova.js does (through Cordova's bridge, which hands the call
 * to the PluginManager) and reads the callback results that the bridge queues for the page. It
 * plays the device's part: delivers pushes and broadcasts, grants permissions, runs the services
 * that the app starts and stops, and notes what the phone shows.
 */
public class Phone {
    private static final String PAGE = "file:///android_asset/www/index.html";
    /** Length of the www/dist/ros_bell.wav placeholder, as the media player would learn it. */
    private static final int BELL_MS = 400;

    public final Application app = RuntimeEnvironment.getApplication();
    public final MainActivity activity;
    public final WebView webView;
    /** What the page got and the phone showed, in order. */
    public final List<String> shown = new ArrayList<>();
    public final List<Intent> activitiesStarted = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private final ExposedJsApi bridge;
    private final int secret;
    private final Map<String, String> actions = new HashMap<>();
    private final Map<String, List<String>> results = new HashMap<>();
    private final Set<Notification> notifications = Collections.newSetFromMap(new IdentityHashMap<>());
    private ShadowActivity.PermissionsRequest permissionRequest;
    private int callbackIds;
    private int startIds;

    public Phone() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(BELL_MS, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100); // the id CordovaActivity gives its web view
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        // cordova.js opens the bridge with a prompt that answers its secret.
        JsPromptResult answer = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, "", "gap_init:0", answer);
        secret = Integer.parseInt(answer.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        settle();
    }

    /** cordova.exec(ok, fail, "RosPlugin", action, args): answers the callback id. */
    public String exec(String action, String args) throws Exception {
        String callbackId = "RosPlugin" + ++callbackIds;
        actions.put(callbackId, action);
        take(bridge.exec(secret, "RosPlugin", action, callbackId, args));
        settle();
        return callbackId;
    }

    /** Calls the action and waits up to five seconds for its first result. */
    public String call(String action, String args) throws Exception {
        String callbackId = exec(action, args);
        for (int i = 0; i < 500 && results(callbackId).isEmpty(); i++) {
            waitFor(10);
        }
        return results(callbackId).isEmpty() ? null : results(callbackId).get(0);
    }

    /** Each result of the callback so far, as "OK value" or "ERROR value". */
    public List<String> results(String callbackId) {
        return results.computeIfAbsent(callbackId, id -> new ArrayList<>());
    }

    public void push(Map<String, String> data) throws Exception {
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        Robolectric.setupService(RosFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        settle();
    }

    public void token(String token) throws Exception {
        Robolectric.setupService(RosFirebaseMessagingService.class).onNewToken(token);
        settle();
    }

    public void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        settle();
    }

    public void grant(String... permissions) throws Exception {
        shadowOf(app).grantPermissions(permissions);
        settle();
    }

    /** The system destroys a running service, as it does when it needs the memory. */
    public void kill(Class<? extends Service> service) throws Exception {
        shown.add("service destroyed: " + service.getName());
        services.remove(service.getName()).destroy();
        settle();
    }

    /** Lets the main looper, its clock and the background threads run for that long. */
    public void waitFor(long ms) throws Exception {
        for (long waited = 0; waited < ms; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            settle();
        }
    }

    public void settle() throws Exception {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String messages; (messages = bridge.retrieveJsMessages(secret, false)) != null; ) {
                take(messages);
            }
            busy = runServices();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            activitiesStarted.add(intent);
            shown.add("activity started: " + describe(intent));
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != permissionRequest) {
            permissionRequest = request;
            shown.add("permissions asked: " + String.join(" ", request.requestedPermissions));
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notifications.add(notification)) {
                shown.add("notification posted: channel=" + notification.getChannelId()
                        + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private boolean runServices() throws Exception {
        boolean ran = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ran = true) {
            String name = intent.getComponent().getClassName();
            shown.add("service started: " + name);
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startIds);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ran = true) {
            String name = intent.getComponent().getClassName();
            shown.add("service stopped: " + name);
            ServiceController<? extends Service> service = services.remove(name);
            if (service != null) {
                service.destroy();
            }
        }
        return ran;
    }

    /**
     * The bridge's messages: "LENGTH MESSAGE" each, a trailing '*' when more wait. A result reads
     * S (success) or F, keepCallback 1 or 0, the status, ' ', the callback id, ' ', and the value
     * after a letter for its type.
     */
    private void take(String messages) {
        while (messages != null && messages.length() > 1) {
            int space = messages.indexOf(' ');
            int end = space + 1 + Integer.parseInt(messages.substring(0, space));
            String message = messages.substring(space + 1, end);
            messages = messages.substring(end);
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
                continue;
            }
            String[] parts = message.split(" ", 3);
            String result = (message.charAt(0) == 'S' ? "OK " : "ERROR ") + value(parts[2]);
            results(parts[1]).add(result);
            shown.add(actions.get(parts[1]) + ": " + result);
        }
    }

    private static String value(String encoded) {
        switch (encoded.charAt(0)) {
            case 't': return "true";
            case 'f': return "false";
            case 'N': return "null";
            case 'n':
            case 's': return encoded.substring(1);
            default: return encoded;
        }
    }

    private static String describe(Intent intent) {
        return (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction())
                + (intent.getData() != null ? " " + intent.getData() : "")
                + " flags=0x" + Integer.toHexString(intent.getFlags());
    }
}
