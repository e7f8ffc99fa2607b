/*
 * Follows an order from the preview to the thanks screens for a signed-in user and for a guest,
 * and checks that a stalled confirm gives up. The shown helper waits until a fragment with a given
 * tag is added and returns it after one more settle. The action helper taps a thanks tile, reads
 * one argument from the fragment it opened, then closes that fragment. This lets the next tile be
 * tested on the same thanks view. Server state is read back through AppTestSupport to check what
 * the confirm sent.
 */
package com.elrorel;

import static com.elrorel.NewOrderTest.openForm;
import static com.elrorel.NewOrderTest.preview;
import static com.elrorel.PriceCalculatorTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrorel.animation.SmallBang;
import com.elrorel.fragments.ChatFragment;
import com.elrorel.fragments.CustomAlertFragment;
import com.elrorel.fragments.OrderPreviewFragment;
import com.elrorel.fragments.ThanksFragment;
import com.elrorel.fragments.ThanksWithoutLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The preview, its Edit and Confirm, and the two thanks screens; the new order form logged in. */
@RunWith(RobolectricTestRunner.class)
public class OrderConfirmTest {

    private static Fragment shown(Perspective perspective, String tag) {
        AppTestSupport.waitUntil(() -> perspective.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // settle(0) lets the fragment just found build its view before callers read it.
        AppTestSupport.settle(0);
        return perspective.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps a thanks action and returns the argument it opened its fragment with, closing it again. */
    private static String action(Perspective perspective, View thanks, int id, String tag, String key) {
        thanks.findViewById(id).performClick();
        String value = shown(perspective, tag).getArguments().getString(key);
        // Closing returns to the thanks screen, whose view the next action call still uses.
        perspective.closeCurrentFragment();
        return value;
    }

    @Test
    public void loggedInEditThenConfirmShowsThanksWithItsActionsAndBackReloads() throws Exception {
        String email = AppTestSupport.newEmail();
        AppTestSupport.signedIn(email);
        Perspective perspective = PriceCalculatorTest.start();
        View form = openForm(perspective, R.id.layout_newOrder);
        // Signed in, the contact section is hidden; the confirmed order below gets its name, phone
        // and country from the account instead.
        assertEquals(View.GONE, form.findViewById(R.id.layout_contact).getVisibility());
        NewOrderTest.fillOrder(form, "First topic");
        // Edit closes the preview and returns to the same form with its fields kept, so only the
        // topic is changed before previewing again.
        preview(perspective, form).findViewById(R.id.btn_preview_edit).performClick();
        AppTestSupport.settle(0);
        assertNull(perspective.getSupportFragmentManager().findFragmentByTag(OrderPreviewFragment.TAG));
        NewOrderTest.type(form, R.id.edit_order_topic_name, "Edited topic");
        View preview = preview(perspective, form);
        assertEquals("Edited topic", text(preview, R.id.txt_preview_paperTopic));

        preview.findViewById(R.id.btn_preview_confirm).performClick();
        View thanks = shown(perspective, ThanksFragment.screenName).getView();
        List<Map<String, Object>> orders = AppTestSupport.server().ordersOf(email);
        assertEquals(1, orders.size()); // the edited order was sent again, not a second one
        Map<String, Object> order = orders.get(0);
        assertEquals(Arrays.asList(true, "Edited topic", "Test Customer", "5551234", "GB"), Arrays.asList(
                order.get("confirmed"), order.get("topic"), order.get("name"), order.get("phone"), order.get("country")));
        // The toast begins with the order code the server assigned.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you! Your order " + order.get("order_code")));

        // After 2.1 s of clock the thanks text shows its final colour and a SmallBang view is the
        // topmost child of the decor view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0xFFCD8BF8, ((TextView) thanks.findViewById(R.id.txt_thanks)).getCurrentTextColor());
        ViewGroup decor = (ViewGroup) perspective.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof SmallBang);

        // The call and email tiles open a CustomAlertFragment whose msg argument is the app_phone
        // or app_email value from the preferences.
        String alert = CustomAlertFragment.CUSTOM_ALERT_KEY;
        assertEquals(AppTestSupport.prefs().getString("app_phone", ""),
                action(perspective, thanks, R.id.thank_call, alert, "msg"));
        assertEquals(AppTestSupport.prefs().getString("app_email", ""),
                action(perspective, thanks, R.id.thank_email, alert, "msg"));
        // The chat tile opens ChatFragment for the order just confirmed.
        assertEquals(order.get("id"), action(perspective, thanks, R.id.layout_chatWriter, ChatFragment.TAG, "order_id"));
        thanks.findViewById(R.id.layout_whatsapp).performClick();
        // This tile starts SavewhatsAppNumber with the stored whatsapp_no value as its number
        // extra.
        Intent whatsapp = shadowOf(perspective).getNextStartedActivity();
        assertEquals(new ComponentName(perspective, SavewhatsAppNumber.class), whatsapp.getComponent());
        assertEquals(AppTestSupport.prefs().getString("whatsapp_no", ""), whatsapp.getStringExtra("number"));

        // Back from the thanks screen starts Perspective again instead of returning to the
        // preview.
        perspective.onBackPressed();
        assertEquals(new ComponentName(perspective, Perspective.class),
                shadowOf(perspective).getNextStartedActivity().getComponent());
    }

    @Test
    public void guestConfirmShowsTheOtherThanksWhoseButtonLeadsToSignIn() {
        Perspective perspective = PriceCalculatorTest.start();
        View form = openForm(perspective, R.id.layout_without_login_newOrder);
        String email = AppTestSupport.newEmail();
        NewOrderTest.fillGuest(form, email);
        preview(perspective, form).findViewById(R.id.btn_preview_confirm).performClick();
        View thanks = shown(perspective, ThanksWithoutLoginFragment.screenName).getView();
        // The guest's order is confirmed on the server too, and the thanks message names the
        // guest's email.
        assertEquals(true, AppTestSupport.server().ordersOf(email).get(0).get("confirmed"));
        assertTrue(text(thanks, R.id.txt_succuseful_msg).contains(email));
        // The guest thanks button leads to Activity_SignIn.
        thanks.findViewById(R.id.btn_back_login).performClick();
        assertEquals(new ComponentName(perspective, Activity_SignIn.class),
                shadowOf(perspective).getNextStartedActivity().getComponent());
    }

    @Test
    public void stalledConfirmGivesUpAndLeavingWhileItIsPendingIsHarmless() {
        Perspective perspective = PriceCalculatorTest.start();
        View form = openForm(perspective, R.id.layout_without_login_newOrder);
        NewOrderTest.fillGuest(form, AppTestSupport.newEmail());
        View confirm = preview(perspective, form).findViewById(R.id.btn_preview_confirm);
        // Counting toasts first lets the wait notice a new toast even if its text matches an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        // The first confirm waits until the app gives up with the busy message, its loading dialog
        // closed and no thanks screen added.
        AppTestSupport.whileStalled("order_confirm", () -> {
            confirm.performClick();
            AppTestSupport.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Server too busy. Please try after sometime.", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(perspective.getSupportFragmentManager().findFragmentByTag(ThanksWithoutLoginFragment.screenName));

            confirm.performClick();
            ShadowDialog.getLatestDialog().cancel(); // the back key closes the dialog, then the preview
            perspective.closeCurrentFragment();
            // The 3.5 s settle lets the abandoned request end after both its dialog and the
            // preview are gone, which must not reopen anything.
            AppTestSupport.settle(3500); // the request gives up meanwhile
        });
        // The preview stays closed after the late failure.
        assertNull(perspective.getSupportFragmentManager().findFragmentByTag(OrderPreviewFragment.TAG));
    }
}
