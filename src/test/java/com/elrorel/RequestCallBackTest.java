/*
 * Tests the call-back request form, reached from a dashboard tile without signing in. perspective
 * starts the activity and opens the form. send selects a country, fills the four text fields and
 * presses submit, and submit also waits for a given toast. The tests check that a successful
 * request reaches the test server and closes the form, the order of the form's checks, and the
 * remaining-characters counter. They also check that a stalled reply, or a reply to a form that
 * was left, leaves the current form in place. Request completions are counted through a listener
 * on the app's shared request queue.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrorel.base.AppController;
import com.elrorel.fragments.RequestCallFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** The request a call back form, its checks and counter, and the request at the server. */
@RunWith(RobolectricTestRunner.class)
public class RequestCallBackTest {

    /**
     * Starts the server and skips the tour but never signs in, so the form is used from a
     * logged-out dashboard.
     */
    private static Perspective perspective() {
        AppTestSupport.server();
        AppTestSupport.skipTour();
        Perspective p = Robolectric.buildActivity(Perspective.class).setup().get();
        // The tile is tapped only after the country list has more than one entry, so the form's
        // spinner has countries to select.
        AppTestSupport.waitUntil(() -> p.countries.size() > 1);
        p.findViewById(R.id.layout_request_for_call).performClick();
        AppTestSupport.settle(100);
        return p;
    }

    private static View form(Perspective p) {
        return p.getSupportFragmentManager().findFragmentByTag(RequestCallFragment.LOG_TAG).getView();
    }

    private static void submit(View v, String name, String email, int country, String phone, String message, String expected) {
        send(v, name, email, country, phone, message);
        AppTestSupport.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void send(View v, String name, String email, int country, String phone, String message) {
        ((Spinner) v.findViewById(R.id.spin_select_country)).setSelection(country);
        // The spinner selection settles before the text is set.
        AppTestSupport.settle(100);
        // ids and values are parallel arrays, so index i pairs a field with its text and their
        // orders must match.
        int[] ids = {R.id.edit_req_call_name, R.id.edit_req_call_email, R.id.edit_req_call_phone, R.id.edit_req_call_message};
        String[] values = {name, email, phone, message};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) v.findViewById(ids[i])).setText(values[i]);
        }
        v.findViewById(R.id.btn_req_call_submit).performClick();
    }

    @Test
    public void requestIsStoredAtServerAndFormCloses() {
        Perspective p = perspective();
        submit(form(p), "Ann Lee", "ann@mail.example", 1, "5550100", "Call me", "Thank you Ann Lee, we will call you back shortly.");
        // A successful request removes the form, so the lookup by tag finds nothing.
        assertEquals(null, p.getSupportFragmentManager().findFragmentByTag(RequestCallFragment.LOG_TAG));
        // The greedy pattern removes everything from ", date=" to the last brace, so this relies
        // on date being the final entry. For example, "{..., request_from=1, date=X}" becomes
        // "{..., request_from=1}". Spinner position 1 is sent as country_code GB.
        assertEquals("{name=Ann Lee, email=ann@mail.example, phone=5550100, message=Call me, country_code=GB, request_from=1}",
                AppTestSupport.server().lastCallBack().toString().replaceAll(", date=.*}", "}"));
    }

    @Test
    public void checksInOrderAndCounterTurnsRedUnder25Left() {
        Perspective p = perspective();
        View v = form(p);
        TextView counter = v.findViewById(R.id.txt_count_left), message = v.findViewById(R.id.edit_req_call_message);
        int gray = counter.getCurrentTextColor();
        // 475 chars of '\0' replaced with 'a' leave 500 − 475 = 25 remaining, still gray. One more
        // char leaves 24, and the counter turns red, so red begins below 25.
        message.setText(new String(new char[475]).replace('\0', 'a'));
        assertEquals("25/500 characters remaining", counter.getText().toString());
        assertEquals(gray, counter.getCurrentTextColor());
        message.append("a");
        assertEquals("24/500 characters remaining", counter.getText().toString());
        assertEquals(p.getColor(R.color.red), counter.getCurrentTextColor());

        // Each call fixes the field that the previous one failed. A message of two spaces is still
        // refused as empty.
        submit(v, "", "", 0, "", "", "Enter name.");
        submit(v, "Ann", "", 0, "", "", "Enter email.");
        submit(v, "Ann", "ann@", 0, "", "", "Enter valid email address");
        submit(v, "Ann", "ann@mail.example", 0, "", "", "Please select country");
        submit(v, "Ann", "ann@mail.example", 2, "", "", "Enter phone number.");
        submit(v, "Ann", "ann@mail.example", 2, "abc", "", "Enter valid phone number.");
        submit(v, "Ann", "ann@mail.example", 2, "5550100", "  ", "Enter message.");
        // Choosing the placeholder again asks for a country once more.
        submit(v, "Ann", "ann@mail.example", 0, "5550100", "Hi", "Please select country");
    }

    @Test
    public void stalledRequestGivesUpAndALeftFormDropsItsReply() {
        Perspective p = perspective();
        AtomicInteger finished = new AtomicInteger();
        // The count includes every request that finishes on the shared queue, failed or not, from
        // this point.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> finished.incrementAndGet());
        AppTestSupport.whileStalled("request_call_back", () -> {
            submit(form(p), "Ann Lee", "ann@mail.example", 1, "5550100", "Call me",
                    "Unable to fetch data from Server. Check internet connection.");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // After the failure the form is still present, so it can be submitted again.
            assertNotNull(p.getSupportFragmentManager().findFragmentByTag(RequestCallFragment.LOG_TAG));
            // The user leaves the form while the request still waits.
            form(p).findViewById(R.id.btn_req_call_submit).performClick();
            p.onBackPressed();
            // Two completions: the first submission that gave up, and the one sent just before
            // back left the form.
            AppTestSupport.waitUntil(() -> finished.get() == 2);
        });
        // A reply in time to a form that was left closes nothing, not the form opened next.
        p.findViewById(R.id.layout_request_for_call).performClick();
        AppTestSupport.settle(100);
        // Sent without waiting; back leaves before the reply. The tile is then tapped again, and
        // after the third completion the newly opened form must still be present.
        send(form(p), "Ann Lee", "ann@mail.example", 1, "5550100", "Call me");
        p.onBackPressed();
        p.findViewById(R.id.layout_request_for_call).performClick();
        AppTestSupport.waitUntil(() -> finished.get() == 3);
        assertNotNull(p.getSupportFragmentManager().findFragmentByTag(RequestCallFragment.LOG_TAG));
    }
}
