package com.elrorel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import ordersserver.OrdersServer;

/** Shared steps of the app's tests: the stand-in server, waiting for replies, a stored sign-in. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the stand-in orders server (once per class loader) and points ApiUrls at it. */
    public static OrdersServer server() {
        return OrdersServer.start();
    }

    /** Runs the main looper until the condition holds: Volley and Picasso answer on other threads. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper run pending work for a while, for replies that change nothing visible. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The "IAH" preferences the app keeps its account and site data in. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("IAH", Context.MODE_PRIVATE);
    }

    /** Marks the How it works tour as seen, so a start shows the bare dashboard. */
    public static void skipTour() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("firstTime", true).commit();
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }
}
