/*
 * Checks two things that Perspective does when it starts. It starts the registration intent
 * service, whose token ends up in the preferences as device_id. It also keeps an "app_rate"
 * preferences file with an install time and a start count, and these decide whether a rating
 * dialog appears. startAfter rewrites those two values before each start and returns the latest
 * alert dialog, so one test can try several combinations by starting the activity repeatedly.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elrorel.support.GCMRegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The push token reaches the server, and the rate prompt's criteria. */
@RunWith(RobolectricTestRunner.class)
public class PushAndRateTest {

    @Test
    public void registrationTokenIsSentAsDeviceId() throws Exception {
        AppTestSupport.signedIn(AppTestSupport.newEmail());
        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        // Robolectric only records the service intent and does not run it, so the test builds the
        // service from that intent and handles it by hand.
        Intent service = shadowOf(perspective).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, service).create().handleIntent();
        // The token is stored asynchronously, so the test waits for a non-empty device_id before
        // comparing it with Perspective.deviceToken.
        AppTestSupport.waitUntil(() -> !AppTestSupport.prefs().getString("device_id", "").isEmpty());
        assertEquals(Perspective.deviceToken, AppTestSupport.prefs().getString("device_id", ""));
    }

    /** Starts Perspective with the rate prompt's stored install day and start count. */
    private static AlertDialog startAfter(int days, int starts) {
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("app_rate", Context.MODE_PRIVATE);
        // The 24L makes the product long arithmetic; for example, 3 days is 3 × 86,400,000 =
        // 259,200,000 ms before now. commit writes synchronously, so the values are in place
        // before the activity reads them.
        rate.edit().putLong("install_date", System.currentTimeMillis() - days * 24L * 3600 * 1000)
                .putInt("start_count", starts).commit();
        Robolectric.buildActivity(Perspective.class).setup();
        // This returns the latest dialog shown in the test so far, so it stays null only while no
        // earlier start has shown one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void ratePromptNeedsThreeDaysAndFiveStarts() {
        AppTestSupport.server();
        AppTestSupport.skipTour();
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("app_rate", Context.MODE_PRIVATE);
        Robolectric.buildActivity(Perspective.class).setup();
        // A first start with no stored values records a start count of 1 and an install time
        // within 60 seconds of now.
        assertEquals(1, rate.getInt("start_count", 0));
        assertEquals(System.currentTimeMillis(), rate.getLong("install_date", 0), 60000);

        // A start adds one to the stored count, so 9 starts after 2 days and 4 starts after 5 days
        // both fail one of the conditions. Starting from 4 after 3 days reaches five starts on day
        // three, and the prompt appears.
        assertNull(startAfter(2, 9));
        assertNull(startAfter(5, 3));
        AlertDialog dialog = startAfter(3, 4);
        assertNotNull(dialog);
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
        // The neutral button resets start_count to 0; settle gives the write time to land before
        // it is read.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.settle(50);
        assertEquals(0, rate.getInt("start_count", -1));
    }
}
