/*
 * Tests the App Data list. Most tests fill a list of running processes and a per-uid byte map,
 * optionally install a labelled package for each, and launch the main activity with the activity
 * manager reporting those processes. They then check which apps are listed, in what order, with
 * what traffic text, and whether the information text shows. The byte map is static and so
 * outlives a test, which is why each test that fills it clears it first. The last three tests
 * cover the uid_stat listing read when the list is reloaded, a load that finishes after its
 * activity is destroyed, and an intro panel that stays dismissed once tapped.
 */
package com.welvirio.internetmeter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adds the per-uid traffic shadow next to the running-services one, so both TrafficStats and
 * ActivityManager answer from test data.
 */
@Config(shadows = {RunningServicesShadow.class, AppUsageFragmentTest.UidTrafficShadow.class})
public class AppUsageFragmentTest extends AppTest {

    /** The device's per-uid counters: each uid's bytes, half sent and half received. */
    @Implements(TrafficStats.class)
    public static class UidTrafficShadow extends ShadowTrafficStats {
        /**
         * Maps a uid to its total bytes. A uid missing from the map reads as UNSUPPORTED in both
         * directions, the same value the platform returns for a uid it has no counters for.
         */
        static final Map<Integer, Long> bytes = new HashMap<>();

        @Implementation
        protected static long getUidTxBytes(int uid) {
            // Integer halving puts the odd byte on the receive side, so sent plus received always
            // equals the stored total. For example, 2049 splits into 1024 sent and 1025 received.
            return bytes.containsKey(uid) ? bytes.get(uid) / 2 : TrafficStats.UNSUPPORTED;
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return bytes.containsKey(uid) ? bytes.get(uid) - bytes.get(uid) / 2 : TrafficStats.UNSUPPORTED;
        }
    }

    // Handed to the activity manager shadow by launchWith, so it must be filled by runs calls
    // first.
    private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();

    // Registers one running process whose only package is packageName and records bytes for its
    // uid. A non-null label also installs that package with a non-localised label; a null label
    // leaves it uninstalled, so the package manager does not know the process's package.
    private void runs(String packageName, String label, int uid, long bytes) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.uid = uid;
        process.pkgList = new String[]{packageName};
        processes.add(process);
        UidTrafficShadow.bytes.put(uid, bytes);
        if (label != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.uid = uid;
            info.applicationInfo.nonLocalizedLabel = label;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private MainActivity launchWith() {
        // Set before launch because the list is built while the activity starts up.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        return launch();
    }

    @Test
    public void listsRunningAppsByTrafficLargestFirst() {
        UidTrafficShadow.bytes.clear();
        // The app's own package has the most traffic, yet Browser comes first below, so the app's
        // own uid is left out.
        runs(app.getPackageName(), null, 10000, 9000000);
        runs("com.example.mail", "Mail", 10002, 512000);
        runs("com.example.browser", "Browser", 10001, 3145728);
        // With zero bytes this process is left out: the count is 3, and the third row's name is
        // empty rather than Idle.
        runs("com.example.idle", "Idle", 10003, 0);
        // No package is installed for this one, yet it is listed, with an empty name, as the third
        // row at 2048 bytes.
        runs("com.example.removed", null, 10004, 2048);

        MainActivity activity = launchWith();
        ListView list = (ListView) activity.findViewById(R.id.listv_appsusage);
        ListAdapter adapter = list.getAdapter();

        assertEquals(3, adapter.getCount());
        View first = adapter.getView(0, null, list);
        assertEquals("Browser", text(first, R.id.application_name_appdatausage));
        // 3145728 bytes divided by 1024 twice gives 3.00 MB. String.format uses the default
        // locale, so the expected text follows the same decimal separator as the app's.
        assertEquals(String.format("%.2f", 3.0) + " MB", text(first, R.id.datause_appdatausage));
        View second = adapter.getView(1, null, list);
        assertEquals("Mail", text(second, R.id.application_name_appdatausage));
        // 512000 / 1024 = 500.00, shown in KB because it is below one MB.
        assertEquals(String.format("%.2f", 500.0) + " KB", text(second, R.id.datause_appdatausage));
        // Passing the Mail row as the recycled view checks that a reused row has its name
        // overwritten with the empty label rather than keeping Mail.
        assertEquals("", text(adapter.getView(2, second, list), R.id.application_name_appdatausage));
        assertEquals(View.GONE, activity.findViewById(R.id.information_appsusage).getVisibility());
    }

    @Test
    public void noAppWithTrafficShowsTheInformation() {
        UidTrafficShadow.bytes.clear();
        runs(app.getPackageName(), null, 10000, 9000000);

        MainActivity activity = launchWith();

        // Only the app's own uid has traffic and it is always left out, so the list is empty and
        // the information text takes its place.
        assertEquals(0, ((ListView) activity.findViewById(R.id.listv_appsusage)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.information_appsusage).getVisibility());
    }

    @Test
    public void uidStatFallbackSkipsSystemUidsAndCountsTheAppsAfterThem() {
        UidTrafficShadow.bytes.clear();
        // Uid 2000 lies below 10000 and 10005 above it. Only the second is counted, so the list
        // ends with one row.
        UidTrafficShadow.bytes.put(2000, 4096L);
        UidTrafficShadow.bytes.put(10005, 4096L);
        // Showing tab 1 makes sure its fragment and view exist before a field is set on it.
        Fragment page = tab(launchWith(), 1);
        // The device's /proc/uid_stat listing, which this host lacks
        ReflectionHelpers.setField(page, "uidNames", new String[]{"2000", "10005"});

        // The floating button reloads the list, and this time the load reads uidNames. idle then
        // delivers the load's result on the main looper.
        page.getView().findViewById(R.id.fab).performClick();
        idle();

        assertEquals(1, ((ListView) page.getView().findViewById(R.id.listv_appsusage)).getAdapter().getCount());
    }

    @Test
    public void aLoadEndingAfterTheActivityIsGoneIsDropped() {
        List<Runnable> waiting = new ArrayList<>();
        // Queues each background load instead of running it, so the activity can be fully
        // destroyed before the load runs.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();

        // Runs the queued load only after destroy and lets the main looper deliver its result. The
        // test passes as long as nothing throws, and exactly one load must have been queued.
        for (Runnable load : waiting) {
            load.run();
        }
        idle();
        assertEquals(1, waiting.size());
    }

    @Test
    public void tappedIntroStaysHidden() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_data_introdution_rl).getVisibility());

        activity.findViewById(R.id.app_data_introdution_iv).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.app_data_introdution_rl).getVisibility());

        // A second launch in the same test still finds the panel gone, so the dismissal outlives
        // the activity that recorded it.
        assertEquals(View.GONE, launch().findViewById(R.id.app_data_introdution_rl).getVisibility());
    }
}
