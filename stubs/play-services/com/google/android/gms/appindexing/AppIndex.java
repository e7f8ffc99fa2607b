/*
 * Plain stand-in for Google Play services. No registry here serves analytics' implementation, app
 * indexing, gcm or iid, and the served common library needs a Play services app for its
 * availability check and GoogleApiClient, which this host lacks. It keeps only the members this
 * app calls, and does its work locally: nothing is sent anywhere.
 */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * App indexing: the app reports when the user starts and stops viewing a piece of content. The
 * stand-in only logs the reports.
 */
public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        private static final String TAG = "AppIndex";

        @Override
        public void start(GoogleApiClient client, Action action) {
            Log.d(TAG, "start " + action + (client.isConnected() ? "" : " (client not connected)"));
        }

        @Override
        public void end(GoogleApiClient client, Action action) {
            Log.d(TAG, "end " + action + (client.isConnected() ? "" : " (client not connected)"));
        }
    };

    private AppIndex() {
    }
}
