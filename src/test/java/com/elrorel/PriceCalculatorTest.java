/*
 * Drives the logged-out price calculator against the test server. It picks paper type, urgency,
 * pages, currency and standard, then compares the shown prices with a direct request to the price
 * URL. The helpers open a dashboard tile, choose spinner rows and wait for options, toasts or
 * prices. Order Now carries the choices into a new order form, whose urgencies reload when its
 * paper type changes. Stalled calculatorfield, pricecalcuter and geturgency replies must each give
 * up with the busy toast, and leaving a screen while its options load must change nothing.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrorel.base.ApiUrls;
import com.elrorel.base.ValueOption;
import com.elrorel.fragments.NewOrderFragment;
import com.elrorel.fragments.PriceCalculatorFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The price calculator, from the logged-out dashboard. */
@RunWith(RobolectricTestRunner.class)
public class PriceCalculatorTest {

    /** The new order's setSelection(int) calls then tell their listeners once, at layout, as on a device. */
    @Before
    public void deviceSpinnerSelection() {
        // The property is read when spinners are created and cleared after each test, so other
        // test classes keep Robolectric's default selection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static Perspective start() {
        AppTestSupport.server();
        AppTestSupport.skipTour();
        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        // A filled country list marks the end of the dashboard's start-up load.
        AppTestSupport.waitUntil(() -> perspective.countries.size() > 1);
        return perspective;
    }

    /** Taps the dashboard tile and returns the view of the fragment it opens. */
    static View open(Perspective perspective, int tileId, String tag) {
        perspective.findViewById(tileId).performClick();
        // Settling lets the fragment transaction commit so the fragment can be found by its tag.
        AppTestSupport.settle(0);
        return perspective.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Picks a spinner row as a user does and lets its listener run. */
    static void choose(View root, int spinnerId, int position) {
        ((Spinner) root.findViewById(spinnerId)).setSelection(position, false);
        // Idling the main looper delivers the selection to the spinner's listener before the
        // caller continues.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForOptions(View root, int spinnerId) {
        // Only the placeholder is present until the reply arrives, so a count above one means the
        // options are loaded.
        AppTestSupport.waitUntil(() -> ((Spinner) root.findViewById(spinnerId)).getCount() > 1);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int selected(View root, int spinnerId) {
        return ((Spinner) root.findViewById(spinnerId)).getSelectedItemPosition();
    }

    static void expectToast(View button, String toast) {
        button.performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Runs the steps with the action's replies stalled; its request gives up with a toast and no dialog. */
    static void givesUp(String action, Runnable steps) {
        // Waiting for a new toast rather than for the message avoids matching a busy toast left
        // over from an earlier step.
        int toasts = ShadowToast.shownToastCount();
        AppTestSupport.whileStalled(action, () -> {
            steps.run();
            AppTestSupport.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        });
        assertEquals("Server too busy. Please try after sometime.", ShadowToast.getTextOfLatestToast());
        // The progress dialog must be dismissed once the request gives up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the calculator from its tile and picks paper type, urgency, pages, currency and standard. */
    static View calculator(Perspective perspective, int type, int urgency, int pages, int currency, int standard) {
        View calc = open(perspective, R.id.layout_without_login_priceCalculator, PriceCalculatorFragment.logTag);
        waitForOptions(calc, R.id.spin_type_assignment);
        choose(calc, R.id.spin_type_assignment, type);
        // Urgencies load per paper type, so they are awaited after the type is chosen.
        waitForOptions(calc, R.id.spin_urgency);
        choose(calc, R.id.spin_urgency, urgency);
        choose(calc, R.id.spin_select_papes, pages);
        choose(calc, R.id.spin_currency, currency);
        choose(calc, R.id.spin_standrad, standard);
        return calc;
    }

    /** Taps Order Now and returns the new order form it opens. */
    static View orderNow(Perspective perspective, View calc) {
        calc.findViewById(R.id.btn_order_now).performClick();
        AppTestSupport.settle(0);
        return perspective.getSupportFragmentManager().findFragmentByTag(NewOrderFragment.TAG).getView();
    }

    @Test
    public void pricesTheFiveChoicesAndOrderNowCarriesThemIntoANewOrder() throws Exception {
        Perspective perspective = start();
        View calc = calculator(perspective, 2, 2, 3, 2, 1); // Assignment, 7 Days, 3 pages, GBP, 1st Class (level 3)
        // The same choices sent to the price URL give the figures the screen must show; standard
        // row 1 maps to level 3.
        JSONObject price = new JSONObject(AppTestSupport.post(ApiUrls.priceCalculatorUrl,
                "type_of_paper=2&urgency=2&page=3&currencies=2&level=3"));
        String after = price.getString("tot_price_show_after_discount_curr");
        AppTestSupport.waitUntil(() -> text(calc, R.id.txt_estimate_price).equals(after));
        TextView strike = calc.findViewById(R.id.txt_pc_strik_price);
        assertEquals(price.getString("tot_price_show_curr"), strike.getText().toString());
        // The undiscounted total is shown struck through beside the discounted estimate.
        assertTrue((strike.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(price.getString("you_save_curr"), text(calc, R.id.txt_pc_save_amt));
        assertEquals("15% OFF", text(calc, R.id.txt_pc_off_percent));
        assertEquals(View.VISIBLE, calc.findViewById(R.id.layout_discount).getVisibility());

        View form = orderNow(perspective, calc);
        // The form loads its own urgencies before selecting the carried one, so the check waits
        // for that selection and the matching total.
        AppTestSupport.waitUntil(() -> selected(form, R.id.spin_urgncy) == 2 && text(form, R.id.txt_total_cost).equals(after));
        // The carried paper type, pages, currency and standard keep the calculator's row
        // positions.
        assertEquals("2 3 2 1", selected(form, R.id.spin_paper_type) + " " + selected(form, R.id.spin_no_pages) + " "
                + selected(form, R.id.spin_currency) + " " + selected(form, R.id.spin_quality_level));
        assertEquals(price.getString("tot_price_show_curr"), text(form, R.id.txt_strik_price));
    }

    @Test
    public void anotherPaperTypeInTheCarriedFormStartsItsUrgenciesAtThePlaceholder() throws Exception {
        Perspective perspective = start();
        View calc = calculator(perspective, 1, 7, 3, 1, 3); // Essay, 12 Hours, 3 pages, USD, 2:2 (level 1)
        AppTestSupport.waitUntil(() -> text(calc, R.id.txt_estimate_price).startsWith("USD"));
        View form = orderNow(perspective, calc);
        AppTestSupport.waitUntil(() -> selected(form, R.id.spin_urgncy) == 7);

        // A different paper type reloads urgencies, and the carried urgency row must not be kept.
        choose(form, R.id.spin_paper_type, 3); // Report: six urgencies
        Spinner urgency = form.findViewById(R.id.spin_urgncy);
        AppTestSupport.waitUntil(() -> urgency.getCount() == 7);
        AppTestSupport.settle(200);
        // After the reload the spinner rests on its placeholder, so the user has to pick an
        // urgency again.
        assertEquals(0, urgency.getSelectedItemPosition());
        assertEquals("Select Urgency", ((ValueOption) urgency.getSelectedItem()).getValueShow());
        choose(form, R.id.spin_urgncy, 6); // 24 Hours
        String after = new JSONObject(AppTestSupport.post(ApiUrls.priceCalculatorUrl,
                "type_of_paper=3&urgency=6&page=3&currencies=1&level=1")).getString("tot_price_show_after_discount_curr");
        // Picking 24 Hours reprices the form to match a direct request with the new type and
        // urgency.
        AppTestSupport.waitUntil(() -> text(form, R.id.txt_total_cost).equals(after));
    }

    @Test
    public void orderNowSaysWhatIsMissingOrThatNoPriceCameYet() {
        Perspective perspective = start();
        View calc = open(perspective, R.id.layout_without_login_priceCalculator, PriceCalculatorFragment.logTag);
        waitForOptions(calc, R.id.spin_type_assignment);
        View orderNow = calc.findViewById(R.id.btn_order_now);
        // Order Now checks its choices in order and names the first one missing.
        expectToast(orderNow, "Please select assignment");
        choose(calc, R.id.spin_type_assignment, 1);
        waitForOptions(calc, R.id.spin_urgency);
        expectToast(orderNow, "Please select urgency");
        synchronized (AppTestSupport.server()) { // holds the price back
            // The lock is held through these choices so Order Now is tapped before any price reply
            // arrives.
            choose(calc, R.id.spin_urgency, 1);
            choose(calc, R.id.spin_select_papes, 1);
            choose(calc, R.id.spin_currency, 1);
            choose(calc, R.id.spin_standrad, 1);
            expectToast(orderNow, "Unable to get esitmated price from server. Please re-try.");
        }
        // No new order form opens without a price.
        assertNull(perspective.getSupportFragmentManager().findFragmentByTag(NewOrderFragment.TAG));
    }

    @Test
    public void stalledOptionsPriceAndUrgenciesGiveUpWithAMessage() {
        Perspective perspective = start();
        // Stalling calculatorfield makes opening the calculator give up, after which it is closed
        // and reopened normally.
        givesUp("calculatorfield", () -> open(perspective, R.id.layout_without_login_priceCalculator, PriceCalculatorFragment.logTag));
        perspective.closeCurrentFragment();
        View calc = calculator(perspective, 1, 1, 2, 1, 1);
        AppTestSupport.waitUntil(() -> text(calc, R.id.txt_estimate_price).startsWith("USD"));
        View orderNow = calc.findViewById(R.id.btn_order_now);
        givesUp("pricecalcuter", () -> choose(calc, R.id.spin_select_papes, 3));
        // The stalled price request leaves no estimate, so Order Now refuses.
        expectToast(orderNow, "Unable to get esitmated price from server. Please re-try.");
        givesUp("geturgency", () -> choose(calc, R.id.spin_type_assignment, 2));
        // After the stalled urgency request the spinner holds only its placeholder.
        assertEquals(1, ((Spinner) calc.findViewById(R.id.spin_urgency)).getCount());
        expectToast(orderNow, "Please select urgency");
        assertNull(perspective.getSupportFragmentManager().findFragmentByTag(NewOrderFragment.TAG));
    }

    @Test
    public void leavingTheCalculatorOrTheCarriedFormWhileItsOptionsLoadIsHarmless() {
        Perspective perspective = start();
        AppTestSupport.whileStalled("calculatorfield", () -> {
            open(perspective, R.id.layout_without_login_priceCalculator, PriceCalculatorFragment.logTag);
            ShadowDialog.getLatestDialog().cancel(); // the back key closes the dialog first
            // The calculator is closed while its options are still held back.
            perspective.closeCurrentFragment();
            AppTestSupport.settle(3500); // the request gives up meanwhile
        });
        View calc = calculator(perspective, 1, 1, 2, 1, 1);
        AppTestSupport.waitUntil(() -> text(calc, R.id.txt_estimate_price).startsWith("USD"));
        AppTestSupport.whileStalled("calculatorfield", () -> {
            // The carried form is closed while its options are held back, and the calculator
            // underneath must still show its estimate.
            orderNow(perspective, calc);
            perspective.closeCurrentFragment();
            AppTestSupport.settle(3500);
        });
        assertEquals(View.VISIBLE, calc.findViewById(R.id.txt_estimate_price).getVisibility());
    }
}
