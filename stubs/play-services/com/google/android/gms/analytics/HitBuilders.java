/*
 * Plain stand-in for Google Play services. No registry here serves analytics' implementation, app
 * indexing, gcm or iid, and the served common library needs a Play services app for its
 * availability check and GoogleApiClient, which this host lacks. It keeps only the members this
 * app calls, and does its work locally: nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the parameter maps that Tracker.send takes.
 */
public class HitBuilders {

    static final String HIT_TYPE = "hitType";
    static final String SCREEN_NAME = "screenName";

    /**
     * A hit recording that a screen was shown. The screen's name is added by the tracker.
     */
    public static class ScreenViewBuilder {

        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            // The library keys the hit type as "&t"; this stub uses "hitType".
            hit.put(HIT_TYPE, "screenview");
            return hit;
        }
    }
}
