/*
 * A form where the logged-in user refers a friend by name, email, country and phone, then posts
 * the referral to the server. onViewCreated wires the add button, a backdrop tap that closes the
 * form, a letters-only filter on the name field, and the country spinner, whose choice sets
 * countryCode. On submit, isVaild copies the inputs into the name, email and phone fields and
 * checks them in a fixed order, colouring a strip beside each input. submitReferral then sends the
 * values with Volley and, on success, returns to the referrals list through the hosting
 * Perspective activity. The widget getters look up and cache views lazily, so they work only once
 * getView() returns the inflated layout.
 */
package com.elrorel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.adapters.CountrySpinnerAdapter;
import com.elrorel.base.ApiUrls;
import com.elrorel.base.AppController;
import com.elrorel.progress.LoadingDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddReferralFragment extends Fragment {

    /**
     * Coloured strips beside the inputs: isVaild sets them to valid or not_valid, and the click
     * handler turns them back to gray after a submit.
     */
    View nameBox, emailBox, phoneBox,countryBox;
    EditText editName, editEmail, editPhone;
    TextView mobileCodeText;
    Button addButton;
    RelativeLayout layoutMain;
    public static String addNewTag = "addnew";
    Perspective perspective;
    /**
     * countryCode is written only by the spinner listener. name, email and phone are filled by
     * isVaild and read by the click handler straight after it.
     */
    String countryCode,name,email,phone;
    Spinner countrySpinner;
    LoadingDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_new_referral, container, false);
    }

    /**
     * Looks the field up on the first call and caches it. getView() must already return the
     * inflated layout, so calling this before onCreateView has finished throws a
     * NullPointerException. The other getters below follow the same pattern.
     */
    public EditText getEdit_new_referral_name() {
        if (editName == null) {
            editName = (EditText) getView().findViewById(R.id.edit_new_referral_name);
        }
        return editName;
    }

    public EditText getEdit_new_referral_email() {
        if (editEmail == null) {
            editEmail = (EditText) getView().findViewById(R.id.edit_new_referral_email);
        }
        return editEmail;
    }

    public EditText getEdit_new_referral_phone() {
        if (editPhone == null) {
            editPhone = (EditText) getView().findViewById(R.id.edit_new_referral_phone);
        }
        return editPhone;
    }

    public Button getBtn_add_referral() {
        if (addButton == null) {
            addButton = (Button) getView().findViewById(R.id.btn_add_referral);
        }
        return addButton;
    }

    public RelativeLayout getLayoutMain(){

        if(layoutMain == null){
            layoutMain = (RelativeLayout) getView().findViewById(R.id.layout_main);
        }

        return layoutMain;
    }

    public Spinner getSpin_select_country(){

        if (countrySpinner == null)
            countrySpinner = (Spinner) getView().findViewById(R.id.spin_select_country);

        return countrySpinner;
    }

    public TextView getTxt_mobile_code(){

        if(mobileCodeText == null)
            mobileCodeText = (TextView) getView().findViewById(R.id.txt_mobile_code);

        return mobileCodeText;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("","***INSIDE***" + addNewTag);
        // ADJUST_PAN pans the window so that the focused field stays visible above the keyboard,
        // instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Get tracker.
        Tracker t = ( (AppController) getActivity().getApplication()).getDefaultTracker();
        // Set screen name.
        t.setScreenName("AddNewReferal");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        nameBox = view.findViewById(R.id.view_add_ref_name);
        emailBox = view.findViewById(R.id.view_add_ref_email);
        phoneBox = view.findViewById(R.id.view_add_ref_phone);
        countryBox = view.findViewById(R.id.view_req_country);
        // Created once per view. submitReferral shows it, and both response callbacks dismiss it.
        loadingDialog = new LoadingDialog(getActivity());

        getBtn_add_referral().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isVaild also stores the current input values in name, email and phone, which the
                // next line sends.
                if(isVaild()) {
                    submitReferral(getPerspective().getLoginIdFromPrefs(), name, email, phone, countryCode);
                    hideKeyboard();

                    // The strips go back to gray as soon as the request is queued, before any
                    // reply arrives. A reply that fails therefore leaves them gray.
                    nameBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray));
                    emailBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray));
                    phoneBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray));
                    countryBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray));
                }
            }
        });

        // Tapping the outer layout dismisses the form. It also clears the static
        // Perspective.referralShown flag at the same moment the fragment is closed.
        getLayoutMain().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                getPerspective().closeCurrentFragment();
                Perspective.referralShown = false;
            }
        });

        // Each inserted chunk is kept whole if it contains only letters and spaces. Otherwise the
        // chunk is replaced by an empty string, so nothing is inserted, and a message and a shake
        // follow. For example, typing "a" passes, while pasting "Ann2" is dropped entirely rather
        // than trimmed to "Ann".
        getEdit_new_referral_name().setFilters(new InputFilter[] { new InputFilter() {
            public CharSequence filter(CharSequence src, int start,
                                       int end, Spanned dst, int dstart, int dend) {

                String filtered = "";
                if(!src.equals("") && !src.toString().matches("[a-zA-Z ]+"))
                {
                    getPerspective().showMessage("Enter only characters.");
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    getEdit_new_referral_name().startAnimation(animation);
                    src = filtered;
                }
                return src;
            }
        } });

        // The spinner rows come from Perspective.countries, and the listener below indexes that
        // same list by position, so the two must stay in step.
        getSpin_select_country().setAdapter(new CountrySpinnerAdapter(getActivity(),getPerspective().countries));

        getSpin_select_country().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 counts as no selection. It clears the shown code and countryCode.
                if (position != 0) {
                    // This local name shadows the name field, so picking a country leaves the
                    // stored referral name untouched.
                    String name = getPerspective().countries.get(position).getValueShow();
                    String cntID = getPerspective().countries.get(position).getValueOption();
                    countryCode = getPerspective().countries.get(position).getCountry_code();

                    Log.d(addNewTag, "Country ID : " + cntID);
                    Log.d(addNewTag, "Country Name : " + name);
                    Log.d(addNewTag, "Country Code : " + countryCode);

                    getTxt_mobile_code().setText(countryCode);
                }else{
                    countryCode = null;
                    getTxt_mobile_code().setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onResume() {
        Log.e(addNewTag,"ONRESUME CALLED");
        super.onResume();
    }

    /**
     * Casts the host activity on the first call and caches it. A host that is not a Perspective
     * causes a ClassCastException here.
     */
    public Perspective getPerspective(){

        if (perspective == null)
            perspective = (Perspective) getActivity();

        return perspective;
    }

    /**
     * Checks, in order: name not empty, email not empty, email format, country chosen, phone not
     * empty, phone format. It stops at the first failure, colours that strip not_valid and shows a
     * message. Strips checked before the failure turn valid, and later strips keep their old
     * colour. Example: a filled name with an empty email colours the name strip valid and the
     * email strip not_valid, then returns false.
     */
    public boolean isVaild() {

        name = getEdit_new_referral_name().getText().toString();
        email = getEdit_new_referral_email().getText().toString();
        phone = getEdit_new_referral_phone().getText().toString();

        // equalsIgnoreCase("") only tests for empty text. A name made of spaces, which the input
        // filter allows, passes this check.
        if (name.equalsIgnoreCase("")) {
            getEdit_new_referral_name().requestFocus();
            getPerspective().showMessage("Enter name.");
            nameBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return false;
        }else{
            nameBox.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.valid));
        }

        if (email.equalsIgnoreCase("")) {
            getEdit_new_referral_email().requestFocus();
            getPerspective().showMessage("Enter email.");
            emailBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return false;
        }else{
            emailBox.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.valid));
        }

        // Reads the email field's text again rather than the email value stored above. Both hold
        // the same text at this point.
        if (!Patterns.EMAIL_ADDRESS.matcher(getEdit_new_referral_email().getText().toString()).matches()) {
            getEdit_new_referral_email().requestFocus();
            getPerspective().showMessage("Invalid email address.");
            emailBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return false;
        }else{
            emailBox.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.valid));
        }

        // countryCode is null while no row other than position 0 is chosen.
        if (countryCode == null) {
            getPerspective().showMessage("Select country");
            countryBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return false;
        }else{
            countryBox.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.valid));
        }

        if (phone.equalsIgnoreCase("")) {
            getEdit_new_referral_phone().requestFocus();
            getPerspective().showMessage("Enter phone number.");
            phoneBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return false;
        }else{
            phoneBox.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.valid));
        }

        // Patterns.PHONE accepts digits with an optional leading + group, an optional group in
        // parentheses, and spaces, dashes or dots between the digits. It needs at least three
        // characters, so "555-1234" passes and "12" fails.
        if (!Patterns.PHONE.matcher(phone).matches()) {
            getEdit_new_referral_phone().requestFocus();
            getPerspective().showMessage("Phone number not valid.");
            phoneBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return false;
        }else{
            phoneBox.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.valid));
        }

        return true;
    }

    /**
     * Posts the form values to referralAddUrl, with Perspective's token string appended. The
     * loading dialog stays up until one of the two callbacks dismisses it.
     */
    private void submitReferral(final String loginId,final String name,final String email,final String phone,final String country_code) {

        loadingDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.referralAddUrl.concat(getPerspective().addTokenString()), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // A reply that comes after the user has left the form is dropped.
                if (!isAdded()) return;
                Log.d(addNewTag, "Referral Response: " + response.toString());
                loadingDialog.dismiss();
                boolean err = false;
                Log.i("", "AppConfig url Referak " + ApiUrls.referralAddUrl);
                try {
                    JSONObject jObj = new JSONObject(response);

                    // A "logout" key in the reply, whatever its value, logs the user out instead
                    // of handling the result. The dialog has already been dismissed above.
                    if(!jObj.has("logout")) {

                        // A reply without an "error" key counts as success. When the key is
                        // present, its boolean decides the outcome.
                        if (jObj.has("error")) {
                            err = jObj.getBoolean("error");
                        }
                        if (!err) {
                            String msg = jObj.getString("msg");
                            getPerspective().showMessage(msg);
                            // On success, closes this form, removes the fragment tagged "referral"
                            // and adds the referrals fragment again in its place.
                            getPerspective().closeCurrentFragment();
                            getPerspective().removeFragmentByTag("referral");
                            getPerspective().addRefferalsFragment();
                            Perspective.referralShown = false;
                        } else {
                            String msg = jObj.getString("msg");
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        getPerspective().userLogout(getPerspective().getLoginIdFromPrefs(),getPerspective().getDeviceIDPrefs(),"android");
                    }

                } catch (JSONException e) {
                    // Unparseable JSON, or a reply without "msg", is told as a failure.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Server too busy. Please try after sometime.", Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                try {
                    Log.e(addNewTag, "Add referral Error: " + error.getMessage());
                }catch(Exception e){
                    e.printStackTrace();
                }
                Toast.makeText(getActivity(), "Server too busy. Please try after sometime.", Toast.LENGTH_LONG).show();
                loadingDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the referral url
                Map<String, String> params = new HashMap<String, String>();
                params.put("loginid", loginId);
                params.put("name", name);
                params.put("email", email);
                params.put("phone", phone);
                params.put("country_code", country_code);
                Log.e(addNewTag, "Params : " + params);

                return params;
            }

        };

        // The retry count stays 0, and retry rethrows, so the first timeout or error goes straight
        // to onErrorResponse and the POST is never repeated. Each attempt waits
        // DefaultRetryPolicy.DEFAULT_TIMEOUT_MS.
        strReq.setRetryPolicy(new RetryPolicy() {

            @Override
            public int getCurrentTimeout() {
                return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error)
                    throws VolleyError {
                Log.e("", "RE-TRY -: " + error);
                throw error;
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_add_referal");
    }

    /**
     * Hides the soft keyboard using layout_main's window token. This needs the fragment's view to
     * exist, as both callers have it while the form is shown.
     */
    private void hideKeyboard(){

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((RelativeLayout)getView().findViewById(R.id.layout_main)).getWindowToken(), 0);
    }

}
