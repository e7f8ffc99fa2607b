/*
 * Plain stand-in for Google Play services, used because no registry here serves it. It keeps
 * only the members this app calls, and does its work locally: nothing is sent anywhere.
 */
package com.google.android.gms.gcm;

/**
 * Push messaging. Only the token scope that InstanceID.getToken takes is kept.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
