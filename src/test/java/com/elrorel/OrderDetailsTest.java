/*
 * Drives the order details screen through the app's UI against the OrdersServer test server and
 * checks what it shows. A test first seeds an order, its status, slices and files on the server.
 * It then opens the details from My orders and compares each label with the seeded values. It
 * opens both slice lists and checks the documents screen that the uploaded count leads to. A
 * second test stalls the details request, checking that it gives up with the busy toast and stays
 * silent once the user has left.
 */
package com.elrorel;

import static com.elrorel.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorel.fragments.OrderDetailsFragment;
import com.elrorel.fragments.OrderDocumentsFragment;
import com.elrorel.fragments.SlicesInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ordersserver.OrdersServer;

/** The order details, their slices and the ways to the documents. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsTest {

    /** Opens the newest order from My orders; returns the details' view once loaded. */
    static View openDetails(Perspective perspective) {
        // Taps the first row of the My orders list, which holds the newest order, then lets the
        // fragment transaction and pending work run.
        MyOrdersTest.openOrders(perspective, R.id.layout_myOrder).getChildAt(0).performClick();
        settle(100);
        View details = perspective.getSupportFragmentManager()
                .findFragmentByTag(OrderDetailsFragment.ORDER_DETAILS_TAG).getView();
        // The details fill in from a server reply after the fragment shows, so the code label
        // stays blank until it arrives; returning earlier would read empty labels.
        waitUntil(() -> text(details, R.id.txt_detail_code).startsWith("ORDER CODE"));
        return details;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Opens one slice list, waits for its row and closes the list again so the details are back on
     * top for the next button; the returned row view still holds its texts after the fragment is
     * gone.
     */
    static View sliceRow(Perspective perspective, View button) {
        button.performClick();
        settle(100);
        ListView rows = perspective.getSupportFragmentManager().findFragmentByTag(SlicesInfoFragment.screenName)
                .getView().findViewById(R.id.list_rewards_values);
        // Each test seeds exactly one slice of each kind, so one row means the reply has been laid
        // out.
        waitUntil(() -> rows.getChildCount() == 1);
        perspective.closeCurrentFragment();
        return rows.getChildAt(0);
    }

    @Test
    public void detailsSlicesAndDocumentCounts() throws Exception {
        OrdersServer server = server();
        String email = newEmail();
        String order = order(signedIn(email).getString("login_id"), "Cell biology");
        server.setStatus(order, "Delivered Draft");
        server.addPaymentSlice(order, "10", "PayPal", "2024-03-05", "First half");
        server.addDeliverySlice(order, "2024-03-20", "Chapters 1-2", "Done");
        server.deliverFile(order, "draft.docx", "First draft", new byte[] {1, 2}, null);
        server.deliverFile(order, "final.docx", "Final", new byte[] {3}, null);
        // The order as the server holds it supplies the order code and total that the app is
        // expected to echo.
        Map<String, Object> o = server.ordersOf(email).get(0);

        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        View details = openDetails(perspective);
        assertEquals("ORDER CODE - " + o.get("order_code"), text(details, R.id.txt_detail_code));
        assertEquals("Delivered Draft", text(details, R.id.txt_detail_status));
        assertEquals(perspective.getColor(R.color.delivered_draft),
                ((TextView) details.findViewById(R.id.txt_detail_status)).getCurrentTextColor());
        assertEquals("Cell biology", text(details, R.id.txt_detail_topic));
        assertEquals(View.VISIBLE, details.findViewById(R.id.layout_level).getVisibility());
        assertEquals("1st Class STANDARD", text(details, R.id.txt_detail_level));
        assertEquals(View.VISIBLE, details.findViewById(R.id.layout_refernce).getVisibility());
        assertEquals("Harvard", text(details, R.id.txt_detail_refernce));
        // The single payment slice of "10" shows as the paid amount with two decimals and the GBP
        // currency.
        assertEquals("GBP 10.00", text(details, R.id.txt_detail_paid_amt));
        assertEquals("GBP " + o.get("total"), text(details, R.id.txt_detail_total_amt));
        // Two delivered files make the complete count 2; no upload is added here, so the uploaded
        // count of 1 comes from the order as created by order(...).
        assertEquals("2", text(details, R.id.txt_complete_count));
        assertEquals("1", text(details, R.id.txt_uploaded_count));

        View payment = sliceRow(perspective, details.findViewById(R.id.btn_payment_slice));
        // The slice list reuses the rewards row layout, so its currency, points, values and ext
        // labels hold date, method, amount and note; they are joined with spaces for one
        // comparison.
        assertEquals("2024-03-05 PayPal 10.00 First half", text(payment, R.id.txt_reward_currency) + " "
                + text(payment, R.id.txt_reward_points) + " " + text(payment, R.id.txt_reward_values) + " "
                + text(payment, R.id.txt_reward_ext));
        View delivery = sliceRow(perspective, details.findViewById(R.id.btn_delivery_slice));
        // A delivery row fills only three of those labels: date, chapters and state.
        assertEquals("2024-03-20 Chapters 1-2 Done", text(delivery, R.id.txt_reward_currency) + " "
                + text(delivery, R.id.txt_reward_points) + " " + text(delivery, R.id.txt_reward_values));

        details.findViewById(R.id.layout_uploaded_count).performClick();
        settle(100);
        OrderDocumentsFragment documents = (OrderDocumentsFragment) perspective.getSupportFragmentManager()
                .findFragmentByTag(OrderDocumentsFragment.logTag);
        // The uploaded count opens the documents screen with link 1 and the order's id as its
        // arguments.
        assertEquals(1, documents.getArguments().getInt("link"));
        assertEquals(order, documents.getArguments().getString("orderId"));
    }

    @Test
    public void stalledDetailsGiveUpWithAMessageAndLeavingBeforeIsSafe() throws Exception {
        order(signedIn(newEmail()).getString("login_id"), "Cell biology");
        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        ListView list = MyOrdersTest.openOrders(perspective, R.id.layout_myOrder);
        // While order_details replies are held back, the tap must end in the busy toast with the
        // progress dialog dismissed and the code label still blank.
        whileStalled("order_details", () -> {
            list.getChildAt(0).performClick();
            waitUntil(() -> "Server too busy. Please try after sometime.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("", text(perspective.getSupportFragmentManager()
                    .findFragmentByTag(OrderDetailsFragment.ORDER_DETAILS_TAG).getView(), R.id.txt_detail_code));

            // The user goes back while the next request waits; it then fails.
            perspective.closeCurrentFragment();
            // Clearing the toasts lets the final count cover only what appears after the user has
            // left.
            ShadowToast.reset();
            list.getChildAt(0).performClick();
            settle(100);
            perspective.closeCurrentFragment();
            // Three seconds lets the held request reach its give-up point; a toast at that moment
            // would raise the count above zero.
            settle(3000);
            assertEquals(0, ShadowToast.shownToastCount());
        });
    }
}
