/*
 * Runs once per start request on the IntentService worker thread: onHandleIntent calls
 * registerGCM, which asks InstanceID for a token and turns the outcome into exactly one local
 * broadcast. Receivers tell success from failure only by the intent action, and the token travels
 * as an extra on the success intent alone.
 */
package com.elrorel.support;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Fetches the device's push token on a worker thread and reports it with a local broadcast:
 * "RegistrationSuccess" with the token in the "token" extra, or "RegistrationError" if no token
 * could be had. Perspective listens for both while it is in the foreground.
 */
public class GCMRegistrationIntentService extends IntentService {

    private static final String REGISTRATION_SUCCESS = "RegistrationSuccess";
    private static final String REGISTRATION_ERROR = "RegistrationError";

    private static final String TAG = "GCMRegistration";

    /**
     * The entity the token is issued for.
     */
    private static final String SENDER_ID = "elrorel";

    public GCMRegistrationIntentService() {
        // The name given to super names the worker thread, so it matches the log tag.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        registerGCM();
    }

    private void registerGCM() {
        Intent registrationComplete;
        try {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            // getToken blocks on a network round trip, which is why this runs on the worker thread
            // and not the main one.
            String token = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            // A null or empty token goes down the same path as a failed request, so a success
            // broadcast always carries a non-empty token.
            if (token == null || token.length() == 0) {
                throw new IllegalStateException("Empty token");
            }
            Log.d(TAG, "token: " + token);
            registrationComplete = new Intent(REGISTRATION_SUCCESS);
            registrationComplete.putExtra("token", token);
        } catch (Exception e) {
            Log.e(TAG, "Registration error", e);
            registrationComplete = new Intent(REGISTRATION_ERROR);
        }
        // Sent after the try and catch so that every call ends in exactly one broadcast, whichever
        // way it went.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
