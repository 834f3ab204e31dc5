/*
 * Tests MainActivity's start-up and exit. It checks the four tab titles, which services a first or
 * a later start asks for, and which preferences each start writes. It also checks the two-press
 * back exit, the banner hiding when it gets no ad, and the About tab's text.
 */
package com.welvirio.internetmeter;

import android.view.View;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.welvirio.internetmeter.service.OverlayService;
import com.welvirio.internetmeter.service.UpdateService;
import com.welvirio.internetmeter.util.AppConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void firstStartShowsFourTabsAndStartsTheMeter() {
        MainActivity activity = launch();

        SmartTabLayout tabs = (SmartTabLayout) activity.findViewById(R.id.viewpagertab);
        String[] titles = {"Data Usage", "App Data", "Settings", "About"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i)).getText().toString());
        }
        // A first start asks for the meter service but not the overlay, and stores both the meter
        // flag and the notification flag as "true".
        assertTrue(starts(UpdateService.class) > 0);
        assertEquals(0, starts(OverlayService.class));
        assertEquals("true", prefs().getString(AppConstants.startFlagSetting, null));
        assertEquals("true", prefs().getString(AppConstants.showNotificationBarSetting, null));
    }

    @Test
    public void laterStartWithTheWidgetOnStartsTheOverlay() {
        // Writing the start flag beforehand makes this launch a later start, not a first one.
        prefs().setString(AppConstants.startFlagSetting, "true");
        prefs().setString(AppConstants.widgetEnableFlagSetting, "true");

        launch();

        assertEquals(1, starts(OverlayService.class));
        // On a later start the notification setting is not written, so it is still absent.
        assertEquals(null, prefs().getString(AppConstants.showNotificationBarSetting, null));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = launch();

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.pressagaintoexist), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 2100 ms is past the two-second window, so the next press counts as a first press again
        // and only the one after it finishes the activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerHidesWhenNoAdIsFilled() {
        MainActivity activity = launch();

        // Relies on the banner receiving no ad in the test environment.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void aboutTabShows() {
        MainActivity activity = launch();

        View about = tab(activity, 3).getView();

        assertTrue(about.isShown());
        // Depends on the About layout's second child being the text view that holds about_text.
        assertEquals(activity.getString(R.string.about_text), ((TextView) ((android.view.ViewGroup) about).getChildAt(1)).getText().toString());
    }
}
