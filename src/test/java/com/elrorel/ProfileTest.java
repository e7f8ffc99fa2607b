/*
 * Drives the profile screen of a Robolectric-built Perspective for a signed-in account. open taps
 * a drawer row and returns the profile fragment's view once it has loaded. update selects a
 * country, types the name and phone, submits, and waits for a given toast. The first test checks
 * the loaded values, a saved change in the preferences and the drawer's user name, and that back
 * restarts the dashboard. The second test checks the order of the form's checks and that a stalled
 * save leaves the stored name unchanged.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrorel.fragments.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The profile, opened from the drawer, shows the stored account and saves changes. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Taps a drawer row (0 = the header, 7 = "Profile") and waits for the stored country's code. */
    private static View open(Perspective p, int row) {
        // The tap waits until p.countries holds more than one entry, so the form it opens has
        // countries to show.
        AppTestSupport.waitUntil(() -> p.countries.size() > 1);
        ((ListView) p.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        // Lets the click's fragment transaction run, because the lookup below calls getView on the
        // result and throws a NullPointerException if the fragment is not there yet.
        AppTestSupport.settle(100);
        View v = p.getSupportFragmentManager().findFragmentByTag(ProfileFragment.logTag).getView();
        AppTestSupport.waitUntil(() -> text(v, R.id.txt_mobile_code).equals("+44"));
        return v;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void update(View v, String name, int country, String phone, String expected) {
        ((Spinner) v.findViewById(R.id.spin_select_country)).setSelection(country);
        // The country is selected and settled before the text fields are set and the button is
        // pressed, so the spinner's choice is in place when the form is checked.
        AppTestSupport.settle(100);
        ((TextView) v.findViewById(R.id.edit_profile_name)).setText(name);
        ((TextView) v.findViewById(R.id.edit_profile_phone)).setText(phone);
        v.findViewById(R.id.btn_profile_update).performClick();
        // The wait is met by the latest toast, so calls made in a row need different expected
        // messages; otherwise the previous toast would satisfy the wait at once.
        AppTestSupport.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void headerOpensProfileWhichSavesNamePhoneAndCountry() throws Exception {
        AppTestSupport.signedIn(AppTestSupport.newEmail());
        Perspective p = Robolectric.buildActivity(Perspective.class).setup().get();
        View v = open(p, 0);
        // Joining the three fields with "|" lets one assertion report every mismatched value
        // together.
        assertEquals("Test Customer|5551234|" + p.getEmailFromPrefs(), text(v, R.id.edit_profile_name) + "|"
                + text(v, R.id.edit_profile_phone) + "|" + text(v, R.id.txt_profile_email));

        // Spinner position 2 is expected to be stored as "United States", as the next assertion
        // checks.
        update(v, "Jane Doe", 2, "5559876", "Profile updated.");
        assertEquals("Jane Doe|5559876|United States", p.getNameFromPrefs() + "|" + p.getPhoneFromPrefs() + "|"
                + p.getCountryFromPrefs());
        assertEquals("Jane Doe", Perspective.usernameText.getText().toString());
        // Back from the profile reloads the dashboard.
        p.onBackPressed();
        // Back does not just pop the fragment: it starts a new Perspective, read from the shadow's
        // recorded intent, and finishes the current one.
        assertEquals(Perspective.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertTrue(p.isFinishing());
    }

    @Test
    public void profileEntryOpensFormCheckedInOrder() throws Exception {
        AppTestSupport.signedIn(AppTestSupport.newEmail());
        View v = open(Robolectric.buildActivity(Perspective.class).setup().get(), 7);
        // Each call changes one field of an otherwise valid set, so the order checked is name,
        // then country (position 0 gives "Select country"), then an empty phone, then the phone's
        // format.
        update(v, "", 1, "5551234", "Enter name.");
        update(v, "Jane", 0, "5551234", "Select country");
        update(v, "Jane", 1, "", "Enter phone number.");
        update(v, "Jane", 1, "abc", "Phone number not valid.");
        // While the "profile_update" action is held, the save gives up with the busy toast. The
        // stored name is still "Test Customer" afterwards, so a failed save writes nothing.
        AppTestSupport.whileStalled("profile_update", () -> update(v, "Jane", 1, "5551234", PasswordResetTest.BUSY));
        assertEquals("Test Customer", AppTestSupport.prefs().getString("name", ""));
    }
}
