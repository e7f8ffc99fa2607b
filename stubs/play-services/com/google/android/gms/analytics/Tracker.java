/*
 * Plain stand-in for Google Play services. No registry here serves analytics' implementation, app
 * indexing, gcm or iid, and the served common library needs a Play services app for its
 * availability check and GoogleApiClient, which this host lacks. It keeps only the members this
 * app calls, and does its work locally: nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the current screen name and writes each hit it is given to the log, stamped with that
 * screen.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    private final String name;
    private String screenName;

    Tracker(String name) {
        this.name = name;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>();
        if (params != null) {
            hit.putAll(params);
        }
        if (screenName != null) {
            // The library's tracker keeps the screen name under "&cd"; this stub uses
            // "screenName".
            hit.put(HitBuilders.SCREEN_NAME, screenName);
        }
        Log.d(TAG, name + " " + hit);
    }
}
