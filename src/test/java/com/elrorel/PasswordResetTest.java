/*
 * Walks the forgot-password flow across its three activities. The drawer's Sign in leads to the
 * forgot screen, the email there leads to the code screen, and the code plus a new password lead
 * to the dashboard. Robolectric does not start activities itself, so each next screen is built
 * from the intent that SignInTest.started takes from the previous one. Further tests cover a wrong
 * code, mismatched passwords, Send again, stalled requests and the prompt that an unfinished reset
 * raises on the next start.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static com.elrorel.SignInTest.colour;
import static com.elrorel.SignInTest.started;
import static com.elrorel.SignInTest.type;

import android.view.View;
import android.widget.TextView;

import com.elrorel.fragments.CustomAlertFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Forgot password, the five-digit code, the new password, and the reset prompt on the next start. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    /**
     * The toast both stalled requests must end with.
     */
    static final String BUSY = "Server too busy. Please try after sometime.";

    /** The drawer's Sign in, then its forgot link, for a new account. */
    static Activity_ForgotPassword forgotScreen(String email) {
        // The account must exist on the server for the forgot request to succeed.
        AppTestSupport.server().createAccount(email, "secret1", "Reset Customer", "5551234", "GB");
        Activity_SignIn signIn = SignInTest.signInFromDrawer();
        signIn.findViewById(R.id.txt_forgot_password).performClick();
        return Robolectric.buildActivity(Activity_ForgotPassword.class,
                started(signIn, Activity_ForgotPassword.class)).setup().get();
    }

    /** Sends the email on the forgot screen and returns the code screen it opens. */
    static Activity_Confirm_Password sendEmail(final Activity_ForgotPassword forgot, String email) {
        type(forgot, R.id.edit_forgot_email, email);
        forgot.findViewById(R.id.btn_forgot_submit).performClick();
        // The forgot screen finishes only after the server accepts the email, so finishing marks
        // the reset mail as sent.
        AppTestSupport.waitUntil(() -> forgot.isFinishing());
        return Robolectric.buildActivity(Activity_Confirm_Password.class,
                started(forgot, Activity_Confirm_Password.class)).setup().get();
    }

    @Test
    public void codeAndNewPasswordSignInOnTheDashboard() {
        String email = AppTestSupport.newEmail();
        final Activity_Confirm_Password confirm = sendEmail(forgotScreen(email), email);
        // Typing the server's current reset code triggers the check, which enables the confirm
        // button when the code matches.
        type(confirm, R.id.edit_forgot_verification_code, AppTestSupport.server().resetCode(email));
        AppTestSupport.waitUntil(() -> confirm.findViewById(R.id.btn_forgot_confirm).isEnabled());
        type(confirm, R.id.edit_forgot_password, "newsecret");
        type(confirm, R.id.edit_forgot_confirm_password, "newsecret");
        confirm.findViewById(R.id.btn_forgot_confirm).performClick();
        AppTestSupport.waitUntil(() -> confirm.isFinishing());

        Perspective dashboard = Robolectric.buildActivity(Perspective.class,
                started(confirm, Perspective.class)).setup().get();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.layout_sixOptions).getVisibility());
        assertEquals(email, Perspective.userEmailText.getText().toString());
        // The default of true means only a stored false passes, proving that the completed reset
        // cleared the flag.
        assertFalse(AppTestSupport.prefs().getBoolean("reset", true));
    }

    @Test
    public void wrongCodeMismatchAndSendAgain() {
        String email = AppTestSupport.newEmail();
        final Activity_Confirm_Password confirm = sendEmail(forgotScreen(email), email);
        // A well-formed but wrong five-digit code is checked and rejected, colouring its underline
        // as not valid and keeping the password fields disabled.
        type(confirm, R.id.edit_forgot_verification_code, "00000");
        AppTestSupport.waitUntil(() -> "Invalid verification code.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(confirm.getColor(R.color.not_valid), colour(confirm, R.id.view_verfiy_code));
        assertFalse(confirm.findViewById(R.id.edit_forgot_password).isEnabled());

        type(confirm, R.id.edit_forgot_verification_code, AppTestSupport.server().resetCode(email));
        AppTestSupport.waitUntil(() -> confirm.findViewById(R.id.edit_forgot_password).isEnabled());
        type(confirm, R.id.edit_forgot_password, "newsecret");
        type(confirm, R.id.edit_forgot_confirm_password, "othersecret");
        confirm.findViewById(R.id.btn_forgot_confirm).performClick();
        // The mismatch is caught on the device before any request, so the toast is there right
        // after the click.
        assertEquals("Password not match.", ShadowToast.getTextOfLatestToast());
        // The mismatched field gets an animation set on it as its error cue.
        assertNotNull(confirm.findViewById(R.id.edit_forgot_confirm_password).getAnimation());

        confirm.findViewById(R.id.txt_send_again).performClick();
        // Send again reopens the forgot screen with the email passed along.
        assertEquals(email, started(confirm, Activity_ForgotPassword.class).getStringExtra("email"));
    }

    @Test
    public void stalledCodeCheckAndResetMailGiveUpWithAMessage() {
        String email = AppTestSupport.newEmail();
        final Activity_Confirm_Password confirm = sendEmail(forgotScreen(email), email);
        AppTestSupport.whileStalled("forgot_password_code_verify", () -> {
            type(confirm, R.id.edit_forgot_verification_code, AppTestSupport.server().resetCode(email));
            AppTestSupport.waitUntil(() -> BUSY.equals(ShadowToast.getTextOfLatestToast()));
        });
        // The stalled check left the code unaccepted, so the password field stays disabled.
        assertFalse(confirm.findViewById(R.id.edit_forgot_password).isEnabled());

        confirm.findViewById(R.id.txt_send_again).performClick();
        final Activity_ForgotPassword forgot = Robolectric.buildActivity(Activity_ForgotPassword.class,
                started(confirm, Activity_ForgotPassword.class)).setup().get();
        AppTestSupport.whileStalled("forgot_password", () -> {
            forgot.findViewById(R.id.btn_forgot_submit).performClick();
            AppTestSupport.waitUntil(() -> BUSY.equals(ShadowToast.getTextOfLatestToast()));
        });
        // The stalled mail request leaves the user on the forgot screen to retry.
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void unfinishedResetPromptsForTheCodeOnTheNextStart() {
        String email = AppTestSupport.newEmail();
        // Stops after the mail is sent and never enters the code, leaving the reset unfinished.
        sendEmail(forgotScreen(email), email);

        Perspective next = Robolectric.buildActivity(Perspective.class).setup().get();
        CustomAlertFragment alert = (CustomAlertFragment) next.getSupportFragmentManager()
                .findFragmentByTag(CustomAlertFragment.CUSTOM_ALERT_KEY);
        // The next start shows an alert naming the email, and its positive button reopens the code
        // screen for it.
        assertTrue(((TextView) alert.getView().findViewById(R.id.txt_message)).getText().toString().contains(email));
        alert.getView().findViewById(R.id.btn_positive).performClick();
        assertEquals(email, started(next, Activity_Confirm_Password.class).getStringExtra("email"));
    }
}
