/*
 * Covers both ways a signed-in customer is signed out. One is the drawer's Sign Out item,
 * confirmed in LogoutFragment. The other is a {"logout":true} reply to a request carrying a token
 * the server never issued. Both hand the old dashboard to assertSignedOut, which checks the toast
 * and preferences, then relaunches Perspective to see the signed-out layout.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elrorel.fragments.LogoutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ordersserver.OrdersServer;

/** Sign out from the drawer, and the sign-out that a "logout" reply forces. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    /** Waits for the fresh dashboard userLogout starts: logged out. */
    static void assertSignedOut(final Perspective old) {
        // Sign-out finishes the old dashboard, so the checks wait for that first.
        AppTestSupport.waitUntil(() -> old.isFinishing());
        assertEquals("Logout successfully...", ShadowToast.getTextOfLatestToast());
        assertFalse(AppTestSupport.prefs().getBoolean("ISLOGGED", false));
        assertEquals("", AppTestSupport.prefs().getString("token", ""));
        // Built from the intent the old activity started, as the relaunch would be.
        Perspective fresh = Robolectric.buildActivity(Perspective.class,
                SignInTest.started(old, Perspective.class)).setup().get();
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.layout_fourOptions).getVisibility());
        assertEquals(View.GONE, fresh.findViewById(R.id.layout_sixOptions).getVisibility());
        assertEquals("Tap to Log in", Perspective.userEmailText.getText().toString());
    }

    @Test
    public void drawerSignOutAsksThenLogsOut() throws Exception {
        AppTestSupport.server();
        String token = AppTestSupport.signedIn(AppTestSupport.newEmail()).getString("token");
        final Perspective dashboard = Robolectric.buildActivity(Perspective.class).setup().get();
        dashboard.menuImage.performClick();
        // The clicks below use position 8, so this check fails first if the drawer's items are
        // reordered.
        assertEquals("Sign Out", dashboard.drawerList.getAdapter().getItem(8));

        dashboard.drawerList.performItemClick(null, 8, 0);
        // The dialog arrives through a fragment transaction, which runs after the click returns;
        // settling lets it attach before the lookup.
        AppTestSupport.settle(50);
        LogoutFragment ask = (LogoutFragment) dashboard.getSupportFragmentManager().findFragmentByTag(LogoutFragment.logoutTag);
        ask.getView().findViewById(R.id.btn_no).performClick();
        assertNull(dashboard.getSupportFragmentManager().findFragmentByTag(LogoutFragment.logoutTag));
        assertTrue(AppTestSupport.prefs().getBoolean("ISLOGGED", false));

        dashboard.drawerList.performItemClick(null, 8, 0);
        AppTestSupport.settle(50);
        ask = (LogoutFragment) dashboard.getSupportFragmentManager().findFragmentByTag(LogoutFragment.logoutTag);
        ask.getView().findViewById(R.id.btn_yes).performClick();
        assertSignedOut(dashboard);
        // The server answers {"logout":true} to a token it no longer holds, which shows the
        // session ended on the server too.
        assertEquals("{\"logout\":true}", AppTestSupport.post(AppTestSupport.server().url() + OrdersServer.API_PATH
                + "?from=DC&action=chat_notification&token=" + token, "loginid=").trim());
    }

    @Test
    public void replyHoldingLogoutSignsTheUserOut() throws Exception {
        AppTestSupport.server();
        AppTestSupport.signedIn(AppTestSupport.newEmail());
        // ISLOGGED stays true, so the dashboard opens signed in (six options), but its next
        // token-bearing request is answered with logout.
        AppTestSupport.prefs().edit().putString("token", "unknown-token").commit();
        Perspective dashboard = Robolectric.buildActivity(Perspective.class).setup().get();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout_sixOptions).getVisibility());

        dashboard.getImg_refresh().performClick();
        assertSignedOut(dashboard);
    }
}
