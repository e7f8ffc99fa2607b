/*
 * Drives the first step of a password reset: it takes the user's email, checks it locally, and
 * asks the server to send a verification code. The email and the stored admin email go in one POST
 * through the shared Volley queue. On success it sets the "reset" flag and "forgot_email" in the
 * shared "IAH" preferences, then opens Activity_Confirm_Password with the email and finishes
 * itself. The screen also offers contact alerts by phone and mail, a WhatsApp shortcut, and a link
 * back to sign-in; it can be reopened with a prefilled email.
 */
package com.elrorel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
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

public class Activity_ForgotPassword extends FragmentActivity {

    /**
     * Used as the log tag when the screen starts.
     */
    public static String forgotTag = "forgot_password";

    RelativeLayout layoutForgot;
    EditText edtEmail;
    Button btnSubmit;
    TextView txtBackSignin;
    ImageView imgCall,imgMail,imgWhatsapp;
    CustomAlertFragment alertFragment;
    SharedPreferences preferences;
    Context context = this;
    String email;
    View viewEmail;
    LoadingDialog progressDialog;

    /**
     * Each getter looks its view up once on first call and caches it in the matching field; the
     * rest of the class reaches views only through these getters.
     */
    public RelativeLayout getLayout_forgot(){
        if(layoutForgot == null){
            layoutForgot = (RelativeLayout)findViewById(R.id.layout_forgot);
        }
        return layoutForgot;
    }
    public EditText getEdit_email(){
        if(edtEmail == null){
            edtEmail = (EditText)findViewById(R.id.edit_forgot_email);
        }
        return edtEmail;
    }
    public Button getBtn_submit(){
        if(btnSubmit == null){
            btnSubmit = (Button)findViewById(R.id.btn_forgot_submit);
        }
        return  btnSubmit;
    }
    public TextView getTxt_back_signin(){
        if(txtBackSignin == null){
            txtBackSignin = (TextView) findViewById(R.id.txt_back_signin);
        }
        return txtBackSignin;
    }
    public ImageView getImg_forgot_call(){
        if(imgCall == null){
            imgCall = (ImageView)findViewById(R.id.img_forgot_call);
        }
        return imgCall;
    }
    public ImageView getImg_forgot_mail(){
        if(imgMail == null){
            imgMail = (ImageView)findViewById(R.id.img_forgot_mail);
        }
        return imgMail;
    }

    public ImageView getImg_whatsapp(){
        if(imgWhatsapp == null){
            imgWhatsapp = (ImageView)findViewById(R.id.img_whatsapp);
        }
        return imgWhatsapp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        Log.e(forgotTag, "***INSIDE***"+forgotTag);
        //get tracker
        Tracker t = ((AppController)getApplication()).getDefaultTracker();
        t.setScreenName("forgotPassword");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        viewEmail = findViewById(R.id.view_forgot_email);
        // Created before any click can call sendResetEmail, which shows it; both listeners dismiss
        // it.
        progressDialog = new LoadingDialog(context);

        //onSubmit
        getBtn_submit().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateEmail stores the trimmed-free field text in email first, so
                // sendResetEmail always receives what was just checked.
                if (validateEmail()){
                    // The admin address is read from preferences at click time and is "" if it was
                    // never saved.
                    sendResetEmail(email,getAppEmail());
                }
            }
        });

        //onNavigateBack
        getTxt_back_signin().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sign-in screen explicitly and finishes this one, rather than just
                // finishing.
                startActivity(new Intent(context,Activity_SignIn.class));
                finish();
            }
        });

        //onClickOfCall
        getImg_forgot_call().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible alert is popped before the new one is added, so repeated taps never
                // stack alerts; index 1 is paired with the app phone and 2 with the app email.
                if(alertFragment != null && alertFragment.isVisible()){
                    getSupportFragmentManager().popBackStackImmediate();
                    addCustomAlertFragment(1,getAppPhone());
                }else{
                    addCustomAlertFragment(1,getAppPhone());
                }
            }
        });

        //onClickOfMail
        getImg_forgot_mail().setOnClickListener(new View.OnClickListener() {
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
        getLayout_forgot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        //check for passed values
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            email = extras.getString("email");
            getEdit_email().setText(email);
        }

        getImg_whatsapp().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, SavewhatsAppNumber.class);
                i.putExtra("number",getWhatsAppNumber());
                startActivity(i);
            }
        });
    }




    /**
     * A plain short toast on the application context, with no early cancel.
     */
    public void showMessage(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks for an empty field first, then the platform email pattern, and colours the indicator
     * to match. For example, "user@" passes the empty check but fails the pattern with "Email
     * address is not valid."; only a full match returns true.
     */
    private boolean validateEmail(){
        boolean check = false;
        email = getEdit_email().getText().toString();
        if (email.equalsIgnoreCase("")){
            getEdit_email().requestFocus();
            showMessage("Enter email address.");
            viewEmail.setBackgroundColor(ContextCompat.getColor(context,R.color.not_valid));
        }else{
            viewEmail.setBackgroundColor(ContextCompat.getColor(context,R.color.valid));
            if (!Patterns.EMAIL_ADDRESS.matcher(getEdit_email().getText().toString()).matches()){
                getEdit_email().requestFocus();
                showMessage("Email address is not valid.");
                viewEmail.setBackgroundColor(ContextCompat.getColor(context,R.color.not_valid));
            }else {
                viewEmail.setBackgroundColor(ContextCompat.getColor(context,R.color.valid));
                check = true;
            }
        }
        return check;
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(
                INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(((RelativeLayout) findViewById(R.id.layout_forgot)).getWindowToken(), 0);
    }

    /**
     * Opens the "IAH" preferences on first use and caches them, sharing the store used by
     * Activity_Confirm_Password.
     */
    public SharedPreferences getPreferences(){
        if (preferences ==  null)
            preferences  = getSharedPreferences("IAH", Context.MODE_PRIVATE);
        return preferences;
    }

    public String getWhatsAppNumber(){
        return getPreferences().getString("whatsapp_no","");
    }
    public String getAppPhone(){
        return getPreferences().getString("app_phone","");
    }
    public String getAppEmail(){
        return getPreferences().getString("app_email","");
    }
    /**
     * Posts the user's email and the admin email to the forgot-password endpoint. On mail_send
     * true it records the reset state and hands off to the code-entry screen; otherwise it shows
     * the server's error_msg.
     */
    private void sendResetEmail(final String email, final String adminEmail){
        progressDialog.show();
        StringRequest sendResetMail = new StringRequest(StringRequest.Method.POST, ApiUrls.forgotPasswordUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Forgot", "Forgot password Response: " + response.toString());
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    boolean isMailSend = false;
                    // A response without mail_send is treated as not sent.
                    if (jsonObject.has("mail_send")) {
                        isMailSend = jsonObject.getBoolean("mail_send");
                    }
                    if (isMailSend) {
                        // A missing "msg" or "error_msg" makes getString throw JSONException, so
                        // the catch shows the busy message instead.
                        String msg = jsonObject.getString("msg");
                        showMessage(msg);
                        // Sets the reset flag to true and saves the address as forgot_email;
                        // Activity_Confirm_Password later writes the flag back to false after a
                        // successful change.
                        resetPasswordToPrefs(true);
                        getPreferences().edit().putString("forgot_email",Activity_ForgotPassword.this.email).commit();

                        Bundle bundle = new Bundle();
                        // Uses the email parameter captured at send time to start the confirm
                        // screen, which needs it for both of its requests.
                        bundle.putString("email",email);
                        Intent i = new Intent(getBaseContext(), Activity_Confirm_Password.class);
                        i.putExtras(bundle);
                        startActivity(i);
                        finish();
                    } else {
                        String errorMsg = jsonObject.getString("error_msg");
                        // Uses a longer toast for the server's error text than showMessage gives.
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage("Server too busy. Please try after sometime.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Forgot", "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "Server too busy. Please try after sometime.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the forgot password url
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("admin_email", adminEmail);

                return params;
            }
        };
        // Retry count 0, and retry rethrows the error, so a failure after the default Volley
        // timeout reaches the error listener without a second attempt.
        sendResetMail.setRetryPolicy(new RetryPolicy() {
            @Override
            public void retry(VolleyError error)throws VolleyError {
                Log.e("","RE-TRY -: "+error);
                throw error;
            }

            @Override
            public int getCurrentTimeout() {
                return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(sendResetMail , "req_forgot");
    }

    public void addCustomAlertFragment(int index,String msg){
        alertFragment = new CustomAlertFragment();

        Bundle extras = new Bundle();
        extras.putInt("index",index);
        extras.putString("msg",msg);
        alertFragment.setArguments(extras);

        // The alert is added over R.id.container_full with a back-stack entry, which is what lets
        // the tap handlers pop it with popBackStackImmediate.
        getSupportFragmentManager().beginTransaction().add(R.id.container_full,alertFragment, CustomAlertFragment.CUSTOM_ALERT_KEY).addToBackStack(CustomAlertFragment.CUSTOM_ALERT_KEY).commit();
    }

    public void resetPasswordToPrefs(boolean value){
        // commit saves the flag synchronously before startActivity runs in the success path.
        getPreferences().edit().putBoolean("reset",value).commit();
    }
}
