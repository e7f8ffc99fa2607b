/*
 * Plain stand-in for Google Play services, used because no registry here serves it. It keeps
 * only the members this app calls, and does its work locally: nothing is sent anywhere.
 */
package com.google.android.gms.common.api;

/**
 * Names one API that a GoogleApiClient is built with.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
