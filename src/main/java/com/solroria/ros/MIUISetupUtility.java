/*
 * Checks and repairs two MIUI-specific app permissions for the hosting app. The MIUI version is
 * read from the ro.miui.ui.version.name system property each time it is needed, and each check
 * asks AppOpsManager through reflection whether the op is allowed. Devices without a readable
 * version are treated as granting both permissions, and both fix methods send the user to the
 * security center's permission editor for this package.
 */
package com.solroria.ros;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class MIUISetupUtility {
    private static final String TAG = "MIUISetupUtility";

    private final Activity activity;
    private final String packageName;

    private static final int SHOW_ON_LOCKSCREEN = 10020;
    private static final int DISPLAY_POPUP_WINDOW = 10021;

    public MIUISetupUtility(RosPlugin plugin, Activity activity) {
        this.activity = activity;
        this.packageName = activity.getPackageName();
    }

    // Reads the MIUI version from system properties; -1 when not MIUI or unreadable.
    private int getMiuiVersion() {
        int uiVersion = -1;
        BufferedReader bufferedReader = null;
        try {
            // A value such as V12 yields 12; output without a leading V leaves -1, and one like
            // V12.5 fails to parse and also leaves -1.
            Process process = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String uiVersionStr = bufferedReader.readLine();
            if (uiVersionStr != null && uiVersionStr.startsWith("V")) {
                uiVersion = Integer.parseInt(uiVersionStr.substring(1));
            }
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "Cannot read MIUI version", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close stream", e);
                }
            }
        }
        return uiVersion;
    }

    private boolean checkPermission(int op) {
        int miuiVersion = getMiuiVersion();
        // Without a MIUI version both checks count as granted, so the Denied methods return false.
        if (miuiVersion == -1) {
            return true;
        }
        try {
            AppOpsManager appOpsManager = (AppOpsManager) this.activity.getSystemService(Context.APP_OPS_SERVICE);
            // The overload taking an int op is looked up reflectively because the public method
            // takes the op as a String.
            Method method = AppOpsManager.class.getDeclaredMethod("checkOpNoThrow", int.class, int.class, String.class);
            return (Integer) method.invoke(appOpsManager, op, Binder.getCallingUid(), this.activity.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isShowOnLockScreenDenied() {
        return !checkPermission(SHOW_ON_LOCKSCREEN);
    }

    public boolean isDisplayPopupWindowDenied() {
        return !checkPermission(DISPLAY_POPUP_WINDOW);
    }

    public void fixShowOnLockScreenPermission() {
        openAppPermEditor();
    }

    public void fixDisplayPopupWindowPermission() {
        openAppPermEditor();
    }

    private void openAppPermEditor() {
        // Version 7 opens the older editor and 12 the newer one; -1 from a non-MIUI device is also
        // below 8 and takes the older one.
        if (getMiuiVersion() < 8) {
            openSecurityCenter("com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        } else {
            openSecurityCenter("com.miui.permcenter.permissions.PermissionsEditorActivity");
        }
    }

    private void openSecurityCenter(String activityName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", activityName);
        intent.putExtra("extra_pkgname", this.packageName);
        activity.startActivity(intent);
    }
}
