/*
 * Plain stand-in for Google Play services. No registry here serves analytics' implementation, app
 * indexing, gcm or iid, and the served common library needs a Play services app for its
 * availability check and GoogleApiClient, which this host lacks. It keeps only the members this
 * app calls, and does its work locally: nothing is sent anywhere.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

/**
 * The availability check. The stand-in is always present, so the check always answers SUCCESS
 * and the error paths below are never taken in practice.
 */
public class GooglePlayServicesUtil {

    private static final String TAG = "GooglePlayServicesUtil";

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No error the stand-in can report is one the user could fix.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static void showErrorNotification(int errorCode, Context context) {
        // Only logs a warning, where the library shows the user a system notification.
        Log.w(TAG, "Services unavailable, error " + errorCode);
    }
}
