/*
 * Runs UpdateService under Robolectric with faked traffic counters, Wi-Fi state and notification
 * manager, then checks per-day usage rows, speeds, the MB total and the notification text. meterOn
 * turns the meter on, sets a counter baseline, then starts the service. Each traffic call raises
 * the byte counters and advances the main looper by one refresh interval, so one tick sees exactly
 * that change. The order matters: the baseline is set before start, so the first tick measures
 * only later traffic.
 */
package com.welvirio.internetmeter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welvirio.internetmeter.data.MonthlyUsage;
import com.welvirio.internetmeter.data.UsageStore;
import com.welvirio.internetmeter.service.UpdateService;
import com.welvirio.internetmeter.util.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateServiceTest extends AppTest {
    /**
     * Running byte totals fed to ShadowTrafficStats, starting above zero; each traffic call only
     * adds to them.
     */
    private int rx = 10000;
    private int tx = 5000;

    private ServiceController<UpdateService> meterOn() {
        prefs().setString(AppConstants.startFlagSetting, "true");
        prefs().setString(AppConstants.showNotificationBarSetting, "true");
        // Sets the counters before the service exists. That baseline is what the first tick
        // measures from.
        traffic(0, 0);
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** The device moves these many KB down and up, then one refresh interval passes. */
    private void traffic(int downKb, int upKb) {
        // Converts KB to bytes, e.g. 1024 KB becomes 1,048,576 bytes added to rx.
        rx += downKb * 1024;
        tx += upKb * 1024;
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
        // Advancing the looper by one refresh interval runs the tick that comes due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UpdateService.refreshIntervalMs));
    }

    private void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected flag decides the Wi-Fi state; the tests expect traffic to be stored as
        // mobile while it is disconnected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private Notification notification() {
        // Returns null when nothing has been posted under this id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5678);
    }

    @Test
    public void metersWifiThenMobileIntoTodayAndNotifies() {
        wifi(true);
        meterOn();
        UsageStore store = new UsageStore(app);
        List<String> dates = store.getAllDates();
        // Expects one row for each day of the current month, with today first.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), dates.size());
        assertEquals(today(), dates.get(0));

        traffic(1024, 512);

        MonthlyUsage usage = store.getUsageByDate(today());
        // 1024 KB down plus 512 KB up gives 1536 KB, all counted as Wi-Fi.
        assertEquals(1536.0, usage.getWifi(), 0.001);
        assertEquals(0.0, usage.getMobile(), 0.001);
        assertEquals(1536.0, usage.getTotal(), 0.001);
        assertEquals(1024, UpdateService.getDownloadSpeed());
        assertEquals(512, UpdateService.getUploadSpeed());
        // 1536 KB / 1024 = 1.5 MB. String.format uses the default locale, as the service's text is
        // expected to.
        assertEquals(String.format("%.1f", 1.5), UpdateService.totalDataMb);
        assertEquals("U: 512 KB/s  D: 1024 KB/s", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("WiFi: " + String.format("%.1f", 1.5) + " MB  Mobile: " + String.format("%.1f", 0.0) + " MB",
                notification().extras.getString(Notification.EXTRA_TEXT));

        wifi(false);
        // With Wi-Fi off, these 2048 KB go to mobile, so the total becomes 3584 KB, which is 3.5
        // MB.
        traffic(2048, 0);

        usage = store.getUsageByDate(today());
        assertEquals(1536.0, usage.getWifi(), 0.001);
        assertEquals(2048.0, usage.getMobile(), 0.001);
        assertEquals(3584.0, usage.getTotal(), 0.001);
        assertEquals(String.format("%.1f", 3.5), UpdateService.totalDataMb);
    }

    @Test
    public void oneLoopShowsSpeedsPerSecondAtTheSetIntervalUntilDestroyed() {
        // A 2000 ms interval makes speeds per second: 1024 KB over 2 s is 512 KB/s, and 512 KB
        // over 2 s is 256 KB/s.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(AppConstants.timeIntervalNotification, 2000).commit();
        wifi(true);
        ServiceController<UpdateService> service = meterOn();
        // A second start command must not add a second loop. The single-count asserts below depend
        // on this.
        service.startCommand(0, 2);
        idle();

        traffic(1024, 512);
        assertEquals(512, UpdateService.getDownloadSpeed());
        assertEquals("U: 256 KB/s  D: 512 KB/s", notification().extras.getString(Notification.EXTRA_TITLE));

        service.destroy();
        // After destroy this 20 KB must not be recorded, so Wi-Fi stays at 1536.
        traffic(10, 10);
        assertEquals(1536.0, new UsageStore(app).getUsageByDate(today()).getWifi(), 0.001);
    }

    @Test
    public void notificationBarOffPostsNone() {
        wifi(true);
        meterOn();
        // The setting is turned off after start; usage is still stored, but no notification may
        // appear.
        prefs().setString(AppConstants.showNotificationBarSetting, "false");

        traffic(10, 10);

        assertEquals(20.0, new UsageStore(app).getUsageByDate(today()).getWifi(), 0.001);
        assertNull(notification());
    }

    @Test
    public void unsupportedCountersShowTheErrorAndStartNoTicks() {
        prefs().setString(AppConstants.startFlagSetting, "true");
        // Counters are never set here, so they keep their unsupported value and the service should
        // show the error toast.
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);

        assertEquals(app.getString(R.string.didntsupport), ShadowToast.getTextOfLatestToast());
        // An idle looper means no tick was scheduled.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void monthRollsOverOnItsLastStoredDateOrOnceItHasPassed() {
        UsageStore store = new UsageStore(app);
        store.insertUsage("Mon, 01 Jan", "1", "2", "3");
        store.insertUsage(today(), "4", "5", "9");

        // Creating the service alone runs the month check. Here the last stored row is today, so
        // the month is rebuilt with today first at zero.
        Robolectric.buildService(UpdateService.class).create();

        List<MonthlyUsage> rows = store.getAllUsage();
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), rows.size());
        assertEquals(today(), rows.get(0).getDate());
        assertEquals(0.0, rows.get(0).getTotal(), 0.001);

        store.clearAll();
        // Now the last stored date has already passed, which must also trigger the rebuild.
        store.insertUsage("Mon, 01 Jan", "1", "2", "3");
        store.insertUsage("Tue, 02 Jan", "4", "5", "9");
        Robolectric.buildService(UpdateService.class).create();
        assertEquals(today(), store.getAllDates().get(0));
    }
}
