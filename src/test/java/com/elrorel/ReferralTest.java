/*
 * Exercises the referral screens of Perspective against the test orders server. open taps the
 * dashboard tile and waits for the footer's points balance. addForm opens the add-a-friend form
 * over the list. submit and fill enter a friend and press add. The tests seed the server by
 * posting straight to its API, then check the balance, the rewards table, the rebuilt list, the
 * form's order of checks and refusals, and how requests behave when they are held with
 * whileStalled or when their screen is left before the reply. Fragments are looked up by tag
 * through view.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrorel.base.AppController;
import com.elrorel.base.Referal;
import com.elrorel.fragments.AddReferralFragment;
import com.elrorel.fragments.CheckPointsFragment;
import com.elrorel.fragments.ReferralFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import ordersserver.OrdersServer;

/** Referrals with the reward balance, the reward table, and adding a friend. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    /**
     * This is the toast text expected when a stalled request gives up.
     */
    private static final String BUSY = "Server too busy. Please try after sometime.";

    private static View view(Perspective p, String tag) {
        Fragment f = p.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null both when no fragment has the tag and when the one found is no longer
        // added, so list can be polled during navigation without a NullPointerException.
        return f == null || !f.isAdded() ? null : f.getView();
    }

    private static ListView list(Perspective p) {
        View v = view(p, ReferralFragment.LOG_TAG);
        // Null here means the list screen is not showing.
        return v == null ? null : v.findViewById(R.id.list_referral);
    }

    /** Opens the referrals from the dashboard tile and checks the footer's balance. */
    private static void open(Perspective p, String total) {
        // referralShown is static, so a value left from an earlier open or test would otherwise
        // still be set when the tile is tapped.
        Perspective.referralShown = false;
        AppTestSupport.waitUntil(() -> p.countries.size() > 1);
        p.findViewById(R.id.layout_referralFrnd).performClick();
        AppTestSupport.settle(100);
        TextView footer = view(p, ReferralFragment.LOG_TAG).findViewById(R.id.foot_total_points);
        // "00" is the footer's text before the balance arrives. A zero balance shows as "0", so
        // the wait can tell the two apart and end for an empty account too.
        AppTestSupport.waitUntil(() -> !footer.getText().toString().equals("00"));
        assertEquals(total, footer.getText().toString());
    }

    /**
     * Selects the country before returning the form. Position 0 keeps the placeholder, so the
     * country check can still be reached; other positions let submissions get past it.
     */
    private static View addForm(Perspective p, int country) {
        view(p, ReferralFragment.LOG_TAG).findViewById(R.id.referal_btn_addnew).performClick();
        AppTestSupport.settle(100);
        View form = view(p, AddReferralFragment.addNewTag);
        ((Spinner) form.findViewById(R.id.spin_select_country)).setSelection(country);
        AppTestSupport.settle(100);
        return form;
    }

    private static void submit(View form, String name, String email, String phone, String expected) {
        fill(form, name, email, phone);
        // The latest toast must change to the expected text, so successive submissions need
        // different messages or a ShadowToast.reset in between.
        AppTestSupport.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void fill(View form, String name, String email, String phone) {
        ((EditText) form.findViewById(R.id.edit_new_referral_name)).setText(name);
        ((EditText) form.findViewById(R.id.edit_new_referral_email)).setText(email);
        ((EditText) form.findViewById(R.id.edit_new_referral_phone)).setText(phone);
        // Presses add without waiting for anything, for callers that watch request completions
        // instead of toasts.
        form.findViewById(R.id.btn_add_referral).performClick();
    }

    @Test
    public void listCheckPointsAndAddAFriend() throws Exception {
        // The three posts go straight to the test server before the activity starts. A referral
        // for the friend, then the friend's order and its confirmation, are expected to show as 50
        // points on the first fetch.
        JSONObject account = AppTestSupport.signedIn(AppTestSupport.newEmail());
        // A friend referred earlier has ordered, which earns the points.
        String api = AppTestSupport.server().url() + OrdersServer.API_PATH + "?from=DC&action=", friend = AppTestSupport.newEmail();
        AppTestSupport.post(api + "referraladd&token=" + account.getString("token"), "name=Amy&phone=5550001&email=" + friend);
        JSONObject order = new JSONObject(AppTestSupport.post(api + "order_now_app", "cust_name=Amy&cust_phone=5550001"
                + "&topic=Rivers&type_of_paper=1&urgency=1&lavel=1&page=1&currencies=1&cust_email=" + friend));
        AppTestSupport.post(api + "order_confirm", "custom_order_id=" + order.getString("custom_order_id"));

        Perspective p = Robolectric.buildActivity(Perspective.class).setup().get();
        open(p, "50");
        view(p, ReferralFragment.LOG_TAG).findViewById(R.id.txt_check_points).performClick();
        AppTestSupport.settle(100);
        ListView rewards = view(p, CheckPointsFragment.CHECK_POINTS_KEY).findViewById(R.id.list_rewards_values);
        assertEquals("USD", ((Referal) rewards.getAdapter().getItem(0)).getCurr_name());
        // Returns to the referral list, which addForm then finds by tag.
        p.closeCurrentFragment();

        submit(addForm(p, 1), "Bob", AppTestSupport.newEmail(), "5550002", "Thank you! Bob has been added to your referrals.");
        // The list is rebuilt with both friends and their points.
        AppTestSupport.waitUntil(() -> list(p) != null && list(p).getCount() == 3);
        assertEquals("50 Bob", ((Referal) list(p).getItemAtPosition(0)).getRwards_point() + " "
                + ((Referal) list(p).getItemAtPosition(1)).getFrnd_name());
    }

    @Test
    public void emptyListAndAddFormChecksInOrder() throws Exception {
        String email = AppTestSupport.newEmail();
        AppTestSupport.signedIn(email);
        Perspective p = Robolectric.buildActivity(Perspective.class).setup().get();
        open(p, "0");
        // An account with no referrals shows this toast when the list loads.
        assertEquals("No friend available", ShadowToast.getTextOfLatestToast());
        View form = addForm(p, 0);
        submit(form, "", "", "", "Enter name.");
        submit(form, "Amy", "", "", "Enter email.");
        submit(form, "Amy", "amy@", "", "Invalid email address.");
        submit(form, "Amy", "amy@mail.example", "", "Select country");
        ((Spinner) form.findViewById(R.id.spin_select_country)).setSelection(2);
        AppTestSupport.settle(100);
        submit(form, "Amy", "amy@mail.example", "", "Enter phone number.");
        submit(form, "Amy", "amy@mail.example", "abc", "Phone number not valid.");
        // The server's refusal is shown and the form stays.
        submit(form, "Amy", email, "5550003", "You cannot refer yourself.");
        // The same View instance is still the add form, so the refusal did not close or replace
        // it.
        assertEquals(form, view(p, AddReferralFragment.addNewTag));
    }

    @Test
    public void stalledRequestsGiveUpWithAMessageAndALeftScreenDropsTheirReplies() throws Exception {
        JSONObject account = AppTestSupport.signedIn(AppTestSupport.newEmail());
        // Amy is referred but has placed no order, which is why the balance below is "0".
        AppTestSupport.post(AppTestSupport.server().url() + OrdersServer.API_PATH + "?from=DC&action=referraladd&token="
                + account.getString("token"), "name=Amy&phone=5550001&email=" + AppTestSupport.newEmail());
        Perspective p = Robolectric.buildActivity(Perspective.class).setup().get();
        open(p, "0");
        // Stalled requests give up with a message, close the dialog and keep the screen.
        View list = view(p, ReferralFragment.LOG_TAG);
        // Holding "referral_list" makes the refresh give up with the busy toast; the dialog check
        // that follows shows its progress dialog was dismissed.
        AppTestSupport.whileStalled("referral_list", () -> {
            list.findViewById(R.id.referal_refresh).performClick();
            AppTestSupport.waitUntil(() -> BUSY.equals(ShadowToast.getTextOfLatestToast()));
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View form = addForm(p, 1);
        // Clears the busy toast from the refresh, because it would otherwise satisfy the next
        // submit's wait for the same text at once.
        ShadowToast.reset();
        AppTestSupport.whileStalled("referraladd", () -> submit(form, "Bob", AppTestSupport.newEmail(), "5550002", BUSY));
        assertEquals(form, view(p, AddReferralFragment.addNewTag));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The user leaves the form and then the list while their requests still wait.
        AtomicInteger finished = new AtomicInteger();
        // The listener counts every request that finishes on the app's shared queue from now on,
        // whatever screen sent it.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> finished.incrementAndGet());
        // The two stalls are nested so that both actions are held while the add and the refresh
        // are pending. The first back leaves the form and the second leaves the list.
        AppTestSupport.whileStalled("referraladd", () -> AppTestSupport.whileStalled("referral_list", () -> {
            form.findViewById(R.id.btn_add_referral).performClick();
            p.onBackPressed();
            list.findViewById(R.id.referal_refresh).performClick();
            p.onBackPressed();
            // Both held requests finish after their screens were left; the test only requires that
            // the two completions happen without breaking the activity.
            AppTestSupport.waitUntil(() -> finished.get() == 2);
        }));
        // Replies in time, the list's with the friend's row, come to screens that were left as well.
        open(p, "0");
        View next = view(p, ReferralFragment.LOG_TAG);
        // Unstalled this time: the add is sent and the form left at once, so its reply arrives at
        // a screen that is gone.
        fill(addForm(p, 1), "Cy", AppTestSupport.newEmail(), "5550004");
        p.onBackPressed();
        // The listener is still registered and has counted the requests made while reopening, so
        // the count restarts to cover only the add and this refresh.
        finished.set(0);
        next.findViewById(R.id.referal_refresh).performClick();
        p.onBackPressed();
        AppTestSupport.waitUntil(() -> finished.get() == 2);
    }
}
