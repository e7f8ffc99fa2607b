/*
 * Shows the logged-in user's referred friends and reward-points balance, loaded from the server
 * with one form POST per load. onViewCreated builds the list with a footer, wires the buttons and
 * starts the first load. The refresh button repeats the load through callReferalList, which
 * empties both lists before loadReferrals posts the login id. The reply fills referrals, shown
 * through ReferralListAdapter, and rewardValues, which is handed to the host on the check-points
 * tap, and writes the balance into the footer. The host activity must be a Perspective, which
 * supplies the stored login data, messages and navigation.
 */
package com.elrorel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.adapters.ReferralListAdapter;
import com.elrorel.base.ApiUrls;
import com.elrorel.base.AppController;
import com.elrorel.base.Referal;
import com.elrorel.progress.LoadingDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralFragment extends Fragment {

    public static String LOG_TAG = "referral";
    Button addNewButton;
    ImageView menuButton;
    ImageView refreshButton;
    ListView referralList;
    /**
     * Rows parsed from the reply's referral_list array, built with the five-argument Referal
     * constructor.
     */
    List<Referal> referrals;
    /**
     * Rows parsed from the reply's rwards_value array, built with the three-argument Referal
     * constructor.
     */
    List<Referal> rewardValues;
    View footerView;
    int referralCount;
    /**
     * Raw balance string from the reply, written to the footer as it is or replaced by "00".
     */
    String totalPoints;
    LoadingDialog progressDialog;
    Perspective perspective;

    /**
     * Looks the view up once and caches it. getView() must already return the inflated layout, so
     * call this only from onViewCreated onward.
     */
    public ImageView getReferal_menu() {
        if (menuButton == null) {
            menuButton = (ImageView) getView().findViewById(R.id.referal_menu);
        }
        return menuButton;
    }

    /**
     * Same lazy, cached lookup as getReferal_menu.
     */
    public ImageView getReferal_refresh() {
        if (refreshButton == null) {
            refreshButton = (ImageView) getView().findViewById(R.id.referal_refresh);
        }
        return refreshButton;
    }


    /**
     * Same lazy, cached lookup as getReferal_menu.
     */
    public Button getReferal_btn_addnew() {
        if (addNewButton == null) {
            addNewButton = (Button) getView().findViewById(R.id.referal_btn_addnew);
        }
        return addNewButton;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_referral, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(LOG_TAG, "***INSIDE***" + LOG_TAG);
        // Created before the first load, because loadReferrals shows it straight away.
        progressDialog = new LoadingDialog(getActivity());

        /** Google Analytics Tracker Code **/
        Tracker mTracker = ((AppController) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("ReferalList");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.referral_footerview, null, false);
        referralList = (ListView) view.findViewById(R.id.list_referral);
        // The footer holds the total-points text. It is added before any adapter is set, which
        // older ListView versions require.
        referralList.addFooterView(footerView);

        // Both lists must exist before callReferalList clears them.
        referrals = new ArrayList<>();
        rewardValues = new ArrayList<>();

        TextView txtReferal = (TextView) view.findViewById(R.id.txt_referal_tag);
        txtReferal.setText(getPerspective().getReferalTextFromPrefs());

        TextView checkPoints = (TextView) view.findViewById(R.id.txt_check_points);
        checkPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("", "Clicked size of referal points list : " + rewardValues.size());
                // The same list object is passed, so the callee sees rewardValues as the latest
                // load left it. The list is empty while a reload is still pending.
                getPerspective().addCheckPointsFragment(rewardValues);
            }
        });

        getReferal_btn_addnew().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the host's own add-new button, so this screen runs the same
                // handler.
                getPerspective().addNewButton.performClick();

            }
        });

        getReferal_menu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the menu by clicking the host's menu image.
                getPerspective().menuImage.performClick();
            }
        });

        getReferal_refresh().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callReferalList();

            }
        });

        // First load for this view; later loads come only from the refresh button.
        callReferalList();

    }

    /**
     * Empties both lists first, so a refresh replaces the rows instead of appending to them.
     */
    public void callReferalList() {
        referrals.clear();
        rewardValues.clear();
        loadReferrals(getPerspective().getLoginIdFromPrefs());
    }

    @Override
    public void onResume() {
        Log.e(LOG_TAG, "OnResume Called :");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.e(LOG_TAG, "onPause Called :");
        super.onPause();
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
     * Response Handler For Referral List
     ***/
    private void loadReferrals(final String loginId) {

        // Dismissed in both the success listener and the error listener.
        progressDialog.show();

        StringRequest referralListRequest = new StringRequest(Method.POST,
                ApiUrls.referralListUrl.concat(getPerspective().addTokenString()), new Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that comes after the user has left the screen is dropped.
                if (!isAdded()) return;
                Log.d(LOG_TAG, "Add referral Response: " + response.toString());
                // Dismissed before parsing, so a parse failure still closes the dialog.
                progressDialog.dismiss();
                JSONObject dataJson;
                try {
                    dataJson = new JSONObject(response);
                    // A reply with a "logout" key, whatever its value, skips all parsing. The user
                    // is then logged out with the stored login and device ids.
                    if (!dataJson.has("logout")) {
                    JSONArray referralJsonArray = dataJson.getJSONArray("referral_list");

                    // A missing key in any row throws JSONException. That stops all later parsing,
                    // including the footer total, and the failure is told.
                    for (int i = 0; i < referralJsonArray.length(); i++) {
                        JSONObject referalDataJson = referralJsonArray.getJSONObject(i);
                        Referal referral = null;

                        String frndName = referalDataJson.getString("frnd_name");
                        String frndEmail = referalDataJson.getString("frnd_email");
                        String frndMobile = referalDataJson.getString("frnd_mobile");
                        String status = referalDataJson.getString("status");
                        String rewardPoints = referalDataJson.getString("rwards_point");

                        referral = new Referal(frndName, frndEmail, frndMobile, status, rewardPoints);
                        referrals.add(referral);
                        // A new adapter is set after each row, so the list ends up showing every
                        // parsed row. With zero rows no adapter is set here.
                        referralList.setAdapter(new ReferralListAdapter(getActivity(), referrals));
                    }

                    // Read only after every referral row has parsed.
                    totalPoints = dataJson.getString("rwards_point_balance");

                    JSONArray rewardJsonArray = dataJson.getJSONArray("rwards_value");

                    for (int i = 0; i < rewardJsonArray.length(); i++) {
                        JSONObject rewardDataJson = rewardJsonArray.getJSONObject(i);
                        Referal reward = null;

                        String currencyName = rewardDataJson.getString("curr_name");
                        String currencyValue = rewardDataJson.getString("curr_value");
                        String rewardPoints = rewardDataJson.getString("rewards_point");

                        reward = new Referal(currencyName, currencyValue, rewardPoints);
                        rewardValues.add(reward);
                    }

                    Log.e(LOG_TAG, "size of referal points list : " + rewardValues.size());

                    referralCount = referrals.size();
                    // The message shows only when the referral_list array was empty.
                    if (referralCount == 0) {
                        getPerspective().showMessage("No friend available");
                    }

                    // The footer shows the raw balance string, or "00" when the balance is empty
                    // or is the text "null", which is what getString returns for a JSON null.
                    if (!totalPoints.equalsIgnoreCase("") && !totalPoints.equalsIgnoreCase("null"))
                        ((TextView) footerView.findViewById(R.id.foot_total_points)).setText(totalPoints);
                else
                    ((TextView) footerView.findViewById(R.id.foot_total_points)).setText("00");
                } else
                    getPerspective().userLogout(getPerspective().getLoginIdFromPrefs(),
                            getPerspective().getDeviceIDPrefs(), "android");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    // The progress dialog was already dismissed above, so only the toast is needed
                    // here.
                    Toast.makeText(getActivity(), "Server too busy. Please try after sometime.",
                            Toast.LENGTH_LONG).show();
                }
            }
        },new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                Log.e(LOG_TAG, "Add referral Error: " + error.getMessage());
                Toast.makeText(getActivity(), "Server too busy. Please try after sometime.",
                        Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }) {


            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("loginid", loginId);

                return params;
            }

        };

        // Adding request to request queue
        referralListRequest.setRetryPolicy(new RetryPolicy() {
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
        AppController.getInstance().addToRequestQueue(referralListRequest, "req_list_referal");
    }
}
