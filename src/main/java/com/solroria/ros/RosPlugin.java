/*
 * Bridges the Cordova web layer to native Android features: each @CordovaMethod is called by name
 * from JavaScript through ReflectiveCordovaPlugin and answers through its CallbackContext.
 * pluginInitialize builds the shared helpers once. The is* and fix* methods forward to
 * setupUtility or miuiSetupUtility and answer immediately, with a boolean for checks and a plain
 * success for fixes once the helper call returns, not when the user responds. Longer-lived
 * callbacks are kept for configuration changes and Firebase messages. Wake and Wi-Fi locks,
 * Bluetooth toggling and a single notification MediaPlayer keep their state in fields between
 * calls.
 */
package com.solroria.ros;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import by.chemerisuk.cordova.support.CordovaMethod;
import by.chemerisuk.cordova.support.ExecutionThread;
import by.chemerisuk.cordova.support.ReflectiveCordovaPlugin;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solroria.ros.caller.RosCaller;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class RosPlugin extends ReflectiveCordovaPlugin {

    /**
     * Used both as the log tag and as the wake lock tag in acquireWakeLock.
     */
    private static final String TAG = "ros:plugin";
    /**
     * Null means this plugin holds no wake lock; the acquire and release helpers test for null, so
     * repeated calls never stack locks.
     */
    private PowerManager.WakeLock wakeLock = null;
    private PowerManager powerManager = null;
    /**
     * When true, onPause releases and onResume re-acquires the held wake lock while leaving the
     * field set; while false, both hooks leave the lock alone.
     */
    private boolean releaseOnPause = false;

    private WifiManager wifiManager = null;
    private WifiManager.WifiLock wifiLock = null;

    private TelephonyManager telephonyManager = null;

    private RosCaller rosCaller = null;
    private SetupUtility setupUtility = null;
    private MIUISetupUtility miuiSetupUtility = null;
    /**
     * Most recent callback registered by onConfigurationChanged; a later registration replaces it,
     * and configurationChanged reuses it for every change.
     */
    private CallbackContext configurationChangedCallbackContext;

    private MediaPlayer notificationPlayer;
    /**
     * Set by playNotification and cleared by stopNotification; a deferred play checks it when its
     * delay ends, so a stop issued during the wait cancels the pending sound.
     */
    private boolean wantNotificationSound;

    /**
     * SystemClock.uptimeMillis timestamp before which playNotification defers playback; public and
     * static so code outside this instance can set it, and the default 0 never defers because
     * uptime is never negative.
     */
    public static long notificationSoundAllowedAt = 0L;

    @Override
    protected void pluginInitialize() {
        // WifiManager is taken from the application context rather than the activity, as Android
        // expects for this service so that the activity is not held.
        wifiManager = (WifiManager) cordova.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        powerManager = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);

        var locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The SetupUtility constructor registers broadcast receivers on the activity, which is why
        // onDestroy must call unregisterReceiver.
        setupUtility = new SetupUtility(this, powerManager, locationManager, cordova.getActivity());
        miuiSetupUtility = new MIUISetupUtility(this, cordova.getActivity());
        // RosCaller shares the same SetupUtility instance, so both see the same permission and
        // power checks.
        rosCaller = new RosCaller(setupUtility, cordova.getActivity());

        Log.d(TAG, "Plugin initialized");
    }

    @CordovaMethod()
    private void bringToForeground(CallbackContext context) {
        Log.d(TAG, "bringToForeground");

        var appContext = webView.getContext();

        // FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing MainActivity instance forward instead
        // of stacking a new one on top of it.
        Intent intent = new Intent(appContext, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        appContext.startActivity(intent);
    }

    @CordovaMethod()
    private void isPowerSaveModeEnabled(CallbackContext context) {
        // Each is* method sends its helper's boolean as an OK result; true means the named
        // condition currently holds.
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, setupUtility.isPowerSaveModeEnabled()));
    }

    @CordovaMethod()
    private void isBatteryOptimisationEnabled(CallbackContext context) {
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, setupUtility.isBatteryOptimisationEnabled()));
    }

    @CordovaMethod()
    private void isBluetoothDevicesPermissionDenied(CallbackContext context) {
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, setupUtility.isBluetoothDevicesPermissionDenied()));
    }

    @CordovaMethod()
    private void isReadCallLogDenied(CallbackContext context) {
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, setupUtility.isReadCallLogDenied()));
    }

    @CordovaMethod()
    private void isShowOnLockScreenDenied(CallbackContext context) {
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, miuiSetupUtility.isShowOnLockScreenDenied()));
    }

    @CordovaMethod()
    private void isDisplayPopupWindowDenied(CallbackContext context) {
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, miuiSetupUtility.isDisplayPopupWindowDenied()));
    }

    @CordovaMethod()
    private void isLocationServiceDisabled(CallbackContext context) {
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, setupUtility.isLocationServiceDisabled()));
    }

    @CordovaMethod()
    private void isLocationPermissionDenied(CallbackContext context) {
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, setupUtility.isLocationPermissionDenied()));
    }

    @CordovaMethod()
    private void isBackgroundLocationPermissionDenied(CallbackContext context) {
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, setupUtility.isBackgroundLocationPermissionDenied()));
    }

    @CordovaMethod()
    private void isFullAccuracyLocationDenied(CallbackContext context) {
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, setupUtility.isFullAccuracyLocationDenied()));
    }

    @CordovaMethod()
    private void isManageOverlayPermissionDenied(CallbackContext context) {
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, setupUtility.isManageOverlayPermissionDenied()));
    }

    @CordovaMethod()
    private void isNotificationPermissionDenied(CallbackContext context) {
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, setupUtility.isNotificationPermissionDenied()));
    }

    @CordovaMethod()
    private void fixBatteryOptimisationUnrestricted(CallbackContext context) {
        // Each fix* method reports success as soon as the helper has launched its permission
        // request or settings screen; the user's answer is not awaited.
        setupUtility.fixBatteryOptimisationUnrestricted();
        context.success();
    }

    @CordovaMethod()
    private void fixBatteryOptimisationPlay(CallbackContext context) {
        setupUtility.fixBatteryOptimisationPlay();
        context.success();
    }

    @CordovaMethod()
    private void fixBluetoothDevicesPermission(CallbackContext context) {
        setupUtility.fixBluetoothDevicesPermission();
        context.success();
    }

    @CordovaMethod()
    private void fixReadCallLog(CallbackContext context) {
        setupUtility.fixReadCallLog();
        context.success();
    }

    @CordovaMethod()
    private void fixShowOnLockScreenPermission(CallbackContext context) {
        miuiSetupUtility.fixShowOnLockScreenPermission();
        context.success();
    }

    @CordovaMethod()
    private void fixDisplayPopupWindowPermission(CallbackContext context) {
        miuiSetupUtility.fixDisplayPopupWindowPermission();
        context.success();
    }

    @CordovaMethod()
    private void fixLocationPermission(CallbackContext context) {
        setupUtility.fixLocationPermission();
        context.success();
    }

    @CordovaMethod()
    private void fixBackgroundLocationPermission(CallbackContext context) {
        setupUtility.fixBackgroundLocationPermission();
        context.success();
    }

    @CordovaMethod()
    private void fixFullAccuracyLocation(CallbackContext context) {
        setupUtility.fixFullAccuracyLocation();
        context.success();
    }

    @CordovaMethod()
    private void fixLocationService(CallbackContext context) {
        setupUtility.fixLocationService();
        context.success();
    }

    @CordovaMethod()
    private void fixManageOverlayPermission(CallbackContext context) {
        setupUtility.fixManageOverlayPermission();
        context.success();
    }

    @CordovaMethod()
    private void fixNotificationPermission(CallbackContext context) {
        setupUtility.fixNotificationPermission();
        context.success();
    }

    @CordovaMethod()
    private void isRosCallerEnabled(CallbackContext context) {
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, rosCaller.isEnabled()));
    }

    @CordovaMethod()
    private void enableRosCaller(CordovaArgs args, CallbackContext context) {
        try {
            // Argument 0 must be a boolean; a missing or mistyped value throws before rosCaller is
            // touched and is reported as an error.
            boolean enable = args.getBoolean(0);
            rosCaller.enable(enable);
            context.success();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to enableRosCaller", e);
            context.error("Cordova parse args for enableRosCaller failed. " + e.getMessage());
        }
    }

    @CordovaMethod()
    private void configureRosCaller(CordovaArgs args, CallbackContext context) {
        try {
            // Arguments are positional, 0 to 7: restaurantId as an int, then seven strings. Any
            // missing or mistyped entry throws JSONException before configure runs, so rosCaller
            // keeps its previous configuration.
            int restaurantId = args.getInt(0);
            String backendUrl = args.getString(1);
            String backendKey = args.getString(2);
            String locale = args.getString(3);
            String appVersion = args.getString(4);
            String securityPolicy = args.getString(5);
            String userAgent = args.getString(6);
            String extraData = args.getString(7);

            // Only some arguments are logged; backendKey, userAgent and extraData are not written
            // to the log.
            Log.d(TAG, "configureRosCaller restaurantId=" + restaurantId + " locale=" + locale + " appVersion=" + appVersion + " securityPolicy=" + securityPolicy + " backendUrl=" + backendUrl);

            rosCaller.configure(restaurantId, backendUrl, backendKey, locale, appVersion, securityPolicy, userAgent, extraData);

            context.success();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to configureRosCaller", e);
            context.error("Cordova parse args for configureRosCaller failed. " + e.getMessage());
        }
    }

    /**
     * Does nothing until JavaScript has registered a listener through onConfigurationChanged.
     */
    void configurationChanged() {
        if (configurationChangedCallbackContext != null) {
            Log.d(TAG, "configurationChanged");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            // Without keepCallback Cordova would drop the JavaScript callback after the first
            // result, and later changes could not be delivered.
            pluginResult.setKeepCallback(true); // Keep callback
            configurationChangedCallbackContext.sendPluginResult(pluginResult);
        }
    }

    @CordovaMethod()
    private void onConfigurationChanged(CallbackContext context) {
        // No result is sent here, so the JavaScript callback stays pending until the first
        // configurationChanged call.
        configurationChangedCallbackContext = context;
    }

    @CordovaMethod()
    private void onMessage(CallbackContext context) {
        // The callback is handed to the RosFirebaseMessaging singleton, which delivers incoming
        // messages through it.
        RosFirebaseMessaging.getInstance().setMessageCallback(context);
    }

    @CordovaMethod()
    private void onTokenRefresh(CallbackContext context) {
        RosFirebaseMessaging.getInstance().setTokenRefreshCallback(context);
    }

    @CordovaMethod()
    private void getToken(CallbackContext context) {
        // Token retrieval is asynchronous; the listener is bound to the activity, so it is
        // detached when the activity stops, and the callback is answered from the completed task.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(cordova.getActivity(), task -> {
            if (task.isSuccessful()) {
                context.success(task.getResult());
            } else {
                context.error(task.getException().getMessage());
            }
        });
    }

    @CordovaMethod()
    private void acquireLocks(CallbackContext context) {
        // Both acquire helpers skip locks that are already held, so repeated calls still leave one
        // lock of each kind and a single releaseLocks frees both.
        acquireWifiLock();
        acquireWakeLock();

        context.success();
    }

    @CordovaMethod()
    private void releaseLocks(CallbackContext context) {
        releaseWifiLock();
        releaseWakeLock();

        context.success();
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            Log.d(TAG, "Acquiring wake lock");
            // A partial wake lock keeps the CPU running while the screen may turn off; it is
            // acquired without a timeout and held until releaseWakeLock.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
        }
    }

    private void acquireWifiLock() {
        if (wifiLock == null) {
            Log.d(TAG, "Acquiring WiFi lock");
            wifiLock = wifiManager.createWifiLock("RosPluginWifiLock");
            wifiLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            Log.d(TAG, "Releasing wake lock");
            wakeLock.release();
            // Clearing the field lets the next acquireWakeLock create a fresh lock rather than
            // reusing a released one.
            wakeLock = null;
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            Log.d(TAG, "Releasing WiFi lock");
            wifiLock.release();
            // Clearing the field lets the next acquireWifiLock create a fresh lock.
            wifiLock = null;
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        if (releaseOnPause && wakeLock != null) {
            Log.d(TAG, "Releasing wake lock on pause");
            // The field is deliberately left non-null so onResume can re-acquire the same lock
            // object.
            wakeLock.release();
        }

        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        if (releaseOnPause && wakeLock != null) {
            Log.d(TAG, "Acquiring wake lock on resume");
            wakeLock.acquire();
        }

        super.onResume(multitasking);
    }

    @Override
    public void onDestroy() {
        // Removes the receivers registered in the SetupUtility constructor before the plugin goes
        // away.
        setupUtility.unregisterReceiver();
        super.onDestroy();
    }

    @CordovaMethod()
    public void enableBluetoothImmediately(CallbackContext context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int state = adapter.getState();
        Log.d(TAG, "enableBluetoothImmediately: adapter state: " + state);
        // An adapter already on succeeds at once; otherwise success arrives later from the state
        // receiver.
        if (state == BluetoothAdapter.STATE_ON) {
            context.success();
        } else {
            // The receiver is registered before enable() so that a quick STATE_ON broadcast cannot
            // arrive before anything is listening.
            BroadcastReceiver receiver = waitForBluetoothState(BluetoothAdapter.STATE_ON, context);

            // If the adapter refuses the request, the waiting receiver is removed and the callback
            // gets an error instead.
            if (!adapter.enable()) {
                cordova.getActivity().unregisterReceiver(receiver);
                context.error("Can't enable bluetooth");
            }
        }
    }

    @CordovaMethod()
    public void disableBluetoothImmediately(CallbackContext context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int state = adapter.getState();
        Log.d(TAG, "disableBluetoothImmediately: adapter state: " + state);
        if (state == BluetoothAdapter.STATE_OFF) {
            context.success();
        } else {
            // Registered before disable() for the same ordering reason as in
            // enableBluetoothImmediately.
            BroadcastReceiver receiver = waitForBluetoothState(BluetoothAdapter.STATE_OFF, context);

            if (!adapter.disable()) {
                cordova.getActivity().unregisterReceiver(receiver);
                context.error("Can't disable bluetooth");
            }
        }
    }

    /**
     * Listens for adapter state broadcasts, ignores intermediate states such as turning on or off,
     * and on the desired state answers the callback once and unregisters itself. The receiver is
     * returned so the caller can unregister it when the enable or disable request fails.
     */
    private BroadcastReceiver waitForBluetoothState(int desiredState, CallbackContext callbackContext) {
        Log.d(TAG, "Waiting for BT state: " + desiredState);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields 0, which matches neither STATE_ON nor STATE_OFF, so such
                // an intent is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                Log.d(TAG, "BT adapter state changed: " + state);

                if (state == desiredState) {
                    callbackContext.success();
                    cordova.getActivity().unregisterReceiver(this);
                }
            }
        };
        cordova.getActivity().registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        return receiver;
    }


    /**
     * Runs on the main thread with arguments (asset name, repeat). Only one player exists at a
     * time, so a call while a sound is loaded succeeds without restarting it. Non-repeating sounds
     * answer on completion, and looping ones answer right after they start.
     */
    @CordovaMethod(ExecutionThread.MAIN)
    public void playNotification(CordovaArgs args, CallbackContext callbackContext) {
        try {
            String notification = args.getString(0);
            boolean repeat = args.getBoolean(1);

            if (notificationPlayer != null) {
                Log.w(TAG, "playNotification called, but is already playing");
                callbackContext.success();
                return;
            }

            wantNotificationSound = true;
            // Example: with notificationSoundAllowedAt at 5000 and now at 4200, playback is
            // reposted 800 ms later; the rerun computes now again and defers once more if it is
            // still too early.
            long now = SystemClock.uptimeMillis();
            if (now < notificationSoundAllowedAt) {
                var delay = notificationSoundAllowedAt - now;
                Log.w(TAG, "playNotification called, but should be delayed by " + delay + "ms");

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A stopNotification during the wait clears the flag, so the deferred play
                        // is skipped.
                        if (wantNotificationSound) {
                            playNotification(args, callbackContext);
                        }
                    }
                }, delay);
                return;
            }

            notificationPlayer = new MediaPlayer();
            notificationPlayer.setLooping(repeat);
            // STREAM_RING makes the sound follow the ringer volume rather than the media volume.
            notificationPlayer.setAudioStreamType(AudioManager.STREAM_RING);

            if (!repeat) {
                // Only non-looping playback ever completes; the listener frees the player and
                // clears the field so the next playNotification is not refused as already playing.
                notificationPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    notificationPlayer = null;

                    callbackContext.success();
                });
            }

            try {
                // Assets are looked up as www/dist/<name>.wav, so the name "bell" loads
                // www/dist/bell.wav.
                AssetFileDescriptor afd = cordova.getContext().getAssets().openFd("www/dist/" + notification + ".wav");
                notificationPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource returns, because the player
                // keeps its own reference to the data.
                afd.close();

                // prepare is synchronous, so the asset is decoded on the main thread before start;
                // seekTo(0) begins playback from the start.
                notificationPlayer.prepare();
                notificationPlayer.seekTo(0);
                notificationPlayer.start();

                Log.d(TAG, "Notification sound started");

                if (repeat) {
                    callbackContext.success();
                }
            } catch (Throwable e) {
                Log.e(TAG, "Can't start notification sound", e);
                // Any failure frees and clears the player so later calls are not blocked by the
                // already-playing check.
                notificationPlayer.release();
                notificationPlayer = null;

                callbackContext.error(e.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to playNotification", e);
            callbackContext.error("Cordova parse args for playNotification failed. " + e.getMessage());
        }
    }

    @CordovaMethod(ExecutionThread.MAIN)
    public void stopNotification(CallbackContext callbackContext) {
        // Cleared before the null check so a deferred play is cancelled even when no player has
        // been created yet.
        wantNotificationSound = false;

        if (notificationPlayer == null) {
            Log.w(TAG, "stopNotification called, but no player loaded");

            callbackContext.success();
            return;
        }

        try {
            notificationPlayer.stop();
            notificationPlayer.release();

            Log.d(TAG, "Notification sound stopped");

            callbackContext.success();
        } finally {
            // The field is cleared even if stop or release throws, so a later playNotification can
            // still create a new player.
            notificationPlayer = null;
        }
    }

    @CordovaMethod()
    public void fetch(CordovaArgs args, CallbackContext callbackContext) {
        try {
            // Arguments are (url, viaApp, options); viaApp is logged under the name ssl.
            String url = args.getString(0);
            boolean viaApp = args.getBoolean(1);
            JSONObject options = args.getJSONObject(2);

            Log.d(TAG, "fetch url=" + url + " ssl=" + viaApp + " options=" + options);

            // FetchTask receives the callback and answers it; this method returns as soon as the
            // task has been started.
            new FetchTask(url, viaApp, options, callbackContext).start();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to fetch", e);
            callbackContext.error("Cordova parse args for fetch failed. " + e.getMessage());
        }
    }
}
