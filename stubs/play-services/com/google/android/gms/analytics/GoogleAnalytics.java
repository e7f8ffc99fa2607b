/*
 * Plain stand-in for Google Play services. No registry here serves analytics' implementation, app
 * indexing, gcm or iid, and the served common library needs a Play services app for its
 * availability check and GoogleApiClient, which this host lacks. It keeps only the members this
 * app calls, and does its work locally: nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The per-application analytics entry point. Trackers it hands out only log their hits.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            Context applicationContext = context.getApplicationContext();
            instance = new GoogleAnalytics(applicationContext != null ? applicationContext : context);
        }
        return instance;
    }

    /**
     * configResId names the tracker's configuration resource; the stand-in keeps it only as the
     * tracker's label in the log.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(context.getPackageName() + "#" + Integer.toHexString(configResId));
    }
}
