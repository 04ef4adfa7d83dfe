/*
 * Checks the setup checks and fixes that guide the user. Permission checks answer true while a
 * grant is lacking. Device checks follow the power, location, overlay and notification state set
 * on the shadows. Each fix asks for the permissions its check looks at or opens the matching
 * settings screen. Vendor screens depend on phone properties written to the file named by
 * GETPROP_FILE, which stubs/getprop reads, and that file is removed after every test. A kept
 * onConfigurationChanged callback fires once per settings broadcast.
 */
package com.solroria.ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /** The phone's properties that stubs/getprop answers from. */
    private final Path properties = Paths.get(System.getenv("GETPROP_FILE"));

    @After
    public void notMiui() throws Exception {
        // Deleting the properties file leaves the next test on a phone without vendor properties;
        // deleteIfExists tolerates tests that never wrote it.
        Files.deleteIfExists(properties);
    }

    @Test
    public void permissionChecksFollowTheGrants() throws Exception {
        Phone phone = new Phone();
        // Denied stays true until READ_PHONE_STATE joins READ_CALL_LOG, so one of the pair is not
        // enough.
        assertEquals("OK true", phone.call("isReadCallLogDenied", "[]"));
        phone.grant(Manifest.permission.READ_CALL_LOG);
        assertEquals("OK true", phone.call("isReadCallLogDenied", "[]"));
        phone.grant(Manifest.permission.READ_PHONE_STATE);
        assertEquals("OK false", phone.call("isReadCallLogDenied", "[]"));

        // Background and full accuracy are asked for only once foreground location is held.
        assertEquals("OK true", phone.call("isLocationPermissionDenied", "[]"));
        assertEquals("OK false", phone.call("isBackgroundLocationPermissionDenied", "[]"));
        assertEquals("OK false", phone.call("isFullAccuracyLocationDenied", "[]"));
        phone.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse location alone still counts as denied; ACTIVITY_RECOGNITION is needed as well.
        assertEquals("OK true", phone.call("isLocationPermissionDenied", "[]"));
        phone.grant(Manifest.permission.ACTIVITY_RECOGNITION);
        assertEquals("OK false", phone.call("isLocationPermissionDenied", "[]"));
        // With foreground location now complete, the background and full-accuracy checks each read
        // denied until their permissions are granted in the next step.
        assertEquals("OK true", phone.call("isBackgroundLocationPermissionDenied", "[]"));
        assertEquals("OK true", phone.call("isFullAccuracyLocationDenied", "[]"));
        phone.grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("OK false", phone.call("isBackgroundLocationPermissionDenied", "[]"));
        assertEquals("OK false", phone.call("isFullAccuracyLocationDenied", "[]"));

        // Both Bluetooth permissions are granted together, so this shows only that the pair
        // suffices.
        assertEquals("OK true", phone.call("isBluetoothDevicesPermissionDenied", "[]"));
        phone.grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("OK false", phone.call("isBluetoothDevicesPermissionDenied", "[]"));
    }

    @Test
    public void deviceChecksFollowTheDevice() throws Exception {
        Phone phone = new Phone();
        PowerManager power = phone.app.getSystemService(PowerManager.class);
        assertEquals("OK false", phone.call("isPowerSaveModeEnabled", "[]"));
        shadowOf(power).setIsPowerSaveMode(true);
        assertEquals("OK true", phone.call("isPowerSaveModeEnabled", "[]"));

        // Battery optimisation counts as on until the package is marked as ignoring it.
        assertEquals("OK true", phone.call("isBatteryOptimisationEnabled", "[]"));
        shadowOf(power).setIgnoringBatteryOptimizations(phone.app.getPackageName(), true);
        assertEquals("OK false", phone.call("isBatteryOptimisationEnabled", "[]"));

        LocationManager location = phone.app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Location services count as disabled when either the GPS or the network provider is off;
        // both must be on for false.
        assertEquals("OK false", phone.call("isLocationServiceDisabled", "[]"));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("OK true", phone.call("isLocationServiceDisabled", "[]"));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("OK true", phone.call("isLocationServiceDisabled", "[]"));

        ShadowSettings.setCanDrawOverlays(false);
        // The overlay and notification checks invert the values the shadows report.
        assertEquals("OK true", phone.call("isManageOverlayPermissionDenied", "[]"));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("OK false", phone.call("isManageOverlayPermissionDenied", "[]"));

        NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationsEnabled(true);
        assertEquals("OK false", phone.call("isNotificationPermissionDenied", "[]"));
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals("OK true", phone.call("isNotificationPermissionDenied", "[]"));
    }

    @Test
    public void fixesAskForTheCheckedPermissionsOrOpenTheirSettings() throws Exception {
        Phone phone = new Phone();
        // LinkedHashMap keeps the fixes in insertion order, so they run and fail in a fixed
        // sequence on one phone.
        Map<String, String> fixes = new LinkedHashMap<>();
        fixes.put("fixReadCallLog", "permissions asked: android.permission.READ_CALL_LOG android.permission.READ_PHONE_STATE");
        fixes.put("fixLocationPermission", "permissions asked: android.permission.ACCESS_COARSE_LOCATION android.permission.ACTIVITY_RECOGNITION");
        fixes.put("fixBackgroundLocationPermission", "permissions asked: android.permission.ACCESS_BACKGROUND_LOCATION");
        fixes.put("fixFullAccuracyLocation", "permissions asked: android.permission.ACCESS_FINE_LOCATION");
        fixes.put("fixBluetoothDevicesPermission", "permissions asked: android.permission.BLUETOOTH_SCAN android.permission.BLUETOOTH_CONNECT");
        fixes.put("fixNotificationPermission", "permissions asked: android.permission.POST_NOTIFICATIONS");
        // The two battery fixes differ: one opens the per-package exemption request, the other the
        // general optimisation settings list.
        fixes.put("fixBatteryOptimisationUnrestricted", "activity started: android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:com.solroria.ros flags=0x0");
        fixes.put("fixBatteryOptimisationPlay", "activity started: android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS flags=0x0");
        fixes.put("fixLocationService", "activity started: android.settings.LOCATION_SOURCE_SETTINGS flags=0x0");
        fixes.put("fixManageOverlayPermission", "activity started: android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.solroria.ros flags=0x0");
        for (Map.Entry<String, String> fix : fixes.entrySet()) {
            // Only lines shown since this fix began are searched, so an earlier fix's output can't
            // satisfy a later one.
            int before = phone.shown.size();
            // The key doubles as the assertion message, naming the fix that failed.
            assertEquals(fix.getKey(), "OK OK", phone.call(fix.getKey(), "[]"));
            List<String> shown = phone.shown.subList(before, phone.shown.size());
            assertTrue(fix.getKey() + " showed " + shown, shown.contains(fix.getValue()));
        }
    }

    @Test
    public void miuiScreensFollowTheVersionAndTheAppOpMode() throws Exception {
        Phone phone = new Phone();
        // The app-op mode is set to ignored, yet with no vendor properties written the lock-screen
        // check answers false.
        shadowOf(phone.app.getSystemService(AppOpsManager.class))
                .setMode(10020, Process.myUid(), phone.app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals("OK false", phone.call("isShowOnLockScreenDenied", "[]"));

        // Once the properties name the brand and UI version V12, the same app-op state reads as
        // denied, while the popup-window check answers false.
        Files.writeString(properties, "ro.product.brand=Xiaomi\nro.miui.ui.version.name=V12\n");
        assertEquals("OK true", phone.call("isShowOnLockScreenDenied", "[]"));
        assertEquals("OK false", phone.call("isDisplayPopupWindowDenied", "[]"));
        // The fix opens the vendor permissions editor for this package, passing the package name
        // in the extra_pkgname extra.
        assertEquals("OK OK", phone.call("fixShowOnLockScreenPermission", "[]"));
        Intent editor = phone.activitiesStarted.get(phone.activitiesStarted.size() - 1);
        assertEquals("com.miui.permcenter.permissions.PermissionsEditorActivity", editor.getComponent().getClassName());
        assertEquals(phone.app.getPackageName(), editor.getStringExtra("extra_pkgname"));

        // With version V7 and no brand line, the popup fix opens a different editor activity, so
        // the screen chosen follows the version.
        Files.writeString(properties, "ro.miui.ui.version.name=V7\n");
        phone.call("fixDisplayPopupWindowPermission", "[]");
        assertTrue(phone.shown.contains("activity started: com.miui.permcenter.permissions.AppPermissionsEditorActivity flags=0x0"));
    }

    @Test
    public void eachSettingsBroadcastFiresTheKeptCallbackAgain() throws Exception {
        Phone phone = new Phone();
        // The callback is kept, so each broadcast adds one more result under the same id.
        String callback = phone.exec("onConfigurationChanged", "[]");

        phone.broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        phone.broadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // The power-save whitelist change is named by its action string; the two location
        // broadcasts count separately, so four broadcasts give four results.
        phone.broadcast(new Intent("android.os.action.POWER_SAVE_WHITELIST_CHANGED"));
        phone.broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));

        assertEquals(4, phone.results(callback).size());
    }
}
