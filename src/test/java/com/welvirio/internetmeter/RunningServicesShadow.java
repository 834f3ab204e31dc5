/*
 * Answers ActivityManager.getRunningServices from what the current test application has started
 * and stopped. Each call first folds in the starts it has not yet seen, counting along the
 * application's list of started services. It then drains the queue of stopped services and returns
 * one RunningServiceInfo per running component, in first-start order. The state is static, so it
 * is reset whenever the current application differs from the one last seen.
 */
package com.welvirio.internetmeter;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part: reports as running each service started with startService and not stopped
 * since.
 */
@Implements(ActivityManager.class)
public class RunningServicesShadow extends ShadowActivityManager {
    /**
     * A LinkedHashSet keeps first-start order and collapses repeated starts of one component into
     * a single entry.
     */
    private static final Set<ComponentName> running = new LinkedHashSet<>();
    /**
     * How many entries of the start list are already folded in. The list only grows, so each start
     * is added once.
     */
    private static int startsSeen;
    /** Each test has an application of its own, and a new one starts with nothing running. */
    private static Application application;

    @Implementation
    @Override
    protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        // Compares by identity: a new test's application is a different object.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            startsSeen = 0;
        }
        ShadowApplication shadow = shadowOf(application);
        List<Intent> started = shadow.getAllStartedServices();
        for (; startsSeen < started.size(); startsSeen++) {
            running.add(started.get(startsSeen).getComponent());
        }
        // getNextStoppedService consumes the queue, so each stop is applied exactly once across
        // calls.
        for (Intent stopped; (stopped = shadow.getNextStoppedService()) != null; ) {
            running.remove(stopped.getComponent());
        }
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (ComponentName component : running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            // Only the component is filled in; the other fields keep their defaults.
            info.service = component;
            services.add(info);
        }
        return services;
    }
}
