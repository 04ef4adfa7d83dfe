package com.solroria.ros.caller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings for call reporting and the foreground notification. They are persisted in the
 * "CallerConfig" preferences file, so receivers and the service can rebuild them without the
 * activity.
 */
public class CallerConfig {
    private int restaurantId;
    private String backendUrl;
    private String token;
    private String locale;
    private String appVersion;
    private String securityPolicy;
    private String foregroundNotificationTitle;
    private String foregroundNotificationText;

    public CallerConfig(int restaurantId, String backendUrl, String token, String locale, String appVersion, String securityPolicy, String foregroundNotificationTitle, String foregroundNotificationText) {
        this.restaurantId = restaurantId;
        this.backendUrl = backendUrl;
        this.token = token;
        this.locale = locale;
        this.appVersion = appVersion;
        this.securityPolicy = securityPolicy;
        this.foregroundNotificationTitle = foregroundNotificationTitle;
        this.foregroundNotificationText = foregroundNotificationText;
    }

    public static CallerConfig fromSharedPreferences(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Configuration.Key, Context.MODE_PRIVATE);

        // Missing values read as 0 for the restaurant id and null for strings, so a
        // never-configured device yields a config whose isValid() is false.
        int restaurantId = sp.getInt(Configuration.RestaurantId, 0);
        String backendUrl = sp.getString(Configuration.BackendUrl, null);
        String token = sp.getString(Configuration.Token, null);
        String locale = sp.getString(Configuration.Locale, null);
        String appVersion = sp.getString(Configuration.AppVersion, null);
        String securityPolicy = sp.getString(Configuration.SecurityPolicy, null);
        String foregroundNotificationTitle = sp.getString(Configuration.ForegroundNotificationTitle, null);
        String foregroundNotificationText = sp.getString(Configuration.ForegroundNotificationText, null);

        return new CallerConfig(restaurantId, backendUrl, token, locale, appVersion, securityPolicy, foregroundNotificationTitle, foregroundNotificationText);
    }

    public void storeToSharedPreferences(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Configuration.Key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt(Configuration.RestaurantId, restaurantId);
        editor.putString(Configuration.BackendUrl, backendUrl);
        editor.putString(Configuration.Token, token);
        editor.putString(Configuration.Locale, locale);
        editor.putString(Configuration.AppVersion, appVersion);
        editor.putString(Configuration.SecurityPolicy, securityPolicy);
        editor.putString(Configuration.ForegroundNotificationTitle, foregroundNotificationTitle);
        editor.putString(Configuration.ForegroundNotificationText, foregroundNotificationText);

        // apply() writes to disk asynchronously, but the in-memory preferences hold the new values
        // at once, so an immediate fromSharedPreferences() sees them.
        editor.apply();
    }

    /**
     * Only the backend URL is required; the token, locale and header values may still be null.
     */
    public boolean isValid() {
        return backendUrl != null;
    }

    public int getRestaurantId() {
        return restaurantId;
    }

    public String getBackendUrl() {
        return backendUrl;
    }

    public String getToken() {
        return token;
    }

    public String getLocale() {
        return locale;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getSecurityPolicy() {
        return securityPolicy;
    }

    public String getForegroundNotificationTitle() {
        return foregroundNotificationTitle;
    }

    public String getForegroundNotificationText() {
        return foregroundNotificationText;
    }

    /**
     * These strings are the stored key names, and renaming one makes previously saved values
     * unreadable. Key names the preferences file, which is separate from the "RosCaller" file
     * holding the enabled flag.
     */
    private static final class Configuration {
        private static final String Key = "CallerConfig";

        private static final String RestaurantId = "RestaurantIdKey";
        private static final String BackendUrl = "BackendUrlKey";
        private static final String Token = "TokenKey";
        private static final String Locale = "LocaleKey";
        private static final String AppVersion = "AppVersionKey";
        private static final String SecurityPolicy = "SecurityPolicy";
        private static final String ForegroundNotificationTitle = "ForegroundNotificationTitleKey";
        private static final String ForegroundNotificationText = "ForegroundNotificationTextKey";
    }
}
