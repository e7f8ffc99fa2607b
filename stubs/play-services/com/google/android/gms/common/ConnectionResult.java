/*
 * Plain stand-in for Google Play services, used because no registry here serves it. It keeps
 * only the members this app calls, and does its work locally: nothing is sent anywhere.
 */
package com.google.android.gms.common;

/**
 * Result codes of the services availability check.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
