/*
 * Signs a user in, or registers a new one, with a single form and a single button. The register
 * text link flips isRegister, which shows the name and phone fields and relabels the controls. On
 * a press, validateInputs copies the four fields into the name, phone, email and password members
 * and stops at the first failing check. Valid input goes to sendAccountRequest; a successful reply
 * is stored in the "IAH" preferences, and the activity then hands over to Perspective and closes.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrorel.base.ApiUrls;
import com.elrorel.base.AppController;
import com.elrorel.progress.LoadingDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_SignIn extends FragmentActivity {

    public static String signInTag = "sign_in";

    EditText edtName, edtPhone, edtEmail, edtPassword;
    View viewName, viewPhone, viewEmail, viewPassword;
    LinearLayout layoutRegister;
    Button btnSignIn;
    TextView txtRegister;
    SharedPreferences preferences;
    /**
     * The field initialiser captures the activity, so the anonymous listeners below can reach it;
     * inside them, this would mean the listener.
     */
    Context context = this;
    LoadingDialog progressDialog;
    /**
     * Starts false, so the form opens in sign-in mode. Only the register text link flips it, and
     * both the click handler and validateInputs read it.
     */
    boolean isRegister = false;
    /**
     * Written by validateInputs on every submit and read straight after by the click handler when
     * it builds the request parameters.
     */
    String name, phone, email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        Log.e(signInTag, "***INSIDE***" + signInTag);
        //get tracker
        Tracker t = ((AppController) getApplication()).getDefaultTracker();
        t.setScreenName("signIn");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // One dialog serves every request: sendAccountRequest shows it, and each of its listeners
        // dismisses it.
        progressDialog = new LoadingDialog(context);

        //findViews
        edtName = (EditText) findViewById(R.id.edit_signin_name);
        edtPhone = (EditText) findViewById(R.id.edit_signin_phone);
        edtEmail = (EditText) findViewById(R.id.edit_signin_email);
        edtPassword = (EditText) findViewById(R.id.edit_signin_password);
        viewName = findViewById(R.id.view_signin_name);
        viewPhone = findViewById(R.id.view_signin_phone);
        viewEmail = findViewById(R.id.view_signin_email);
        viewPassword = findViewById(R.id.view_signin_password);
        layoutRegister = (LinearLayout) findViewById(R.id.layout_register);
        btnSignIn = (Button) findViewById(R.id.btn_signin);
        txtRegister = (TextView) findViewById(R.id.txt_register);

        //onSubmit: sign in, or register when the register fields are shown
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On false nothing is sent; checkField has already shown the reason and focused
                // the field.
                if (validateInputs()) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", email);
                    params.put("password", password);
                    if (isRegister) {
                        params.put("name", name);
                        params.put("phone", phone);
                        sendAccountRequest(ApiUrls.registerUrl, params, "req_register");
                    } else {
                        sendAccountRequest(ApiUrls.loginUrl, params, "req_login");
                    }
                }
            }
        });

        //switch between sign in and register
        txtRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRegister = !isRegister;
                layoutRegister.setVisibility(isRegister ? View.VISIBLE : View.GONE);
                btnSignIn.setText(isRegister ? "Register" : "Sign in");
                txtRegister.setText(isRegister ? "Already registered? Sign in" : "New user? Register");
            }
        });

        //onForgotPassword
        findViewById(R.id.txt_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, Activity_ForgotPassword.class));
            }
        });
    }

    public void showMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The checks run in a fixed order (name, email, email format, phone, password), and the first
     * failure returns false, so the user sees one message at a time. Fields after the failing one
     * are not coloured on that try and keep whatever colour they had.
     */
    private boolean validateInputs() {
        name = edtName.getText().toString();
        phone = edtPhone.getText().toString();
        email = edtEmail.getText().toString();
        password = edtPassword.getText().toString();

        // This tests emptiness only. The text is not trimmed, so a name made of spaces passes.
        if (isRegister && !checkField(edtName, viewName, !name.equalsIgnoreCase(""), "Enter name.")) {
            return false;
        }
        if (!checkField(edtEmail, viewEmail, !email.equalsIgnoreCase(""), "Enter email address.")
                || !checkField(edtEmail, viewEmail, Patterns.EMAIL_ADDRESS.matcher(email).matches(), "Email address is not valid.")) {
            return false;
        }
        if (isRegister && !checkField(edtPhone, viewPhone, !phone.equalsIgnoreCase(""), "Enter phone number.")) {
            return false;
        }
        return checkField(edtPassword, viewPassword, !password.equalsIgnoreCase(""), "Enter password.");
    }

    /*Colours the field's line valid / not valid; a failing field takes the focus and shows msg*/
    private boolean checkField(EditText edit, View line, boolean valid, String msg) {
        if (!valid) {
            edit.requestFocus();
            showMessage(msg);
        }
        // The colour is set on every call, so a line marked not valid on an earlier try turns back
        // to valid once its field passes.
        line.setBackgroundColor(ContextCompat.getColor(context, valid ? R.color.valid : R.color.not_valid));
        return valid;
    }

    /*Login and register answer alike: the account and its token, or error_msg*/
    private void sendAccountRequest(String url, final Map<String, String> params, String tag) {
        // Shown before the request is queued; both the response listener and the error listener
        // dismiss it.
        progressDialog.show();
        StringRequest accountReq = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(signInTag, "Sign in Response: " + response);
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // An error value of false means success. A reply that is not JSON, or that
                    // lacks a key read here, throws JSONException, which is only printed, so the
                    // user stays on the form with the dialog already gone.
                    if (!jsonObject.getBoolean("error")) {
                        // ISLOGGED is committed on its own before the details. If a getString
                        // below throws, the chain stops before its commit and none of the details
                        // are saved.
                        addLoginDetailToPrefs(true);
                        // Server keys are stored under local names: login_id as loginid,
                        // web_sort_name as web_name and profile_img_url as user_image. The other
                        // keys keep their names.
                        getPreferences().edit().putString("loginid", jsonObject.getString("login_id"))
                                .putString("name", jsonObject.getString("name"))
                                .putString("email", jsonObject.getString("email"))
                                .putString("country", jsonObject.getString("country"))
                                .putString("country_code", jsonObject.getString("country_code"))
                                .putString("phone", jsonObject.getString("phone"))
                                .putString("web_name", jsonObject.getString("web_sort_name"))
                                .putString("user_image", jsonObject.getString("profile_img_url"))
                                .putString("token", jsonObject.getString("token")).commit();

                        // CLEAR_TOP together with finish leaves no sign-in screen to go back to,
                        // and overridePendingTransition(0, 0) switches screens without an
                        // animation.
                        startActivity(new Intent(context, Perspective.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        overridePendingTransition(0, 0);
                        finish();
                    } else {
                        showMessage(jsonObject.getString("error_msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(signInTag, "Login Error: " + error.getMessage());
                // Every Volley failure, whether a timeout or an error status, ends in this same
                // message.
                showMessage("Server too busy. Please try after sometime.");
                progressDialog.dismiss();
            }
        }) {
            // Volley calls this to build the form-encoded POST body, so the map from the click
            // handler is sent as it stands.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the login or register url
                return params;
            }
        };
        // There are no retries: the count stays 0 and retry rethrows the error. Each request gets
        // one attempt with Volley's default timeout, and then the error listener runs.
        accountReq.setRetryPolicy(new RetryPolicy() {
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
        AppController.getInstance().addToRequestQueue(accountReq, tag);
    }

    /**
     * Opens the "IAH" preferences once and keeps them, so addLoginDetailToPrefs and the reply
     * handler write through the same instance.
     */
    public SharedPreferences getPreferences() {
        if (preferences == null)
            preferences = getSharedPreferences("IAH", Context.MODE_PRIVATE);
        return preferences;
    }

    /*Add login detail in sharedPrefs*/
    public void addLoginDetailToPrefs(boolean value) {
        getPreferences().edit().putBoolean("ISLOGGED", value).commit();
    }
}
