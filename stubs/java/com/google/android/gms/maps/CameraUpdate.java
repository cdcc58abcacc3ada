/*
 * Stand-in for the Google Maps SDK, which can't be had here.
 * It draws nothing. Only the members this app uses are present.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A requested camera change: a new target, a new zoom, or both (null = leave as is). */
public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The position the camera ends up at when this update is applied to {@code from}. */
    CameraPosition applyTo(CameraPosition from) {
        LatLng newTarget = target != null ? target : from.target;
        float newZoom = zoom != null ? zoom.floatValue() : from.zoom;
        return new CameraPosition(newTarget, newZoom);
    }
}
