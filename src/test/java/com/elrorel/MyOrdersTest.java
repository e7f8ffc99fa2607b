/*
 * Exercises the My orders list against orders placed on the test server for a signed-in user. The
 * openOrders helper taps an opener, then waits until the MyOrdersFragment list has an adapter and
 * every row is laid out. The cell helper reads one TextView of a row. The search helper types into
 * the filter box and waits for zero rows or one row. The tests cover row contents and colours,
 * searching, rows that open OrderDetailsFragment or ChatFragment, an empty list, stalled
 * order_list requests and an adapter row with an empty date.
 */
package com.elrorel;

import static com.elrorel.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorel.adapters.OrderListAdapter;
import com.elrorel.base.OrderItem;
import com.elrorel.fragments.ChatFragment;
import com.elrorel.fragments.MyOrdersFragment;
import com.elrorel.fragments.OrderDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;

import ordersserver.OrdersServer;

/** My orders, its search filter, and a row opening the details or the chat. */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {

    static ListView openOrders(Perspective perspective, int opener) {
        perspective.findViewById(opener).performClick();
        settle(100);
        // The fragment is looked up by tag only after settling, because its view must exist before
        // the list can be found in it.
        ListView list = perspective.getSupportFragmentManager().findFragmentByTag(MyOrdersFragment.myOrdersTag)
                .getView().findViewById(R.id.list_myOrders);
        // Waiting until the child count equals the adapter count means every row is laid out, so
        // getChildAt can reach each one.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    static String cell(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    static void search(ListView list, String text, String firstTopic) {
        ((EditText) list.getRootView().findViewById(R.id.edit_myOrderSearch)).setText(text);
        // A null firstTopic means the search must leave no rows; otherwise exactly one row must
        // remain and its topic is checked.
        int rows = firstTopic == null ? 0 : 1;
        waitUntil(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        assertEquals(firstTopic, rows == 0 ? null : cell(list, 0, R.id.txt_custom_order_topic));
    }

    @Test
    public void listSearchAndRowsOpenDetailsOrChat() throws Exception {
        OrdersServer server = server();
        String email = newEmail();
        // The login_id taken from the value signedIn returns is what the orders below are placed
        // under.
        String loginId = signedIn(email).getString("login_id");
        String first = order(loginId, "Marketing plan"), second = order(loginId, "Cell biology");
        server.setStatus(first, "In Process");
        server.addPaymentSlice(second, "100", "Card", "2024-01-02", "Full payment");
        server.writerReply(second, "Draft attached");
        // The server's entry at index 1 is expected at row 0 of the list, and row 1 holds the
        // first order.
        Map<String, Object> newest = server.ordersOf(email).get(1);

        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        ListView list = openOrders(perspective, R.id.layout_myOrder);
        assertEquals(2, list.getChildCount());
        assertEquals(newest.get("order_code"), cell(list, 0, R.id.txt_custom_order_code));
        // The deadline stored as yyyy-MM-dd HH:mm is shown as dd-MMM-yyyy, so 2024-01-02 10:00
        // would show as 02-Jan-2024 in an English locale.
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(new SimpleDateFormat("yyyy-MM-dd HH:mm")
                .parse((String) newest.get("deadline"))), cell(list, 0, R.id.txt_custom_order_date));
        // The second order got one payment slice and one writer reply, so it shows Paid with a
        // chat count of 1, while the first stays Pending.
        assertEquals("Paid", cell(list, 0, R.id.txt_custom_pay_status));
        assertEquals("1", cell(list, 0, R.id.txt_chat_count));
        assertEquals("Pending", cell(list, 1, R.id.txt_custom_pay_status));
        assertEquals("In Process", cell(list, 1, R.id.txt_custom_order_status));
        // The status cell's background is a ColorDrawable in the in_process colour.
        assertEquals(perspective.getColor(R.color.in_process),
                ((ColorDrawable) list.getChildAt(1).findViewById(R.id.txt_custom_order_status).getBackground()).getColor());

        // Prefix of the topic, the code or the status, in any letter case; nothing matching says so.
        search(list, "mark", "Marketing plan");
        // Searching by the second order's code leaves only that order.
        search(list, (String) newest.get("order_code"), "Cell biology");
        search(list, "zzz", null);
        assertEquals("No data found..!!!", ShadowToast.getTextOfLatestToast());
        // "in pro" matches the start of "In Process", so a prefix may run across a space.
        search(list, "in pro", "Marketing plan");

        // Row 0 is now the filtered first order, so the details screen receives that order's id.
        list.getChildAt(0).performClick();
        settle(100);
        assertEquals(first, perspective.getSupportFragmentManager().findFragmentByTag(
                OrderDetailsFragment.ORDER_DETAILS_TAG).getArguments().getString("order_id"));

        // From the chat badge a row opens the chat of that order instead.
        openOrders(perspective, R.id.txt_notification_count).getChildAt(0).performClick();
        // Opening from txt_notification_count reloads the full list, and row 0 there is the second
        // order, whose chat is added once settled.
        settle(100);
        assertEquals(second, perspective.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG)
                .getArguments().getString("order_id"));
    }

    @Test
    public void emptyListSaysSo() throws Exception {
        signedIn(newEmail());
        Robolectric.buildActivity(Perspective.class).setup().get().findViewById(R.id.layout_myOrder).performClick();
        // With no orders the fragment shows a toast instead of rows.
        waitUntil(() -> "No order available".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void stalledLoadOrRefreshGivesUpAndLeavingEarlyIsSafe() throws Exception {
        order(signedIn(newEmail()).getString("login_id"), "Marketing plan");
        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        // Leaving before the list arrives.
        perspective.findViewById(R.id.layout_myOrder).performClick();
        // Closing the fragment right after the tap and settling 1000 ms lets the response arrive
        // after the fragment has gone; the test only needs nothing to throw.
        perspective.closeCurrentFragment();
        settle(1000);

        // whileStalled holds order_list requests for the whole block, and the loading dialog
        // closing shows that the fragment gave up.
        whileStalled("order_list", () -> {
            perspective.findViewById(R.id.layout_myOrder).performClick();
            settle(100);
            Dialog loading = ShadowDialog.getLatestDialog();
            waitUntil(() -> !loading.isShowing());
        });
        ListView list = perspective.getSupportFragmentManager().findFragmentByTag(MyOrdersFragment.myOrdersTag)
                .getView().findViewById(R.id.list_myOrders);
        // Having given up, the fragment never set an adapter.
        assertEquals(null, list.getAdapter());

        // A refresh that fails leaves no stale row behind.
        list.getRootView().findViewById(R.id.order_refresh).performClick();
        // Outside the stall, the refresh loads the single order.
        waitUntil(() -> list.getChildCount() == 1);
        whileStalled("order_list", () -> {
            list.getRootView().findViewById(R.id.order_refresh).performClick();
            // A refresh that gives up closes its dialog and leaves the list with zero rows, not
            // the row from the earlier load.
            waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getChildCount() == 0);
        });
    }

    @Test
    public void orderWithoutADateShowsTheRest() {
        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        // The adapter is built directly with one OrderItem whose date string is empty; the row
        // must still render its topic while the date cell stays blank.
        View row = new OrderListAdapter(perspective, Collections.singletonList(new OrderItem("7", "DC-7", "Poetry", "",
                "Pending", 0, "Paid")), "menu").getView(0, null, new ListView(perspective));
        assertEquals("Poetry", ((TextView) row.findViewById(R.id.txt_custom_order_topic)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.txt_custom_order_date)).getText().toString());
    }
}
