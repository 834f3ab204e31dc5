package com.welvirio.internetmeter;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.welvirio.internetmeter.util.PreferenceHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a fresh application: the preference singleton is rebuilt from it, services that
 * are started are reported running, and background tasks run in order on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningServicesShadow.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void freshApplication() {
        app = RuntimeEnvironment.getApplication();
        // The helper keeps its instance in a static field; left set, a test would read the
        // previous application's preferences.
        ReflectionHelpers.setStaticField(PreferenceHelper.class, "preferHelper", null);
        // Background work runs on the calling thread at execute; its result still reaches the UI
        // only once the main looper is drained.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected PreferenceHelper prefs() {
        return PreferenceHelper.getInstance(app);
    }

    protected static String today() {
        // Same pattern as the dates the tests store, e.g. "Mon, 01 Jan"; Locale.US keeps the names
        // English on any host.
        return new SimpleDateFormat("EEE, dd MMM", Locale.US).format(new Date());
    }

    protected static void idle() {
        // The main looper is paused, so posted work runs only when drained here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains what setup posted, so loads and broadcasts have landed before the caller looks.
        idle();
        return activity;
    }

    /** Shows the tab at position, as a swipe would, and gives its fragment. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T tab(MainActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // No smooth scroll: the page changes at once, and idle lets its fragment build its view.
        pager.setCurrentItem(position, false);
        idle();
        // The cast is unchecked; the caller's type must match the fragment at position.
        return (T) ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(position);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** How many times the app asked for the service class. */
    protected int starts(Class<?> service) {
        int count = 0;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Counts every start, including repeats while already running.
            if (intent.getComponent().getClassName().equals(service.getName())) {
                count++;
            }
        }
        return count;
    }
}
