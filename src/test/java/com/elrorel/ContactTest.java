/*
 * Taps the dashboard's header icons and checks the confirmation alert, the chooser intent each one
 * starts, and the handoff to SavewhatsAppNumber. confirm is shared by call and email: it reads the
 * CustomAlertFragment's message and button label, presses the button, and unwraps the intent
 * inside the chooser. The second test removes the network before start, so the site defaults that
 * carry the number never load.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.elrorel.fragments.CustomAlertFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Call, email and WhatsApp from the dashboard's header icons. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /** Taps an icon, checks the alert's text and button, confirms it; returns the intent chosen from. */
    private static Intent confirm(Perspective p, int icon, String text, String label) {
        p.findViewById(icon).performClick();
        AppTestSupport.settle(50);
        View alert = p.getSupportFragmentManager().findFragmentByTag(CustomAlertFragment.CUSTOM_ALERT_KEY).getView();
        // Message and label are joined into one string, so a mismatch in either shows both in the
        // failure.
        assertEquals(text + "|" + label, ((TextView) alert.findViewById(R.id.txt_message)).getText() + "|"
                + ((TextView) alert.findViewById(R.id.btn_positive)).getText());
        alert.findViewById(R.id.btn_positive).performClick();
        // Confirming leaves no back stack entry behind.
        assertEquals(0, p.getSupportFragmentManager().getBackStackEntryCount());
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the intent to run in EXTRA_INTENT; that inner intent is what the
        // caller checks.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void callEmailAndSaveWhatsAppNumber() {
        AppTestSupport.server();
        AppTestSupport.skipTour();
        Perspective p = Robolectric.buildActivity(Perspective.class).setup().get();
        // The number arrives with the site defaults after start, so the phone, email and number
        // are read only once it is there.
        AppTestSupport.waitUntil(() -> !p.getWhatsAppNumber().isEmpty());
        String phone = p.getAppPhoneFromPrefs(), email = p.getAppEmailFromPrefs(), number = p.getWhatsAppNumber();

        Intent call = confirm(p, R.id.img_make_call, phone, "Call");
        assertEquals(Intent.ACTION_CALL + " tel:" + phone, call.getAction() + " " + call.getData());
        Intent mail = confirm(p, R.id.txt_email, email, "Email");
        assertEquals(Intent.ACTION_SEND + " " + email, mail.getAction() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        p.findViewById(R.id.img_whatsapp).performClick();
        // The icon starts SavewhatsAppNumber with the number as an extra; building that activity
        // from the captured intent replays the handoff.
        Intent save = shadowOf(p).getNextStartedActivity();
        assertEquals(number, save.getStringExtra("number"));
        SavewhatsAppNumber saver = Robolectric.buildActivity(SavewhatsAppNumber.class, save).setup().get();
        Intent insert = shadowOf(saver).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION + " " + ContactsContract.RawContacts.CONTENT_TYPE + " " + number,
                insert.getAction() + " " + insert.getType() + " " + insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // It finishes after starting the contact insert.
        assertTrue(saver.isFinishing());
    }

    @Test
    public void noWhatsAppNumberWithoutSiteDefaults() {
        // server() is not called and the active network is removed, so no site defaults reply can
        // arrive.
        AppTestSupport.skipTour();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Perspective p = Robolectric.buildActivity(Perspective.class).setup().get();
        // Draining what setup started lets the null check at the end see only what the tap
        // started.
        while (shadowOf(p).getNextStartedActivity() != null) {
            // the start's permission requests
        }
        p.findViewById(R.id.img_whatsapp).performClick();
        AppTestSupport.settle(50);
        assertEquals("Whatsapp number not available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(p).getNextStartedActivity());
    }
}
