/*
 * Lists apps by network traffic, largest first. onCreateView sets up the views and starts a
 * LoadUsageTask. The task's onPreExecute shows a progress dialog and sets isLoading. Its
 * background step runs loadUsage to rebuild usageEntries, and onPostExecute binds a new
 * AppUsageAdapter over that list and shows or hides the empty-state text. loadUsage measures
 * running processes through TrafficStats first, and falls back to the uids listed under
 * /proc/uid_stat only when that finds nothing. The floating button reruns the same task, and
 * onStop clears isLoading so a background step that checks it afterwards skips loading.
 */
package com.welvirio.internetmeter.fragment;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirio.internetmeter.MainActivity;
import com.welvirio.internetmeter.R;
import com.welvirio.internetmeter.adapter.AppUsageAdapter;
import com.welvirio.internetmeter.data.UsageRecord;
import com.welvirio.internetmeter.util.AppConstants;
import com.welvirio.internetmeter.util.PreferenceHelper;
import com.welvirio.internetmeter.view.component.CustomFloatingActionButton;
import com.welvirio.internetmeter.view.component.ScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppUsageFragment extends Fragment {

    private final File uidStatDir = new File("/proc/uid_stat/");
    /**
     * Listed once, when the fragment is constructed. File.list returns null when the directory is
     * missing or unreadable, which the fallback in loadUsage checks for.
     */
    private final String[] uidNames = uidStatDir.list();
    /**
     * Set to true in onPreExecute and to false in onStop; loadInBackground only calls loadUsage
     * while it is true.
     */
    boolean isLoading;
    private ListView listView;
    private RelativeLayout introLayout;
    private ImageView introImage;
    private TextView infoText;
    private PreferenceHelper settings;
    private AppUsageAdapter adapter;
    /**
     * Written by loadUsage on the background thread and read by showResult on the main thread once
     * the task has finished.
     */
    private List<UsageRecord> usageEntries = new ArrayList<>();
    private ProgressDialog progressDialog;
    private PackageManager packageManager;
    private CustomFloatingActionButton fab;

    private void loadUsage() {

        // A new list on every call, so an adapter bound by an earlier run keeps its own list while
        // this one is filled.
        usageEntries = new ArrayList<>();
        try {

            ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            // If this list is null, or any step below throws, the catch block is reached and the
            // /proc/uid_stat fallback runs instead.
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();


            ArrayList<Integer> uidKeysList = new ArrayList<>();
            ArrayList<String> pkgNamesList = new ArrayList<>();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Keeps only the first process seen for each uid and skips processes whose first
                // package is this app, so the two lists stay index-aligned. For example, two
                // processes sharing uid 10050 give one entry, named after the first one's package.
                if (!uidKeysList.contains(info.uid) && (!info.pkgList[0].equalsIgnoreCase(getActivity().getPackageName()))) {
                    uidKeysList.add(info.uid);
                    pkgNamesList.add("" + info.pkgList[0]);
                }
            }


            for (int i = 0; i < uidKeysList.size(); i++) {
                // Sent plus received bytes for the uid. Uids with zero traffic are dropped by the
                // check below, and so is an unsupported reading, where each call returns -1 and
                // the sum is -2.
                long bytes = TrafficStats.getUidTxBytes(uidKeysList.get(i))
                        + TrafficStats.getUidRxBytes(uidKeysList.get(i));
                if (bytes > 0)
                    usageEntries.add(new UsageRecord(pkgNamesList.get(i), bytes, 2));
            }


            // Sorted in descending order of bytes by UsageComparator.
            Collections.sort(usageEntries, new UsageComparator());

            // Returns early only when this path found traffic; an empty result goes on to the
            // /proc fallback.
            if (usageEntries.size() > 0)
                return;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fall back to the per-uid entries under /proc/uid_stat
        if (uidNames != null) {

            try {
                for (String name : uidNames) {
                    // A non-numeric name throws here. The outer catch then ends the whole loop and
                    // skips the sort below, keeping whatever was added so far.
                    int uid = Integer.parseInt(name);

                    // Skips each uid that is negative or in 2000..9999. Uids below 2000 and from
                    // 10000 up are processed.
                    if ((uid < 0 || uid >= 2000) && uid < 10000) {
                        continue;
                    } else {

                        // A failed lookup for this name is caught by the inner catch, so the uid
                        // is still measured and listed.
                        String nameForUid = packageManager.getNameForUid(uid);

                        try {
                            ApplicationInfo info = packageManager.getApplicationInfo(nameForUid, 0);
                            if (info != null) {
                                // The label is cast to String, so a label of another CharSequence
                                // type throws and is also caught by the inner catch.
                                String appName = (String) packageManager.getApplicationLabel(info);
                                // An entry labelled exactly "0" is skipped.
                                if (appName.equals("0"))
                                    continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        long bytes = TrafficStats.getUidTxBytes(uid)
                                + TrafficStats.getUidRxBytes(uid);


                        if (bytes > 0) {

                            // Linear scan that keeps each uid from being added twice.
                            boolean uidExists = false;
                            for (UsageRecord entry : usageEntries)
                                if (entry.getUid() == uid)
                                    uidExists = true;
                            if (!uidExists)
                                usageEntries
                                        .add(new UsageRecord(uid, bytes,
                                                1));

                        }
                    }
                }


                Collections.sort(usageEntries, new UsageComparator());

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment must be hosted by MainActivity, because both the cast and the preference
        // helper depend on it.
        settings = ((MainActivity) getActivity()).getPrefs();

        View v = inflater.inflate(R.layout.fragment_app_usage, container, false);
        listView = (ListView) v.findViewById(R.id.listv_appsusage);
        infoText = (TextView) v.findViewById(R.id.information_appsusage);

        // Set up App Intro layout
        introImage = (ImageView) v.findViewById(R.id.app_data_introdution_iv);
        introLayout = (RelativeLayout) v.findViewById(R.id.app_data_introdution_rl);
        // Tapping the intro image hides it and stores false, so the check in onCreateView keeps it
        // hidden on later visits.
        introImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                introLayout.setVisibility(View.GONE);
                settings.setBoolean(AppConstants.appIntroductionFlag, false);
            }
        });

        fab = (CustomFloatingActionButton) v.findViewById(R.id.fab);
        // Both listeners are empty, so only the button's own reaction to list scrolling applies.
        fab.attachToListView(listView, new ScrollListener() {

            @Override
            public void onHide() {
            }

            @Override
            public void onShow() {

            }
        }, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }

        });

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                new LoadUsageTask().execute();
                // The toast appears as soon as the task is queued, before the reload has finished.
                Toast.makeText(getActivity(), "Refresh Success!", Toast.LENGTH_SHORT).show();

            }
        });

        // The default of true shows the intro until the user has dismissed it once.
        if (!settings.getBoolean(AppConstants.appIntroductionFlag, true)) {
            introLayout.setVisibility(View.GONE);
        }

        // Must be assigned before the task runs, because the fallback in loadUsage uses it.
        packageManager = getActivity().getPackageManager();
        new LoadUsageTask().execute();
        return v;
    }

    @Override
    public void onStop() {
        isLoading = false;
        super.onStop();
    }

    public class UsageComparator implements Comparator<UsageRecord> {

        @Override
        public int compare(UsageRecord a1, UsageRecord a2) {
            return compareUsage(a1, a2);
        }

        /**
         * Sorts larger byte counts first. For 500 and 200 it returns -1, so 500 comes before 200;
         * equal counts return 0.
         */
        public int compareUsage(UsageRecord a1, UsageRecord a2) {

            if (a1.getBytes() > a2.getBytes())
                return -1;
            return a1.getBytes() < a2.getBytes() ? 1 : 0;
        }
    }

    public class LoadUsageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            return loadInBackground(params);

        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        protected Void loadInBackground(Void... params) {

            // isLoading is only false here if onStop ran between this task's onPreExecute and this
            // check.
            if (isLoading)
                loadUsage();

            return null;
        }

        protected void showResult(Void data) {

            // A task that ends after the activity is gone has nothing left to show.
            if (getActivity() == null)
                return;
            progressDialog.dismiss();
            // A fresh adapter over the list just built replaces whatever the list view was
            // showing.
            adapter = new AppUsageAdapter(getActivity(), usageEntries);
            listView.setAdapter(adapter);

            if (usageEntries.size() > 0) {
                infoText.setVisibility(View.GONE);
            } else {
                infoText.setVisibility(View.VISIBLE);
            }

            super.onPostExecute(data);

        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background step. Because the dialog is
            // cancelable, the user can dismiss it, but the task keeps running.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.wait));
            progressDialog.setCancelable(true);
            progressDialog.show();
            isLoading = true;
            super.onPreExecute();
        }

    }

}
