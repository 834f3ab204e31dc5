/*
 * Restarts the app's background services when the device finishes booting. On BOOT_COMPLETED it
 * reads the flags that the main screen writes. UpdateService is restarted only if the start flag
 * is "true", and OverlayService only if the widget flag is "true". Other actions are ignored. Any
 * exception, including one from a null action, is printed and swallowed.
 */
package com.welvirio.internetmeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvirio.internetmeter.service.OverlayService;
import com.welvirio.internetmeter.service.UpdateService;
import com.welvirio.internetmeter.util.AppConstants;
import com.welvirio.internetmeter.util.PreferenceHelper;

public class ServceInitialiser extends BroadcastReceiver {
    /**
     * Assigned again on every boot broadcast; no state carries over between broadcasts.
     */
    private PreferenceHelper prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                this.prefs = PreferenceHelper.getInstance(context);
                if(this.prefs.getString(AppConstants.startFlagSetting, "false").equals("true")) {
                    // This uses the same start-until-running loop as the main screen: the start
                    // request is sent again until the service is reported as running.
                    while(!AppConstants.isServiceRunning(context, UpdateService.class)) {
                        Intent serviceUpdater = new Intent(context, UpdateService.class);
                        // NEW_TASK is needed when starting from a non-activity context.
                        serviceUpdater.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startService(serviceUpdater);
                    }
                }

                // This check runs independently of the start flag, so the overlay can come back
                // even if the update service was never enabled.
                if(this.prefs.getString(AppConstants.widgetEnableFlagSetting, "false").equals("true")) {
                    while(!AppConstants.isServiceRunning(context, OverlayService.class)) {
                        Intent serviceOverlay = new Intent(context, OverlayService.class);
                        serviceOverlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startService(serviceOverlay);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
