package com.solroria.ros.caller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.solroria.ros.SetupUtility;

/**
 * Activity-facing entry point that stores reporting settings and switches the foreground service
 * on or off.
 */
public class RosCaller {

    private final SetupUtility setupUtility;
    private final Activity activity;
    private final String packageName;

    private boolean isEnabled = false;

    public RosCaller(SetupUtility setupUtility, Activity activity) {
        this.setupUtility = setupUtility;
        this.activity = activity;
        this.packageName = activity.getPackageName();
    }

    public void configure(int restaurantId,
                          String backendUrl,
                          String token,
                          String locale,
                          String appVersion,
                          String securityPolicy,
                          String foregroundNotificationTitle,
                          String foregroundNotificationText
                          ) {

        CallerConfig config = new CallerConfig(
                restaurantId,
                backendUrl,
                token,
                locale,
                appVersion,
                securityPolicy,
                foregroundNotificationTitle,
                foregroundNotificationText
        );

        config.storeToSharedPreferences(activity);
    }

    public boolean isEnabled() {
        // True only while the stored flag is set and both the call-log permission and the
        // battery-optimisation exemption are still in place. Either can be revoked later without
        // the flag changing.
        return isConfigEnabled(activity) && !setupUtility.isReadCallLogDenied() && !setupUtility.isBatteryOptimisationEnabled();
    }

    public static boolean isConfigEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Configuration.Key, Context.MODE_PRIVATE);
        return sp.getBoolean(Configuration.Enabled, false);
    }

    public static void setConfigEnabled(Context context, boolean enabled) {
        SharedPreferences sp = context.getSharedPreferences(Configuration.Key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(Configuration.Enabled, enabled);

        editor.apply();
    }

    /**
     * Tries to obtain a missing permission or exemption, but stores the flag whether or not those
     * attempts succeed.
     */
    public void enable(boolean enable) {
        if (enable && setupUtility.isReadCallLogDenied()) {
            setupUtility.fixReadCallLog();
        }

        if (enable && setupUtility.isBatteryOptimisationEnabled()) {
            setupUtility.fixBatteryOptimisationUnrestricted();
        }

        // The flag is written before the broadcast because the receiver ignores a start while the
        // flag is unset.
        setConfigEnabled(activity, enable);

        if (enable) {
            RosCallerBroadcastReceiver.sendStart(activity);
        } else {
            RosCallerBroadcastReceiver.sendStop(activity);
        }
    }

    private static final class Configuration {
        public static final String Key = "RosCaller";
        public static final String Enabled = "enabled";
    }
}
