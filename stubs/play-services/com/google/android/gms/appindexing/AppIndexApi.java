/*
 * Plain stand-in for Google Play services, used because no registry here serves it. It keeps
 * only the members this app calls, and does its work locally: nothing is sent anywhere.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Start and end of a user action, reported through a client built with AppIndex.API.
 */
public interface AppIndexApi {

    void start(GoogleApiClient client, Action action);

    void end(GoogleApiClient client, Action action);
}
