/*
 * Stand-in for the Google Maps SDK, which can't be had here.
 * It draws nothing. Only the members this app uses are present.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker icon: either the default pin in a hue, or a bitmap (then hue is unused). */
public final class BitmapDescriptor {

    /** The bitmap given to fromBitmap, or null for a default pin. */
    public final Bitmap bitmap;
    /** The hue given to defaultMarker (0 when the icon is a bitmap). */
    public final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
