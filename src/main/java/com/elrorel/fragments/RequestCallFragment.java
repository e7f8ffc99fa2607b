/*
 * Runs a request-a-call-back form: name, email, country, phone and message are checked in order
 * and then posted to the server. onViewCreated fills the country spinner from the "countries"
 * argument, then adds a letters-only filter on the name, a live characters-left counter on the
 * message, and the button handlers. The spinner listener keeps the chosen country option in a
 * field, and isValid copies the trimmed inputs into fields; the submit handler passes both to
 * sendRequest. A success reply shows the server message and closes the fragment through the host,
 * which must be a Perspective.
 */
package com.elrorel.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.adapters.CountrySpinnerAdapter;
import com.elrorel.base.ApiUrls;
import com.elrorel.base.AppController;
import com.elrorel.base.Country;
import com.elrorel.progress.LoadingDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCallFragment extends Fragment {

    public static String LOG_TAG = "request_call";
    /**
     * Trimmed form values, set by isValid and read by the submit click.
     */
    String name;
    String email;
    String phone;
    String message;
    /**
     * Text from the reply's succ_msg, shown after a successful submit.
     */
    String successMessage;
    String charCountText;
    Spinner countrySpinner;
    EditText nameInput;
    EditText emailInput;
    EditText phoneInput;
    EditText messageInput;
    TextView charCountView;
    TextView mobileCodeView;
    Button submitButton;
    ImageView menuButton;
    LoadingDialog progressDialog;
    ArrayList<Country> countries;
    /**
     * Spinner position of the last non-zero selection.
     */
    int selectedCountryIndex;
    /**
     * countryOption is the value sent as country_code. It is "" or null while no country is
     * chosen, and isValid rejects either.
     */
    String countryName, countryCode, countryOption;
    Perspective perspective;
    /**
     * Form rows that isValid tints with the valid or not_valid colour.
     */
    View nameRow;
    View emailRow;
    View phoneRow;
    View messageRow;
    View countryRow;

    /**
     * Looks the view up once and caches it. getView() must be non-null, so call this only from
     * onViewCreated onward; the other getters below work the same way.
     */
    public Spinner getSpin_select_country() {
        if (countrySpinner == null) {
            countrySpinner = (Spinner) getView().findViewById(R.id.spin_select_country);
        }
        return countrySpinner;
    }

    public EditText getEdit_req_call_name() {
        if (nameInput == null) {
            nameInput = (EditText) getView().findViewById(R.id.edit_req_call_name);
        }
        return nameInput;
    }

    public EditText getEdit_req_call_email() {
        if (emailInput == null) {
            emailInput = (EditText) getView().findViewById(R.id.edit_req_call_email);
        }
        return emailInput;
    }

    public EditText getEdit_req_call_phone() {
        if (phoneInput == null) {
            phoneInput = (EditText) getView().findViewById(R.id.edit_req_call_phone);
        }
        return phoneInput;
    }

    public EditText getEdit_req_call_message() {
        if (messageInput == null) {
            messageInput = (EditText) getView().findViewById(R.id.edit_req_call_message);
        }
        return messageInput;
    }

    public TextView getTxt_count_left() {
        if (charCountView == null) {
            charCountView = (TextView) getView().findViewById(R.id.txt_count_left);
        }
        return charCountView;
    }

    public TextView getTxt_mobile_code() {
        if (mobileCodeView == null) {
            mobileCodeView = (TextView) getView().findViewById(R.id.txt_mobile_code);
        }
        return mobileCodeView;
    }

    public Button getBtn_req_call_submit() {
        if (submitButton == null) {
            submitButton = (Button) getView().findViewById(R.id.btn_req_call_submit);
        }
        return submitButton;
    }

    public ImageView getReq_menu() {
        if (menuButton == null) {
            menuButton = (ImageView) getView().findViewById(R.id.req_menu);
        }
        return menuButton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_request_call_back, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set on the activity's window, so the pan mode stays after this fragment is gone. A
        // focused field is panned into view instead of the layout being resized.
        getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);

        /** Google Analytics Tracker Code **/
        Tracker mTracker = ((AppController) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("RequestCallBack");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Without arguments, countries stays null and the spinner adapter receives null. With
        // arguments, the argument list replaces the fresh ArrayList.
        if (this.getArguments() != null) {
            countries = new ArrayList<Country>();
            countries = this.getArguments().getParcelableArrayList("countries");
        }

        getSpin_select_country().setAdapter(new CountrySpinnerAdapter(getActivity(), countries));

        countryRow = view.findViewById(R.id.view_req_country);
        // Created before any submit, because sendRequest shows it.
        progressDialog = new LoadingDialog(getActivity());

        nameRow = view.findViewById(R.id.view_req_name);
        emailRow = view.findViewById(R.id.view_req_email);
        phoneRow = view.findViewById(R.id.view_req_phone);
        messageRow = view.findViewById(R.id.view_req_msg);

        getBtn_req_call_submit().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValid must run first, because it fills name, email, phone and message. The
                // value "1" goes out as request_from.
                if (isValid()) {
                    sendRequest(name, email, phone, message, countryOption, "1");
                }
            }
        });

        getEdit_req_call_message().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts down from 500; for example, 480 typed characters give "20/500 characters
                // remaining".
                charCountText = (500 - s.toString().length()) + "/500 characters remaining";

                // Above 475 characters, that is fewer than 25 left, the counter turns red.
                if (getEdit_req_call_message().length() > 475) {
                    getTxt_count_left().setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                } else {
                    getTxt_count_left().setTextColor(ContextCompat.getColor(getActivity(), R.color.text_drak_gray));
                }
                getTxt_count_left().setText(charCountText);


            }
        });

        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.layout_request_call);
        // A tap on the form background hides the keyboard.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // Filter for the name field. Restricted to letters and spaces
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Each insertion is checked whole. If it holds any character other than ASCII
                // letters and spaces, such as pasted "Ann2", returning "" drops all of it and the
                // field shakes; otherwise the text goes in unchanged.
                if (!source.equals("") && !source.toString().matches("[a-zA-Z ]+")) {
                    getPerspective().showMessage("Enter only characters.");
                    Animation shakeNames =
                            AnimationUtils.loadAnimation(
                                    getActivity(),
                                    R.anim.shake);

                    getEdit_req_call_name().startAnimation(shakeNames); // starts animation
                    return "";
                }
                return source;
            }
        };
        // setFilters replaces the whole filter array, so any filter set from the layout, such as a
        // maximum length, no longer applies.
        getEdit_req_call_name().setFilters(new InputFilter[]{filter});

        getSpin_select_country().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 counts as no choice: the option is set to "" so that isValid asks for
                // a country.
                if (position != 0) {
                    selectedCountryIndex = position;
                    countryName = countries.get(position).getValueShow();
                    countryOption = countries.get(position).getValueOption();
                    // The code is read from the host's countries list at the same position, so
                    // that list must line up with the fragment's own list.
                    countryCode = getPerspective().countries.get(position).getCountry_code();
                    getTxt_mobile_code().setText(countryCode);

                } else {
                    countryOption = "";
                    getTxt_mobile_code().setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        getReq_menu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPerspective().menuImage.performClick();
            }
        });

    }

    @Override
    public void onResume() {
        Log.e(LOG_TAG, "OnResume Called :");
        super.onResume();
    }

    /**
     * Casts the host once and caches it. A host that is not a Perspective throws
     * ClassCastException here.
     */
    public Perspective getPerspective() {
        if (perspective == null) {
            perspective = (Perspective) getActivity();
        }
        return perspective;
    }

    /***
     * Basic Validation for Request call back Form
     ***/
    public boolean isValid() {

        // Stays false unless every check below passes.
        boolean isNotEmpty = false;

        name = getEdit_req_call_name().getText().toString().trim();
        email = getEdit_req_call_email().getText().toString().trim();
        phone = getEdit_req_call_phone().getText().toString().trim();
        message = getEdit_req_call_message().getText().toString().trim();

        // Checks run in a fixed order: name, email, email format, country, phone, phone format,
        // message. The first failure stops the run, shows one message and tints its row not_valid;
        // rows that passed are tinted valid, and later rows keep their previous tint. For example,
        // a name of three spaces trims to "" and only "Enter name." shows.
        if (name.equalsIgnoreCase("")) {
            getPerspective().showMessage("Enter name.");
            nameRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));

        } else {
            nameRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
            if (email.equalsIgnoreCase("")) {
                getPerspective().showMessage("Enter email.");
                emailRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            } else {
                emailRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
                // The trimmed value is matched, as it is the one sent.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    getPerspective().showMessage("Enter valid email address");
                    emailRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));

                } else {
                    emailRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
                    if ((countryOption == null) || countryOption.equalsIgnoreCase("")) {
                        getPerspective().showMessage("Please select country");

                        countryRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                    } else {
                        countryRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
                        if (phone.equalsIgnoreCase("")) {
                            getPerspective().showMessage("Enter phone number.");
                            phoneRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                        } else {
                            phoneRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
                            // For example, "555-1234" passes, while a two-digit number fails
                            // because the pattern needs at least three characters.
                            if (!Patterns.PHONE.matcher(phone).matches()) {
                                getPerspective().showMessage("Enter valid phone number.");
                                phoneRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                            } else {
                                phoneRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
                                if (message.equalsIgnoreCase("")) {
                                    getPerspective().showMessage("Enter message.");
                                    messageRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                                } else {
                                    isNotEmpty = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return isNotEmpty;
    }

    /*****
     * Sending Request Call Back
     *****/

    private void sendRequest(final String name, final String email, final String phoneNo, final String msg,
                             final String country, final String from) {

        // Dismissed in both the success listener and the error listener.
        progressDialog.show();

        StringRequest requestCallBackRequest = new StringRequest(Request.Method.POST,
                ApiUrls.requestCallBackUrl,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that comes after the user has left the form is dropped.
                if (!isAdded()) return;
                Log.d(LOG_TAG, "Req_Call Response: " + response.toString());

                // Dismissed before parsing, so every outcome after this point has the dialog
                // closed.
                progressDialog.dismiss();

                JSONObject response_json = null;
                try {
                    response_json = new JSONObject(response);
                    // When "error" is present and true, the server's error_msg is shown and the
                    // form stays open.
                    if (response_json.has("error")) {
                        if (!response_json.getBoolean("error")) {
                            successMessage = response_json.getString("succ_msg");
                        } else {
                            getPerspective().showMessage(response_json.getString("error_msg"));
                            return;
                        }

                    } else {
                        // A reply without an "error" key is read as a success. A missing succ_msg
                        // throws and lands in the catch below.
                        successMessage = response_json.getString("succ_msg");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
                    return;
                }

                // Reached only after a successful parse. Any exception while showing the message
                // or closing the fragment shows the generic message instead.
                try {
                    getPerspective().showMessage(successMessage);
                    getPerspective().closeCurrentFragment();

                } catch (Exception e) {
                    getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");

                }

            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                Log.e(LOG_TAG, "Call back Error: " + error.getMessage());
                // Volley's own message is null for a timeout, so fixed text is shown.
                Toast.makeText(getActivity(), "Unable to fetch data from Server. Check internet connection.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // Sent form-encoded as the POST body; the country option goes out under
                // country_code.
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                params.put("email", email);
                params.put("phone", phoneNo);
                params.put("message", msg);
                params.put("country_code", country);
                params.put("request_from", from);
                Log.e(LOG_TAG, "Resq Params :- " + params.toString());

                return params;
            }

        };

        // Adding request to request queue
        requestCallBackRequest.setRetryPolicy(new RetryPolicy() {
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
                Log.e("", "RE-TRY -: " + error);
                throw error;
            }
        });
        // Queued on the shared application queue under this tag.
        AppController.getInstance().addToRequestQueue(requestCallBackRequest, "req_call_back");
    }

    /**
     * Hides the soft keyboard using the window token of the form's root layout. getView() must be
     * non-null, which holds while the background tap listener can fire.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity
                .INPUT_METHOD_SERVICE);
        LinearLayout view = (LinearLayout) getView().findViewById(R.id.layout_request_call);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
