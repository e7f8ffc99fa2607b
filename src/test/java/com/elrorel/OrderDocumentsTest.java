/*
 * Exercises the order documents list and file downloads against the test server, through the
 * details screen's complete and uploaded counts. Delivered files show name, note, delivery date
 * and a "new" marker. Downloading one posts a status-bar notification, writes the file under
 * external storage and clears the server's new flag. Files delivered on an older date ask first,
 * and a failed write reports in the notification and leaves the flag set. The helpers flag and
 * notice read server state and the latest notification so that waitUntil can poll them.
 */
package com.elrorel;

import static com.elrorel.AppTestSupport.*;
import static com.elrorel.OrderDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.elrorel.fragments.OrderDocumentsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ordersserver.OrdersServer;

/** The order's documents, their download with its notification, and the download notice. */
@RunWith(RobolectricTestRunner.class)
public class OrderDocumentsTest {

    /** Opens the documents of the newest order through the details' delivered or uploaded count. */
    static ListView openDocuments(Perspective perspective, int count) {
        // Builds on openDetails, so the screen stack here is My orders, then details, then
        // documents.
        OrderDetailsTest.openDetails(perspective).findViewById(count).performClick();
        settle(100);
        ListView list = perspective.getSupportFragmentManager().findFragmentByTag(OrderDocumentsFragment.logTag)
                .getView().findViewById(R.id.list_doceumnet);
        // Rows are laid out after the adapter arrives; waiting until every adapter item has a
        // child view keeps getChildAt(0) from returning null.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    static File downloaded(String name) {
        // The app writes downloads to the DC_Order_Download folder of external storage, so tests
        // check the size of the file there.
        return new File(Environment.getExternalStorageDirectory(), "DC_Order_Download/" + name);
    }

    /** The server's "new" flag of a delivered file, which document_download_notify clears. */
    static String flag(String order, String name) throws Exception {
        // Calls order_details directly with the stored token and reads element 2 of the file's
        // entry in delivered_files_description.obj; "1" means new and "0" means the download was
        // reported.
        return new JSONObject(post(server().url() + OrdersServer.API_PATH + "?from=DC&action=order_details&token="
                + prefs().getString("token", ""), "order_id=" + order)).getJSONObject("delivered_files_description")
                .getJSONObject("obj").getJSONArray(name).getString(2);
    }

    @Test
    public void filesDownloadWithNotificationAndNotice() throws Exception {
        String order = order(signedIn(newEmail()).getString("login_id"), "Cell biology");
        // A null delivery date makes the server date the file today, which the row shows in
        // dd-MMM-yyyy form.
        server().deliverFile(order, "solution.pdf", "Complete solution", new byte[5000], null);

        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        View row = openDocuments(perspective, R.id.layout_complete_count).getChildAt(0);
        assertEquals("solution.pdf", text(row, R.id.cust_txt_file_name));
        assertEquals("Complete solution", text(row, R.id.cust_sort_disc));
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(new Date()), text(row, R.id.cust_date));
        // The new marker is visible because the server still flags the fresh delivery as new.
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_new).getVisibility());

        row.performClick();
        NotificationManager manager = (NotificationManager) perspective.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download reuses notification id 0, so the test polls until that notification reports
        // completion.
        waitUntil(() -> shadowOf(manager).getNotification(0) != null && "Download complete"
                .equals(shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(5000, downloaded("solution.pdf").length());
        // The flag clears after the download, so it is polled rather than asserted once.
        waitUntil(() -> "0".equals(flag(order, "solution.pdf")));

        // Two closes pop the documents and details screens so openDocuments can start again from
        // My orders.
        perspective.closeCurrentFragment();
        perspective.closeCurrentFragment();
        row = openDocuments(perspective, R.id.layout_uploaded_count).getChildAt(0);
        assertEquals("brief.txt", text(row, R.id.cust_txt_file_name));
        row.performClick();
        // A tap on an uploaded file shows the start toast at once, before any bytes arrive.
        assertEquals("Download start, check at status bar.", ShadowToast.getTextOfLatestToast());
        // The size is polled because the write finishes after the toast.
        waitUntil(() -> downloaded("brief.txt").length() == 9);
    }

    @Test
    public void olderDeliveryAsksBeforeDownloading() throws Exception {
        String order = order(signedIn(newEmail()).getString("login_id"), "Tax law");
        // The explicit older delivery date marks the file as an old version and appears as
        // 15-Jan-2020 in the row.
        server().deliverFile(order, "old_version.docx", "First version", new byte[] {7, 7}, "2020-01-15");
        File file = downloaded("old_version.docx");

        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        View row = openDocuments(perspective, R.id.layout_complete_count).getChildAt(0);
        assertEquals("15-Jan-2020", text(row, R.id.cust_date));
        row.performClick();
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("This is old version delivered document. Do you want to download",
                shadowOf(question).getMessage().toString());
        // Declining must skip the download; 300 ms gives any wrongly started write time to create
        // the file.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(300);
        assertFalse(file.exists());

        row.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting downloads both bytes and clears the new flag like a normal download.
        waitUntil(() -> file.length() == 2 && "0".equals(flag(order, "old_version.docx")));
    }

    static String notice(Perspective perspective) {
        Notification n = shadowOf((NotificationManager) perspective.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        // Returns null until notification id 0 exists, so callers can poll before the download
        // starts.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void stalledDocumentsGiveUpWithAMessage() throws Exception {
        order(signedIn(newEmail()).getString("login_id"), "Cell biology");
        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        View details = OrderDetailsTest.openDetails(perspective);
        // The documents screen loads through the same order_details action, so stalling it makes
        // the tap on the uploaded count give up.
        whileStalled("order_details", () -> {
            details.findViewById(R.id.layout_uploaded_count).performClick();
            waitUntil(() -> "Server too busy. Please try after sometime.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        });
    }

    @Test
    public void failedDownloadSaysSoAndLeavingBeforeTheEndIsSafe() throws Exception {
        String order = order(signedIn(newEmail()).getString("login_id"), "Cell biology");
        server().deliverFile(order, "solution.pdf", "Complete solution", new byte[5000], null);
        // A folder of that name is in the way, so the file cannot be written.
        File file = downloaded("solution.pdf");
        // A directory at the target path makes the file unwritable while the request itself still
        // succeeds.
        file.mkdirs();

        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        ListView list = openDocuments(perspective, R.id.layout_complete_count);
        list.getChildAt(0).performClick();
        waitUntil(() -> "Download failed".equals(notice(perspective)));
        // The pause lets any late flag update arrive; the flag must stay "1" because only a
        // completed download clears it.
        settle(300);
        assertEquals("1", flag(order, "solution.pdf"));

        file.delete();
        list.getChildAt(0).performClick();
        // The screen is closed right after the tap, so the download has to finish and report
        // without its fragment.
        perspective.closeCurrentFragment();
        waitUntil(() -> "Download complete".equals(notice(perspective)) && "0".equals(flag(order, "solution.pdf")));
        assertEquals(5000, file.length());
        // Its notification opens the file through the activity the screen was in.
        assertEquals(perspective, shadowOf(shadowOf((NotificationManager) perspective.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(0).contentIntent).getSavedContext());
    }

    @Test
    public void olderDeliveryAsksOnANonEnglishDevice() throws Exception {
        String order = order(signedIn(newEmail()).getString("login_id"), "Tax law");
        server().deliverFile(order, "old_version.docx", "First version", new byte[] {7, 7}, "2020-03-15");
        Locale locale = Locale.getDefault();
        try {
            // Under a German default locale the older-version check must still ask with the
            // English message; the old locale is restored in finally so later tests keep it.
            Locale.setDefault(Locale.GERMANY);
            Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
            openDocuments(perspective, R.id.layout_complete_count).getChildAt(0).performClick();
            AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
            // A missing dialog yields null here, so the test fails on the assertion instead of a
            // NullPointerException.
            assertEquals("This is old version delivered document. Do you want to download",
                    question == null ? null : shadowOf(question).getMessage().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
