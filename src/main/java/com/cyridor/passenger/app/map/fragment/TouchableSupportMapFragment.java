/*
 * Returns the touch-reporting wrapper from onCreateView so it joins the fragment's view hierarchy,
 * while getView gives callers the map view inside the wrapper.
 */
package com.cyridor.passenger.app.map.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * SupportMapFragment whose map view is wrapped in a layout that reports touch events
 */
public class TouchableSupportMapFragment extends SupportMapFragment {
    /**
     * touchView and originalContentView stay null until onCreateView runs.
     */
    public TouchableFrameLayout touchView;
    public View originalContentView;

    public TouchableFrameLayout getTouchView() {
        return touchView;
    }

    @Override
    public View getView() {
        // This returns the inner map view, not the wrapper that was actually returned from
        // onCreateView.
        return originalContentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        originalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        touchView = new TouchableFrameLayout(getActivity());
        touchView.addView(originalContentView);
        return touchView;
    }
}
