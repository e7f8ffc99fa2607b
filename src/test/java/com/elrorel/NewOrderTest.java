/*
 * Tests the new order form as a guest, reusing PriceCalculatorTest's helpers for spinners, toasts
 * and stalled requests. The openForm helper opens the form from a dashboard tile and waits for the
 * paper types. fillOrder and fillGuest set fields and spinners in the order the form loads its
 * options. The attach helper writes a file under external storage and hands its document URI back
 * as the picker's result. The preview helper waits for a price and then opens
 * OrderPreviewFragment. The tests check the fields and uploads the server holds, the order of the
 * form's validation messages, and the messages for requests that stall or cannot connect.
 */
package com.elrorel;

import static com.elrorel.PriceCalculatorTest.choose;
import static com.elrorel.PriceCalculatorTest.expectToast;
import static com.elrorel.PriceCalculatorTest.givesUp;
import static com.elrorel.PriceCalculatorTest.text;
import static com.elrorel.PriceCalculatorTest.waitForOptions;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.elrorel.base.ApiUrls;
import com.elrorel.fragments.NewOrderFragment;
import com.elrorel.fragments.OrderPreviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** The new order form, its checks, attachments and the multipart submit (logged in: OrderConfirmTest). */
@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {

    static View openForm(Perspective perspective, int tileId) {
        View form = PriceCalculatorTest.open(perspective, tileId, NewOrderFragment.TAG);
        // The paper type spinner is filled by a request, so choosing before its options arrive
        // would select nothing.
        waitForOptions(form, R.id.spin_paper_type);
        return form;
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Topic, details and Essay, 14 Days, 2 pages, USD; the standard keeps its default (level 1). */
    static void fillOrder(View form, String topic) {
        type(form, R.id.edit_order_topic_name, topic);
        type(form, R.id.edit_order_details, "Two sources at least.");
        choose(form, R.id.spin_paper_type, 1);
        // Urgency options load only after a paper type is chosen, so this wait sits between the
        // two choices.
        waitForOptions(form, R.id.spin_urgncy);
        choose(form, R.id.spin_urgncy, 1);
        // Pages position 2 and currency position 1 come back from the server as page "2" and
        // currency "1" in the guest test's final check.
        choose(form, R.id.spin_no_pages, 2);
        choose(form, R.id.spin_currency, 1);
    }

    static void fillGuest(View form, String email) {
        type(form, R.id.edit_register_name, "Ann Lee");
        type(form, R.id.edit_register_email, email);
        choose(form, R.id.spin_select_country, 1); // United Kingdom
        type(form, R.id.edit_register_phone, "7700900123");
        fillOrder(form, "Tidal energy");
    }

    /** Waits for the price, taps Preview Order and returns the preview's view. */
    static View preview(Perspective perspective, View form) {
        // The total gains its USD prefix once the price has been answered; previewing earlier
        // gives the "Unable to get cost per page" message seen in formChecksRunInTheirOrder.
        AppTestSupport.waitUntil(() -> text(form, R.id.txt_total_cost).startsWith("USD"));
        form.findViewById(R.id.btn_perview).performClick();
        AppTestSupport.waitUntil(() -> perspective.getSupportFragmentManager()
                .findFragmentByTag(OrderPreviewFragment.TAG) != null);
        // settle(0) runs pending main-thread work so that the preview's view has been filled
        // before it is returned.
        AppTestSupport.settle(0);
        return perspective.getSupportFragmentManager().findFragmentByTag(OrderPreviewFragment.TAG).getView();
    }

    /** Picks a new file under external storage for a slot through the document picker's result. */
    private static byte[] attach(Perspective perspective, View form, int browseId, String name) throws Exception {
        // Each call writes its own file, so its bytes can be compared with what the server stored.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
        form.findViewById(browseId).performClick();
        // Browse starts an activity for result; its intent is taken here and answered directly
        // with RESULT_OK.
        Intent picker = shadowOf(perspective).getNextStartedActivityForResult().intent;
        // The returned URI names the file as the external storage document
        // primary:Download/<name>, matching where it was written above.
        shadowOf(perspective).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DocumentsContract
                .buildDocumentUri("com.android.externalstorage.documents", "primary:Download/" + name)));
        AppTestSupport.settle(0);
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void guestOrderWithTwoAttachmentsIsHeldByTheServerAndPreviewed() throws Exception {
        ProviderInfo provider = new ProviderInfo(); // the device's external storage documents provider
        provider.packageName = "com.android.externalstorage";
        provider.name = provider.packageName + ".ExternalStorageProvider";
        provider.authority = "com.android.externalstorage.documents";
        // Registering the provider with a PROVIDER_INTERFACE filter lets the document URI handed
        // back by attach be resolved as a document.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).addOrUpdateProvider(provider);
        shadowOf(packages).addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

        Perspective perspective = PriceCalculatorTest.start();
        View form = openForm(perspective, R.id.layout_without_login_newOrder);
        String email = AppTestSupport.newEmail();
        fillGuest(form, email);
        // Choosing United Kingdom fills in the dialling code +44.
        assertEquals("+44", text(form, R.id.txt_mobile_code));
        // Opening the advanced details makes the reference style and reference count spinners
        // available.
        form.findViewById(R.id.txt_advanceDetails).performClick();
        choose(form, R.id.spin_reference_style, 5); // Harvard
        choose(form, R.id.spin_refernce_numb, 10);
        byte[] brief = attach(perspective, form, R.id.txt_browse_1, "brief.pdf");
        // Each plus adds the next browse slot; the third slot is removed again below, so only two
        // files are sent.
        form.findViewById(R.id.img_plus_1).performClick();
        byte[] notes = attach(perspective, form, R.id.txt_browse_2, "notes.txt");
        form.findViewById(R.id.img_plus_2).performClick();
        attach(perspective, form, R.id.txt_browse_3, "extra.txt");
        assertEquals("brief.pdf notes.txt extra.txt", text(form, R.id.txt_file_name_1) + " "
                + text(form, R.id.txt_file_name_2) + " " + text(form, R.id.txt_file_name_3));
        form.findViewById(R.id.img_delete_3).performClick();
        // Deleting the third attachment hides its whole slot.
        assertEquals(View.GONE, form.findViewById(R.id.layout_main_browse_3).getVisibility());

        View preview = preview(perspective, form);
        assertEquals("Tidal energy Essay brief.pdf notes.txt", text(preview, R.id.txt_preview_paperTopic) + " "
                + text(preview, R.id.txt_preview_typeOfPaper) + " " + text(preview, R.id.txt_preview_attachedDoc_1)
                + " " + text(preview, R.id.txt_preview_attachedDoc_2));
        assertEquals(View.GONE, preview.findViewById(R.id.layout_attach_3).getVisibility());
        // The preview only appears after the server has taken the order, so the order can be read
        // from the server at this point.
        Map<String, Object> order = AppTestSupport.server().ordersOf(email).get(0);
        assertEquals(Arrays.asList("brief.pdf", "notes.txt"), order.get("uploaded"));
        // Uploads are stored under /files/order/<id>/uploaded/ with their original file names.
        String files = "/files/order/" + order.get("id") + "/uploaded/";
        assertArrayEquals(brief, AppTestSupport.server().storedFile(files + "brief.pdf"));
        assertArrayEquals(notes, AppTestSupport.server().storedFile(files + "notes.txt"));
        // The values follow the choices made: paper type 1, urgency 1, pages 2, the default
        // standard 1, currency 1, the chosen style, 10 references, the guest's name and phone, and
        // country code GB.
        assertEquals(Arrays.asList("1", "1", "2", "1", "1", "Harvard", "10", "Ann Lee", "7700900123", "GB"),
                Arrays.asList(order.get("type_of_paper"), order.get("urgency"), order.get("page"), order.get("level"),
                        order.get("currency"), order.get("style"), order.get("no_of_references"), order.get("name"),
                        order.get("phone"), order.get("country")));
    }

    @Test
    public void formChecksRunInTheirOrder() {
        View form = openForm(PriceCalculatorTest.start(), R.id.layout_without_login_newOrder);
        View submit = form.findViewById(R.id.btn_perview);
        // Each expectToast taps Preview and expects one message, and filling the reported field
        // moves on to the next message, so this sequence is the order of the form's checks.
        expectToast(submit, "Enter name");
        type(form, R.id.edit_register_name, "Ann Lee");
        expectToast(submit, "Enter email");
        type(form, R.id.edit_register_email, "ann.example");
        // An address without @ fails the format check that comes after the empty check.
        expectToast(submit, "Invalid email address.");
        type(form, R.id.edit_register_email, AppTestSupport.newEmail());
        expectToast(submit, "Please select country");
        choose(form, R.id.spin_select_country, 1);
        expectToast(submit, "Enter phone number");
        type(form, R.id.edit_register_phone, "7700900123");
        expectToast(submit, "Enter topic name.");
        type(form, R.id.edit_order_topic_name, "Tidal energy");
        expectToast(submit, "Please select assignment");
        choose(form, R.id.spin_paper_type, 1);
        waitForOptions(form, R.id.spin_urgncy);
        expectToast(submit, "Please select urgency");
        choose(form, R.id.spin_urgncy, 1);
        expectToast(submit, "Please select number of pages");
        choose(form, R.id.spin_no_pages, 1);
        expectToast(submit, "Please select currency");
        synchronized (AppTestSupport.server()) { // holds the price back
            choose(form, R.id.spin_currency, 1);
            expectToast(submit, "Enter details.");
            type(form, R.id.edit_order_details, "Two sources at least.");
            // Position 0 of the standard spinner fails the standard check, while position 1 passes
            // it.
            choose(form, R.id.spin_quality_level, 0);
            expectToast(submit, "Please select standard");
            choose(form, R.id.spin_quality_level, 1);
            // With the price response still held, every field passes and only the missing cost per
            // page is reported.
            expectToast(submit, "Unable to get cost per page from server.");
        }
    }

    @Test
    public void stalledRequestsAndAnUnsentOrderSayWhatFailed() {
        Perspective perspective = PriceCalculatorTest.start();
        // calculatorfield is stalled while the form opens; the form is then closed and reopened
        // with requests answered again.
        givesUp("calculatorfield", () -> PriceCalculatorTest.open(perspective, R.id.layout_without_login_newOrder, NewOrderFragment.TAG));
        perspective.closeCurrentFragment();
        View form = openForm(perspective, R.id.layout_without_login_newOrder);
        givesUp("geturgency", () -> choose(form, R.id.spin_paper_type, 2));
        // A stalled urgency request leaves the urgency spinner holding a single entry.
        assertEquals(1, ((Spinner) form.findViewById(R.id.spin_urgncy)).getCount());
        fillGuest(form, AppTestSupport.newEmail());
        AppTestSupport.waitUntil(() -> text(form, R.id.txt_total_cost).startsWith("USD"));
        String orderNow = ApiUrls.orderNowUrl;
        ApiUrls.orderNowUrl = "http://127.0.0.1:1/"; // no server there: the network is unavailable
        // The URL is put back in finally, so later requests in this test reach the test server
        // again even if the wait fails.
        try {
            form.findViewById(R.id.btn_perview).performClick();
            AppTestSupport.waitUntil(() -> "Unable to send the order. Check internet connection."
                    .equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ApiUrls.orderNowUrl = orderNow;
        }
        // A send that cannot connect opens no preview.
        assertNull(perspective.getSupportFragmentManager().findFragmentByTag(OrderPreviewFragment.TAG));
        // A stalled price request after a page count change also ends in a message.
        givesUp("pricecalcuter", () -> choose(form, R.id.spin_no_pages, 3));
    }
}
