/*
 * Exercises call reporting end to end. Each test starts a stub backend on a free port and a fresh
 * Phone, then drives the plugin's configureRosCaller, enableRosCaller and isRosCallerEnabled
 * actions. It checks shared preferences, the foreground service that Phone runs, and the JSON
 * requests the backend recorded. Reports reach the backend only after configuration has stored its
 * URL. isRosCallerEnabled reads true only while the call-log permissions are granted and battery
 * optimisation is ignored. The backend is stopped after each test.
 */
package com.solroria.ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.solroria.ros.caller.CallerConfig;
import com.solroria.ros.caller.RosCallerBroadcastReceiver;
import com.solroria.ros.caller.RosCallerForegroundService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallerTest {
    /**
     * Key into Phone.services, which maps running services by class name; a missing key means the
     * service is not running.
     */
    private static final String SERVICE = RosCallerForegroundService.class.getName();

    private Backend backend;
    private Phone phone;

    @Before
    public void start() throws Exception {
        // Port 0 lets the stub pick a free port, which tests read back through backend.url().
        backend = Backend.start(0);
        phone = new Phone();
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void configurationIsStoredForTheServiceAndTheReceiver() throws Exception {
        // configureRosCaller answers the string "OK", which Phone prefixes with "OK " for a
        // success, hence "OK OK".
        assertEquals("OK OK", configure(backend.url()));

        // Reading back through CallerConfig's shared-preferences loader checks that the
        // configuration was persisted.
        CallerConfig config = CallerConfig.fromSharedPreferences(phone.app);
        assertEquals(7, config.getRestaurantId());
        assertEquals(backend.url(), config.getBackendUrl());
        assertEquals("key-1", config.getToken());
        assertEquals("de", config.getLocale());
        assertEquals("1.2.3", config.getAppVersion());
        assertEquals("play", config.getSecurityPolicy());
        assertEquals("ROS", config.getForegroundNotificationTitle());
        assertEquals("Reporting calls", config.getForegroundNotificationText());
    }

    @Test
    public void enablingStartsTheServiceWithItsNotificationAndDisablingStopsIt() throws Exception {
        configure(backend.url());
        // Without both grants and the battery exemption, enabling asks for them instead, as the
        // next test shows.
        allowCallLogAndBattery();
        assertEquals("OK false", phone.call("isRosCallerEnabled", "[]"));

        assertEquals("OK OK", phone.call("enableRosCaller", "[true]"));

        // With everything already allowed, enabling must not raise a permission dialog.
        assertFalse(phone.shown.stream().anyMatch(line -> line.startsWith("permissions asked")));
        // Phone ran the started service; its shadow keeps the notification passed to
        // startForeground, whose title and text come from configure().
        Notification notification = shadowOf(phone.services.get(SERVICE).get()).getLastForegroundNotification();
        assertEquals("ROS", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Reporting calls", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("OK true", phone.call("isRosCallerEnabled", "[]"));

        assertEquals("OK OK", phone.call("enableRosCaller", "[false]"));
        // Disabling sends a stop, and Phone removes the service from services when it handles that
        // stop.
        assertFalse(phone.services.containsKey(SERVICE));
        assertEquals("OK false", phone.call("isRosCallerEnabled", "[]"));
    }

    @Test
    public void enablingAsksForWhatIsMissingAndCountsOnlyWithIt() throws Exception {
        phone.call("enableRosCaller", "[true]");

        // Both call-log permissions are requested together, and the battery-exemption screen opens
        // for this package.
        assertTrue(phone.shown.contains("permissions asked: android.permission.READ_CALL_LOG android.permission.READ_PHONE_STATE"));
        assertTrue(phone.shown.contains("activity started: android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:com.solroria.ros flags=0x0"));
        // Asking is not enough: enabled stays false until the grants and the exemption are in
        // place, then turns true without another enable.
        assertEquals("OK false", phone.call("isRosCallerEnabled", "[]"));
        allowCallLogAndBattery();
        assertEquals("OK true", phone.call("isRosCallerEnabled", "[]"));
    }

    @Test
    public void startIsIgnoredWhileDisabledAndAKilledServiceComesBackWhileEnabled() throws Exception {
        // A start broadcast sent before enabling must not start the service.
        RosCallerBroadcastReceiver.sendStart(phone.app);
        phone.settle();
        assertFalse(phone.services.containsKey(SERVICE));

        phone.call("enableRosCaller", "[true]");
        // kill records "service destroyed" and destroys the service without any stop request. Only
        // lines shown after that entry are searched, so the earlier start from enabling doesn't
        // count.
        phone.kill(RosCallerForegroundService.class);

        List<String> afterKill = phone.shown.subList(phone.shown.indexOf("service destroyed: " + SERVICE), phone.shown.size());
        assertTrue(afterKill.toString(), afterKill.contains("service started: " + SERVICE));
        assertTrue(phone.services.containsKey(SERVICE));
    }

    @Test
    public void eachCallStateIsReportedWithTheConfiguredHeaders() throws Exception {
        configure(backend.url());
        phone.call("enableRosCaller", "[true]");

        // Ringing, off-hook and idle map to the report states Ringing, Active and Inactive,
        // checked in that order below.
        String[] states = {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE};
        for (String state : states) {
            phone.broadcast(phoneState(state, "+4930123456"));
            // Waiting for one more recorded call after each broadcast keeps the reports in
            // broadcast order.
            awaitCalls(backend.calls().size() + 1);
        }

        List<String> calls = backend.calls();
        String[] names = {"Ringing", "Active", "Inactive"};
        for (int i = 0; i < names.length; i++) {
            // The stub records each call as JSON holding the parsed request body and the
            // lower-cased headers.
            JSONObject call = new JSONObject(calls.get(i));
            JSONObject request = call.getJSONObject("request");
            assertEquals("ReportPhoneCallState", request.getString("method"));
            assertEquals(7, request.getJSONObject("params").getInt("restaurantId"));
            assertEquals("+4930123456", request.getJSONObject("params").getString("phoneNumber"));
            assertEquals(names[i], request.getJSONObject("params").getString("state"));
            JSONObject headers = call.getJSONObject("headers");
            // The token travels in the authorization header in Token token="..." form; the other
            // configured strings travel as x-app-* headers.
            assertEquals("Token token=\"key-1\"", headers.getString("authorization"));
            assertEquals("1.2.3", headers.getString("x-app-version"));
            assertEquals("de", headers.getString("x-app-locale"));
            assertEquals("play", headers.getString("x-app-security-policy"));
        }
    }

    @Test
    public void nothingIsReportedWithoutABackendUrlOrANumber() throws Exception {
        // Sequence: ringing before any configuration, ringing without a number, then off-hook with
        // a number; only the last may be reported.
        phone.call("enableRosCaller", "[true]");
        phone.broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4930123456"));
        configure(backend.url());
        phone.broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, null));
        phone.broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+4930999999"));

        awaitCalls(1);
        // The extra 300 ms gives a stray report time to arrive before the count is checked.
        phone.waitFor(300);
        List<String> calls = backend.calls();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).contains("\"phoneNumber\":\"+4930999999\""));
    }

    private String configure(String backendUrl) throws Exception {
        // Arguments in order: restaurant id, backend URL, token, locale, app version, security
        // policy, notification title and notification text.
        return phone.call("configureRosCaller",
                "[7, \"" + backendUrl + "\", \"key-1\", \"de\", \"1.2.3\", \"play\", \"ROS\", \"Reporting calls\"]");
    }

    private void allowCallLogAndBattery() throws Exception {
        phone.grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        shadowOf(phone.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(phone.app.getPackageName(), true);
    }

    private static Intent phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // A null number leaves the incoming-number extra off entirely, which is the no-number
        // case.
        return number == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    private void awaitCalls(int count) throws Exception {
        // Polls every 10 ms up to 500 times, about five seconds, and returns quietly on timeout,
        // so the assertions that follow report the shortfall.
        for (int i = 0; i < 500 && backend.calls().size() < count; i++) {
            phone.waitFor(10);
        }
    }
}
