/*
 * Tests the floating speed widget. On create, the service reads its position, orientation and
 * total-row settings, takes the speeds from UpdateService's static fields, and adds its view
 * through the window manager. Dragging the widget moves it and stores the drop point, a long press
 * opens the main activity, and after destroy the texts stop changing.
 */
package com.welvirio.internetmeter;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.welvirio.internetmeter.service.OverlayService;
import com.welvirio.internetmeter.service.UpdateService;
import com.welvirio.internetmeter.util.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OverlayServiceTest extends AppTest {

    /**
     * Sends a single-pointer event at (x, y) whose down time and event time are both now, with
     * meta state 0.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void showsTheSpeedsWhereLastDroppedAndFollowsADrag() {
        prefs().setString(AppConstants.widgetEnableFlagSetting, "true");
        prefs().setString(AppConstants.totalDataUsageSetting, "true");
        prefs().setString(AppConstants.widgetIconHorizontal, "true");
        // The stored drop point, where the widget is expected to reappear.
        prefs().setInt(AppConstants.widgetLastPositionX, 30);
        prefs().setInt(AppConstants.widgetLastPositionY, 40);
        // The overlay reads these static fields directly, so they must be set before create.
        UpdateService.downloadSpeed = 12;
        UpdateService.uploadSpeed = 3;
        UpdateService.totalDataMb = "1.5";

        ServiceController<OverlayService> controller = Robolectric.buildService(OverlayService.class).create();
        OverlayService service = controller.get();
        // Lets the service's first posted update write the texts.
        idle();

        View overlay = OverlayService.overlayView;
        // The overlay view must be one of the views added to the window manager.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(OverlayService.windowManager)).getViews().contains(overlay));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(40, params.y);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) overlay.findViewById(R.id.value_wrapper_ll)).getOrientation());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.widget_total_wrapper).getVisibility());
        assertEquals("12 KB/s", text(overlay, R.id.widget_download_value_tv));
        assertEquals("3 KB/s", text(overlay, R.id.widget_upload_value_tv));
        assertEquals("1.5 MB", text(overlay, R.id.widget_total_value_tv));

        View download = overlay.findViewById(R.id.widget_download_value_tv);
        touch(download, MotionEvent.ACTION_DOWN, 100, 100);
        // The move is 25 right and 10 up from the down point.
        touch(download, MotionEvent.ACTION_MOVE, 125, 90);
        touch(download, MotionEvent.ACTION_UP, 125, 90);
        // 30 + 25 = 55: the widget moves by the drag's offset from where it was placed.
        assertEquals(55, ((WindowManager.LayoutParams) overlay.getLayoutParams()).x);
        assertEquals(55, prefs().getInt(AppConstants.widgetLastPositionX, -1));
        // 40 - 10 = 30 is the stored y, so the drop point is saved on release.
        assertEquals(30, prefs().getInt(AppConstants.widgetLastPositionY, -1));

        download.performLongClick();
        // The long press starts MainActivity from the service's own context.
        Intent opened = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        controller.destroy();
        UpdateService.downloadSpeed = 99;
        // After destroy the speed changes and two seconds pass, yet the text stays 12, so updates
        // stop with the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("12 KB/s", text(overlay, R.id.widget_download_value_tv));
    }

    @Test
    public void totalRowHiddenAndVerticalByDefault() {
        // With no settings written, the defaults give a vertical widget whose total row and total
        // icon are both gone.
        Robolectric.buildService(OverlayService.class).create();

        View overlay = OverlayService.overlayView;
        assertEquals(View.GONE, overlay.findViewById(R.id.widget_total_wrapper).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.widget_total_icon_iv).getVisibility());
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) overlay.findViewById(R.id.value_wrapper_ll)).getOrientation());
    }
}
