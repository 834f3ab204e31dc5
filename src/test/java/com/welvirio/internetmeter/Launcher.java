/*
 * Robolectric only records services the app starts, so the launcher builds each one itself, in the
 * order they were asked for. It then drives the main looper one simulated second at a time while
 * raising the device-wide byte totals, which gives the meter changing traffic to report. The
 * screen text is printed in depth-first view order, skipping hidden subtrees. The screenshot
 * relies on native graphics mode so that drawing yields real pixels.
 */
package com.welvirio.internetmeter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host: `mvn -q test -Dtest=Launcher`. It does the device's
 * part only: it launches MainActivity, starts each service the app asked for, lets traffic flow for
 * a few of UpdateService's ticks, then prints the texts on the screen and in the notification
 * and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningServicesShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // Totals are set before launch so the first reading has a baseline to measure later ticks
        // against.
        ShadowTrafficStats.setTotalRxBytes(1000000);
        ShadowTrafficStats.setTotalTxBytes(100000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<Intent> asked = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        for (int i = 0; i < asked.size(); i++) {
            // asSubclass throws ClassCastException if a started component is not a Service.
            Class<? extends Service> service = Class.forName(asked.get(i).getComponent().getClassName()).asSubclass(Service.class);
            // Start ids begin at 1 and rise with each request; the flags are 0.
            Robolectric.buildService(service, asked.get(i)).create().startCommand(0, i + 1);
        }
        for (int tick = 1; tick <= 5; tick++) {
            // Each tick adds 150000 received and 20000 sent bytes, so one second of traffic is
            // 150000 and 20000 bytes. After tick 5 the totals are 1750000 and 200000.
            ShadowTrafficStats.setTotalRxBytes(1000000 + tick * 150000);
            ShadowTrafficStats.setTotalTxBytes(100000 + tick * 20000);
            // Advances the looper clock by one second and runs every task due by then, so work
            // posted with a one-second delay runs once per tick.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The decor view holds the whole window, action bar and tabs included.
        View screen = controller.get().getWindow().getDecorView();
        printTexts(screen);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Either part prints as null if the notification sets no title or text.
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Takes the size from the laid-out decor view; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, which under Maven is the module
        // root where target already exists.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so blank labels add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
