/*
 * Hosts the preference screen and copies each change into PreferenceHelper under AppConstants
 * keys. onCreate inflates the preferences, binds them by key, and then attaches listeners. Most
 * listeners store the new value and call restartOverlay, which stops OverlayService, removes its
 * view, and starts the service again only while the widget flag reads "true". Turning the widget
 * on under API levels above LOLLIPOP_MR1 goes through requestOverlayPermission, and the system
 * settings screen it opens returns to onActivityResult. Resetting data clears UsageStore, refills
 * the current month, and sends com.intent.PassedData so DataUsageFragment reloads.
 */
package com.welvirio.internetmeter.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.preference.PreferenceFragment;
import android.widget.Toast;

import com.jenzz.materialpreference.CheckBoxPreference;
import com.jenzz.materialpreference.SwitchPreference;
import com.welvirio.internetmeter.MainActivity;
import com.welvirio.internetmeter.R;
import com.welvirio.internetmeter.data.UsageStore;
import com.welvirio.internetmeter.service.OverlayService;
import com.welvirio.internetmeter.service.UpdateService;
import com.welvirio.internetmeter.util.AppConstants;
import com.welvirio.internetmeter.util.PreferenceHelper;

public class SettingsFragment extends PreferenceFragment {

    public static CheckBoxPreference notificationPref;
    public static CheckBoxPreference autoRefreshPref;
    /**
     * Links the overlay-permission request in requestOverlayPermission to its result in
     * onActivityResult.
     */
    public static int overlayRequestCode = 1234;
    private NotificationManager notificationManager;
    private FragmentActivity hostActivity;
    private SwitchPreference widgetEnablePref;
    private SwitchPreference startInternetPref;
    private CheckBoxPreference totalDataPref;
    private CheckBoxPreference widgetHorizontalPref;
    private EditTextPreference textSizePref;
    private EditTextPreference iconSizePref;
    private EditTextPreference paddingPref;
    private ListPreference textColorPref;
    private Preference dataResetPref;
    private Preference widgetResetPref;
    private PreferenceHelper settingsStore;
    private AlertDialog dialog;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Must run after addPreferencesFromResource. Each key must exist in that XML with the matching
     * preference type, or findPreference returns null or the cast fails.
     */
    private void bindPreferences() {
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        totalDataPref = (CheckBoxPreference) getPreferenceManager().findPreference("total_data_used_checkbox_setting");
        textColorPref = (ListPreference) getPreferenceManager().findPreference("notification_text_color_setting");
        widgetHorizontalPref = (CheckBoxPreference) getPreferenceManager().findPreference("widget_horizontal_checkbox_setting");
        widgetEnablePref = (SwitchPreference) getPreferenceManager().findPreference("widget_enable_switch_setting");
        startInternetPref = (SwitchPreference) getPreferenceManager().findPreference("start_internet_switch_setting");
        textSizePref = (EditTextPreference) getPreferenceManager().findPreference("widget_text_size");
        iconSizePref = (EditTextPreference) getPreferenceManager().findPreference("widget_icon_size");
        paddingPref = (EditTextPreference) getPreferenceManager().findPreference("widget_padding_value");
        dataResetPref = getPreferenceManager().findPreference("data_manager_reset");
        widgetResetPref = getPreferenceManager().findPreference("widget_position_reset");
        notificationPref = (CheckBoxPreference) getPreferenceManager().findPreference("notification_checkbox_setting");
        autoRefreshPref = (CheckBoxPreference) getPreferenceManager().findPreference("auto_refresh_checkbox_setting");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On returning from the permission screen, a granted permission restarts the overlay and a
        // refused one opens the screen again. This repeats until the user grants it. At API levels
        // up to LOLLIPOP_MR1 nothing happens.
        if (requestCode == overlayRequestCode) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                if (Settings.canDrawOverlays(getActivity()))
                    restartOverlay();
                else
                    requestOverlayPermission();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        settingsStore = ((MainActivity) getActivity()).getPrefs();
        addPreferencesFromResource(R.xml.activity_settings);
        // Binding must come after inflation, and the listeners below depend on the fields it sets.
        bindPreferences();

        startInternetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The Boolean is stored as the string "true" or "false", which is what
                // DataUsageFragment compares against. Returning true from a listener lets the
                // preference keep the new value.
                settingsStore.setString(AppConstants.startFlagSetting, newValue.toString());
                if (newValue.toString().equals("true")) {
                    // Keeps calling startService until isServiceRunning reports UpdateService.
                    while (!AppConstants.isServiceRunning(getActivity(), UpdateService.class)) {
                        Intent intentService = new Intent(getActivity(),
                                UpdateService.class);
                        intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startService(intentService);
                    }
                    return true;
                } else {
                    // Switching off removes all of this app's notifications; nothing here stops
                    // UpdateService.
                    notificationManager.cancelAll();
                    return true;
                }
            }
        });


        autoRefreshPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsStore.setString(AppConstants.autoRefreshNotificationSetting, newValue.toString());
                return true;
            }
        });

        notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsStore.setString(AppConstants.showNotificationBarSetting, newValue.toString());
                return true;
            }
        });

        textColorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Text that cannot be parsed falls back to the default color value.
                int value = AppConstants.defaultNotiTextColor;
                try {
                    value = Integer.parseInt(newValue.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                settingsStore.setInt(AppConstants.notiTextColorValueSetting, value);
                return true;
            }
        });

        widgetEnablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // The flag is stored before restartOverlay runs, so startOverlayIfEnabled
                    // reads the new value.
                    settingsStore.setString(AppConstants.widgetEnableFlagSetting, newValue.toString());
                    if (newValue.toString().equals("true")) {

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                            requestOverlayPermission();
                        else
                            restartOverlay();

                    } else {
                        // With the flag now "false", restartOverlay only stops the overlay.
                        restartOverlay();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return true;
            }
        });

        totalDataPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsStore.setString(AppConstants.totalDataUsageSetting, newValue.toString());
                restartOverlay();
                return true;
            }
        });

        widgetHorizontalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsStore.setString(AppConstants.widgetIconHorizontal, newValue.toString());
                restartOverlay();
                return true;
            }
        });

        textSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Text that cannot be parsed falls back to the default before the range check.
                int value = AppConstants.defaultWidgetTextSize;
                try {
                    value = Integer.parseInt(newValue.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Accepts 5 to 100 inclusive. For example, 150 returns false, so the preference
                // keeps its old value and nothing is stored or restarted.
                if (value < 5
                        || value > 100)
                    return false;
                else {
                    settingsStore.setInt(AppConstants.widgetTextSizeSetting, value);
                    restartOverlay();
                    return true;
                }
            }
        });
        iconSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                int value = AppConstants.defaultWidgetIconSize;
                try {
                    value = Integer.parseInt(newValue.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Uses the same 5 to 100 inclusive range as the text size.
                if (value < 5
                        || value > 100)
                    return false;
                else {
                    settingsStore.setInt(AppConstants.widgetIconSizeSetting, value);
                    restartOverlay();
                    return true;
                }
            }
        });

        paddingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                int value = AppConstants.defaultWidgetPadding;
                try {
                    value = Integer.parseInt(newValue.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Accepts 0 to 50 inclusive; a rejected value leaves both the preference and the
                // stored setting unchanged.
                if (value < 0
                        || value > 50)
                    return false;
                else {
                    settingsStore.setInt(AppConstants.widgetPaddingValueSetting, value);
                    restartOverlay();
                    return true;
                }
            }
        });


        dataResetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The steps run in order: clear every record, refill the current month, then
                // broadcast so the visible list shows the reset.
                UsageStore store = new UsageStore(getActivity());
                store.clearAll();
                store.fillCurrentMonth();
                sendRefreshBroadcast();
                Toast.makeText(getActivity(), getActivity().getString(R.string.data_manager_reset_success),
                        Toast.LENGTH_SHORT).show();

                return true;
            }
        });

        widgetResetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Both coordinates are set back to 0 before the overlay is restarted.
                settingsStore.setInt(AppConstants.widgetLastPositionX, 0);
                settingsStore.setInt(AppConstants.widgetLastPositionY, 0);
                restartOverlay();
                Toast.makeText(getActivity(), getActivity().getString(R.string.widget_position_reset_success), Toast.LENGTH_SHORT).show();
                return true;
            }

        });
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void requestOverlayPermission() {

        // Above LOLLIPOP_MR1 the overlay needs this permission. Without it, the system screen
        // opens for this package, and the result comes back through onActivityResult with
        // overlayRequestCode.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (!Settings.canDrawOverlays(getActivity())) {

                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName())), overlayRequestCode);
            } else {
                restartOverlay();
            }
        } else restartOverlay();

    }

    private void startOverlayIfEnabled() {

        // Starts the overlay only when the stored flag is exactly "true", calling startService
        // until isServiceRunning reports OverlayService.
        if (settingsStore.getString(AppConstants.widgetEnableFlagSetting, "false").equals("true")) {
            while (!AppConstants.isServiceRunning(getActivity(), OverlayService.class)) {
                Intent intent = new Intent(getActivity(), OverlayService.class);
                getActivity().startService(intent);
            }
        } else
            return;
    }

    private void stopOverlay() {
        try {
            getActivity().stopService(new Intent(getActivity(), OverlayService.class));
            // Removes the view through OverlayService's static fields. Any exception, such as the
            // view not being attached, is swallowed so that restartOverlay can go on to the start
            // step.
            OverlayService.windowManager.removeView(OverlayService.overlayView);
        } catch (Exception e) {
        }
    }

    /**
     * Stopping first replaces any running overlay; when the widget flag is off, only the stop
     * takes effect.
     */
    private void restartOverlay() {
        stopOverlay();
        startOverlayIfEnabled();
    }

    public void sendRefreshBroadcast() {
        // The action must match the filter that DataUsageFragment registers in onResume. A local
        // broadcast only reaches receivers inside this app's process.
        Intent intent = new Intent("com.intent.PassedData");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

}
