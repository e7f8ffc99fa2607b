/*
 * Drives the navigation drawer of Perspective for a guest and for a signed-in user. The open
 * helper taps the menu icon and steps the slide until the drawer is open. It then flattens the
 * header's name and email, plus each row's title and icon resource name, into one string that is
 * compared whole. The tap helper clicks a row, waits for the drawer to close and reports the tag
 * of the top back-stack entry. Each test taps every position and checks which activity or fragment
 * that position leads to.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorel.fragments.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The drawer menu, its header and its entries for each login state. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** Runs the drawer's slide: nothing draws here, so its scroll is stepped by hand. */
    private static boolean slideOpen(Perspective perspective) {
        // DrawerLayout moves through a scroller; 50 steps of 20 ms with computeScroll each time
        // cover one second of slide.
        DrawerLayout drawer = perspective.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        // The same loop is used for closing: tap expects false here once a row has shut the
        // drawer.
        return drawer.isDrawerOpen(Gravity.LEFT);
    }

    /** Opens the drawer with the menu icon; returns the header's texts and each row's title:icon. */
    private static String open(Perspective perspective) {
        perspective.findViewById(R.id.img_menu).performClick();
        assertTrue(slideOpen(perspective));
        ListView list = perspective.findViewById(R.id.left_drawer);
        // Child 0 of the list is the header, so the entry rows start at adapter position 1.
        View header = list.getChildAt(0);
        StringBuilder out = new StringBuilder(((TextView) header.findViewById(R.id.txt_username)).getText() + "|"
                + ((TextView) header.findViewById(R.id.txt_useremail)).getText());
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh through the adapter with no convertView, so every entry is
            // rendered whether or not the list has laid it out.
            View row = list.getAdapter().getView(i, null, list);
            // Each icon is named by the resource it was created from, giving pairs such as
            // Home:nav_home.
            out.append(", ").append(((TextView) row.findViewById(R.id.txt_menu_row_title)).getText()).append(':')
                    .append(perspective.getResources().getResourceEntryName(shadowOf(((ImageView) row
                            .findViewById(R.id.img_menu_row_icon)).getDrawable()).getCreatedFromResId()));
        }
        return out.toString();
    }

    /** Taps an entry and returns the tag of the screen then on top ("" for none). */
    private static String tap(Perspective perspective, int position) {
        ListView list = perspective.findViewById(R.id.left_drawer);
        // The position is passed as both position and id, and the clicked view is the list's child
        // at that index.
        list.performItemClick(list.getChildAt(position), position, position);
        assertFalse(slideOpen(perspective));
        FragmentManager manager = perspective.getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        // An empty back stack means the dashboard itself is on top, which is reported as "".
        return count == 0 ? "" : manager.getBackStackEntryAt(count - 1).getName();
    }

    @Test
    public void loggedOutEntriesOpenTheirScreens() {
        AppTestSupport.server();
        AppTestSupport.skipTour();
        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        assertEquals("Welcome|Tap to Log in, Home:nav_home, Place a New Order:nav_new_order, "
                + "Request a Callback:nav_req_call, Price Calculator:nav_price_caculator, Sign in:nav_logout",
                open(perspective));
        // Logged out, tapping the header starts Activity_SignIn rather than pushing a fragment, so
        // its return value is not checked.
        tap(perspective, 0);
        assertEquals(Activity_SignIn.class.getName(), shadowOf(perspective).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NewOrderFragment.TAG, tap(perspective, 2));
        assertEquals(RequestCallFragment.LOG_TAG, tap(perspective, 3));
        assertEquals(PriceCalculatorFragment.logTag, tap(perspective, 4));
        // Home at position 1 empties the back stack after the three screens pushed above, so the
        // result is "".
        assertEquals("", tap(perspective, 1));
        // The last entry, Sign in, starts Activity_SignIn just as the header did.
        tap(perspective, 5);
        assertEquals(Activity_SignIn.class.getName(), shadowOf(perspective).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInHeaderAndEntries() throws Exception {
        String email = AppTestSupport.newEmail();
        AppTestSupport.signedIn(email);
        // A user_image URL on the test server gives the header's profile picture something to
        // load.
        AppTestSupport.prefs().edit().putString("user_image", AppTestSupport.server().url() + "/files/banner.png").commit();
        final Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        assertEquals("Test Customer|" + email + ", Home:nav_home, My Orders:nav_my_order, Refer a Friend:nav_refer_friend, "
                + "Place a New Order:nav_new_order, Chat With Writer:nav_chat, Price Calculator:nav_price_caculator, "
                + "Profile:nav_profile, Sign Out:nav_logout", open(perspective));
        // Polls the same way as the dashboard banner check until the header picture holds
        // Picasso's drawable.
        AppTestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return perspective.userProfilePic.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        // screens is indexed by drawer position: the header (0) and Profile (7) both open
        // ProfileFragment, and Home (1) leaves nothing on the stack.
        String[] screens = {ProfileFragment.logTag, "", MyOrdersFragment.myOrdersTag, ReferralFragment.LOG_TAG,
                NewOrderFragment.TAG, ChatFragment.TAG, PriceCalculatorFragment.logTag, ProfileFragment.logTag,
                LogoutFragment.logoutTag};
        // Every entry is visited once and Home comes last, so its empty result shows that the
        // stack is cleared after the other eight taps.
        for (int i : new int[] {0, 2, 3, 4, 5, 6, 7, 8, 1}) {
            assertEquals("position " + i, screens[i], tap(perspective, i));
        }
    }
}
