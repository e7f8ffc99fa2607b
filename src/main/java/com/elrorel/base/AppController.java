/*
 * Application subclass that keeps one process-wide instance, one Volley request queue and one
 * analytics tracker. Screens reach it through getInstance() or by casting getApplication(), then
 * queue network requests or send screen views. The queue and the tracker are each created lazily,
 * on first use.
 */
package com.elrorel.base;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.elrorel.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AppController extends Application {

    public static final String TAG = AppController.class
            .getSimpleName();

    private RequestQueue requestQueue;

    private static AppController mInstance;

    private Tracker mTracker;
    /**
     * Synchronized, so callers racing here on first use still share one tracker built from the
     * global_tracker XML config.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until the framework has run this onCreate.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on the application context, so the queue is not tied to any single activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }
}
