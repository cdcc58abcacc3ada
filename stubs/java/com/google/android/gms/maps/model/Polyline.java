/*
 * Stand-in for the Google Maps SDK, which can't be had here.
 * It draws nothing. A Polyline just keeps its points, width and colour.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final int color;

    /** Made by GoogleMap.addPolyline from the options given. */
    public Polyline(PolylineOptions options) {
        this.points = Collections.unmodifiableList(new ArrayList<LatLng>(options.points));
        this.width = options.width;
        this.color = options.color;
    }

    // ---- Read access (for tests; the app ignores the Polyline it gets back). ----

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
