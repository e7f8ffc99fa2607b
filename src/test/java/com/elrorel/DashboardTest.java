/*
 * Starts the Perspective activity under Robolectric in three states and checks what the dashboard
 * shows. A signed-in user gets the six-tile layout, the counter, the refresh icon and a banner
 * that Picasso replaces. On a first start the How it works tour opens, and only once. With no
 * active network, an alert asks for a connection and its Cancel button finishes the activity. Each
 * test prepares its state through AppTestSupport before building the activity, so the activity
 * already sees that state while it is being created.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.elrorel.fragments.HowItWorksFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The dashboard as it starts, logged in, on the first run and without a network. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void loggedInStartShowsSixTilesAndTheDiscountBanner() throws Exception {
        // Signing in before the build is what leads to the six-tile layout; the four-tile layout
        // is asserted GONE below.
        AppTestSupport.signedIn(AppTestSupport.newEmail());
        final Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        assertEquals(View.VISIBLE, perspective.findViewById(R.id.layout_sixOptions).getVisibility());
        assertEquals(View.GONE, perspective.findViewById(R.id.layout_fourOptions).getVisibility());
        assertEquals(View.VISIBLE, perspective.findViewById(R.id.layout_counter).getVisibility());
        assertEquals(View.VISIBLE, perspective.getImg_refresh().getVisibility());

        // The server offers a discount image, which Picasso puts in place of the stock banner (the
        // clock moves on for Picasso's delayed batch).
        AppTestSupport.waitUntil(() -> {
            // Each poll moves the main looper on by 100 ms so Picasso's delayed work can run, and
            // waitUntil repeats until the banner's drawable has been swapped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return perspective.homeBanner.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
    }

    @Test
    public void firstStartOpensTheTourOnlyOnce() {
        AppTestSupport.server();
        Perspective first = Robolectric.buildActivity(Perspective.class).setup().get();
        // The tour is found by its tag straight after setup(), so it is added while the activity
        // starts.
        assertNotNull(first.getSupportFragmentManager().findFragmentByTag(HowItWorksFragment.logTag));

        // A second activity built in the same test finds the first start already counted, so it
        // adds no tour.
        Perspective second = Robolectric.buildActivity(Perspective.class).setup().get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag(HowItWorksFragment.logTag));
    }

    @Test
    public void noNetworkAsksForAConnectionAndCancelCloses() {
        AppTestSupport.server();
        // The tour is skipped so that the connection dialog is the only thing this test deals
        // with.
        AppTestSupport.skipTour();
        // A null active network info is how the shadowed ConnectivityManager reports that there is
        // no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internet Connection Required", shadowOf(dialog).getMessage().toString());
        AppTestSupport.settle(300);
        // Settling for 300 ms first gives any queued request time to change the list before its
        // size is checked.
        assertEquals(1, perspective.countries.size()); // no defaults request without a network

        // The negative button is Cancel; settling 50 ms after the click lets the activity reach
        // finishing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.settle(50);
        assertTrue(perspective.isFinishing());
    }
}
