/*
 * Checks and requests the permissions, settings and power states the app relies on, on behalf of
 * RosPlugin. The is* checks read the current state synchronously. Most have a fix* counterpart
 * that either requests runtime permissions from the activity under one shared request code or
 * opens a system settings screen, and none of them waits for the user's answer. The constructor
 * registers a ConfigurationChangedReceiver, given the plugin, for location-provider, power-save
 * and power-save-whitelist broadcasts, so unregisterReceiver has to run when the plugin is
 * destroyed.
 */
package com.solroria.ros;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

public class SetupUtility {
    /**
     * Every permission request here uses this same code, so a result handler cannot tell from the
     * code alone which request it answers.
     */
    public static final int permissionRequestCode = 555;

    private final ConfigurationChangedReceiver configurationChangedReceiver;
    private final PowerManager powerManager;
    private final Activity activity;
    private final String packageName;
    private final LocationManager locationManager;

    public SetupUtility(RosPlugin rosPlugin, PowerManager powerManager, LocationManager locationManager, Activity activity) {
        this.powerManager = powerManager;
        this.locationManager = locationManager;
        this.activity = activity;
        packageName = activity.getPackageName();

        configurationChangedReceiver = new ConfigurationChangedReceiver(rosPlugin);
        // The same receiver is registered under three filters; the power-save whitelist action is
        // given as a string literal.
        activity.registerReceiver(configurationChangedReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        activity.registerReceiver(configurationChangedReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        activity.registerReceiver(configurationChangedReceiver, new IntentFilter("android.os.action.POWER_SAVE_WHITELIST_CHANGED"));
    }

    public void unregisterReceiver() {
        // Unregistering the receiver removes it from all three filters at once.
        activity.unregisterReceiver(configurationChangedReceiver);
    }

    public boolean isPowerSaveModeEnabled() {
        return powerManager.isPowerSaveMode();
    }

    public boolean isBatteryOptimisationEnabled() {
        // Inverted: true means the system still applies battery optimisation to this package, that
        // is, it is not exempt.
        return !powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    public boolean isReadCallLogDenied() {
        var callLogPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
        var phoneStatePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        // Both permissions are required, so a denial of either one reports true.
        return !callLogPermission || !phoneStatePermission;
    }

    public boolean isLocationServiceDisabled() {
        // Both the network and the GPS provider must be on for this to return false; either one
        // being off reports true.
        return isNetworkProviderDisabled() || isGpsProviderDisabled();
    }

    public boolean isLocationPermissionDenied() {
        var coarseLocationPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Below Android Q, ACTIVITY_RECOGNITION is not a runtime permission, so it counts as
        // granted there.
        var activityRecognitionPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;

        return !coarseLocationPermission || !activityRecognitionPermission;
    }

    public boolean isBackgroundLocationPermissionDenied() {
        // Reports false while the base location permission is missing, so the background check
        // only turns true after isLocationPermissionDenied returns false.
        if (isLocationPermissionDenied()) return false;

        // Below Android Q there is no separate background permission, so it counts as granted.
        var backgroundLocationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return !backgroundLocationPermission;
    }

    public boolean isFullAccuracyLocationDenied() {
        // Like the background check, this stays false until the base location permission is
        // granted.
        if (isLocationPermissionDenied()) return false;

        var fineLocationPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return !fineLocationPermission;
    }

    public boolean isBluetoothDevicesPermissionDenied() {
        // Before Android S these permissions do not exist, so the check reports not denied and
        // fixBluetoothDevicesPermission does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            var bluetoothScanPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            var bluetoothConnectPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

            return !bluetoothScanPermission || !bluetoothConnectPermission;
        } else {
            return false;
        }
    }

    private boolean isNetworkProviderDisabled() {
        return !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean isGpsProviderDisabled() {
        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isManageOverlayPermissionDenied() {
        return !Settings.canDrawOverlays(activity.getApplicationContext());
    }

    public boolean isNotificationPermissionDenied() {
        return !NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    public void fixBatteryOptimisationUnrestricted() {
        // Opens the per-app exemption request with the package URI; fixBatteryOptimisationPlay
        // opens the general optimisation list without one.
        openIntent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, true);
    }

    public void fixBatteryOptimisationPlay() {
        openIntent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, false);
    }

    public void fixBluetoothDevicesPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            var permissions = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
            };
            activity.requestPermissions(permissions, SetupUtility.permissionRequestCode);
        }
    }

    public void fixReadCallLog() {
        activity.requestPermissions(
                new String[]{
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.READ_PHONE_STATE,
                },
                SetupUtility.permissionRequestCode);
    }

    public void fixLocationPermission() {
        // The requested set matches what isLocationPermissionDenied checks on each Android
        // version.
        var permissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                } :
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACTIVITY_RECOGNITION,
                };
        activity.requestPermissions(permissions, SetupUtility.permissionRequestCode);
    }

    public void fixBackgroundLocationPermission() {
        var permissions = new String[]{
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        };
        activity.requestPermissions(permissions, SetupUtility.permissionRequestCode);
    }

    public void fixFullAccuracyLocation() {
        var permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        activity.requestPermissions(permissions, SetupUtility.permissionRequestCode);
    }

    public void fixLocationService() {
        // Opens the system location settings directly; no package data is attached.
        var intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    public void fixManageOverlayPermission() {
        openIntent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true);
    }

    public void fixNotificationPermission() {
        // From Android 13 notifications are a runtime permission; older versions open this app's
        // details screen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.requestPermissions(new String[]{
                    Manifest.permission.POST_NOTIFICATIONS
            }, SetupUtility.permissionRequestCode);
        } else {
            openIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true);
        }
    }

    /**
     * With setPackage, the intent carries the data URI "package:" plus this app's package name,
     * which targets the screen at this app; without it the generic screen for the action opens.
     */
    private void openIntent(String type, boolean setPackage) {
        Intent intent = new Intent();
        intent.setAction(type);
        if (setPackage) {
            var uri = Uri.parse("package:" + this.packageName);
            intent.setData(uri);
        }
        activity.startActivity(intent);
    }
}
