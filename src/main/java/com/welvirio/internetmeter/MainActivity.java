/*
 * Sets up the main screen: it loads the shared preferences, attaches a banner ad listener, starts
 * background services according to stored flags, and builds a four-tab pager. On the first launch
 * (start flag "false") it starts UpdateService, stores the start flag as "true" and turns on the
 * notification bar setting. OverlayService is started on every launch where the widget flag is
 * "true". Fragments reach the same preference helper through getPrefs. Leaving the screen by the
 * back key takes two presses within two seconds.
 */
package com.welvirio.internetmeter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.welvirio.internetmeter.fragment.AboutFragment;
import com.welvirio.internetmeter.fragment.AppUsageFragment;
import com.welvirio.internetmeter.fragment.DataUsageFragment;
import com.welvirio.internetmeter.fragment.SettingsFragment;
import com.welvirio.internetmeter.service.OverlayService;
import com.welvirio.internetmeter.service.UpdateService;
import com.welvirio.internetmeter.util.AdManager;
import com.welvirio.internetmeter.util.AppConstants;
import com.welvirio.internetmeter.util.BannerAdListener;
import com.welvirio.internetmeter.util.PreferenceHelper;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class MainActivity extends AppCompatActivity {
    private CoordinatorLayout coordinatorLayout;
    private PreferenceHelper prefs;
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;
    private String serviceStartFlag;
    /**
     * Set by the first back press and cleared by the delayed runnable; while it is true, the next
     * press falls through to the default back handling.
     */
    private boolean backPressedOnce = false;

    @Override
    public void onBackPressed() {
        // The first press only shows a toast and arms the flag; the activity stays open.
        if(this.backPressedOnce) {
            super.onBackPressed();
        } else {
            this.backPressedOnce = true;
            Toast.makeText(this, this.getApplication().getString(R.string.pressagaintoexist), Toast.LENGTH_LONG).show();
            // A second back press within two seconds exits
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The handler is created in onBackPressed, on the main thread, so this reset
                    // also runs there and needs no synchronisation with the check above.
                    MainActivity.this.backPressedOnce = false;
                }
            }, 2000L);
        }
    }

    /**
     * Returns null if called before onCreate has assigned the helper.
     */
    public PreferenceHelper getPrefs() {
        return this.prefs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        // Must be assigned before the service block below, which reads and writes these
        // preferences.
        this.prefs = PreferenceHelper.getInstance(this);
        AdManager.init(this);
        AdView adView = (AdView)this.findViewById(R.id.adView);
        // The null check lets layouts without an adView still build the rest of the screen.
        if(adView != null) {
            adView.setAdListener(new BannerAdListener(this, adView));
        }

        this.coordinatorLayout = (CoordinatorLayout)this.findViewById(R.id.layout);

        try {
            // Flags are stored as the strings "true" and "false". A missing value counts as
            // "false", so a fresh install takes the first-run branch.
            this.serviceStartFlag = this.prefs.getString(AppConstants.startFlagSetting, "false");
            if(this.serviceStartFlag.equals("false")) {
                // Keep requesting the service until it reports as running
                while(!AppConstants.isServiceRunning(this, UpdateService.class)) {
                    this.startService(new Intent(this, UpdateService.class));
                    this.prefs.setString(AppConstants.startFlagSetting, "true");
                }

                // This is written only on the first-run branch, so a later change to the
                // notification setting is not overwritten on each launch.
                this.prefs.setString(AppConstants.showNotificationBarSetting, "true");
            }

            if(this.prefs.getString(AppConstants.widgetEnableFlagSetting, "false").equals("true")) {
                while(!AppConstants.isServiceRunning(this, OverlayService.class)) {
                    this.startService(new Intent(this, OverlayService.class));
                }
            }
        } catch (Exception e) {
            // A failure while starting services is only printed, and the pager below is still
            // built.
            e.printStackTrace();
        }

        this.viewPager = (ViewPager)this.findViewById(R.id.viewpager);
        // Tab order fixes the pager positions: 0 data usage, 1 app data, 2 settings, 3 about.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(this.getSupportFragmentManager(), FragmentPagerItems.with(this).add(R.string.DataUsage, DataUsageFragment.class).add(R.string.Appdata, AppUsageFragment.class).add(R.string.Settings, SettingsFragment.class).add(R.string.About, AboutFragment.class).create());
        this.viewPager.setAdapter(adapter);
        this.tabLayout = (SmartTabLayout)this.findViewById(R.id.viewpagertab);
        // Called after the pager has its adapter, because the tab strip builds its tabs from the
        // pager's adapter.
        this.tabLayout.setViewPager(this.viewPager);
    }
}
