/*
 * Tests the boot receiver. With the meter and widget flags on, an unrelated broadcast starts
 * nothing. A boot-completed broadcast starts UpdateService and OverlayService once each.
 */
package com.welvirio.internetmeter;

import android.content.Intent;

import com.welvirio.internetmeter.service.OverlayService;
import com.welvirio.internetmeter.service.UpdateService;
import com.welvirio.internetmeter.util.AppConstants;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ServceInitialiserTest extends AppTest {

    @Test
    public void bootStartsTheServicesThatAreOnAndOtherActionsNothing() {
        prefs().setString(AppConstants.startFlagSetting, "true");
        prefs().setString(AppConstants.widgetEnableFlagSetting, "true");

        // Calls onReceive directly with an action other than boot.
        new ServceInitialiser().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        assertEquals(0, starts(UpdateService.class));
        assertEquals(0, starts(OverlayService.class));

        // setPackage makes the broadcast explicit to this app so its registered receiver gets it.
        // idle delivers it on the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        assertEquals(1, starts(UpdateService.class));
        assertEquals(1, starts(OverlayService.class));
    }
}
