/*
 * Shows the stored profile, checks the user's edits and posts them. onViewCreated fills the fields
 * from Perspective's stored values and attaches the name filter, the country spinner and both
 * button listeners. The update button runs isValid, which writes the name and phone fields, then
 * updateProfile, which sends them with countryOption and writes the reply back to the stored
 * values. countryOption is set only by the spinner listener, so isValid fails on country until a
 * row other than 0 is chosen. Every view getter, and getPerspective, needs the fragment attached
 * with its view created.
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
import android.widget.ImageView;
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
import com.elrorel.support.CircularImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's profile. It shows the stored name, email, phone, country and picture, checks
 * the changed name, country and phone, and posts them with the token to the profile update URL.
 */
public class ProfileFragment extends Fragment {

    public static final String logTag = "ProfileFragment";
    /**
     * Containers behind the name, phone and country inputs; isValid paints their backgrounds with
     * the valid or not_valid colour.
     */
    View nameBox, phoneBox, countryBox;
    EditText editName, editPhone;
    TextView emailText, mobileCodeText;
    CircularImageView profilePic;
    Button updateButton;
    ImageView menuButton;
    Spinner countrySpinner;
    Perspective perspective;
    /**
     * isValid writes name and phone, and the update button reads them. Only the spinner listener
     * writes countryOption, which is null until that listener first runs.
     */
    String name, phone, countryOption;
    LoadingDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    /**
     * Each getter looks its view up once and caches it, so call it only while the view exists.
     */
    public EditText getEdit_profile_name() {
        if (editName == null) {
            editName = (EditText) getView().findViewById(R.id.edit_profile_name);
        }
        return editName;
    }

    public EditText getEdit_profile_phone() {
        if (editPhone == null) {
            editPhone = (EditText) getView().findViewById(R.id.edit_profile_phone);
        }
        return editPhone;
    }

    public TextView getTxt_profile_email() {
        if (emailText == null) {
            emailText = (TextView) getView().findViewById(R.id.txt_profile_email);
        }
        return emailText;
    }

    public TextView getTxt_mobile_code() {
        if (mobileCodeText == null) {
            mobileCodeText = (TextView) getView().findViewById(R.id.txt_mobile_code);
        }
        return mobileCodeText;
    }

    public CircularImageView getImg_profile_pic() {
        if (profilePic == null) {
            profilePic = (CircularImageView) getView().findViewById(R.id.img_profile_pic);
        }
        return profilePic;
    }

    public Button getBtn_profile_update() {
        if (updateButton == null) {
            updateButton = (Button) getView().findViewById(R.id.btn_profile_update);
        }
        return updateButton;
    }

    public ImageView getProfile_menu() {
        if (menuButton == null) {
            menuButton = (ImageView) getView().findViewById(R.id.profile_menu);
        }
        return menuButton;
    }

    public Spinner getSpin_select_country() {
        if (countrySpinner == null) {
            countrySpinner = (Spinner) getView().findViewById(R.id.spin_select_country);
        }
        return countrySpinner;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(logTag, "***INSIDE***" + logTag);
        // Pans the window instead of resizing it, so the field being typed in stays visible above
        // the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        /** Google Analytics Tracker Code **/
        Tracker tracker = ((AppController) getActivity().getApplication()).getDefaultTracker();
        // The screen name is set on the tracker before the hit is built, so this screen view is
        // recorded as Profile.
        tracker.setScreenName("Profile");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        nameBox = view.findViewById(R.id.view_profile_name);
        phoneBox = view.findViewById(R.id.view_profile_phone);
        countryBox = view.findViewById(R.id.view_req_country);
        // One dialog per view; updateProfile shows it and either listener of its request dismisses
        // it.
        loadingDialog = new LoadingDialog(getActivity());

        getEdit_profile_name().setText(getPerspective().getNameFromPrefs());
        getTxt_profile_email().setText(getPerspective().getEmailFromPrefs());
        getEdit_profile_phone().setText(getPerspective().getPhoneFromPrefs());

        // An empty stored URL means no picture, and the layout's placeholder stays.
        if (!getPerspective().getuserImageFromPrefs().equalsIgnoreCase("")) {
            // Picasso shows user_image while loading and again if the load fails; fit waits until
            // the view has a size and scales the picture to it, and centerCrop fills the circle
            // without stretching.
            Picasso.with(getActivity()).load(getPerspective().getuserImageFromPrefs()).placeholder(R.drawable.user_image)
                    .error(R.drawable.user_image).fit().centerCrop().into(getImg_profile_pic());
        }

        // Letters and spaces only, as on the other forms.
        getEdit_profile_name().setFilters(new InputFilter[]{new InputFilter() {
            // The whole inserted text is tested, so pasting "Ann2" inserts nothing rather than
            // "Ann". Deletions pass because their src is empty.
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                if (!src.equals("") && !src.toString().matches("[a-zA-Z ]+")) {
                    getPerspective().showMessage("Enter only characters.");
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    getEdit_profile_name().startAnimation(animation);
                    // Returning "" drops the insertion; returning src keeps it unchanged.
                    return "";
                }
                return src;
            }
        }});

        // Row 0 of countries is the placeholder, which is why both the loop below and the listener
        // treat real countries as starting at 1.
        getSpin_select_country().setAdapter(new CountrySpinnerAdapter(getActivity(), getPerspective().countries));

        getSpin_select_country().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "Select Country" placeholder.
                if (position != 0) {
                    // The value option is what gets posted; the country code is only shown beside
                    // the phone field.
                    countryOption = getPerspective().countries.get(position).getValueOption();
                    getTxt_mobile_code().setText(getPerspective().countries.get(position).getCountry_code());
                } else {
                    countryOption = "";
                    getTxt_mobile_code().setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The stored country is the name the server sent, so the row with that name is chosen.
        for (int i = 1; i < getPerspective().countries.size(); i++) {
            // The loop does not stop at a match, so if two rows carry the same name the later one
            // is selected. If none match, the spinner stays on the placeholder and isValid asks
            // for a country.
            if (getPerspective().countries.get(i).getValueShow().equalsIgnoreCase(getPerspective().getCountryFromPrefs())) {
                // Selecting a row makes the listener above fill countryOption and the mobile code
                // label, so neither is set here.
                getSpin_select_country().setSelection(i);
            }
        }

        getBtn_profile_update().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValid fills name and phone, which the call below reads.
                if (isValid()) {
                    hideKeyboard();
                    updateProfile(name, phone, countryOption);
                }
            }
        });

        getProfile_menu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile screen's own menu icon reuses the activity's menu image and whatever
                // its click does.
                getPerspective().menuImage.performClick();
            }
        });
    }

    public Perspective getPerspective() {
        if (perspective == null) {
            // The cast requires the host activity to be a Perspective; any other host throws
            // ClassCastException here.
            perspective = (Perspective) getActivity();
        }
        return perspective;
    }

    /**
     * Checks run in this order: name present, country chosen, phone present, phone format. The
     * first failure shows a message, marks its box and returns false; boxes passed turn valid.
     */
    public boolean isValid() {

        // Both values are trimmed, so input of only spaces counts as empty; "  Ann  " becomes
        // "Ann", and that is what updateProfile posts.
        name = getEdit_profile_name().getText().toString().trim();
        phone = getEdit_profile_phone().getText().toString().trim();

        if (name.equalsIgnoreCase("")) {
            getEdit_profile_name().requestFocus();
            getPerspective().showMessage("Enter name.");
            nameBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return false;
        } else {
            nameBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
        }

        // The null test covers the case where the spinner listener has not run yet. No focus is
        // requested because the country is picked from a spinner.
        if (countryOption == null || countryOption.equalsIgnoreCase("")) {
            getPerspective().showMessage("Select country");
            countryBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return false;
        } else {
            countryBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
        }

        // The empty check comes before the format check so each has its own message; if the format
        // then fails, the box just set valid is turned back to not_valid.
        if (phone.equalsIgnoreCase("")) {
            getEdit_profile_phone().requestFocus();
            getPerspective().showMessage("Enter phone number.");
            phoneBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return false;
        } else {
            phoneBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
        }

        // Patterns.PHONE decides what counts as a phone number, and the trimmed text must match it
        // as a whole, not merely contain one.
        if (!Patterns.PHONE.matcher(phone).matches()) {
            getEdit_profile_phone().requestFocus();
            getPerspective().showMessage("Phone number not valid.");
            phoneBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return false;
        } else {
            phoneBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
        }

        return true;
    }

    /**
     * Posts name, phone and country with the token. On success the reply's values are stored and
     * the drawer header shows the new name.
     */
    private void updateProfile(final String name, final String phone, final String country) {

        // Shown before the request is queued; the response listener and the error listener both
        // dismiss it.
        loadingDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.profileUpdateUrl.concat(getPerspective().addTokenString()), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(logTag, "Profile Response: " + response);
                // Dismissed before parsing, so the dialog still closes on a reply that is not
                // valid JSON or lacks a key; the JSONException is only printed and nothing is
                // stored.
                loadingDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);

                    // A logout key, whatever its value, ends the session: no other field is read,
                    // and Perspective logs the user out with the stored login id, the device id
                    // and "android".
                    if (!jObj.has("logout")) {
                        if (!jObj.getBoolean("error")) {
                            // All five keys must be present, or getString throws before commit and
                            // none of them is stored. profile_img_url is stored under user_image.
                            // commit writes at once, so the name read on the next line is already
                            // the new one.
                            getPerspective().getPreferences().edit().putString("name", jObj.getString("name"))
                                    .putString("phone", jObj.getString("phone"))
                                    .putString("country", jObj.getString("country"))
                                    .putString("country_code", jObj.getString("country_code"))
                                    .putString("user_image", jObj.getString("profile_img_url")).commit();
                            // usernameText is a static view on Perspective; setting it updates the
                            // drawer header label.
                            Perspective.usernameText.setText(getPerspective().getNameFromPrefs());
                            getPerspective().showMessage(jObj.getString("msg"));
                        } else {
                            // A true error flag shows the server's error_msg and leaves the stored
                            // values as they were.
                            getPerspective().showMessage(jObj.getString("error_msg"));
                        }
                    } else {
                        getPerspective().userLogout(getPerspective().getLoginIdFromPrefs(),
                                getPerspective().getDeviceIDPrefs(), "android");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "Profile update Error: " + error.getMessage());
                // Every network failure or timeout gets this same busy message, and the stored
                // values stay untouched.
                Toast.makeText(getActivity(), "Server too busy. Please try after sometime.", Toast.LENGTH_LONG).show();
                loadingDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // These are the method's final parameters, not the fragment's fields, so a later
                // isValid run cannot change a request already queued.
                params.put("name", name);
                params.put("phone", phone);
                params.put("country", country);
                Log.e(logTag, "Params : " + params);
                return params;
            }

        };

        // With a retry count of 0 and retry rethrowing the error, Volley gives up after the first
        // timeout or failure and calls the error listener, so the POST goes out once.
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
            public void retry(VolleyError error) throws VolleyError {
                Log.e("", "RE-TRY -: " + error);
                throw error;
            }
        });

        AppController.getInstance().addToRequestQueue(strReq, "req_profile_update");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment view's window token, so it must run while that view is attached.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
}
