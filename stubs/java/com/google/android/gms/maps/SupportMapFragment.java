/*
 * Stand-in for the Google Maps SDK, which can't be had here.
 * It draws nothing: its view is an empty View. It holds one GoogleMap that keeps what
 * the app puts on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Can be embedded from a layout with
 * {@code <fragment android:name="com.google.android.gms.maps.SupportMapFragment" android:id="@+id/map" .../>},
 * which needs the public no-argument constructor below.
 */
public class SupportMapFragment extends Fragment {

    /** Created with the fragment, so getMap() is never null, even before onCreateView. */
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }
}
