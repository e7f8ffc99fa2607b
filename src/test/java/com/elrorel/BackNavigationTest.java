/*
 * Drives Perspective's onBackPressed on a dashboard started without a sign-in and checks the back
 * stack, the exit toast and isFinishing after each press. dashboard() starts the server and skips
 * the tour before building the activity, so each test begins with an empty back stack. The second
 * test advances the main looper's clock to show that the exiting press only counts inside a window
 * that is longer than one second and shorter than 1.6 seconds.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrorel.fragments.PriceCalculatorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Back takes one screen a press, and leaves the bare dashboard on a second quick press. */
@RunWith(RobolectricTestRunner.class)
public class BackNavigationTest {

    private static Perspective dashboard() {
        AppTestSupport.server();
        AppTestSupport.skipTour();
        return Robolectric.buildActivity(Perspective.class).setup().get();
    }

    private static void back(Perspective perspective) {
        perspective.onBackPressed();
        // A short settle lets the fragment transaction commit before the back stack is counted.
        AppTestSupport.settle(50);
    }

    @Test
    public void backPopsOneScreenThenTwoPressesExit() {
        Perspective perspective = dashboard();
        // Opening two tiles one after the other leaves two back stack entries.
        perspective.findViewById(R.id.layout_without_login_priceCalculator).performClick();
        perspective.findViewById(R.id.layout_how_it_works).performClick();
        AppTestSupport.settle(100);
        assertEquals(2, perspective.getSupportFragmentManager().getBackStackEntryCount());

        back(perspective);
        assertEquals(1, perspective.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(perspective.getSupportFragmentManager().findFragmentByTag(PriceCalculatorFragment.logTag));
        back(perspective);
        assertEquals(0, perspective.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(perspective.isFinishing());

        // With the back stack empty, the first press only shows the warning toast.
        back(perspective);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(perspective.isFinishing());
        back(perspective);
        assertTrue(perspective.isFinishing());
    }

    @Test
    public void aSecondPressAfterTheWindowOnlyWarnsAgain() {
        Perspective perspective = dashboard();
        back(perspective);
        // 1600 ms of looper time puts the next press outside the window, so it warns again; the
        // 1000 ms that follow stay inside the new window, so the third press exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        back(perspective);
        assertFalse(perspective.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        back(perspective);
        assertTrue(perspective.isFinishing());
    }
}
