/*
 * Tests the Data Usage tab. Its list is built from the days in UsageStore, and today's row is
 * relabelled and highlighted. The list reloads on the floating button and on a local broadcast. At
 * launch, toasts hint at a missing network or at the meter being switched off.
 */
package com.welvirio.internetmeter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welvirio.internetmeter.data.UsageStore;
import com.welvirio.internetmeter.util.AppConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DataUsageFragmentTest extends AppTest {

    /**
     * Assumes the row's selected_layout background is a plain ColorDrawable; a different drawable
     * would fail the cast.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.selected_layout).getBackground()).getColor();
    }

    @Test
    public void listsStoredDaysWithTodayHighlighted() {
        UsageStore store = new UsageStore(app);
        // Arguments after the date are mobile, wifi and total amounts in KB. From the checks
        // below, 512 stays 512.0KB, while 2048 / 1024 = 2.0MB and 2560 / 1024 = 2.5MB.
        store.insertUsage(today(), "512", "2048", "2560");
        // An amount under 1024 stays in KB even when fractional, so 1.5 shows as 1.5KB.
        store.insertUsage("Mon, 01 Jan", "1.5", "0", "1.5");

        MainActivity activity = launch();
        ListView list = (ListView) activity.findViewById(R.id.list_v);
        ListAdapter adapter = list.getAdapter();
        View todayRow = adapter.getView(0, null, list);
        View otherRow = adapter.getView(1, null, list);

        assertEquals(2, adapter.getCount());
        assertEquals("Today", text(todayRow, R.id.dates_mobiledata));
        assertEquals("2.0MB", text(todayRow, R.id.wifidata_mobiledata));
        assertEquals("512.0KB", text(todayRow, R.id.mobiledata_mobiledata));
        assertEquals("2.5MB", text(todayRow, R.id.textView13_mobiledata));
        assertEquals(activity.getResources().getColor(R.color.main_highlight_background_color), background(todayRow));
        assertEquals("Mon, 01 Jan", text(otherRow, R.id.dates_mobiledata));
        assertEquals("1.5KB", text(otherRow, R.id.mobiledata_mobiledata));
        assertEquals(activity.getResources().getColor(R.color.main_default_background_color), background(otherRow));
    }

    @Test
    public void refreshButtonAndBroadcastReloadTheList() {
        UsageStore store = new UsageStore(app);
        MainActivity activity = launch();
        ListView list = (ListView) activity.findViewById(R.id.list_v);
        assertEquals(0, list.getAdapter().getCount());

        // Stored after launch, so the row appears only once something reloads the list.
        store.insertUsage(today(), "1", "1", "2");
        activity.findViewById(R.id.fab).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Refresh Success!", ShadowToast.getTextOfLatestToast());

        store.insertUsage("Mon, 01 Jan", "1", "1", "2");
        // Sent on the action the list reloads on. idle is needed because the local broadcast is
        // delivered through the main looper.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.intent.PassedData"));
        idle();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void hintsShowWithNoNetworkAndWithTheMeterOff() {
        // No active network at all, which is the case the no-internet toast reports.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = launch();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.Nointernet)));
        // A first start switches the meter on, so its hint is not shown even without a network.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.EnableInternet)));

        prefs().setString(AppConstants.startFlagSetting, "false");
        // Going to Settings and back to the first tab makes it check the stored flag again, which
        // now reads false.
        tab(activity, 2);
        tab(activity, 0);

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.EnableInternet)));
    }
}
