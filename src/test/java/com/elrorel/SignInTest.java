/*
 * Tests signing in and registering through Activity_SignIn, which a logged-out Perspective starts
 * from its drawer. signInFromDrawer starts a dashboard, taps its "Sign in" row and builds the
 * sign-in activity from the intent it recorded. type fills a field. submit presses the button,
 * waits for the activity to finish and builds the dashboard it started. The tests cover
 * registering, then signing in again after the preferences are cleared. They also cover the local
 * checks, server refusals, a stalled login and the link to password recovery.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign in and register in Activity_SignIn, opened from the dashboard's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** The "Sign in" entry of a logged-out dashboard's drawer. */
    static Activity_SignIn signInFromDrawer() {
        AppTestSupport.server();
        AppTestSupport.skipTour();
        Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        // The drawer is opened through the menu image before its row is tapped.
        perspective.menuImage.performClick();
        // Checking the label at row 5 first makes a changed menu fail here rather than open some
        // other screen.
        assertEquals("Sign in", perspective.drawerList.getAdapter().getItem(5));
        perspective.drawerList.performItemClick(null, 5, 0);
        // Robolectric only records the started intent, so the sign-in activity is built from that
        // intent.
        return Robolectric.buildActivity(Activity_SignIn.class, started(perspective, Activity_SignIn.class)).setup().get();
    }

    static Intent started(Activity from, Class<?> cls) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Submits the form; returns the dashboard it opens. */
    static Perspective submit(final Activity_SignIn s) {
        s.findViewById(R.id.btn_signin).performClick();
        // The reply comes asynchronously, so the test waits for the activity to finish before
        // reading the intent it started.
        AppTestSupport.waitUntil(() -> s.isFinishing());
        return Robolectric.buildActivity(Perspective.class, started(s, Perspective.class)).setup().get();
    }

    static int colour(Activity a, int lineId) {
        // The underline view's background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) a.findViewById(lineId).getBackground()).getColor();
    }

    @Test
    public void registeredUserSignsInOnTheSixTileDashboard() {
        String email = AppTestSupport.newEmail();
        Activity_SignIn register = signInFromDrawer();
        // The register link switches the same form to registration, which also takes a name and a
        // phone.
        register.findViewById(R.id.txt_register).performClick();
        type(register, R.id.edit_signin_name, "New Customer");
        type(register, R.id.edit_signin_phone, "5550101");
        type(register, R.id.edit_signin_email, email);
        type(register, R.id.edit_signin_password, "secret9");
        submit(register);
        assertEquals("New Customer", Perspective.usernameText.getText().toString());

        // Clearing the preferences logs the user out, so the next dashboard again shows "Sign in"
        // at row 5.
        AppTestSupport.prefs().edit().clear().commit();
        Activity_SignIn signIn = signInFromDrawer();
        type(signIn, R.id.edit_signin_email, email);
        type(signIn, R.id.edit_signin_password, "secret9");
        Perspective dashboard = submit(signIn);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout_sixOptions).getVisibility());
        assertEquals(email, Perspective.userEmailText.getText().toString());
        // containsAll checks that these keys were stored, not what their values are.
        assertTrue(AppTestSupport.prefs().getAll().keySet().containsAll(Arrays.asList("loginid", "name", "email",
                "country", "country_code", "phone", "web_name", "user_image", "token")));
    }

    @Test
    public void formChecksAndServerRefusals() {
        String email = AppTestSupport.newEmail();
        // The account is created straight on the server, so the sign-in form can be tested against
        // it.
        AppTestSupport.server().createAccount(email, "secret1", "Known Customer", "5551234", "GB");
        final Activity_SignIn s = signInFromDrawer();

        // With an empty email the check fails before any request. Both the toast and the
        // underline's not_valid colour are asserted at once.
        s.findViewById(R.id.btn_signin).performClick();
        assertEquals("Enter email address.", ShadowToast.getTextOfLatestToast());
        assertEquals(s.getColor(R.color.not_valid), colour(s, R.id.view_signin_email));
        type(s, R.id.edit_signin_email, "not-an-email");
        s.findViewById(R.id.btn_signin).performClick();
        assertEquals("Email address is not valid.", ShadowToast.getTextOfLatestToast());
        type(s, R.id.edit_signin_email, email);
        type(s, R.id.edit_signin_password, "wrong-password");
        s.findViewById(R.id.btn_signin).performClick();
        // The wrong-password refusal comes from the server, so the test waits for it instead of
        // asserting straight away.
        AppTestSupport.waitUntil(() -> "Wrong password, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        type(s, R.id.edit_signin_password, "secret1");
        AppTestSupport.whileStalled("login", () -> {
            s.findViewById(R.id.btn_signin).performClick();
            AppTestSupport.waitUntil(() -> PasswordResetTest.BUSY.equals(ShadowToast.getTextOfLatestToast()));
        });
        // The login that gave up leaves the activity open.
        assertFalse(s.isFinishing());

        // The known email is still typed, so registering with it is refused by the server and
        // nothing is marked as logged in.
        s.findViewById(R.id.txt_register).performClick();
        type(s, R.id.edit_signin_password, "secret1");
        type(s, R.id.edit_signin_name, "Someone Else");
        type(s, R.id.edit_signin_phone, "5550000");
        s.findViewById(R.id.btn_signin).performClick();
        AppTestSupport.waitUntil(() -> "An account with this email already exists.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppTestSupport.prefs().getBoolean("ISLOGGED", false));

        s.findViewById(R.id.txt_forgot_password).performClick();
        // The forgot-password link starts Activity_ForgotPassword, which started asserts by class
        // name.
        started(s, Activity_ForgotPassword.class);
    }
}
