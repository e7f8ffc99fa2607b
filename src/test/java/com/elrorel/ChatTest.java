/*
 * Checks the chat screen end to end against the orders server: reading writer replies, downloading
 * attachments, the unread badge, sending, and the checks that stop a send. Each test places a
 * confirmed order with placeOrder and signs in through AppTestSupport.signedIn before Perspective
 * is built, so the app starts logged in with exactly one order. Results are read both from the
 * screen and from the server's own record of the chat through chatAtServer.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrorel.base.ChatMessage;
import com.elrorel.fragments.ChatFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import ordersserver.OrdersServer;

/** Chat with the writer, from the dashboard's chat tile and from an order. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** A confirmed order of the signed-in account, placed at the server as the new-order screen does. */
    private static String placeOrder(JSONObject account) throws Exception {
        // A plain form post, not the multipart one AppTestSupport.order sends; the field values
        // are sent as written.
        String api = AppTestSupport.server().url() + OrdersServer.API_PATH + "?from=DC&action=";
        JSONObject placed = new JSONObject(AppTestSupport.post(api + "order_now_app", "cust_id=" + account.getString("login_id")
                + "&topic=Essay+on+rivers&type_of_paper=1&urgency=1&lavel=1&page=1&currencies=1"));
        String id = placed.getString("custom_order_id");
        AppTestSupport.post(api + "order_confirm", "custom_order_id=" + id);
        return id;
    }

    private static View chatView(Perspective perspective) {
        // Null until the chat fragment has been added, so the waits below can poll this without
        // failing.
        ChatFragment chat = (ChatFragment) perspective.getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
        return chat == null ? null : chat.getView();
    }

    private static List<Map<String, Object>> chatAtServer(String email) {
        // Reads the first order of the account, the only one these tests place.
        return (List<Map<String, Object>>) AppTestSupport.server().ordersOf(email).get(0).get("chat");
    }

    @Test
    public void pickOrderReadWriterReplyAndSend() throws Exception {
        String email = AppTestSupport.newEmail();
        String orderId = placeOrder(AppTestSupport.signedIn(email));
        // The reply is at the server before Perspective is built, so the badge count below
        // includes it.
        AppTestSupport.server().writerReply(orderId, "Which referencing style?", "brief.txt", "Read me".getBytes("UTF-8"));
        AppTestSupport.settle(1000); // the relative time prints nothing under one second

        final Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        final TextView badge = perspective.findViewById(R.id.txt_notification_count);
        // The refresh reloads the counts, bringing the unread chat count to the badge.
        perspective.findViewById(R.id.img_refresh).performClick();
        AppTestSupport.waitUntil(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));

        perspective.findViewById(R.id.layout_chatWriter).performClick();
        AppTestSupport.waitUntil(() -> chatView(perspective) != null
                && ((Spinner) chatView(perspective).findViewById(R.id.spin_chat_order)).getCount() == 2);
        View view = chatView(perspective);
        Spinner orders = view.findViewById(R.id.spin_chat_order);
        final ListView list = view.findViewById(R.id.list_chat);
        // Choosing entry 1 loads that order's chat, which holds the single writer reply.
        orders.setSelection(1);
        AppTestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Which referencing style?", ((ChatMessage) list.getAdapter().getItem(0)).getMessage());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.txt_left_date)).getText().toString().endsWith("ago"));
        // Tapping a row with an attachment downloads it.
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_left_attach).getVisibility());
        // The click has to go to a row the ListView has laid out, not to the adapter's own view
        // above.
        AppTestSupport.waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        final File saved = new File(Environment.getExternalStorageDirectory(), "DC_Chat_Download/brief.txt");
        // 7 is the byte length of "Read me", so the wait ends once the whole file is written.
        AppTestSupport.waitUntil(() -> saved.length() == 7);
        assertEquals("Read me", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Reading the chat clears the badge.
        AppTestSupport.waitUntil(() -> badge.getVisibility() == View.GONE);

        ((EditText) view.findViewById(R.id.edit_chat_message)).setText("  Harvard, please.  ");
        view.findViewById(R.id.btn_chat_send).performClick();
        AppTestSupport.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Harvard, please.", ((ChatMessage) list.getAdapter().getItem(1)).getMessage());
        assertEquals("", ((EditText) view.findViewById(R.id.edit_chat_message)).getText().toString());
        List<Map<String, Object>> chat = chatAtServer(email);
        assertEquals(2, chat.size());
        assertEquals("Harvard, please.", chat.get(1).get("message"));
        // The customer's message is stored with admin 0.
        assertEquals(0, chat.get(1).get("admin"));
    }

    @Test
    public void nothingIsSentWithoutAnOrderOrAMessage() throws Exception {
        String email = AppTestSupport.newEmail();
        String orderId = placeOrder(AppTestSupport.signedIn(email));
        final Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        // Lets the requests made at start finish before the tile is tapped.
        AppTestSupport.settle(300);

        // From the tile, with no order chosen.
        perspective.findViewById(R.id.layout_chatWriter).performClick();
        AppTestSupport.waitUntil(() -> chatView(perspective) != null
                && ((Spinner) chatView(perspective).findViewById(R.id.spin_chat_order)).getCount() == 2);
        ((EditText) chatView(perspective).findViewById(R.id.edit_chat_message)).setText("Hello");
        chatView(perspective).findViewById(R.id.btn_chat_send).performClick();
        AppTestSupport.settle(300);
        // With no order chosen, the send stops at the order check, before the message is looked
        // at.
        assertEquals("Please select an order", ShadowToast.getTextOfLatestToast());

        // Opened for an order (thanks screen, order details, badge list): no spinner, blank message.
        perspective.closeCurrentFragment();
        // Opens the chat bound to one order, the way the thanks screen, order details and badge
        // list do.
        perspective.addChatWithIDFragment(orderId);
        AppTestSupport.waitUntil(() -> chatView(perspective) != null
                && ((ListView) chatView(perspective).findViewById(R.id.list_chat)).getAdapter() != null);
        View view = chatView(perspective);
        assertEquals(View.GONE, view.findViewById(R.id.spin_chat_order).getVisibility());
        ((EditText) view.findViewById(R.id.edit_chat_message)).setText("   ");
        view.findViewById(R.id.btn_chat_send).performClick();
        AppTestSupport.settle(300);
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        // Neither blocked send reached the server.
        assertTrue(chatAtServer(email).isEmpty());

        // A reply holding "logout" (the token is no longer known) signs the user out.
        AppTestSupport.prefs().edit().putString("token", "gone").commit();
        ((EditText) view.findViewById(R.id.edit_chat_message)).setText("Still there?");
        view.findViewById(R.id.btn_chat_send).performClick();
        // Polls the stored flag because the sign-out happens when the reply arrives, not on the
        // click.
        AppTestSupport.waitUntil(() -> !AppTestSupport.prefs().getBoolean("ISLOGGED", false));
        assertFalse(perspective.checkUserLogin());
        // The refused message was not stored either.
        assertTrue(chatAtServer(email).isEmpty());
    }

    @Test
    public void attachmentWithoutADotOpensAndOneThatFailsSaysSo() throws Exception {
        String orderId = placeOrder(AppTestSupport.signedIn(AppTestSupport.newEmail()));
        // One attachment name has no dot and one ends in .png; the content bytes serve only to be
        // saved.
        AppTestSupport.server().writerReply(orderId, "Notes", "notes", "Plain".getBytes("UTF-8"));
        AppTestSupport.server().writerReply(orderId, "Chart", "chart.png", new byte[] {1});
        final Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        perspective.addChatWithIDFragment(orderId);
        AppTestSupport.waitUntil(() -> chatView(perspective) != null
                && ((ListView) chatView(perspective).findViewById(R.id.list_chat)).getChildCount() == 2);
        ListView list = chatView(perspective).findViewById(R.id.list_chat);
        File folder = new File(Environment.getExternalStorageDirectory(), "DC_Chat_Download");

        list.getChildAt(0).performClick();
        // The shown notice is read through OrderDocumentsTest's helper.
        AppTestSupport.waitUntil(() -> "Download complete".equals(OrderDocumentsTest.notice(perspective)));
        // 5 is the byte length of "Plain".
        assertEquals(5, new File(folder, "notes").length());
        // A folder of that name is in the way, so the file cannot be written.
        new File(folder, "chart.png").mkdirs();
        list.getChildAt(1).performClick();
        AppTestSupport.waitUntil(() -> "Download failed".equals(OrderDocumentsTest.notice(perspective)));
    }
}
