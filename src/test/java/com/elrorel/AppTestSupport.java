/*
 * Static helpers shared by the Robolectric tests: they start the orders server, reset broadcast
 * state left by earlier tests, pump the main looper while replies from background threads arrive,
 * and seed the app's preferences and server data directly. A test usually calls server() first,
 * then signedIn or skipTour to fix what the next Perspective sees at start, and waits with
 * waitUntil or settle after each tap. post and order reach the server over real HTTP from the test
 * itself, so they arrange data without going through any screen.
 */
package com.elrorel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import ordersserver.OrdersServer;

/** Shared steps of the app's tests: the stand-in server, waiting for replies, a stored sign-in. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the stand-in orders server (once per class loader) and points ApiUrls at it. */
    public static OrdersServer server() {
        // Cleared before the server starts, so each test that begins here gets a broadcast manager
        // bound to its own application.
        freshBroadcasts();
        return OrdersServer.start();
    }

    /**
     * LocalBroadcastManager keeps one instance per class loader, and with it the receivers of the
     * activities earlier tests left resumed; a test's push token would reach those too. It is
     * dropped when it belongs to an earlier test's application.
     */
    private static void freshBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            Object manager = instance.get(null);
            // Compared by identity with this test's application; when they differ the static is
            // set to null, so the next getInstance builds a new manager with no old receivers.
            if (manager != null && context.get(manager) != RuntimeEnvironment.getApplication()) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure is turned into a test failure instead of letting the test run
            // against old receivers.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds: Volley and Picasso answer on other threads. */
    public static void waitUntil(Callable<Boolean> condition) {
        // A 15 second budget; the condition is checked after each idle, so one that already holds
        // returns without sleeping.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // Idling runs the callbacks that background threads have posted to the main
                // looper, which is where the views the condition reads are changed.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // fail throws an AssertionError, which is not an Exception, so it passes through
                // the catch below unwrapped.
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                // The short sleep gives background threads time to post replies between idles.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper run pending work for a while, for replies that change nothing visible. */
    public static void settle(long millis) {
        // Unlike waitUntil this always takes the full time, whether or not anything changes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The "IAH" preferences the app keeps its account and site data in. */
    public static SharedPreferences prefs() {
        // Writing to this private file before an activity is built is how the tests give the app a
        // stored session.
        return RuntimeEnvironment.getApplication().getSharedPreferences("IAH", Context.MODE_PRIVATE);
    }

    /** Marks the How it works tour as seen, so a start shows the bare dashboard. */
    public static void skipTour() {
        // Writes to the default preferences, not the IAH ones; commit is synchronous, so the flag
        // is in place before the next activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("firstTime", true).commit();
    }

    private static final AtomicInteger accounts = new AtomicInteger();

    /** A new email address for an account of this test run. */
    public static String newEmail() {
        // The counter plus nanoTime keeps addresses distinct even when the server still holds
        // accounts from earlier tests in the same class loader.
        return "customer" + accounts.incrementAndGet() + "." + System.nanoTime() + "@mail.example";
    }

    /**
     * Makes an account at the server, signs it in there and stores what the app stores after a sign
     * in, so the next Perspective starts logged in. Returns the server's account reply.
     */
    public static JSONObject signedIn(String email) throws Exception {
        // The account has to exist at the server before the login post below can succeed.
        server().createAccount(email, "secret1", "Test Customer", "5551234", "GB");
        JSONObject account = new JSONObject(post(server().url() + OrdersServer.API_PATH
                + "?from=DC&action=login", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret1"));
        // Copies the login reply into the keys the app reads; the reply's web_sort_name and
        // profile_img_url are stored under web_name and user_image.
        prefs().edit().putBoolean("ISLOGGED", true).putString("loginid", account.getString("login_id"))
                .putString("name", account.getString("name")).putString("email", account.getString("email"))
                .putString("country", account.getString("country")).putString("phone", account.getString("phone"))
                .putString("web_name", account.getString("web_sort_name"))
                .putString("user_image", account.getString("profile_img_url"))
                .putString("token", account.getString("token"))
                .putString("country_code", account.getString("country_code")).commit();
        // The tour flag is set too, so a signed-in start lands on the dashboard.
        skipTour();
        return account;
    }

    /** A form post to the server, as the app's requests make them; returns the reply's body. */
    public static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With output enabled the connection is sent as a POST carrying the form as its body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a rejected request fails the calling test.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString("UTF-8");
        }
    }

    /**
     * Places and confirms an order of a signed-in customer at the server with the multipart form
     * the new order screen sends (Essay, 14 days, 1st Class, 2 pages, GBP, style Harvard, the
     * attachment brief.txt); returns its id.
     */
    public static String order(String loginId, String topic) throws Exception {
        // Shared prefix; each request appends its action name.
        String api = server().url() + OrdersServer.API_PATH + "?from=DC&action=";
        org.apache.http.client.methods.HttpPost submit = new org.apache.http.client.methods.HttpPost(api + "order_now_app");
        org.apache.http.entity.mime.MultipartEntity form = new org.apache.http.entity.mime.MultipartEntity();
        // Names and values alternate and are read two at a time below; the values are sent exactly
        // as written.
        String[] fields = {"cust_id", loginId, "topic", topic, "type_of_paper", "1", "urgency", "1", "lavel", "3",
                "page", "2", "currencies", "2", "style", "Harvard", "no_of_references", "2", "message", "Use recent sources"};
        for (int i = 0; i < fields.length; i += 2) {
            form.addPart(fields[i], new org.apache.http.entity.mime.content.StringBody(fields[i + 1]));
        }
        form.addPart("file1", new org.apache.http.entity.mime.content.ByteArrayBody(
                "The brief".getBytes(StandardCharsets.UTF_8), "text/plain", "brief.txt"));
        submit.setEntity(form);
        // The submit reply's custom_order_id is read and then sent to order_confirm in a second
        // post.
        String id = new JSONObject(org.apache.http.util.EntityUtils.toString(
                new org.apache.http.impl.client.DefaultHttpClient().execute(submit).getEntity())).getString("custom_order_id");
        post(api + "order_confirm", "custom_order_id=" + id);
        return id;
    }

    /** Runs the steps while the server holds each reply to the action longer than a request waits. */
    public static void whileStalled(String action, Runnable steps) {
        // Each reply to the action is held for 6000 ms; the finally sets the hold back to 0 even
        // if the steps throw, so later tests get normal replies.
        server().stall(action, 6000);
        try {
            steps.run();
        } finally {
            server().stall(action, 0);
        }
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }
}
