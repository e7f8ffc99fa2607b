/*
 * Checks the logged-in dashboard against server state arranged beforehand. start() builds
 * Perspective and then runs the GCMRegistrationIntentService it asked for by hand, since
 * Robolectric records started services without running them; the token from that run is what loads
 * the counts. The first test checks each count, the badge, a refresh and a tap on the badge; the
 * second holds the counts reply longer than the request waits.
 */
package com.elrorel;

import static com.elrorel.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.elrorel.fragments.MyOrdersFragment;
import com.elrorel.support.GCMRegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ordersserver.OrdersServer;

/** The logged-in dashboard's counts, the chat badge and the refresh icon. */
@RunWith(RobolectricTestRunner.class)
public class DashboardCountsTest {

    /** Starts Perspective and runs the push registration it starts, whose token loads the counts. */
    static Perspective start() {
        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        // getNextStartedService returns the intent Perspective passed when starting the service,
        // and startCommand delivers it as a start request.
        Robolectric.buildIntentService(GCMRegistrationIntentService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        return perspective;
    }

    static String text(Perspective perspective, int id) {
        return ((TextView) perspective.findViewById(id)).getText().toString();
    }

    @Test
    public void countsBadgeAndRefreshComeFromTheServer() throws Exception {
        OrdersServer server = server();
        String loginId = signedIn(newEmail()).getString("login_id");
        // Three orders: one set to Delivered below, one given a payment slice and a writer reply,
        // one left as placed.
        String delivered = order(loginId, "Marketing plan"), paid = order(loginId, "Cell biology");
        order(loginId, "Tax law");
        server.setStatus(delivered, "Delivered");
        server.addPaymentSlice(paid, "100", "Card", "2024-01-02", "Full payment");
        server.writerReply(paid, "Your draft is on its way");
        // An image address is stored first so the assert below can see the dashboard reply blank
        // it.
        prefs().edit().putString("user_image", server.url() + "/files/old.png").commit();

        Perspective perspective = start();
        waitUntil(() -> text(perspective, R.id.txt_total_order_count).equals("3"));
        assertEquals("2", text(perspective, R.id.txt_live_order_count));
        assertEquals("1", text(perspective, R.id.txt_feedback_count));
        assertEquals("2", text(perspective, R.id.txt_payment_pending_count));
        assertEquals("", prefs().getString("user_image", null));
        TextView badge = perspective.findViewById(R.id.txt_notification_count);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));

        // Refresh after a new order and once the chat is read: the badge hides.
        order(loginId, "Ethics essay");
        // Reads the chat at the server with the session token, so the chat counts as read and the
        // refresh below finds no unread reply.
        post(server.url() + OrdersServer.API_PATH + "?from=DC&action=chat_history&token="
                + prefs().getString("token", ""), "order_id=" + paid);
        // Waits for the country list so its size before the refresh can be compared with its size
        // after.
        waitUntil(() -> perspective.countries.size() > 1);
        int countries = perspective.countries.size();
        perspective.getImg_refresh().performClick();
        waitUntil(() -> text(perspective, R.id.txt_total_order_count).equals("4") && badge.getVisibility() == View.GONE);
        // Gives the defaults' second reply time to land before the sizes are compared.
        settle(500);
        assertEquals(countries, perspective.countries.size()); // the defaults' reply again, each country once

        // Tapping the badge opens MyOrdersFragment with arguments marking it as opened from the
        // notification.
        badge.performClick();
        settle(100);
        MyOrdersFragment orders = (MyOrdersFragment) perspective.getSupportFragmentManager()
                .findFragmentByTag(MyOrdersFragment.myOrdersTag);
        assertEquals(1, orders.getArguments().getInt("chat_list"));
        assertEquals("noti", orders.getArguments().getString("from"));
    }

    @Test
    public void stalledCountsGiveUpAndCloseTheLoadingDialog() throws Exception {
        order(signedIn(newEmail()).getString("login_id"), "Marketing plan");
        // The counts reply is held longer than the request waits, so the request gives up.
        whileStalled("login_deshbord", () -> {
            Perspective perspective = start();
            settle(100);
            // The loading dialog is up while the counts request is pending.
            assertTrue(perspective.progressDialog.isShowing());
            waitUntil(() -> !perspective.progressDialog.isShowing());
            // After giving up, the total stays at 0 even though one order exists.
            assertEquals("0", text(perspective, R.id.txt_total_order_count));
        });
    }
}
