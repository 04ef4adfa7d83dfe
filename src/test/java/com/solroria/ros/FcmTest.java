/*
 * Feeds Firebase messages and tokens into RosFirebaseMessagingService through Phone and checks
 * what reaches the page and the phone. A data push with a web.title and app.open set to "true"
 * posts a notification on the orders channel and moves notificationSoundAllowedAt into the future.
 * It also launches MainActivity and is delivered to the kept onMessage callback. Pushes lacking
 * either field still reach the page but post and launch nothing. New tokens reach onTokenRefresh
 * in order, while getToken fails because the default Firebase app is not initialized under the
 * test.
 */
package com.solroria.ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FcmTest {
    @Test
    public void pushWithTitleNotifiesHoldsTheSoundLaunchesAndReachesThePage() throws Exception {
        Phone phone = new Phone();
        // exec only registers the kept callback; its results arrive as pushes are handled.
        String onMessage = phone.exec("onMessage", "[]");

        phone.push(Map.of("google.message_id", "m1", "web.title", "New order", "app.open", "true", "orderId", "42"));

        Notification notification = notifications(phone).get(0);
        assertEquals("orders", notification.getChannelId());
        // The channel's sound is the ros_bell raw resource of this package.
        assertEquals("android.resource://com.solroria.ros/raw/ros_bell", String.valueOf(notificationManager(phone).getNotificationChannel("orders").getSound()));
        assertEquals("New order", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The push sets a hold on the plugin's sound: the allowed time now lies after the current
        // uptime.
        assertTrue(RosPlugin.notificationSoundAllowedAt > SystemClock.uptimeMillis());
        assertTrue(phone.shown.contains("activity started: com.solroria.ros.MainActivity flags=0x10000000"));
        // The value after "OK " is the JSON message, with the data fields under payload and the
        // message id beside it.
        JSONObject message = new JSONObject(phone.results(onMessage).get(0).substring("OK ".length()));
        assertEquals("42", message.getJSONObject("payload").getString("orderId"));
        assertEquals("m1", message.getString("messageId"));
    }

    @Test
    public void pushWithoutTitleOrOpenPostsAndLaunchesNothingButReachesThePage() throws Exception {
        Phone phone = new Phone();
        String onMessage = phone.exec("onMessage", "[]");

        // The first push has app.open but no title, and the second has neither; both must still
        // reach onMessage.
        phone.push(Map.of("google.message_id", "m2", "app.open", "yes"));
        phone.push(Map.of("google.message_id", "m3"));

        assertTrue(notifications(phone).isEmpty());
        assertFalse(phone.shown.stream().anyMatch(line -> line.startsWith("activity started: com.solroria.ros.MainActivity")));
        assertEquals(2, phone.results(onMessage).size());
    }

    @Test
    public void newTokensReachTokenRefreshAndGetTokenAnswersFirebasesError() throws Exception {
        Phone phone = new Phone();
        String onTokenRefresh = phone.exec("onTokenRefresh", "[]");

        phone.token("dXk3:APA91bF-1");
        phone.token("dXk3:APA91bF-2");

        assertEquals(List.of("OK dXk3:APA91bF-1", "OK dXk3:APA91bF-2"), phone.results(onTokenRefresh));
        String answer = phone.call("getToken", "[]");
        assertTrue(answer, answer.startsWith("ERROR Default FirebaseApp is not initialized"));
    }

    private static List<Notification> notifications(Phone phone) {
        return shadowOf(notificationManager(phone)).getAllNotifications();
    }

    private static NotificationManager notificationManager(Phone phone) {
        return phone.app.getSystemService(NotificationManager.class);
    }
}
