/*
 * Plain stand-in for Google Play services. No registry here serves analytics' implementation, app
 * indexing, gcm or iid, and the served common library needs a Play services app for its
 * availability check and GoogleApiClient, which this host lacks. It keeps only the members this
 * app calls, and does its work locally: nothing is sent anywhere.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * A user action on a piece of the app's content: its type, a title, the web address of the
 * content and the app's own address for it.
 */
public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private final String type;
    private final String title;
    private final Uri webUrl;
    private final Uri appUri;

    private Action(String type, String title, Uri webUrl, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(type, title, webUrl, appUri);
    }

    @Override
    public String toString() {
        return type + " \"" + title + "\" " + webUrl + " " + appUri;
    }
}
