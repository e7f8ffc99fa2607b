/*
 * Drives the second step of a password reset: the user types an emailed verification code, the
 * server checks it, and only then can a new password be entered and submitted. The email arrives
 * as an intent extra and is sent with both POST requests through the shared Volley queue. A
 * five-character code triggers the verify request, and a matching code enables the password fields
 * and confirm button. Confirm validates locally, then posts the reset. On success it clears the
 * reset flag, marks the user logged in, saves the returned profile to the shared preferences and
 * opens Perspective.
 */
package com.elrorel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrorel.base.ApiUrls;
import com.elrorel.base.AppController;
import com.elrorel.fragments.CustomAlertFragment;
import com.elrorel.progress.LoadingDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Confirm_Password extends FragmentActivity {

    /**
     * edtVerificationCode gates the rest of the form, since the two password fields and btnConfirm
     * stay disabled until the server accepts its code.
     */
    EditText edtVerificationCode,edtPassword,edtConfirmPassword;
    Button btnConfirm;
    TextView txtBackSignin;
    ImageView imgCall,imgMail,imgWhatsapp;
    /**
     * email comes only from the launching intent's extras; password and confirmPassword are filled
     * by validatePassword and then read by the confirm click handler.
     */
    String email,verificationCode,password,confirmPassword;
    LoadingDialog progressDialog;
    Context context = this;
    CustomAlertFragment alertFragment;
    SharedPreferences preferences;
    /**
     * Thin indicator views under each field, coloured with R.color.valid or R.color.not_valid to
     * show the latest check result.
     */
    View viewVerifyCode,viewVerifyPassword,viewVerifyConfirm;

    /**
     * Looks the view up once on first call and caches it in imgWhatsapp.
     */
    public ImageView getImg_whatsapp(){
        if(imgWhatsapp == null){
            imgWhatsapp = (ImageView)findViewById(R.id.img_whatsapp);
        }
        return imgWhatsapp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_password);
        // One dialog serves both requests: each request method shows it, and its success and error
        // listeners dismiss it.
        progressDialog = new LoadingDialog(context);

        viewVerifyCode = findViewById(R.id.view_verfiy_code);
        viewVerifyPassword = findViewById(R.id.view_verfiy_password);
        viewVerifyConfirm = findViewById(R.id.view_verfiy_confrm);

        // If the activity starts without extras, email stays null and is sent as-is in both
        // requests.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            email = extras.getString("email");
        }

        Tracker t = ((AppController)getApplication()).getDefaultTracker();
        t.setScreenName("confirmPassword");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        //findViews
        edtVerificationCode = (EditText)findViewById(R.id.edit_forgot_verification_code);
        edtPassword = (EditText)findViewById(R.id.edit_forgot_password);
        edtConfirmPassword = (EditText)findViewById(R.id.edit_forgot_confirm_password);
        btnConfirm = (Button)findViewById(R.id.btn_forgot_confirm);
        txtBackSignin = (TextView)findViewById(R.id.txt_back_signin);
        imgCall = (ImageView)findViewById(R.id.img_forgotConfm_call);
        imgMail = (ImageView)findViewById(R.id.img_forgotConfm_mail);

        // The form starts locked; only a successful verifyCode response calls enableInputs.
        disableInputs();

        //onNavigateBack
        txtBackSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //onClickConfirm
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validatePassword must run first, because it copies the field text into password
                // and confirmPassword before resetPassword uses them.
                if (validatePassword()){
                    resetPassword(email, password, confirmPassword);
                }
            }
        });

        edtVerificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verificationCode = edtVerificationCode.getText().toString();
                // Fires on every edit, so the request goes out each time the text reaches exactly
                // five characters; for example, typing "A1B2C" sends it, and deleting one
                // character drops to the else branch and locks the form again.
                if(edtVerificationCode.length() == 5){
                    if(!verificationCode.equalsIgnoreCase("")){
                        verifyCode(email, verificationCode);
                    }else{
                        showMessage("Enter verification code");
                    }
                }else{
                    // Any length other than five re-disables the password inputs, so a code
                    // changed after a successful check must be verified again.
                    disableInputs();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        //onClickOfCall
        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible alert is popped off the back stack before the new one is added, so
                // only one contact alert is shown at a time.
                if(alertFragment != null && alertFragment.isVisible()){
                    getSupportFragmentManager().popBackStackImmediate();
                    // Index 1 goes with the stored app phone, while the mail handler below passes
                    // 2 with the stored app email.
                    addCustomAlertFragment(1,getAppPhone());
                }else{
                    addCustomAlertFragment(1,getAppPhone());
                }
            }
        });

        //onClickOfMail
        imgMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alertFragment != null && alertFragment.isVisible()){
                    getSupportFragmentManager().popBackStackImmediate();
                    addCustomAlertFragment(2,getAppEmail());
                }else{
                    addCustomAlertFragment(2,getAppEmail());
                }
            }
        });

        //onClickLayout
        ((RelativeLayout)findViewById(R.id.layout_confirm_password)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the background dismisses the soft keyboard.
                hideKeyboard();
            }
        });

        //sendAgain
        TextView txtSendAgain = (TextView)findViewById(R.id.txt_send_again);
        txtSendAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the user back to the forgot-password screen with the same email so it is
                // prefilled, and finishes this screen so it is not left on the back stack.
                Bundle bundle = new Bundle();
                bundle.putString("email",email);
                Intent i = new Intent(getBaseContext(), Activity_ForgotPassword.class);
                i.putExtras(bundle);
                startActivity(i);
                finish();
            }
        });

        //for hidePassword
        edtPassword.setTransformationMethod(new PasswordTransformationMethod());
        edtConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());


        getImg_whatsapp().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, SavewhatsAppNumber.class);
                // Passes the stored WhatsApp number, or "" if none is saved.
                i.putExtra("number",getWhatsAppNumber());
                startActivity(i);
            }
        });
    }

    /**
     * Locks both password fields and the confirm button; used at start and whenever the code
     * length is not five.
     */
    private void disableInputs(){
        edtPassword.setEnabled(false);
        edtConfirmPassword.setEnabled(false);
        btnConfirm.setEnabled(false);
    }
    private void enableInputs(){
        edtPassword.setEnabled(true);
        edtConfirmPassword.setEnabled(true);
        btnConfirm.setEnabled(true);
    }

    /**
     * Checks in a fixed order and stops at the first failure: empty password, then fewer than 6
     * characters, then a mismatch with the confirmation. Each step recolours its indicator, and
     * the method returns true only when all three pass.
     */
    private boolean validatePassword(){
        boolean check = false;
        password = edtPassword.getText().toString();
        confirmPassword = edtConfirmPassword.getText().toString();

        if (password.equalsIgnoreCase("")){
            edtPassword.requestFocus();
            showMessage("Enter password.");
            viewVerifyPassword.setBackgroundColor(ContextCompat.getColor(context,R.color.not_valid));
        }else{
            viewVerifyPassword.setBackgroundColor(ContextCompat.getColor(context,R.color.valid));
            // Example: "abc12" has length 5, so it fails here with "Minimum 6 characters." even if
            // the confirmation matches.
            if (password.length() < 6){
                edtPassword.requestFocus();
                showMessage("Minimum 6 characters.");
                viewVerifyPassword.setBackgroundColor(ContextCompat.getColor(context,R.color.not_valid));
            }else {
                viewVerifyPassword.setBackgroundColor(ContextCompat.getColor(context,R.color.valid));
                // The comparison is case-sensitive, so "Secret1" and "secret1" count as a mismatch
                // and shake the confirmation field.
                if (!password.equals(confirmPassword)) {
                    edtConfirmPassword.requestFocus();
                    Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                    edtConfirmPassword.startAnimation(shake);
                    showMessage("Password not match.");
                    viewVerifyConfirm.setBackgroundColor(ContextCompat.getColor(context,R.color.not_valid));
                } else {
                    viewVerifyConfirm.setBackgroundColor(ContextCompat.getColor(context,R.color.valid));
                    check = true;
                }
            }
        }
        return check;
    }

    public String getAppPhone(){
        // Returns "" when the key is absent, so the alert is still shown with an empty message.
        return getPreferences().getString("app_phone","");
    }
    public String getAppEmail(){
        return getPreferences().getString("app_email","");
    }

    /**
     * Posts the email and code to the verify endpoint. On a match it marks the code field correct,
     * moves focus to the password and unlocks the form; on a mismatch it shows the server's
     * error_msg and marks the field wrong.
     */
    private void verifyCode(final String email, final String code){
        progressDialog.show();
        StringRequest verifyCode = new StringRequest(StringRequest.Method.POST, ApiUrls.forgotPasswordCodeVerifyUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Verify", "Verify Response: " + response.toString());
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    boolean isVerify = false;
                    // A response without code_match is treated as not matching.
                    if (jsonObject.has("code_match")) {
                        isVerify = jsonObject.getBoolean("code_match");
                    }
                    if (isVerify) {
                        // The success text is read from the "mag" key; a missing key makes
                        // getString throw JSONException, which lands in the catch below and shows
                        // the busy message instead.
                        String msg = jsonObject.getString("mag");
                        showMessage(msg);
                        edtVerificationCode.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_verify_correct,0);
                        edtVerificationCode.setCompoundDrawablePadding(5);

                        viewVerifyCode.setBackgroundColor(ContextCompat.getColor(context,R.color.valid));
                        edtPassword.requestFocus();
                        enableInputs();
                    } else {
                        // Likewise, a missing error_msg on failure is reported as the generic busy
                        // message through the catch.
                        String errorMsg = jsonObject.getString("error_msg");
                        showMessage(errorMsg);
                        edtVerificationCode.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_verify_wrong,0);
                        edtVerificationCode.setCompoundDrawablePadding(5);
                        viewVerifyCode.setBackgroundColor(ContextCompat.getColor(context,R.color.not_valid));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage("Server too busy. Please try after sometime.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showMessage("Server too busy. Please try after sometime.");
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the verify url
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("code", code);

                return params;
            }
        };
        // Custom policy with a retry count of 0 whose retry rethrows the error, so a timeout or
        // failure after the default Volley timeout goes straight to the error listener with no
        // second attempt.
        verifyCode.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(verifyCode, "req_verify");
    }

    /**
     * Posts the email, new password and confirmation to the change endpoint. This request sets no
     * retry policy of its own, unlike verifyCode.
     */
    private void resetPassword(final String email, final String password, final String confirmPassword){
        progressDialog.show();
        StringRequest resetPassword = new StringRequest(StringRequest.Method.POST, ApiUrls.forgotPasswordChangeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Forgot", "Reset password Response received");
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    boolean isChanged = false;
                    // A response without password_change is treated as a failed change and falls
                    // through to error_msg.
                    if(jsonObject.has("password_change")){
                        isChanged = jsonObject.getBoolean("password_change");
                    }
                    if (isChanged) {
                        // All eight profile keys are required; if any is missing, getString throws
                        // and the catch shows the busy message, so no preferences are written.
                        String login_id = jsonObject.getString("login_id");
                        String username = jsonObject.getString("name");
                        // This local email shadows the method parameter, so the stored email is
                        // the server's value, not the one typed on the previous screen.
                        String email = jsonObject.getString("email");
                        String country = jsonObject.getString("country");
                        String phone = jsonObject.getString("phone");
                        String webName = jsonObject.getString("web_sort_name");
                        String userImg = jsonObject.getString("profile_img_url");
                        String token = jsonObject.getString("token");

                        showMessage("Password change.");
                        // Clears the reset flag that the forgot-password screen set to true, then
                        // sets ISLOGGED to true before the profile fields are written.
                        resetPasswordToPrefs(false);

                        //and add login details to prefs
                        addLoginDetailToPrefs(true);
                        getPreferences().edit().putString("loginid",login_id).putString("name",username)
                                .putString("email",email).putString("country",country).putString("phone",phone)
                                .putString("web_name",webName).putString("user_image",userImg).putString("token",token).commit();

                        // Opens the main screen with no transition animation and finishes this
                        // one, so back does not return to the reset form.
                        startActivity(new Intent(context, Perspective.class));
                        overridePendingTransition(0, 0);
                        finish();
                    } else {
                        String errorMsg = jsonObject.getString("error_msg");
                        showMessage(errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage("Server too busy. Please try after sometime.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showMessage("Server too busy. Please try after sometime.");
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the password change url
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("password", password);
                params.put("password_confirm",confirmPassword);

                return params;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(resetPassword , "req_resetPassword");
    }

    /**
     * Opens the "IAH" preferences on first use and caches them. The forgot-password screen uses
     * the same name, so both screens read and write one store.
     */
    public SharedPreferences getPreferences(){
        if (preferences ==  null)
            preferences  = getSharedPreferences("IAH", Context.MODE_PRIVATE);
        return preferences;
    }

    public String getWhatsAppNumber(){
        return getPreferences().getString("whatsapp_no","");
    }

    /*Add login detail in sharedPrefs*/
    public void addLoginDetailToPrefs(boolean value){
        // commit writes synchronously on the calling thread and returns only after the value is
        // saved.
        getPreferences().edit().putBoolean("ISLOGGED",value).commit();
    }


    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(
                INPUT_METHOD_SERVICE);
        // Uses the root layout's window token so the keyboard closes whichever field currently has
        // focus.
        inputMethodManager.hideSoftInputFromWindow(((RelativeLayout) findViewById(R.id.layout_confirm_password)).getWindowToken(), 0);
    }

    /**
     * Builds a CustomAlertFragment with "index" and "msg" arguments and adds it over
     * R.id.container_full. The back-stack entry lets a second tap, or the back key, pop it again.
     */
    public void addCustomAlertFragment(int index,String msg){
        alertFragment = new CustomAlertFragment();

        Bundle extras = new Bundle();
        extras.putInt("index",index);
        extras.putString("msg",msg);
        alertFragment.setArguments(extras);

        getSupportFragmentManager().beginTransaction().add(R.id.container_full,alertFragment, CustomAlertFragment.CUSTOM_ALERT_KEY).addToBackStack(CustomAlertFragment.CUSTOM_ALERT_KEY).commit();
    }

    public void resetPasswordToPrefs(boolean value){
        // Stores the "reset" flag in the shared preferences; this screen only ever writes false.
        getPreferences().edit().putBoolean("reset",value).commit();
    }

    public void showMessage(String msg){
        // Shows a short toast and cancels it after 800 ms, so messages vanish sooner than
        // LENGTH_SHORT alone would allow.
        final Toast toast = Toast.makeText(context,msg,Toast.LENGTH_SHORT);
        toast.show();

        // The Handler binds to the calling thread's looper, which is the main thread here, since
        // Volley delivers listener callbacks there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, 800);
    }
}
