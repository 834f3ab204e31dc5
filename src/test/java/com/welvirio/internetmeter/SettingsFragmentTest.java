/*
 * Tests the Settings tab by calling its preferences' change and click listeners directly by key,
 * not by touching views. Every test starts from a launched activity with tab 2 shown. Each then
 * checks what the listeners write to PreferenceHelper, which services they start, what they show,
 * and whether they accept a value.
 */
package com.welvirio.internetmeter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListView;

import com.welvirio.internetmeter.data.UsageStore;
import com.welvirio.internetmeter.fragment.SettingsFragment;
import com.welvirio.internetmeter.service.OverlayService;
import com.welvirio.internetmeter.service.UpdateService;
import com.welvirio.internetmeter.util.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsFragmentTest extends AppTest {
    private MainActivity activity;
    private SettingsFragment settings;

    @Before
    public void openSettings() {
        activity = launch();
        settings = tab(activity, 2);
    }

    /**
     * Returns the listener's verdict: false means the value is refused. A key with no change
     * listener fails with a NullPointerException.
     */
    private boolean change(String key, Object value) {
        Preference preference = settings.findPreference(key);
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private void click(String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void meterSwitchStartsTheServiceOrCancelsTheNotifications() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Launch already asked for the meter. Stopping it lets the running-services shadow report
        // it stopped, and taking the count now means the check below sees only the start the
        // switch asks for.
        app.stopService(new Intent(app, UpdateService.class));
        int before = starts(UpdateService.class);

        assertTrue(change("start_internet_switch_setting", true));
        assertEquals("true", prefs().getString(AppConstants.startFlagSetting, null));
        assertEquals(before + 1, starts(UpdateService.class));

        // An unrelated notification; switching the meter off must leave none posted.
        notifications.notify(5678, new Notification());
        assertTrue(change("start_internet_switch_setting", false));
        assertEquals("false", prefs().getString(AppConstants.startFlagSetting, null));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void notificationAutoRefreshAndColourAreStored() {
        // These settings are stored as the strings "true" and "false", not as booleans.
        change("notification_checkbox_setting", false);
        change("auto_refresh_checkbox_setting", true);
        assertEquals("false", prefs().getString(AppConstants.showNotificationBarSetting, null));
        assertEquals("true", prefs().getString(AppConstants.autoRefreshNotificationSetting, null));

        // Stored as an int: "1" parses to 1, while "red" does not parse and stores 0.
        change("notification_text_color_setting", "1");
        assertEquals(1, prefs().getInt(AppConstants.notiTextColorValueSetting, -1));
        change("notification_text_color_setting", "red");
        assertEquals(0, prefs().getInt(AppConstants.notiTextColorValueSetting, -1));
    }

    @Test
    public void widgetSwitchAsksForThePermissionThenStartsTheOverlay() {
        // Without overlay permission the flag is still saved, but the system screen for granting
        // it is opened and the overlay is not started. Once permission is granted, the same change
        // starts the overlay once.
        ShadowSettings.setCanDrawOverlays(false);
        change("widget_enable_switch_setting", true);
        assertEquals("true", prefs().getString(AppConstants.widgetEnableFlagSetting, null));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, starts(OverlayService.class));

        ShadowSettings.setCanDrawOverlays(true);
        change("widget_enable_switch_setting", true);
        assertEquals(1, starts(OverlayService.class));
    }

    @Test
    public void sizesAndPaddingOutsideTheirRangeAreRefused() {
        // Parallel arrays: preference key, stored setting and inclusive bounds, matched by index.
        String[] keys = {"widget_text_size", "widget_icon_size", "widget_padding_value"};
        String[] stored = {AppConstants.widgetTextSizeSetting, AppConstants.widgetIconSizeSetting, AppConstants.widgetPaddingValueSetting};
        int[] lowest = {5, 5, 0};
        int[] highest = {100, 100, 50};
        for (int i = 0; i < keys.length; i++) {
            // One below the lowest and one above the highest are refused, while both bounds are
            // accepted. The value left stored is the last one accepted, the highest, kept as an
            // int.
            assertFalse(keys[i], change(keys[i], String.valueOf(lowest[i] - 1)));
            assertFalse(keys[i], change(keys[i], String.valueOf(highest[i] + 1)));
            assertTrue(keys[i], change(keys[i], String.valueOf(lowest[i])));
            assertTrue(keys[i], change(keys[i], String.valueOf(highest[i])));
            assertEquals(keys[i], highest[i], prefs().getInt(stored[i], -1));
        }
    }

    @Test
    public void dataResetRefillsTheMonthAndRefreshesTheOpenList() {
        UsageStore store = new UsageStore(app);
        store.insertUsage("Mon, 01 Jan", "1", "2", "3");
        // With a ViewPager keeping one page on each side of the current page by default, showing
        // tab 1 brings back the Data Usage tab's view, so its list exists to be refreshed.
        tab(activity, 1);

        click("data_manager_reset");
        idle();

        // The reset leaves one row per day of the current month, today's first, and the open list
        // shows them all.
        int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals(days, store.getAllDates().size());
        assertEquals(today(), store.getAllDates().get(0));
        assertEquals(days, ((ListView) activity.findViewById(R.id.list_v)).getAdapter().getCount());
        assertEquals(app.getString(R.string.data_manager_reset_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widgetPositionResetStoresTheOrigin() {
        // Any non-zero point works here; the reset must bring both coordinates back to 0.
        prefs().setInt(AppConstants.widgetLastPositionX, 40);
        prefs().setInt(AppConstants.widgetLastPositionY, 60);

        click("widget_position_reset");

        assertEquals(0, prefs().getInt(AppConstants.widgetLastPositionX, -1));
        assertEquals(0, prefs().getInt(AppConstants.widgetLastPositionY, -1));
        assertEquals(app.getString(R.string.widget_position_reset_success), ShadowToast.getTextOfLatestToast());
    }
}
