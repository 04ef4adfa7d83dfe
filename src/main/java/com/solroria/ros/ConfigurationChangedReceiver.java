/*
 * Receives broadcasts and forwards each one to the supplied plugin's configurationChanged method,
 * ignoring the intent's action and extras; which broadcasts arrive depends on where it is
 * registered.
 */
package com.solroria.ros;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConfigurationChangedReceiver extends BroadcastReceiver {
    private final RosPlugin rosPlugin;

    public ConfigurationChangedReceiver(RosPlugin rosPlugin) {
        this.rosPlugin = rosPlugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        rosPlugin.configurationChanged();
    }
}
