/*
 * Shows the stored monthly usage records in a list and keeps them in step with the background
 * updater. onCreateView makes sure UpdateService is running, creates the UsageStore, and fills the
 * list through refreshList. refreshList reads every record, binds a fresh adapter and restores the
 * scroll position. While the fragment is resumed, a local broadcast with the action
 * com.intent.PassedData triggers the same refresh, and the floating button does it on demand. The
 * records, adapter, store and list view are static fields, so every instance shares them.
 */
package com.welvirio.internetmeter.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.welvirio.internetmeter.MainActivity;
import com.welvirio.internetmeter.R;
import com.welvirio.internetmeter.adapter.DataUsageAdapter;
import com.welvirio.internetmeter.data.MonthlyUsage;
import com.welvirio.internetmeter.data.UsageStore;
import com.welvirio.internetmeter.util.AppConstants;
import com.welvirio.internetmeter.util.NetworkUtils;
import com.welvirio.internetmeter.util.PreferenceHelper;
import com.welvirio.internetmeter.service.UpdateService;
import com.welvirio.internetmeter.view.component.CustomFloatingActionButton;
import com.welvirio.internetmeter.view.component.ScrollListener;

import java.util.List;

public class DataUsageFragment extends Fragment {
    public static List<MonthlyUsage> monthlyRecords;
    public static DataUsageAdapter adapter;
    public static UsageStore usageDb;
    public static ListView listView;
    public CustomFloatingActionButton fab;
    private PreferenceHelper settings;
    /**
     * Registered only between onResume and onPause, so refreshes from broadcasts happen only while
     * the fragment is in the foreground.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            refreshList();

        }
    };

    /**
     * Needs usageDb and listView to be assigned first, so the first call in onCreateView comes
     * after both.
     */
    private void refreshList() {
        monthlyRecords = usageDb.getAllUsage();
        // Read before setAdapter, which moves the list back to the top
        int index = listView.getFirstVisiblePosition();
        adapter = new DataUsageAdapter(getActivity(), monthlyRecords);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
        listView.setSelection(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        settings = ((MainActivity) getActivity()).getPrefs();
        View v = inflater.inflate(R.layout.fragment_data_usage_monthly, container, false);

        // Calls startService again on each pass until isServiceRunning reports UpdateService. The
        // main thread waits in this loop until then.
        while (!AppConstants.isServiceRunning(getActivity(), UpdateService.class)) {
            getActivity().startService(new Intent(getActivity(), UpdateService.class));
        }

        listView = (ListView) v.findViewById(R.id.list_v);
        fab = (CustomFloatingActionButton) v.findViewById(R.id.fab);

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

                // Runs the same reload that the broadcast receiver runs.
                refreshList();
                Toast.makeText(getActivity(), "Refresh Success!", Toast.LENGTH_SHORT).show();

            }
        });

        // Must be created before refreshList, which reads every record from it.
        usageDb = new UsageStore(getActivity());
        refreshList();


        // The flag is stored as the string "true" or "false" by the start switch in
        // SettingsFragment; until it reads "true", this reminder toast is shown.
        if (settings.getString(AppConstants.startFlagSetting, "false").equals("false"))
            Toast.makeText(getActivity(), getActivity().getString(R.string.EnableInternet), Toast.LENGTH_SHORT).show();

        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.Nointernet), Toast.LENGTH_SHORT).show();
        }
        return v;
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so each resume registers the receiver once and
        // each pause removes it.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                refreshReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // The action string must match the one sent by SettingsFragment.sendRefreshBroadcast.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    refreshReceiver, new IntentFilter("com.intent.PassedData"));
            super.onResume();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
