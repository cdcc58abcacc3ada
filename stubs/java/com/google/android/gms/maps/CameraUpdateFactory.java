/*
 * Stand-in for the Google Maps SDK, which can't be had here.
 * It draws nothing. Only the members this app uses are present.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centre on {@code latLng} at the given zoom (kept as given, not clamped). */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, Float.valueOf(zoom));
    }

    /** Change only the zoom; the target stays where it is. */
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, Float.valueOf(zoom));
    }
}
