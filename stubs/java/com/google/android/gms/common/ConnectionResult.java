/*
 * Stand-in for the Google Play services / Google Maps SDK, which can't be had here.
 * It draws nothing. Only the members this app uses are present.
 */
package com.google.android.gms.common;

/** Holds the one result code the app compares against. */
public final class ConnectionResult {

    /** Play services are present and usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
