/*
 * Shows a price calculator screen where the user picks five options from spinners (type of
 * assignment, urgency, currency, standard and number of pages) and sees a price computed by the
 * server. On view creation each option list gets a placeholder at index 0. loadPriceCalcOptions
 * then posts one request whose reply fills four lists and the discount badge, while
 * loadUrgencyOptions refetches the urgency list each time a type is chosen. Each spinner listener
 * stores the chosen code, label and position in fields, and once isAllFilled sees all five set it
 * calls loadPrice, which writes the returned amounts into text views and fields. The Order Now
 * button checks the same fields with isValid and hands them, with the countries from the
 * arguments, to the host Perspective activity.
 */
package com.elrorel.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.elrorel.adapters.OptionSpinnerAdapter;
import com.elrorel.base.ApiUrls;
import com.elrorel.base.AppController;
import com.elrorel.base.Country;
import com.elrorel.base.ValueOption;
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

/**
 * Holds the user's current selection and the last price reply in fields shared by the spinner
 * listeners, the three request callbacks and the Order Now button.
 */
public class PriceCalculatorFragment extends Fragment {

    /**
     * Option lists backing the five spinners. Index 0 of each is the placeholder added in
     * onViewCreated, so a spinner position maps straight to a list index and position 0 means
     * nothing is chosen.
     */
    List<ValueOption> typeItems;
    List<ValueOption> urgencyItems;
    List<ValueOption> currencyItems;
    List<ValueOption> standardItems;
    List<ValueOption> pagesItems;
    /**
     * Countries taken from the fragment arguments; they are only forwarded to addOrderFragment and
     * stay null when the fragment has no arguments.
     */
    ArrayList<Country> countries;

    /**
     * Server codes (valueOption) of the current picks. Urgency uses the empty string for nothing
     * chosen, while the other four use null, which is why isValid and isAllFilled test urgency for
     * both.
     */
    String selectedType, selectedUrgency = "", selectedCurrency, selectedStandard, selectedPages;
    /**
     * Display texts of the current picks, read from each option's valueShow.
     */
    String selectedTypeLabel, selectedUrgencyLabel, selectedCurrencyLabel, selectedStandardLabel, selectedPagesLabel;
    /**
     * Spinner positions of the current picks, counted with the placeholder included, so the first
     * real option is 1; they are passed to addOrderFragment as they stand.
     */
    int selectedTypeIndex, selectedUrgencyIndex, selectedCurrencyIndex, selectedStandardIndex, selectedPagesIndex;

    /**
     * Amounts copied by loadPrice from the last price reply, one field per JSON key, and forwarded
     * unchanged to addOrderFragment; discount instead comes from the options reply in
     * loadPriceCalcOptions.
     */
    String pricePerPageWithCurr, totalPrice, youSave, totalAfterDiscount;
    String pricePerPage, totalPriceShowCurr, totalAfterDiscountCurr, youSaveCurr, discount;

    /**
     * One dialog shared by all three requests; loadUrgencyOptions and loadPrice dismiss it first
     * if it is showing, then show it again.
     */
    LoadingDialog progressDialog;

    /**
     * Log tag used by most log calls here; being static, it is shared by all instances.
     */
    public static String logTag = "price";

    LinearLayout typeLayout, urgencyLayout, currencyLayout, standardLayout, pagesLayout, discountLayout;
    Spinner urgencySpinner, typeSpinner, currencySpinner, standardSpinner, pagesSpinner;
    TextView estimatePriceText, strikePriceText, offPercentText, youSaveText, saveAmountText, costPerPageText;

    ImageView pcMenu;

    /**
     * Placeholder entries with only valueShow set, so their valueOption is whatever ValueOption's
     * no-argument constructor leaves; urgencyDefault is reused each time the urgency list is
     * rebuilt.
     */
    ValueOption typeDefault;
    ValueOption urgencyDefault;
    ValueOption currencyDefault;
    ValueOption standardDefault;
    ValueOption pagesDefault;

    /**
     * Colored bars beside each field: isValid paints them with R.color.valid or R.color.not_valid,
     * and discountView is shown or hidden together with the discount row.
     */
    View typeView, urgencyView, pagesView, currencyView, standardView, discountView;
    Button orderNowButton;

    /* reference to parent activity */
    Perspective perspective;

    /**
     * Looks the menu icon up once and caches it. It calls getView(), so it works only after
     * onCreateView has returned a view, as it has by onViewCreated.
     */
    public ImageView getPc_menu() {
        return pcMenu == null ? pcMenu = (ImageView) getView().findViewById(R.id.pc_menu) : pcMenu;
    }

    /**
     * Public no-argument constructor, which Android needs to recreate the fragment from saved
     * state.
     */
    public PriceCalculatorFragment() {

    }

    /**
     * Only inflates the layout; attachToRoot is false because the fragment manager adds the
     * returned view to the container itself, and all lookups and listeners are set up in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_price_calculator, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Log.e("", "***INSIDE***" + logTag);

        /* progress dialog shown while the calculator options are loading */
        progressDialog = new LoadingDialog(getActivity());
        // Reports a screen view named PriceCalculator to Google Analytics through the
        // application's shared tracker, which assumes the application object is an AppController.
        Tracker t = ((AppController) getActivity().getApplication()).getDefaultTracker();
        t.setScreenName("PriceCalculator");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // countries ends up holding whatever list the caller put in the bundle under the key
        // countries.
        if (getArguments() != null) {
            countries = new ArrayList<Country>();
            countries = getArguments().getParcelableArrayList("countries");
            Log.e(logTag, "Size of country : " + countries.size());
        }

        // Fresh placeholders and lists are made on every view creation, so a recreated view starts
        // with only placeholders until the options reply arrives.
        typeDefault = new ValueOption();
        pagesDefault = new ValueOption();
        currencyDefault = new ValueOption();
        standardDefault = new ValueOption();
        urgencyDefault = new ValueOption();

        typeItems = new ArrayList<>();
        pagesItems = new ArrayList<>();
        currencyItems = new ArrayList<>();
        standardItems = new ArrayList<>();
        urgencyItems = new ArrayList<>();

        estimatePriceText = (TextView) view.findViewById(R.id.txt_estimate_price);
        // strikePriceText later shows totalPriceShowCurr, and the flag set below draws that text
        // struck through; OR-ing keeps the paint flags already set.
        strikePriceText = (TextView) view.findViewById(R.id.txt_pc_strik_price);
        offPercentText = (TextView) view.findViewById(R.id.txt_pc_off_percent);
        saveAmountText = (TextView) view.findViewById(R.id.txt_pc_save_amt);
        costPerPageText = (TextView) view.findViewById(R.id.txt_pc_cost_per_page);
        youSaveText = (TextView) view.findViewById(R.id.txt_pc_you_save);

        orderNowButton = (Button) view.findViewById(R.id.btn_order_now);

        typeSpinner = (Spinner) view.findViewById(R.id.spin_type_assignment);
        urgencySpinner = (Spinner) view.findViewById(R.id.spin_urgency);
        currencySpinner = (Spinner) view.findViewById(R.id.spin_currency);
        standardSpinner = (Spinner) view.findViewById(R.id.spin_standrad);
        pagesSpinner = (Spinner) view.findViewById(R.id.spin_select_papes);

        /* apply strike-through text */
        strikePriceText.setPaintFlags(strikePriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        /* get reference of each spinners layout for handling click */
        typeLayout = (LinearLayout) view.findViewById(R.id.layout_type_assignment);
        urgencyLayout = (LinearLayout) view.findViewById(R.id.layout_urgency);
        currencyLayout = (LinearLayout) view.findViewById(R.id.layout_currency);
        standardLayout = (LinearLayout) view.findViewById(R.id.layout_standrad);
        pagesLayout = (LinearLayout) view.findViewById(R.id.layout_num_pages);
        discountLayout = (LinearLayout) view.findViewById(R.id.layout_discount);

        /* views that mark each field as valid or not valid */
        typeView = view.findViewById(R.id.view_pc_assignment);
        urgencyView = view.findViewById(R.id.view_pc_urgnecy);
        pagesView = view.findViewById(R.id.view_pc_nopages);
        currencyView = view.findViewById(R.id.view_pc_currncy);
        standardView = view.findViewById(R.id.view_pc_standrad);
        discountView = view.findViewById(R.id.view_pc_discount);


        //adding the placeholder entry to each list
        typeDefault.setValueShow("Select Type of Assignment");
        // Each placeholder must be in its list before the options reply appends to it, which keeps
        // server options at positions 1 and up.
        typeItems.add(0, typeDefault);

        pagesDefault.setValueShow("Select Pages");
        pagesItems.add(0, pagesDefault);

        currencyDefault.setValueShow("Select Currency");
        currencyItems.add(0, currencyDefault);

        standardDefault.setValueShow("Select Standard");
        standardItems.add(0, standardDefault);

        urgencyDefault.setValueShow("Select Urgency");
        urgencyItems.add(0, urgencyDefault);


        /* load the initial data to price calculator options */
        loadPriceCalcOptions();

        // The menu icon forwards its tap to the host activity's own menuImage view, so the
        // activity handles the menu.
        getPc_menu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getPerspective().menuImage.performClick();

            }
        });

        // A tap anywhere in a field's row opens that field's spinner dropdown through
        // performClick; the other four rows below do the same for their spinners.
        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                typeSpinner.performClick();

            }
        });

        urgencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                urgencySpinner.performClick();

            }
        });

        currencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                currencySpinner.performClick();

            }
        });

        standardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                standardSpinner.performClick();

            }
        });

        pagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pagesSpinner.performClick();

            }
        });


        /* as soon as a type of paper is selected, load the urgency options */
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the placeholder, so only positions 1 and up count as a choice.
                if (position != 0) {

                    /* get the selected option using current position */
                    selectedTypeIndex = position;
                    // Index, label and code all come from typeItems at the same position, which
                    // holds as long as the spinner's adapter was built on typeItems.
                    selectedTypeLabel = typeItems.get(position).getValueShow();
                    selectedType = typeItems.get(position).getValueOption();

                    // The urgency list depends on the type, so it is rebuilt from the placeholder
                    // and refilled by the response. The current urgency value is still sent with
                    // the request, and then dropped: it belongs to the old type's list.
                    urgencyItems.clear();

                    urgencyDefault.setValueShow("Select Urgency");
                    urgencyItems.add(0, urgencyDefault);
                    // Same steps as resetUrgencySpinner, done here so the old type's options
                    // disappear before the new reply arrives.
                    urgencySpinner.setAdapter(new OptionSpinnerAdapter(getContext(), urgencyItems));

                    loadUrgencyOptions(selectedType, selectedUrgency);
                    selectedUrgency = "";

                    // No urgency of the new type is picked yet, so no price is requested here.
                    if (isAllFilled())
                        loadPrice(selectedType, selectedUrgency, selectedCurrency, selectedStandard, selectedPages);

                } else {
                    // Clearing the type also clears the price display and empties the urgency list
                    // back to its placeholder; selectedUrgency is left as it was.
                    selectedType = null;


                    reSetDefaultValueToSpinner();
                    resetUrgencySpinner();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                // do nothing
            }
        });

        /* handle item select */
        urgencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position != 0) {

                    /* get the selected option using current position */
                    selectedUrgencyIndex = position;
                    selectedUrgencyLabel = urgencyItems.get(position).getValueShow();
                    // A price is requested only when all five are set; for example, picking
                    // urgency last, after type, pages, currency and standard, sends one price
                    // request carrying all five codes.
                    selectedUrgency = urgencyItems.get(position).getValueOption();

                    if (isAllFilled())
                        loadPrice(selectedType, selectedUrgency, selectedCurrency, selectedStandard, selectedPages);

                } else {

                    // Back at the placeholder, the empty string marks no urgency and the price
                    // display is cleared.
                    selectedUrgency = "";
                    reSetDefaultValueToSpinner();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                //do nothing
            }
        });

        /* handle item select */
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position != 0) {

                    /* get the selected option using current position */
                    selectedCurrencyIndex = position;
                    selectedCurrencyLabel = currencyItems.get(position).getValueShow();
                    selectedCurrency = currencyItems.get(position).getValueOption();

                    if (isAllFilled()) {
                        Log.d("", "Case Assignment");
                        loadPrice(selectedType, selectedUrgency, selectedCurrency, selectedStandard, selectedPages);
                    }

                } else {

                    selectedCurrency = null;
                    reSetDefaultValueToSpinner();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                //do nothing
            }
        });


        /* handle item select */
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position != 0) {

                    /* get the selected option using current position */
                    selectedStandardIndex = position;
                    selectedStandardLabel = standardItems.get(position).getValueShow();
                    selectedStandard = standardItems.get(position).getValueOption();

                    if (isAllFilled())
                        loadPrice(selectedType, selectedUrgency, selectedCurrency, selectedStandard, selectedPages);

                } else {

                    selectedStandard = null;
                    reSetDefaultValueToSpinner();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                //do nothing
            }
        });

        /* handle item select */
        pagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position != 0) {

                    /* get the selected option using current position */
                    selectedPagesIndex = position;
                    selectedPagesLabel = pagesItems.get(position).getValueShow();
                    selectedPages = pagesItems.get(position).getValueOption();

                    if (isAllFilled())
                        loadPrice(selectedType, selectedUrgency, selectedCurrency, selectedStandard, selectedPages);

                } else {

                    selectedPages = null;
                    reSetDefaultValueToSpinner();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                //do nothing
            }
        });

        orderNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isValid shows a toast and marks the first missing field, so the price text is
                // checked only when all five are set.
                if (isValid()) {

                    // These are the two texts that mean no usable price:
                    // reSetDefaultValueToSpinner writes 00.00, and an empty text comes from a
                    // price reply whose discounted total is empty.
                    if (estimatePriceText.getText().toString().equalsIgnoreCase("") || estimatePriceText.getText().toString().equalsIgnoreCase("00.00")) {

                        showMessage("Unable to get esitmated price from server. Please re-try.");
                    } else {

                        // Hands the five positions, the literal prc_cal, the amounts from the last
                        // price reply, the discount and the countries to the host activity's
                        // addOrderFragment.
                        getPerspective().addOrderFragment(selectedTypeIndex, selectedUrgencyIndex, selectedCurrencyIndex, selectedStandardIndex, selectedPagesIndex, "prc_cal", pricePerPageWithCurr, totalPriceShowCurr, pricePerPage, totalPrice, discount, youSaveCurr, totalAfterDiscountCurr, youSave, totalAfterDiscount, countries);
                    }
                }
            }
        });


    }

    /**
     * Only logs before calling through; nothing is reloaded when the fragment resumes.
     */
    @Override
    public void onResume() {

        Log.e(logTag, "OnResume Called :");
        super.onResume();

    }

    /**
     * Casts and caches the host activity on first use, so the fragment must be attached to a
     * Perspective activity.
     */
    public Perspective getPerspective() {

        return perspective == null ? perspective = (Perspective) getActivity() : perspective;
    }

    /* load the calculator initial fields */
    private void loadPriceCalcOptions() {

        // The dialog stays up until either the reply or the error callback dismisses it.
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.calculatorFieldUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // A reply that arrives after the fragment is detached is dropped, because its
                // views and getActivity() can no longer be used.
                if (!isAdded())
                    return;
                Log.d(logTag, "Calculator Response: " + response.toString());
                progressDialog.dismiss();
                Log.i(logTag, "AppConfig url get price_cal values " + ApiUrls.calculatorFieldUrl);

                try {

                    // The four option arrays are parsed in order. A JSONException stops at the
                    // failing key, so lists read before it keep their entries and later ones keep
                    // only their placeholder, while the adapters below are still set.
                    JSONObject jObj = new JSONObject(response);

                    //Reading the type_of_paper
                    JSONArray jArr = jObj.getJSONArray("type_of_paper");

                    // Each entry's valueshow becomes the shown label and its valueoption the code
                    // later sent back to the server; the three loops below do the same for pages,
                    // currency and level.
                    for (int i = 0; i < jArr.length(); i++) {

                        JSONObject jArt = jArr.getJSONObject(i);

                        String valueShow = jArt.getString("valueshow");
                        String valueOption = jArt.getString("valueoption");

                        ValueOption mValue = new ValueOption(valueShow, valueOption);

                        typeItems.add(mValue);
                    }

                    //Reading the no_of_page
                    JSONArray jArrPage = jObj.getJSONArray("no_of_page");

                    for (int i = 0; i < jArrPage.length(); i++) {

                        JSONObject jArt = jArrPage.getJSONObject(i);

                        String valueShow = jArt.getString("valueshow");
                        String valueOption = jArt.getString("valueoption");

                        ValueOption mValue = new ValueOption(valueShow, valueOption);

                        pagesItems.add(mValue);
                    }

                    //Reading the currency
                    JSONArray jArrCurr = jObj.getJSONArray("currency");

                    for (int i = 0; i < jArrCurr.length(); i++) {

                        JSONObject jArt = jArrCurr.getJSONObject(i);

                        String valueShow = jArt.getString("valueshow");
                        String valueOption = jArt.getString("valueoption");

                        ValueOption mValue = new ValueOption(valueShow, valueOption);

                        currencyItems.add(mValue);
                    }

                    //Reading the level
                    JSONArray jArrStand = jObj.getJSONArray("level");

                    for (int i = 0; i < jArrStand.length(); i++) {

                        JSONObject jArt = jArrStand.getJSONObject(i);

                        String valueShow = jArt.getString("valueshow");
                        String valueOption = jArt.getString("valueoption");

                        ValueOption mValue = new ValueOption(valueShow, valueOption);

                        standardItems.add(mValue);
                    }

                    // getString throws when discount is missing, which lands in the catch below,
                    // and returns the text null for a JSON null, hence the string check further
                    // down.
                    discount = jObj.getString("discount");
                    Log.e(logTag, "Discount : " + discount.concat("% OFF"));

                    // The discount row appears only for a value that is not null, not empty, not 0
                    // and not the text null; every other case hides the row and its bar. For
                    // example, 10 shows the row, while 0 hides it.
                    if (discount != null) {

                        if (!discount.equalsIgnoreCase("")) {

                            if (!discount.equalsIgnoreCase("0")) {

                                if (!discount.equalsIgnoreCase("null")) {

                                    discountLayout.setVisibility(View.VISIBLE);
                                    discountView.setVisibility(View.VISIBLE);

                                } else {

                                    discountLayout.setVisibility(View.GONE);
                                    discountView.setVisibility(View.GONE);
                                }
                            } else {

                                discountLayout.setVisibility(View.GONE);
                                discountView.setVisibility(View.GONE);
                            }
                        } else {

                            discountLayout.setVisibility(View.GONE);
                            discountView.setVisibility(View.GONE);
                        }
                    } else {

                        discountLayout.setVisibility(View.GONE);
                        discountView.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }

                // The adapters are set in a separate try, so a parse failure above still shows
                // whatever options were read.
                try {

                    // For a discount of "15" this shows "15% OFF". A reply without a discount
                    // leaves the text as it is and still sets up the spinners.
                    if (discount != null)
                        offPercentText.setText(discount.concat("% OFF"));

                    /* NOTIFY THE SPINNER the Change */
                    typeSpinner.setAdapter(new OptionSpinnerAdapter(getContext(), typeItems));
                    pagesSpinner.setAdapter(new OptionSpinnerAdapter(getContext(), pagesItems));
                    currencySpinner.setAdapter(new OptionSpinnerAdapter(getContext(), currencyItems));
                    standardSpinner.setAdapter(new OptionSpinnerAdapter(getContext(), standardItems));
                    // urgencyItems holds only its placeholder here; its options come later from
                    // loadUrgencyOptions once a type is chosen.
                    urgencySpinner.setAdapter(new OptionSpinnerAdapter(getContext(), urgencyItems));

                } catch (Exception e) {

                    getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (!isAdded())
                    return;
                // On failure the lists keep only their placeholders, so no field can be filled and
                // no price requested until the view is created again.
                Log.e(logTag, "Calculator Error: " + error.getMessage());
                Toast.makeText(getActivity(), "Server too busy. Please try after sometime.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });

        // This policy logs in retry() and gives the error up at once. It reports Volley's default
        // timeout and a retry count of 0.
        strReq.setRetryPolicy(new RetryPolicy() {

            @Override
            public void retry(VolleyError error) throws VolleyError {

                Log.e(logTag, "RE-TRY -: " + error);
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

        // Queued under the tag req_calculator on the app's shared request queue.
        AppController.getInstance().addToRequestQueue(strReq, "req_calculator");
    }

    /* AS SOON AS TYPE OF PAPER SELECTED: LOAD THE URGENCY OPTIONS */
    private void loadUrgencyOptions(final String typeOfPaper, final String urgency) {

        // Dismissing first avoids calling show() on a dialog that is already visible while another
        // request is still running.
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.urgencyUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (!isAdded())
                    return;
                Log.d(logTag, "Urgency Response: " + response.toString());
                progressDialog.dismiss();
                Log.i(logTag, "AppConfig url urgency  " + ApiUrls.urgencyUrl);

                try {

                    // The urgency reply is a bare JSON array, not an object like the options
                    // reply.
                    JSONArray jArr = new JSONArray(response);

                    for (int i = 0; i < jArr.length(); i++) {

                        JSONObject jArt = jArr.getJSONObject(i);

                        String valueShow = jArt.getString("valueshow");
                        String valueOption = jArt.getString("valueoption");

                        ValueOption mValue = new ValueOption(valueShow, valueOption);

                        // Entries are appended after the placeholder the type handler put back, so
                        // the first urgency option sits at position 1.
                        urgencyItems.add(mValue);
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }

                try {

                    /* NOTIFY THE SPINNER the Change */
                    urgencySpinner.setAdapter(new OptionSpinnerAdapter(getContext(), urgencyItems));

                } catch (Exception e) {

                    getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (!isAdded())
                    return;
                Log.e(logTag, "Urgency Error: " + error.getMessage());
                Toast.makeText(getActivity(), "Server too busy. Please try after sometime.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // Posting parameters to  url
                Map<String, String> params = new HashMap<String, String>();

                // Volley sends these as form fields in the POST body; urgency is the value the
                // caller passed, which the type handler clears right after this call.
                params.put("type_of_paper", typeOfPaper);
                params.put("urgency", urgency);

                return params;
            }
        };

        strReq.setRetryPolicy(new RetryPolicy() {

            @Override
            public void retry(VolleyError error) throws VolleyError {

                Log.e(logTag, "RE-TRY -: " + error);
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

        // Queued under the tag req_urgency.
        AppController.getInstance().addToRequestQueue(strReq, "req_urgency");
    }

    /* LOAD THE PRICE */
    private void loadPrice(final String typeOfPaper, final String urgency, final String currency, final String level, final String pages) {

        // Same dismiss-then-show step as in loadUrgencyOptions.
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.priceCalculatorUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (!isAdded())
                    return;
                Log.d(logTag, "Price Response: " + response.toString());

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                try {

                    // Every key is read with getString, so one missing key throws and skips the
                    // view updates; fields read before that key keep their new values and the rest
                    // keep the previous reply's.
                    JSONObject jObj = new JSONObject(response);

                    pricePerPageWithCurr = jObj.getString("pricer_pr_page_with_curr");
                    totalPriceShowCurr = jObj.getString("tot_price_show_curr");
                    totalAfterDiscountCurr = jObj.getString("tot_price_show_after_discount_curr");
                    youSaveCurr = jObj.getString("you_save_curr");


                    pricePerPage = jObj.getString("pricer_pr_page");
                    totalPrice = jObj.getString("totalprice");
                    youSave = jObj.getString("you_save");
                    totalAfterDiscount = jObj.getString("tot_price_show_after_discount");

                    // The cost per page stays visible in every case; only the four views below
                    // depend on the discounted total.
                    costPerPageText.setText(pricePerPageWithCurr);

                    // An empty discounted total hides the total, the saving and the struck-out
                    // price, and the empty text written below makes Order Now refuse to continue.
                    if (totalAfterDiscountCurr.equalsIgnoreCase("")) {

                        estimatePriceText.setVisibility(View.GONE);
                        saveAmountText.setVisibility(View.GONE);
                        youSaveText.setVisibility(View.GONE);
                        strikePriceText.setVisibility(View.GONE);

                    } else {

                        estimatePriceText.setVisibility(View.VISIBLE);
                        youSaveText.setVisibility(View.VISIBLE);
                        saveAmountText.setVisibility(View.VISIBLE);
                        strikePriceText.setVisibility(View.VISIBLE);
                    }

                    // The texts are written even when hidden, so in the empty case
                    // estimatePriceText holds the empty string.
                    estimatePriceText.setText(totalAfterDiscountCurr);
                    saveAmountText.setText(youSaveCurr);
                    strikePriceText.setText(totalPriceShowCurr);

                } catch (JSONException e) {

                    e.printStackTrace();
                    // No price for this selection: clear the shown one, so Order Now asks for a re-try.
                    reSetDefaultValueToSpinner();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (!isAdded())
                    return;
                Log.e(logTag, "Price Error: " + error.getMessage());
                Toast.makeText(getActivity(), "Server too busy. Please try after sometime.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                // The shown price belongs to the previous selection.
                reSetDefaultValueToSpinner();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // The keys sent differ from the parameter names: currency goes as currencies,
                // level as level and pages as page.
                Map<String, String> params = new HashMap<String, String>();

                params.put("type_of_paper", typeOfPaper);
                params.put("urgency", urgency);
                params.put("currencies", currency);
                params.put("level", level);
                params.put("page", pages);

                return params;
            }
        };

        strReq.setRetryPolicy(new RetryPolicy() {

            @Override
            public void retry(VolleyError error) throws VolleyError {

                // Same policy as the other two requests.
                Log.e("", "RE-TRY -: " + error);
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

        // Queued under the tag req_price.
        AppController.getInstance().addToRequestQueue(strReq, "req_price");
    }

    /* Check for validations */
    public boolean isValid() {

        // Checks in the order type, urgency, pages, currency, standard and stops at the first
        // missing one. It shows one toast, paints that field's bar not_valid, paints the bars
        // before it valid and leaves later bars as they were. With type and urgency set but no
        // pages, for example, the toast asks for pages and the currency and standard bars keep
        // their old colors.
        boolean status = false;

        Log.d("", "----ISVALID CALLED---");

        if (selectedType == null) {

            showMessage("Please select assignment");
            typeView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));

        } else {

            typeView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

            if (selectedUrgency == null || selectedUrgency.equalsIgnoreCase("")) {

                showMessage("Please select urgency");
                urgencyView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));

            } else {

                urgencyView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

                if (selectedPages == null) {

                    showMessage("Please select number of pages");
                    pagesView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));

                } else {

                    pagesView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

                    if (selectedCurrency == null) {

                        showMessage("Please select currency");
                        currencyView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));

                    } else {

                        currencyView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

                        if (selectedStandard == null) {

                            showMessage("Please select standard");
                            standardView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));

                        } else {

                            standardView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));
                            Log.d(logTag, "COMPLETE VAILD TASK...!!!");
                            status = true;
                        }
                    }
                }
            }
        }

        return status;
    }

    /* CHECK IF ALL SELECTED OR NOT */
    public boolean isAllFilled() {

        // Same checks in the same order as isValid, but with no toast and no colors, so the
        // spinner handlers can call it on every change without disturbing the screen.
        boolean status = false;

        if (selectedType != null) {
            if (selectedUrgency != null && !selectedUrgency.equalsIgnoreCase("")) {
                if (selectedPages != null) {
                    if (selectedCurrency != null) {
                        if (selectedStandard != null) {

                            Log.d(logTag, "COMPLETE ALL FILLED TASK...!!!");
                            status = true;
                        }
                    }
                }
            }
        }


        return status;
    }

    /**
     * Clears the price display to 00.00 and hides the total, saving and struck-out views, while
     * costPerPageText stays visible showing 00.00; no spinner or selection field changes.
     */
    public void reSetDefaultValueToSpinner() {

        estimatePriceText.setText("00.00");
        costPerPageText.setText("00.00");

        estimatePriceText.setVisibility(View.GONE);
        saveAmountText.setVisibility(View.GONE);
        youSaveText.setVisibility(View.GONE);
        strikePriceText.setVisibility(View.GONE);
    }

    /* show a short toast message */
    public void showMessage(String message) {

        // Uses getActivity() as the context, so the fragment must be attached when this is called.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Empties the urgency list back to its placeholder and gives the spinner a new adapter so it
     * shows only that entry; selectedUrgency is not touched here.
     */
    private void resetUrgencySpinner() {

        urgencyItems.clear();
        urgencyDefault.setValueShow("Select Urgency");
        urgencyItems.add(0, urgencyDefault);
        urgencySpinner.setAdapter(new OptionSpinnerAdapter(getContext(), urgencyItems));
    }
}
