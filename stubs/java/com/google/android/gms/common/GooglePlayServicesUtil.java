/*
 * Stand-in for the Google Play services / Google Maps SDK, which can't be had here.
 * It draws nothing. Only the members this app uses are present.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** The stand-in is always "available", so the map screens open normally. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
