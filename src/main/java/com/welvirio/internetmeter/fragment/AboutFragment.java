package com.welvirio.internetmeter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvirio.internetmeter.R;

/**
 * The fourth tab: the app's name and a line about it.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view to container itself;
        // adding it here as well would throw.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
