/*
 * Collects a paper order in a form, prices it live against the server and uploads it with up to
 * five attachments. onViewCreated builds option lists that start with a placeholder and applies
 * any "prc_cal" presets from the arguments. It wires every spinner and button, then calls
 * fetchPriceOptions, whose Volley response fills the lists and restores the preset positions. The
 * spinner listeners keep the id fields current, reload urgency options when the paper type
 * changes, and call fetchPrice once isAllFilled holds. The Preview button runs isValid, after
 * which SubmitOrderTask posts a multipart form and handleSubmitResponse passes the reply to the
 * host Perspective on the UI thread. While the tag field is "prc_cal", no progress dialog is shown
 * and fetchPrice leaves the preset prices on screen.
 */
package com.elrorel.fragments;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.elrorel.adapters.OptionSpinnerAdapter;
import com.elrorel.base.ApiUrls;
import com.elrorel.base.AppController;
import com.elrorel.base.Country;
import com.elrorel.base.ValueOption;
import com.elrorel.progress.LoadingDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the whole form state in package-private fields. The listeners and Volley callbacks read
 * and write them on the UI thread. SubmitOrderTask's doInBackground reads them on a worker thread,
 * after isValid has filled them on the UI thread.
 */
public class NewOrderFragment extends Fragment {
    /**
     * isValid fills the customer fields, either from the guest form or from the stored login, and
     * SubmitOrderTask sends them. countryCode is read from prefs for logged-in users and set by
     * the country spinner for guests. Each *Label field holds the display text of the option last
     * chosen in its spinner.
     */
    String custEmail, custPhone, custName, custId, topic, details, countryCode, countryName, orderId, assignmentLabel,
            standardLabel, urgencyLabel, currencyLabel, pagesLabel, mobileCode;
    public static String TAG = "neworder";
    /**
     * These are the ids picked in the spinners, which fetchPrice and SubmitOrderTask send.
     * urgencyId, referenceStyle and referenceCount start as the empty string and are reset to it
     * rather than to null, so the null checks in isAllFilled never wait for an urgency choice. The
     * other ids use null for "not chosen". The price strings come from the prc_cal arguments first
     * and are overwritten by each fetchPrice reply.
     */
    String assignmentId, urgencyId = "", pagesId, currencyId, levelId, referenceStyle = "", referenceCount = "", costPerPage, passTotal, pricePerPageWithCurr, totalPriceResp, priceAfterDiscount, totalAfterDiscountText, totalAfterDiscount, discount, youSaveCurr, passSaveAmount, passDiscountPrice;
    EditText topicEdit, detailsEdit, nameEdit, emailEdit, phoneEdit;
    Button previewButton;
    Perspective perspective;
    /**
     * The spinner and EditText fields start null and are filled on first use by the lazy getters.
     * populateReferenceOptions fills the two reference lists in place, once, from onViewCreated.
     */
    Spinner standardSpinner, currencySpinner, pagesSpinner, countrySpinner, referenceStyleSpinner, referenceCountSpinner, paperTypeSpinner, urgencySpinner;
    List<String> referenceStyleOptions = new ArrayList<String>();
    List<String> referenceCountOptions = new ArrayList<String>();
    /**
     * Each default ValueOption is the placeholder at index 0 of its list. A spinner position
     * therefore maps straight to a list index, and position 0 means nothing is chosen.
     * onViewCreated builds the lists, and fetchPriceOptions and fetchUrgencyOptions append the
     * server entries after the placeholder.
     */
    ValueOption defaultAssignment, defaultPages, defaultCurrency, defaultStandard, defaultUrgency;
    List<ValueOption> assignmentOptions, pagesOptions, currencyOptions, standardOptions, urgencyOptions;

    /**
     * This getter and all the getters below follow one pattern: look the view up in getView() on
     * the first call, then cache it in the field. They only work after onCreateView has returned a
     * view. Before that, or once the view is destroyed, getView() is null and the lookup throws.
     * After caching, the field keeps pointing at the same view object.
     */
    public Spinner getSpin_standrad() {
        if (standardSpinner == null) {
            standardSpinner = (Spinner) getView().findViewById(R.id.spin_quality_level);
        }
        return standardSpinner;
    }


    public Spinner getSpin_currency() {
        if (currencySpinner == null) {
            currencySpinner = (Spinner) getView().findViewById(R.id.spin_currency);
        }
        return currencySpinner;
    }


    public Spinner getSpin_numberPages() {
        if (pagesSpinner == null) {
            pagesSpinner = (Spinner) getView().findViewById(R.id.spin_no_pages);
        }
        return pagesSpinner;
    }


    public Spinner getSpin_refernce_numb() {
        if (referenceCountSpinner == null) {
            referenceCountSpinner = (Spinner) getView().findViewById(R.id.spin_refernce_numb);
        }
        return referenceCountSpinner;
    }


    public Spinner getSpin_reference_style() {
        if (referenceStyleSpinner == null) {
            referenceStyleSpinner = (Spinner) getView().findViewById(R.id.spin_reference_style);
        }
        return referenceStyleSpinner;
    }


    public Spinner getSpin_type_assignment() {
        if (paperTypeSpinner == null) {
            paperTypeSpinner = (Spinner) getView().findViewById(R.id.spin_paper_type);
        }
        return paperTypeSpinner;
    }


    public Spinner getSpin_urgency() {
        if (urgencySpinner == null) {
            urgencySpinner = (Spinner) getView().findViewById(R.id.spin_urgncy);
        }
        return urgencySpinner;
    }


    public EditText getEdit_order_topic_name() {
        if (topicEdit == null) {
            topicEdit = (EditText) getView().findViewById(R.id.edit_order_topic_name);
        }
        return topicEdit;
    }


    public EditText getEdit_order_details() {
        if (detailsEdit == null) {
            detailsEdit = (EditText) getView().findViewById(R.id.edit_order_details);
        }
        return detailsEdit;
    }


    public Button getBtn_perview() {
        if (previewButton == null) {
            previewButton = (Button) getView().findViewById(R.id.btn_perview);
        }
        return previewButton;
    }


    /**
     * The layout getters cache the rows that wrap each spinner. onViewCreated gives these rows
     * click listeners that open the wrapped spinner, so a tap anywhere on a row works like a tap
     * on the spinner.
     */
    public LinearLayout getLayout_currency() {
        if (currencyLayout == null) {
            currencyLayout = (LinearLayout) getView().findViewById(R.id.layout_currency);
        }
        return currencyLayout;
    }


    public LinearLayout getLayout_quality_level() {
        if (standardLayout == null) {
            standardLayout = (LinearLayout) getView().findViewById(R.id.layout_quality_level);
        }
        return standardLayout;
    }


    public LinearLayout getLayout_reference_style() {
        if (referenceStyleLayout == null) {
            referenceStyleLayout = (LinearLayout) getView().findViewById(R.id.layout_reference_style);
        }
        return referenceStyleLayout;
    }


    public LinearLayout getLayout_no_pages() {
        if (pagesLayout == null) {
            pagesLayout = (LinearLayout) getView().findViewById(R.id.layout_no_pages);
        }
        return pagesLayout;
    }


    public LinearLayout getLayout_paper_type() {
        if (paperTypeLayout == null) {
            paperTypeLayout = (LinearLayout) getView().findViewById(R.id.layout_paper_type);
        }
        return paperTypeLayout;
    }


    public LinearLayout getLayout_urgncy() {
        if (urgencyLayout == null) {
            urgencyLayout = (LinearLayout) getView().findViewById(R.id.layout_urgncy);
        }
        return urgencyLayout;
    }


    public LinearLayout getLayout_contact() {
        if (contactLayout == null) {
            contactLayout = (LinearLayout) getView().findViewById(R.id.layout_contact);
        }
        return contactLayout;
    }


    public TextView getTxt_advanceDetails() {
        if (advanceDetailsText == null) {
            advanceDetailsText = (TextView) getView().findViewById(R.id.txt_advanceDetails);
        }
        return advanceDetailsText;
    }


    /**
     * This text shows the total before discount. onViewCreated adds the strike-through paint flag
     * to it once, and fetchPrice hides it whenever the reply reports no saving.
     */
    public TextView getTxt_strik_price() {
        if (strikePriceText == null) {
            strikePriceText = (TextView) getView().findViewById(R.id.txt_strik_price);
        }
        return strikePriceText;
    }


    public TextView getTxt_off_percent() {
        if (offPercentText == null) {
            offPercentText = (TextView) getView().findViewById(R.id.txt_off_percent);
        }
        return offPercentText;
    }


    public TextView getTxt_save_amt() {
        if (saveAmountText == null) {
            saveAmountText = (TextView) getView().findViewById(R.id.txt_save_amt);
        }
        return saveAmountText;
    }


    public TextView getTxt_you_save() {
        if (youSaveText == null) {
            youSaveText = (TextView) getView().findViewById(R.id.txt_you_save);
        }
        return youSaveText;
    }


    public EditText getEdit_register_name() {
        if (nameEdit == null) {
            nameEdit = (EditText) getView().findViewById(R.id.edit_register_name);
        }
        return nameEdit;
    }


    public EditText getEdit_register_email() {
        if (emailEdit == null) {
            emailEdit = (EditText) getView().findViewById(R.id.edit_register_email);
        }
        return emailEdit;
    }


    public EditText getEdit_register_phone() {
        if (phoneEdit == null) {
            phoneEdit = (EditText) getView().findViewById(R.id.edit_register_phone);
        }
        return phoneEdit;
    }


    public Spinner getSpin_select_country() {
        if (countrySpinner == null) {
            countrySpinner = (Spinner) getView().findViewById(R.id.spin_select_country);
        }
        return countrySpinner;
    }


    /**
     * The menu image in this fragment forwards its clicks to the host activity's menu image.
     */
    public ImageView getOrder_menu() {
        if (orderMenuImage == null) {
            orderMenuImage = (ImageView) getView().findViewById(R.id.newOrder_menu);
        }
        return orderMenuImage;
    }


    /**
     * This text shows the dialling code of the chosen country. The country spinner listener sets
     * it, and choosing the placeholder clears it.
     */
    public TextView getTxt_mobile_code() {
        if (mobileCodeText == null) {
            mobileCodeText = (TextView) getView().findViewById(R.id.txt_mobile_code);
        }
        return mobileCodeText;
    }


    /**
     * The getters fill the first seven layouts on demand. advanceLayout and discountLayout are
     * looked up directly in onViewCreated instead.
     */
    LinearLayout currencyLayout, standardLayout, referenceStyleLayout, pagesLayout, paperTypeLayout, urgencyLayout, advanceLayout, contactLayout, discountLayout;
    /**
     * This only inflates the layout. Every view lookup waits for onViewCreated and the lazy
     * getters, which need the root view that getView() returns once this method has finished.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_order, container, false);

    }

    /**
     * Each of the five attachment slots has a browse row, a plus image that reveals the next row,
     * a delete image, a file-name label and a browse text. The browse text opens the picker with
     * that slot's number as the request code.
     */
    ImageView orderMenuImage;
    TextView totalCostText, youSaveText, advanceDetailsText, saveAmountText, offPercentText, strikePriceText,mobileCodeText;
    RelativeLayout browseLayout1, browseLayout2, browseLayout3, browseLayout4, browseLayout5;
    ImageView plusImage1, plusImage2, plusImage3, plusImage4, plusImage5;
    ImageView deleteImage1, deleteImage2, deleteImage3, deleteImage4, deleteImage5;
    TextView fileNameText1, fileNameText2, fileNameText3, fileNameText4, fileNameText5;
    TextView browseText1, browseText2, browseText3, browseText4, browseText5;
    /**
     * This is sent as custome_order_id with each submission. It starts empty, and
     * handleSubmitResponse replaces it with the id from the server's reply, so any later
     * submission from the same fragment carries that id.
     */
    String customOrderId = "";

    /**
     * These come from the prc_cal arguments. totalCost is shown struck through as the price before
     * discount.
     */
    String costPerPageText, totalCost;
    /**
     * These are positions in the option lists, taken from the prc_cal arguments. fetchPriceOptions
     * applies them with setSelection once it has filled the lists. A value of 0 selects the
     * placeholder. levelPos is 3 when no tag is passed.
     */
    int assignmentPos, pagesPos, currencyPos, levelPos, urgencyPos;
    /**
     * This is the mode flag. "prc_cal" keeps the progress dialog hidden and the preset prices on
     * screen. The no-tag path and the paper-type listener set it to "hello", which matters only
     * because it differs from "prc_cal".
     */
    String tag;
    /**
     * One dialog serves all three fetches and SubmitOrderTask. fetchUrgencyOptions and fetchPrice
     * dismiss it first if it is already showing, then show it again for their own request.
     */
    LoadingDialog progressDialog;
    /**
     * The argument bundle is kept so that reSetDefaultValueToSpinner can tell whether the fragment
     * was opened with any arguments at all.
     */
    Bundle arguments;
    String saveAmount;
    /**
     * These values are parsed from a successful submit reply. All of them except the admin contact
     * fields are passed to addPreviewFragment, together with orderId.
     */
    String paperTopic, paperType, deliveryDate, pagesAndWords, costPerPageResp, totalCostResp, adminEmail, adminPhone;
    /**
     * These fields are copied from the nested order_now_edit object of a successful submit reply.
     */
    String custId_respnse, pricePerPageShow, typeOfPaper, style, custCountry, custName_response, custOrderId, totalPrice_response, urgency, topic_response, custEmail_response, message_response, custPhone_response, page, lavel, currencies;
    /**
     * These are the row underline views. isValid colours them valid or not_valid, and
     * setViewBackgraound sets most of them back to the neutral order_line colour after a reply.
     */
    View nameRow, emailRow, phoneRow, topicRow, paperTypeRow, urgencyRow, countryRow, pagesRow, currencyRow, detailsRow, standardRow, discountRow;

    /**
     * The country list comes from the arguments and is shown by CountrySpinnerAdapter. countryPos
     * records the last non-placeholder position chosen.
     */
    ArrayList<Country> countries;
    int countryPos;

    /**
     * For each slot N, filePathN is the file name shown in the label, or "" when the slot is
     * empty, and it decides whether SubmitOrderTask attaches the slot. realPathN is the absolute
     * path that onActivityResult resolved, and it is the path the upload reads. For example, a
     * realPath3 of "/sdcard/Docs/a.pdf" gives a filePath3 of "a.pdf".
     */
    String filePath1 = "", filePath2 = "", filePath3 = "", filePath4 = "", filePath5 = "", realPath1, realPath2, realPath3, realPath4, realPath5;
    /**
     * openFilePicker sets this flag on every launch and onActivityResult reads it. One flag covers
     * all five slots, so the picker launched last decides how the returned Uri is parsed.
     */
    boolean useDocumentPicker = false;
    File file3, file4, file5;
    File file1, file2;
    /**
     * SubmitOrderTask builds these on its worker thread, only for the slots that have a file name.
     */
    FileBody filePart1, filePart2, filePart3, filePart4, filePart5;

    /**
     * Setup runs in an order that matters. The placeholders go into the lists before any adapter
     * uses them. The arguments are read before tag is tested. Every listener is attached before
     * fetchPriceOptions, whose response makes the first real selections.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        Log.e("", "***INSIDE***" + TAG);
        progressDialog = new LoadingDialog(getActivity());
        // Pan mode shifts the window so the focused field stays above the soft keyboard, instead
        // of resizing the form.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        //Obtain the shared Tracker instance for google analytics.
        AppController application = (AppController) getActivity().getApplication();
        // Sends one screen-view hit each time the view is created, using the shared analytics
        // tracker that AppController holds.
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("NewOrders");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Logged-in users have the contact section hidden, so this stored code is the one
        // SubmitOrderTask sends as cust_country.
        if (getPerspective().checkUserLogin()) {
            countryCode = getPerspective().getCountryCodeFromPrefs();
        }
        // ValueOption setting default values
        defaultAssignment = new ValueOption();
        defaultPages = new ValueOption();
        defaultCurrency = new ValueOption();
        defaultStandard = new ValueOption();
        defaultUrgency = new ValueOption();

        // initializing ValueOption lists
        assignmentOptions = new ArrayList<ValueOption>();
        pagesOptions = new ArrayList<ValueOption>();
        currencyOptions = new ArrayList<ValueOption>();
        standardOptions = new ArrayList<ValueOption>();
        urgencyOptions = new ArrayList<ValueOption>();

        // Each placeholder is inserted at index 0 before fetchPriceOptions appends the server
        // entries. This keeps the rule that position 0 means "not chosen" in every listener.
        defaultAssignment.setValueShow("Select Type of Assignment");
        assignmentOptions.add(0, defaultAssignment);
        defaultPages.setValueShow("Select Pages");
        pagesOptions.add(0, defaultPages);
        defaultCurrency.setValueShow("Select Currency");
        currencyOptions.add(0, defaultCurrency);
        defaultStandard.setValueShow("Select Standard");
        standardOptions.add(0, defaultStandard);
        defaultUrgency.setValueShow("Select Urgency");
        urgencyOptions.add(0, defaultUrgency);

        // This text shows the total after discount: the preset value in prc_cal mode, "00.00"
        // after a reset, or the value from each fetchPrice reply.
        totalCostText = (TextView) view.findViewById(R.id.txt_total_cost);

        // advanceLayout holds the optional section that the advance-details text toggles.
        // discountLayout is shown only when the server reports a real discount.
        advanceLayout = (LinearLayout) view.findViewById(R.id.layout_advance);
        discountLayout = (LinearLayout) view.findViewById(R.id.layout_discount);


        // The rows are looked up once here because isValid and setViewBackgraound colour them
        // directly and often.
        nameRow = (View) view.findViewById(R.id.view_order_name);
        emailRow = (View) view.findViewById(R.id.view_order_email);
        phoneRow = (View) view.findViewById(R.id.view_order_phone);
        topicRow = (View) view.findViewById(R.id.view_order_topic_name);
        paperTypeRow = (View) view.findViewById(R.id.view_order_paper_type);
        countryRow = (View) view.findViewById(R.id.view_req_country);
        urgencyRow = (View) view.findViewById(R.id.view_order_urgency);
        pagesRow = (View) view.findViewById(R.id.view_order_nopages);
        currencyRow = (View) view.findViewById(R.id.view_order_currncy);
        detailsRow = (View) view.findViewById(R.id.view_order_details);
        discountRow = (View) view.findViewById(R.id.view_discount);
        standardRow = (View) view.findViewById(R.id.view_order_std);


        // OR-ing in the flag adds strike-through while keeping any paint flags the text already
        // has.
        getTxt_strik_price().setPaintFlags(getTxt_strik_price().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        browseLayout1 = (RelativeLayout) view.findViewById(R.id.layout_main_browse_1);
        browseLayout2 = (RelativeLayout) view.findViewById(R.id.layout_main_browse_2);
        browseLayout3 = (RelativeLayout) view.findViewById(R.id.layout_main_browse_3);
        browseLayout4 = (RelativeLayout) view.findViewById(R.id.layout_main_browse_4);
        browseLayout5 = (RelativeLayout) view.findViewById(R.id.layout_main_browse_5);
        fileNameText1 = (TextView) view.findViewById(R.id.txt_file_name_1);
        fileNameText2 = (TextView) view.findViewById(R.id.txt_file_name_2);
        fileNameText3 = (TextView) view.findViewById(R.id.txt_file_name_3);
        fileNameText4 = (TextView) view.findViewById(R.id.txt_file_name_4);
        fileNameText5 = (TextView) view.findViewById(R.id.txt_file_name_5);
        browseText1 = (TextView) view.findViewById(R.id.txt_browse_1);
        browseText2 = (TextView) view.findViewById(R.id.txt_browse_2);
        browseText3 = (TextView) view.findViewById(R.id.txt_browse_3);
        browseText4 = (TextView) view.findViewById(R.id.txt_browse_4);
        browseText5 = (TextView) view.findViewById(R.id.txt_browse_5);
        plusImage1 = (ImageView) view.findViewById(R.id.img_plus_1);
        plusImage2 = (ImageView) view.findViewById(R.id.img_plus_2);
        plusImage3 = (ImageView) view.findViewById(R.id.img_plus_3);
        plusImage4 = (ImageView) view.findViewById(R.id.img_plus_4);
        plusImage5 = (ImageView) view.findViewById(R.id.img_plus_5);
        deleteImage1 = (ImageView) view.findViewById(R.id.img_delete_1);
        deleteImage2 = (ImageView) view.findViewById(R.id.img_delete_2);
        deleteImage3 = (ImageView) view.findViewById(R.id.img_delete_3);
        deleteImage4 = (ImageView) view.findViewById(R.id.img_delete_4);
        deleteImage5 = (ImageView) view.findViewById(R.id.img_delete_5);

        // Guests see the contact section, and isValid checks what they enter there. Logged-in
        // users have it hidden, and isValid takes their details from prefs instead.
        if (getPerspective().checkUserLogin()) {
            getLayout_contact().setVisibility(View.GONE);
        } else {
            getLayout_contact().setVisibility(View.VISIBLE);
        }

        arguments = getArguments();
        // handle arguments carrying pre-selected calculator values
        if (arguments != null && arguments.containsKey("tag")) {
            // Only the "prc_cal" tag loads the preset positions, prices and discount. With any
            // other tag, these fields keep their defaults.
            if (arguments.getString("tag").equalsIgnoreCase("prc_cal")) {
                // These positions are applied later, when fetchPriceOptions calls setSelection on
                // the filled lists. Until the listeners fire, assignmentId and the other ids stay
                // null, as the log lines below show.
                assignmentPos = arguments.getInt("pos_assign");
                urgencyPos = arguments.getInt("pos_urgency");
                currencyPos = arguments.getInt("pos_currncy");
                levelPos = arguments.getInt("pos_level");
                pagesPos = arguments.getInt("pos_numPages");

                costPerPageText = arguments.getString("costPerpage");
                totalCost = arguments.getString("totalCost");
                tag = arguments.getString("tag");
                discount = arguments.getString("discount");
                saveAmount = arguments.getString("saveAmt");
                priceAfterDiscount = arguments.getString("priceAfterDis");

                // Until a fetchPrice reply overwrites them, these pass* values are what isValid
                // checks. costPerPage and passTotal satisfy the cost checks at its end, and
                // costPerPage is sent as price_show_per_page.
                costPerPage = arguments.getString("passCPP");
                passTotal = arguments.getString("passToatal");
                passSaveAmount = arguments.getString("passSaveAmt");
                passDiscountPrice = arguments.getString("passDisPrice");



                // setting values on views from the calculator
                totalCostText.setText(priceAfterDiscount);
                // The preset total is kept in totalAfterDiscountText so the displayed total is
                // known before any fetchPrice reply arrives.
                totalAfterDiscountText = priceAfterDiscount;

                getTxt_strik_price().setText(totalCost);
                // concat is called on discount, so the prc_cal arguments must contain it.
                // fetchPriceOptions later replaces both this field and the label with the server's
                // discount.
                getTxt_off_percent().setText(discount.concat("% OFF"));
                getTxt_save_amt().setText(saveAmount);

                // The level position maps to an id in reverse order: position 1 gives "3", 2 gives
                // "2" and 3 gives "1". Any other position leaves levelId null. Once
                // fetchPriceOptions restores levelPos, the standard listener overwrites levelId
                // with the server's option.
                if (levelPos == 1) {
                    levelId = "3";
                } else if (levelPos == 2) {
                    levelId = "2";
                } else if (levelPos == 3) {
                    levelId = "1";
                }


                Log.e("getSpin_numberPages", "assigment_id : " + assignmentId);
                Log.e("getSpin_numberPages", "urgency_id : " + urgencyId);
                Log.e("getSpin_numberPages", "currency_id : " + currencyId);
                Log.e("getSpin_numberPages", "level_id : " + levelId);
                Log.e("getSpin_numberPages", "numberPages_id : " + pagesId);


            }

        } else {
            // Without a prc_cal tag, the form starts in normal mode with level id "1" at position
            // 3, the same pair the reverse mapping above yields. fetchPriceOptions then selects
            // position 3 of the standard spinner, and its listener sets levelId from that option.
            tag = "hello";
            levelId = "1";
            levelPos = 3;
        }


        // getting list of countries from arguments
        if (arguments != null) {
            // The new list is replaced at once by the parcelable list from the arguments.
            // countries is therefore whatever the caller stored under "countries".
            countries = new ArrayList<>();
            countries = getArguments().getParcelableArrayList("countries");
            Log.e(TAG, "Size of country : " + countries.size());

        }
        // adapter for countries spinner
        getSpin_select_country().setAdapter(new CountrySpinnerAdapter(getActivity(), countries));

        // Starts order submission
        getBtn_perview().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValid both checks the form and copies its values into the fields
                // SubmitOrderTask reads, so it must run first. A new task is created on each click
                // because an AsyncTask instance can execute only once.
                if (isValid()) {
                    // check for no file upload
                    if (filePath1.equalsIgnoreCase("No file selected")) {
                        // isValid copied the first slot's label into filePath1, and an empty slot
                        // shows the placeholder text. Clearing it keeps that text from being
                        // treated as a file name. Because equalsIgnoreCase ignores case, this also
                        // matches the "No File Selected" text the delete handler sets.
                        filePath1 = "";
                    }
                    // passing data to server
                    new SubmitOrderTask().execute();
                }
            }
        });


        // The slot number doubles as the request code. onActivityResult uses it to choose the slot
        // that receives the picked file.
        browseText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker(1);
            }
        });

        browseText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker(2);
            }
        });

        browseText3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker(3);
            }
        });

        browseText4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker(4);
            }
        });

        browseText5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker(5);
            }
        });

        // populating reference style options
        populateReferenceOptions();

        // about reference styling
        ArrayAdapter dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner, referenceStyleOptions);
        // Both reference spinners use the same row layout for the closed view and for the
        // drop-down rows.
        dataAdapter.setDropDownViewResource(R.layout.custom_spinner);
        getSpin_reference_style().setAdapter(dataAdapter);
        // number of reference options
        ArrayAdapter numberAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner, referenceCountOptions);
        numberAdapter.setDropDownViewResource(R.layout.custom_spinner);
        // The reference spinners read fixed local lists. Their selections only set text fields and
        // never trigger a price fetch.
        getSpin_refernce_numb().setAdapter(numberAdapter);


        // change listener on style reference
        getSpin_reference_style().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos != 0) {
                    // The shown text itself, for example "APA", is what gets sent as the style
                    // part. Position 0 is the "Reference Style" label and clears the field.
                    referenceStyle = parent.getItemAtPosition(pos).toString();
                    if (isAllFilled()) {
                    }
                } else {
                    referenceStyle = "";
                    // reSetDefaultValueToSpinner blanks the price display only when the fragment
                    // has no argument bundle. Otherwise this call leaves the screen unchanged.
                    reSetDefaultValueToSpinner();
                }
                hideKeyboard();

            }

            public void onNothingSelected(AdapterView<?> argo) {
            }
        });


        getSpin_refernce_numb().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos != 0) {
                    // The count is sent as its text, "1" to "100". Position 0 clears it to the
                    // empty string, which is still sent as an empty part.
                    referenceCount = parent.getItemAtPosition(pos).toString();
                    if (isAllFilled()) {
                        Log.d("", "HOLA WIN FROM REFERNCE STYLE");
                    }
                } else {
                    referenceCount = "";
                    reSetDefaultValueToSpinner();
                }
                hideKeyboard();
            }

            public void onNothingSelected(AdapterView<?> argo) {
            }
        });

        // change listener on type of assignments - triggers price change
        getSpin_type_assignment().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos != 0) {
                    // Any real paper-type choice ends prc_cal mode, including the one
                    // fetchPriceOptions restores from the arguments. After that, later fetches
                    // show the dialog and fetchPrice writes its prices to the screen.
                    tag = "hello";
                    // pos indexes assignmentOptions directly, because the placeholder sits at
                    // index 0 of the same list the adapter was built from.
                    assignmentLabel = assignmentOptions.get(pos).getValueShow();
                    assignmentId = assignmentOptions.get(pos).getValueOption();
                    // The urgency list is rebuilt from the placeholder up before the new paper
                    // type's options arrive, so options from the previous type never mix in. The
                    // new adapter is only set when the fetch response arrives.
                    urgencyOptions.clear();
                    defaultUrgency.setValueShow("Select Urgency");
                    urgencyOptions.add(0, defaultUrgency);
                    // Sends the current urgencyId, which is the empty string if no urgency has
                    // been chosen yet.
                    fetchUrgencyOptions(assignmentId, urgencyId);
                    if (isAllFilled()) {
                        Log.e("getSpin_type_assignment", "assigment_id : " + assignmentId);
                        Log.e("getSpin_type_assignment", "urgency_id : " + urgencyId);
                        Log.e("getSpin_type_assignment", "currency_id : " + currencyId);
                        Log.e("getSpin_type_assignment", "level_id : " + levelId);
                        Log.e("getSpin_type_assignment", "numberPages_id : " + pagesId);
                        // This price fetch can run before the new urgency options arrive. It
                        // therefore uses whatever urgencyId was chosen under the previous paper
                        // type.
                        fetchPrice(assignmentId, urgencyId, currencyId, levelId, pagesId);

                    }
                } else {
                    // A null id makes isAllFilled false, and isValid fails until a paper type is
                    // picked again.
                    assignmentId = null;

                    // other urgency options to default
                    resetUrgencyOptions();
                    reSetDefaultValueToSpinner();
                }
                hideKeyboard();
            }

            public void onNothingSelected(AdapterView<?> argo) {
            }
        });
        // change listener on urgency - triggers price change
        getSpin_urgency().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos != 0) {
                    // pos indexes urgencyOptions, the list from which fetchUrgencyOptions or
                    // resetUrgencyOptions built the current urgency adapter.
                    urgencyLabel = urgencyOptions.get(pos).getValueShow();
                    urgencyId = urgencyOptions.get(pos).getValueOption();
                    if (isAllFilled()) {
                        Log.e("getSpin_urgency", "assigment_id : " + assignmentId);
                        Log.e("getSpin_urgency", "urgency_id : " + urgencyId);
                        Log.e("getSpin_urgency", "currency_id : " + currencyId);
                        Log.e("getSpin_urgency", "level_id : " + levelId);
                        Log.e("getSpin_urgency", "numberPages_id : " + pagesId);
                        fetchPrice(assignmentId, urgencyId, currencyId, levelId, pagesId);
                    }
                } else {
                    // The id is reset to "" rather than null, matching its initial value. isValid
                    // rejects both.
                    urgencyId = "";
                    reSetDefaultValueToSpinner();
                }
                hideKeyboard();
            }

            public void onNothingSelected(AdapterView<?> argo) {
            }
        });
        // change listener on currency - triggers price change
        getSpin_currency().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos != 0) {
                    // The currency, standard and pages listeners share one shape. A real choice
                    // stores the label and id for pos and fetches a price when isAllFilled holds.
                    // The placeholder nulls the id and resets the display.
                    currencyLabel = currencyOptions.get(pos).getValueShow();
                    currencyId = currencyOptions.get(pos).getValueOption();
                    if (isAllFilled()) {
                        Log.e("getSpin_currency", "assigment_id : " + assignmentId);
                        Log.e("getSpin_currency", "urgency_id : " + urgencyId);
                        Log.e("getSpin_currency", "currency_id : " + currencyId);
                        Log.e("getSpin_currency", "level_id : " + levelId);
                        Log.e("getSpin_currency", "numberPages_id : " + pagesId);
                        fetchPrice(assignmentId, urgencyId, currencyId, levelId, pagesId);
                    }
                } else {
                    currencyId = null;
                    reSetDefaultValueToSpinner();
                }
                hideKeyboard();
            }

            public void onNothingSelected(AdapterView<?> argo) {
            }
        });
        // change listener on standard - triggers price change
        getSpin_standrad().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos != 0) {
                    standardLabel = standardOptions.get(pos).getValueShow();
                    // The server's level option replaces any levelId that the preset mapping in
                    // onViewCreated derived.
                    levelId = standardOptions.get(pos).getValueOption();
                    if (isAllFilled()) {
                        Log.e("getSpin_standrad", "assigment_id : " + assignmentId);
                        Log.e("getSpin_standrad", "urgency_id : " + urgencyId);
                        Log.e("getSpin_standrad", "currency_id : " + currencyId);
                        Log.e("getSpin_standrad", "level_id : " + levelId);
                        Log.e("getSpin_standrad", "numberPages_id : " + pagesId);
                        fetchPrice(assignmentId, urgencyId, currencyId, levelId, pagesId);
                    }
                } else {
                    levelId = null;
                    reSetDefaultValueToSpinner();
                }
                hideKeyboard();
            }

            public void onNothingSelected(AdapterView<?> argo) {
            }
        });
        // change listener on pages - triggers price change
        getSpin_numberPages().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos != 0) {
                    pagesLabel = pagesOptions.get(pos).getValueShow();
                    // pagesId is the server's valueoption for the chosen row. It is sent as "page"
                    // to both fetchPrice and SubmitOrderTask.
                    pagesId = pagesOptions.get(pos).getValueOption();
                    if (isAllFilled()) {

                        Log.e("getSpin_numberPages", "assigment_id : " + assignmentId);
                        Log.e("getSpin_numberPages", "urgency_id : " + urgencyId);
                        Log.e("getSpin_numberPages", "currency_id : " + currencyId);
                        Log.e("getSpin_numberPages", "level_id : " + levelId);
                        Log.e("getSpin_numberPages", "numberPages_id : " + pagesId);
                        fetchPrice(assignmentId, urgencyId, currencyId, levelId, pagesId);
                    }
                } else {
                    pagesId = null;
                    reSetDefaultValueToSpinner();
                }
                hideKeyboard();
            }

            public void onNothingSelected(AdapterView<?> argo) {
            }
        });


        // click listener for adding new file
        plusImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next slot is revealed only when this one holds a file. The comparison
                // ignores case, so the "No File Selected" text that a delete sets also counts as
                // empty.
                if (!fileNameText1.getText().toString().equalsIgnoreCase("No file selected")) {
                    browseLayout2.setVisibility(View.VISIBLE);
                } else {
                    getPerspective().showMessage("Select file first.");
                }
            }
        });
        // click listener for adding new file
        plusImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slots unlock in a chain: 1 reveals 2, 2 reveals 3, and so on. Together with
                // the fifth plus image, this caps attachments at five.
                if (!fileNameText2.getText().toString().equalsIgnoreCase("No file selected")) {
                    browseLayout3.setVisibility(View.VISIBLE);
                } else {
                    getPerspective().showMessage("Select file first.");
                }
            }
        });
        // click listener for adding new file
        plusImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!fileNameText3.getText().toString().equalsIgnoreCase("No file selected")) {
                    browseLayout4.setVisibility(View.VISIBLE);
                } else {
                    getPerspective().showMessage("Select file first.");
                }
            }
        });
        // click listener for adding new file
        plusImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!fileNameText4.getText().toString().equalsIgnoreCase("No file selected")) {
                    browseLayout5.setVisibility(View.VISIBLE);
                } else {
                    getPerspective().showMessage("Select file first.");
                }
            }
        });

        // The fifth slot has no successor, so its plus image only reports the limit.
        plusImage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPerspective().showMessage("Maximum limit of attachement reached...!");
            }
        });


        // DELETE FIRST FILE
        deleteImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first slot is never hidden. Deleting only clears its name and label, and an
                // empty slot just gets a message.
                if (!fileNameText1.getText().toString().equalsIgnoreCase("No file selected")) {
                    // Clearing filePath1 keeps SubmitOrderTask from attaching the file. isValid
                    // also recopies the label into filePath1 before each submission.
                    filePath1 = "";
                    fileNameText1.setText("No File Selected");
                    getPerspective().showMessage("File removed.");
                } else {
                    getPerspective().showMessage("Nothing to remove");
                }
            }
        });


        // Slots 2 to 5 clear their name and label and hide their row, without checking whether a
        // file was chosen.
        deleteImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filePath2 = "";
                fileNameText2.setText("No File Selected");
                browseLayout2.setVisibility(View.GONE);
            }
        });

        deleteImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filePath3 = "";
                fileNameText3.setText("No File Selected");
                browseLayout3.setVisibility(View.GONE);
            }
        });

        deleteImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filePath4 = "";
                fileNameText4.setText("No File Selected");
                browseLayout4.setVisibility(View.GONE);

            }
        });

        deleteImage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filePath5 = "";
                fileNameText5.setText("No File Selected");
                browseLayout5.setVisibility(View.GONE);
            }
        });


        // Tapping empty space on the form dismisses the keyboard.
        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.layout_order);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });


        // This is called after every listener is attached, so the selections restored in its
        // response reach them.
        fetchPriceOptions();


        // A tap anywhere on a wrapping row opens its spinner's drop-down through performClick.
        getLayout_paper_type().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSpin_type_assignment().performClick();
            }
        });

        getLayout_reference_style().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSpin_reference_style().performClick();
            }
        });

        getLayout_urgncy().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSpin_urgency().performClick();
            }
        });

        getLayout_no_pages().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSpin_numberPages().performClick();
            }
        });

        getLayout_currency().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSpin_currency().performClick();
            }
        });

        getLayout_quality_level().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSpin_standrad().performClick();
            }
        });

        // The view tag stores the toggle state. "show" means the advanced section is collapsed and
        // the next tap expands it.
        getTxt_advanceDetails().setTag("show");
        getTxt_advanceDetails().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getTxt_advanceDetails().getTag().toString().equalsIgnoreCase("show")) {
                    advanceLayout.setVisibility(View.VISIBLE);
                    getTxt_advanceDetails().setTag("hide");
                    getTxt_advanceDetails().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_black, 0);
                } else {
                    advanceLayout.setVisibility(View.GONE);
                    getTxt_advanceDetails().setTag("show");
                    getTxt_advanceDetails().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black, 0);
                }
            }
        });


        // setFilters replaces any filters already on the field, so this is the only filter on the
        // name input.
        getEdit_register_name().setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence src, int start,
                                       int end, Spanned dst,
                                       int dstart, int dend) {
                // src is the text being inserted. An empty src means a deletion, which is always
                // allowed.
                if (src.equals("")) { // for backspace
                    return src;
                }
                // The whole inserted chunk must be letters or spaces; otherwise returning "" drops
                // all of it. For example, pasting "Ann2" inserts nothing, not "Ann".
                if (src.toString().matches("[a-zA-Z ]+")) {
                    return src;
                }
                getPerspective().showMessage("Enter only characters.");
                Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                getEdit_register_name().startAnimation(shake);
                return "";
            }
        }});

        // Returning false leaves the Enter key unconsumed, so the field still handles the key
        // after the keyboard is hidden.
        getEdit_order_details().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    hideKeyboard();
                }
                return false;
            }
        });

        getSpin_select_country().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is the placeholder. Choosing it clears countryCode, which isValid
                // then rejects for guests.
                if (pos != 0) {
                    countryPos = pos;
                    countryName = countries.get(pos).getValueShow();
                    countryCode = countries.get(pos).getValueOption();
                    // The dialling code is read from the host activity's countries list at the
                    // same position as the fragment's own list, so the two lists must be in the
                    // same order.
                    mobileCode=getPerspective().countries.get(pos).getCountry_code();
                    getTxt_mobile_code().setText(mobileCode);
                } else {
                    countryCode = "";
                    getTxt_mobile_code().setText("");
                }
            }
            public void onNothingSelected(AdapterView<?> argo) {
            }
        });

        getOrder_menu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the host activity's menu image, so both images open the same menu.
                getPerspective().menuImage.performClick();
            }
        });

    }


    /**
     * @desc fetching urgency options for the selected type of paper
     */
    private void fetchUrgencyOptions(final String typeOfPaperId, final String urgencyOptionId) {
        // A dialog already showing for an earlier fetch is dismissed and then shown again for this
        // one, so whichever reply arrives first dismisses it. In prc_cal mode the dialog is
        // neither dismissed nor shown here.
        if (progressDialog.isShowing() && !tag.equalsIgnoreCase("prc_cal")) {
            progressDialog.dismiss();
        }

        if (!tag.equalsIgnoreCase("prc_cal")) {
            progressDialog.show();
            Log.d("", "*****GETURGENCYVALUES*****");
        }
        // The Volley StringRequest POSTs the map from getParams as a form body and delivers the
        // raw reply text to the listener on the main thread.
        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                ApiUrls.urgencyUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The reply can arrive after the fragment has been detached. Returning early keeps
                // the callback from touching an activity or view that is gone.
                if (!isAdded()) {
                    return;
                }
                Log.d(TAG, "Urgency Response: " + response.toString());
                if (!tag.equalsIgnoreCase("prc_cal")) {
                    progressDialog.dismiss();
                }
                try {
                    // The reply must be a JSON array of objects with valueshow and valueoption. A
                    // parse error keeps the options read so far, and the adapter is still built
                    // from them.
                    JSONArray jsonArray = new JSONArray(response);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        String optionLabel = object.getString("valueshow");
                        String optionId = object.getString("valueoption");
                        ValueOption urgencyOption = new ValueOption(optionLabel, optionId);
                        // Options are appended, so the placeholder stays at index 0 and spinner
                        // positions still match list indexes.
                        urgencyOptions.add(urgencyOption);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // setting urgency to spinner
                getSpin_urgency().setAdapter(new OptionSpinnerAdapter(getContext(), urgencyOptions));
                // Any exception from setSelection is caught here and only printed, so an unusable
                // position cannot abort the callback.
                try {
                    if (tag.equalsIgnoreCase("prc_cal")) {
                        // Both branches select urgencyPos: the calculator's urgency on the first
                        // load, the placeholder (0) after it is cleared below, so a later paper
                        // type's shorter list is never indexed past its end. The position lands on
                        // the same option only if the server returns the options in the same order.
                        getSpin_urgency().setSelection(urgencyPos);
                    } else {
                        getSpin_urgency().setSelection(urgencyPos);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                urgencyPos = 0;

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                Log.e(TAG, "Urgency Error: " + error.getMessage());
                // Every Volley failure shows the same busy-server toast. The urgency list then
                // holds only the placeholder the listener put back.
                Toast.makeText(getActivity(), "Server too busy. Please try after sometime.", Toast.LENGTH_LONG).show();
                if (!tag.equalsIgnoreCase("prc_cal")) {
                    progressDialog.dismiss();
                }
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Both values go out as form fields. urgency may be the empty string when no
                // urgency has been chosen.
                params.put("type_of_paper", typeOfPaperId);
                params.put("urgency", urgencyOptionId);
                return params;
            }
        };

        // retry policy that logs the error and gives it up without a retry
        jsonReq.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Volley uses this value as the connection and read timeout for every attempt.
                return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // This policy never retries, and both reported counters stay 0.
                Log.e("", "RE-TRY -: " + error);
                throw error;
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq, "req_urgency");
    }

    /**
     * @desc for fetching data of type_of_paper, no_of_page, currency, level and the discount
     */
    private void fetchPriceOptions() {
        // Unlike the other fetches, this one does not dismiss the dialog first. It is called only
        // from onViewCreated, and in prc_cal mode it shows no dialog at all.
        if (!tag.equalsIgnoreCase("prc_cal")) {
            progressDialog.show();
            Log.d("", "*****GETPRICEVALUES*****");
        }
        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                ApiUrls.calculatorFieldUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                Log.d(TAG, "Calculator Response: " + response.toString());
                if (!tag.equalsIgnoreCase("prc_cal")) {
                    progressDialog.dismiss();
                }
                try {
                    // The reply is one object holding four option arrays and a discount string.
                    // getJSONArray and getString throw on a missing key, which skips every later
                    // key but keeps the options already appended.
                    JSONObject responseObject = new JSONObject(response);

                    JSONArray assignmentArray = responseObject.getJSONArray("type_of_paper");
                    for (int i = 0; i < assignmentArray.length(); i++) {
                        JSONObject object = assignmentArray.getJSONObject(i);
                        String labelAssign = object.getString("valueshow");
                        String idAssign = object.getString("valueoption");
                        ValueOption optionAssign = new ValueOption(labelAssign, idAssign);
                        assignmentOptions.add(optionAssign);
                    }

                    JSONArray pagesArray = responseObject.getJSONArray("no_of_page");
                    for (int i = 0; i < pagesArray.length(); i++) {
                        JSONObject object = pagesArray.getJSONObject(i);
                        String labelPages = object.getString("valueshow");
                        String valuePages = object.getString("valueoption");
                        ValueOption optionPages = new ValueOption(labelPages, valuePages);
                        pagesOptions.add(optionPages);
                    }
                    JSONArray currencyArray = responseObject.getJSONArray("currency");
                    for (int i = 0; i < currencyArray.length(); i++) {
                        JSONObject object = currencyArray.getJSONObject(i);
                        String currencyLabel = object.getString("valueshow");
                        String currencyId = object.getString("valueoption");
                        ValueOption optionCurrency = new ValueOption(currencyLabel, currencyId);
                        currencyOptions.add(optionCurrency);
                    }
                    JSONArray standardArray = responseObject.getJSONArray("level");
                    for (int i = 0; i < standardArray.length(); i++) {
                        JSONObject object = standardArray.getJSONObject(i);
                        String standardLabel = object.getString("valueshow");
                        String standardId = object.getString("valueoption");
                        ValueOption optionStandard = new ValueOption(standardLabel, standardId);
                        standardOptions.add(optionStandard);
                    }
                    // The server's discount replaces the one taken from the prc_cal arguments.
                    discount = responseObject.getString("discount");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // setting options to spinner
                    getSpin_type_assignment().setAdapter(new OptionSpinnerAdapter(getContext(), assignmentOptions));
                    // All five spinners get fresh adapters. The urgency adapter holds only the
                    // placeholder until a paper type is chosen.
                    getSpin_numberPages().setAdapter(new OptionSpinnerAdapter(getContext(), pagesOptions));
                    getSpin_currency().setAdapter(new OptionSpinnerAdapter(getContext(), currencyOptions));
                    getSpin_standrad().setAdapter(new OptionSpinnerAdapter(getContext(), standardOptions));
                    getSpin_urgency().setAdapter(new OptionSpinnerAdapter(getContext(), urgencyOptions));

                    // The discount block is shown only for a real value. "null" is tested because
                    // org.json's getString returns that text for a JSON null. For example, "0"
                    // hides the block, while "10" shows it with the label "10% OFF".
                    if (discount != null && !discount.equalsIgnoreCase("") && !discount.equalsIgnoreCase("0") && !discount.equalsIgnoreCase("null")) {
                        discountLayout.setVisibility(View.VISIBLE);
                        discountRow.setVisibility(View.VISIBLE);
                    } else {
                        discountLayout.setVisibility(View.GONE);
                        discountRow.setVisibility(View.GONE);
                    }
                    if (discount != null) {
                        getTxt_off_percent().setText(discount.concat("% OFF"));
                    }

                    // setting selected data
                    getSpin_type_assignment().setSelection(assignmentPos);
                    // The restored positions select rows by index, so they pick the intended
                    // options only if the server returns them in the order the positions were
                    // taken from. A selection reaches its listener, which sets the matching id and
                    // may start fetchUrgencyOptions and fetchPrice.
                    getSpin_numberPages().setSelection(pagesPos);
                    getSpin_currency().setSelection(currencyPos);
                    getSpin_standrad().setSelection(levelPos);

                } catch (Exception e) {
                    // Any exception while filling the spinners shows the connection message, even
                    // though the request itself succeeded.
                    getPerspective().showMessage("Unable to fetch data from Server. Check internet connection.");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                Log.e(TAG, "Calculator Error: " + error.getMessage());
                // After a failure, every option list holds only its placeholder, so nothing can be
                // selected until the fragment's view is created again.
                Toast.makeText(getActivity(), "Server too busy. Please try after sometime.", Toast.LENGTH_LONG).show();
                if (!tag.equalsIgnoreCase("prc_cal")) {
                    progressDialog.dismiss();
                }
            }
        });

        // retry policy that logs the error and gives it up without a retry
        jsonReq.setRetryPolicy(new RetryPolicy() {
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
                // Throwing the error from retry tells Volley to stop, and Volley then delivers
                // this same error to the error listener above.
                throw error;
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq, "req_calculator");
    }

    /**
     * @desc for fetching price updates changed with option change
     */
    private void fetchPrice(final String typeOfPaperId, final String urgencyOptionId, final String currencyOptionId,
                            final String levelOptionId, final String pageOptionId) {
        // The dialog is handled as in fetchUrgencyOptions: an open dialog is dismissed and shown
        // again, and prc_cal mode skips both steps.
        if (progressDialog.isShowing() && !tag.equalsIgnoreCase("prc_cal")) {
            progressDialog.dismiss();
        }
        if (!tag.equalsIgnoreCase("prc_cal")) {
            progressDialog.show();
        }
        // POSTs the five ids and applies the reply to the price fields and the three price labels.
        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                ApiUrls.priceCalculatorUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                Log.d(TAG, "Price Response: " + response);
                Log.d(TAG, "Price URL: " + ApiUrls.priceCalculatorUrl);
                if (!tag.equalsIgnoreCase("prc_cal")) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject object = new JSONObject(response);
                    // The *_curr values are display strings, used only for the labels. The plain
                    // values are what goes to the server later: totalAfterDiscount as totalprice
                    // and costPerPage as price_show_per_page. passTotal is only checked for
                    // presence by isValid.
                    pricePerPageWithCurr = object.getString("pricer_pr_page_with_curr");
                    totalPriceResp = object.getString("tot_price_show_curr");
                    totalAfterDiscountText = object.getString("tot_price_show_after_discount_curr");
                    youSaveCurr = object.getString("you_save_curr");

                    totalAfterDiscount = object.getString("tot_price_show_after_discount");
                    costPerPage = object.getString("pricer_pr_page");
                    passTotal = object.getString("totalprice");


                    passSaveAmount = object.getString("you_save");
                    passDiscountPrice = object.getString("tot_price_show_after_discount");

                    // An empty saving hides the struck-through total, the saving amount and its
                    // caption. Visibility is updated even in prc_cal mode, where the texts are
                    // not.
                    if (youSaveCurr.equalsIgnoreCase("")) {
                        getTxt_strik_price().setVisibility(View.GONE);
                        getTxt_save_amt().setVisibility(View.GONE);
                        getTxt_you_save().setVisibility(View.GONE);
                    } else {
                        getTxt_you_save().setVisibility(View.VISIBLE);
                        getTxt_save_amt().setVisibility(View.VISIBLE);
                        getTxt_strik_price().setVisibility(View.VISIBLE);
                    }
                    // In prc_cal mode the labels keep the preset prices from the arguments, while
                    // the fields above still take the server's values.
                    if (!tag.equalsIgnoreCase("prc_cal")) {

                        totalCostText.setText(totalAfterDiscountText);
                        getTxt_strik_price().setText(totalPriceResp);
                        getTxt_save_amt().setText(youSaveCurr);
                    }


                } catch (JSONException e1) {
                    // A missing key makes getString throw before the visibility and label updates,
                    // so the screen keeps the previous prices. Fields read before the missing key
                    // already hold the new values.
                    e1.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                Log.e(TAG, "Price Error: " + error.getMessage());
                Toast.makeText(getActivity(), "Server too busy. Please try after sometime.", Toast.LENGTH_LONG).show();
                if (!tag.equalsIgnoreCase("prc_cal")) {
                    progressDialog.dismiss();
                }
            }
        }) {
            // The five ids go out under the server's field names. fetchPrice runs only after
            // isAllFilled found each id non-null, and urgency may still be "".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type_of_paper", typeOfPaperId);
                params.put("urgency", urgencyOptionId);
                params.put("currencies", currencyOptionId);
                params.put("level", levelOptionId);
                params.put("page", pageOptionId);

                return params;
            }
        };

        // retry policy that logs the error and gives it up without a retry
        jsonReq.setRetryPolicy(new RetryPolicy() {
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
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq, "req_price");
    }

    private void hideKeyboard() {
        // Hides the soft keyboard using the window token of the form's root layout, so both the
        // fragment's activity and its view must be present.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(((LinearLayout) getView().findViewById(R.id.layout_newOrder)).getWindowToken(), 0);
    }

    /**
     * Checks the form in a fixed order and stops at the first failure, showing a message and
     * colouring that row not_valid. Rows that passed on the way turn valid, and later rows keep
     * their colour. It also fills topic, details, filePath1 and the customer fields that
     * SubmitOrderTask sends. For example, a guest with a name but no email sees "Enter email": the
     * name row turns valid and nothing after the email is checked.
     */
    public boolean isValid() {
        boolean ret = false;
        // basic validations
        topic = getEdit_order_topic_name().getText().toString();
        details = getEdit_order_details().getText().toString();
        // filePath1 takes the first slot's label text, which is either a file name or the
        // placeholder. The Preview click clears the placeholder.
        filePath1 = fileNameText1.getText().toString();
        Log.d(TAG, "Urgency id : " + urgencyId);

        // customer details entered by guest users; logged in users use the stored ones
        if (!getPerspective().checkUserLogin()) {
            // Guests send an empty cust_id, while logged-in users send the id stored in prefs.
            custId = "";
            // Guest entries are trimmed, so a name of only spaces counts as empty.
            custEmail = getEdit_register_email().getText().toString().trim();
            custName = getEdit_register_name().getText().toString().trim();
            custPhone = getEdit_register_phone().getText().toString().trim();


            if (custName.equalsIgnoreCase("")) {
                getPerspective().showMessage("Enter name");
                nameRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                return ret;
            }
            // Each row turns valid as soon as its own check passes, before any later check runs.
            nameRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

            if (custEmail.equalsIgnoreCase("")) {
                getPerspective().showMessage("Enter email");
                emailRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                return ret;
            }

            emailRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

            if (!Patterns.EMAIL_ADDRESS.matcher(getEdit_register_email().getText().toString()).matches()) {
                getPerspective().showMessage("Invalid email address.");
                emailRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                return ret;
            }
            emailRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

            // The country spinner sets countryCode, and choosing its placeholder clears it.
            if (countryCode == null || countryCode.equalsIgnoreCase("")) {
                getPerspective().showMessage("Please select country");
                countryRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                return ret;
            }
            countryRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

            if (custPhone.equalsIgnoreCase("")) {
                getPerspective().showMessage("Enter phone number");
                phoneRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
                return ret;
            }
            phoneRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

        } else {
            Log.e("", "+++++++++++++++++++++++++++++++++++++++++++");
            // Logged-in users skip the contact checks. Their name, email and phone come from prefs
            // and are sent without further checks.
            custId = getPerspective().getLoginIdFromPrefs();
            custName = getPerspective().getNameFromPrefs();
            custEmail = getPerspective().getEmailFromPrefs();
            custPhone = getPerspective().getPhoneFromPrefs();
        }

        // Only an empty topic fails this check. The text is not trimmed here.
        if (topic.equalsIgnoreCase("")) {
            getEdit_order_topic_name().requestFocus();
            getPerspective().showMessage("Enter topic name.");
            topicRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return ret;
        }
        topicRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));


        if (assignmentId == null) {
            getPerspective().showMessage("Please select assignment");
            paperTypeRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return ret;
        }
        paperTypeRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));


        // urgencyId needs both tests because it resets to "", while the other ids reset to null.
        if (urgencyId == null || urgencyId.equalsIgnoreCase("")) {
            getPerspective().showMessage("Please select urgency");
            urgencyRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return ret;
        }
        urgencyRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

        // pagesId, currencyId and levelId use null for "not chosen", so a null test is enough for
        // each of them.
        if (pagesId == null) {
            getPerspective().showMessage("Please select number of pages");
            pagesRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return ret;
        }
        pagesRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));


        if (currencyId == null) {
            getPerspective().showMessage("Please select currency");
            currencyRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return ret;
        }
        currencyRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));


        if (details.equalsIgnoreCase("")) {
            getEdit_order_details().requestFocus();
            getPerspective().showMessage("Enter details.");
            detailsRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return ret;
        }
        detailsRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));


        // levelId is usually set before the form is touched: "1" by default or from the preset
        // mapping, and then by the standard listener.
        if (levelId == null) {
            getPerspective().showMessage("Please select standard");
            standardRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.not_valid));
            return ret;
        }
        standardRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.valid));

        // The form can pass every field check and still fail here when no price is known.
        // costPerPage and passTotal come only from the prc_cal arguments or from a successful
        // fetchPrice reply. These two messages colour no row.
        if (costPerPage == null || costPerPage.equalsIgnoreCase("")) {
            getPerspective().showMessage("Unable to get cost per page from server.");
        } else if (passTotal == null || passTotal.equalsIgnoreCase("")) {
            getPerspective().showMessage("Unable to get total cost from server.");
        } else {
            Log.d("", "COMPLETE ISVAILD TASK...!!!");
            ret = true;
            return ret;
        }
        return ret;
    }

    // used on triggering price fetching
    public boolean isAllFilled() {
        // Returns true once all five ids are non-null. Because urgencyId is never null, a paper
        // type, currency, standard and page count are enough. For example, if pages are picked
        // last with no urgency chosen, fetchPrice is sent urgency "".
        boolean ret = false;
        if (assignmentId != null && urgencyId != null && currencyId != null && levelId != null && pagesId != null) {
            Log.d("", "COMPLETE ALLFILLED TASK...!!!");
            ret = true;
        }

        return ret;
    }

    // populating ref options variables
    private void populateReferenceOptions() {


        // Position 0 holds the label that the style listener treats as "not chosen". The other
        // seven entries are sent as the style text.
        referenceStyleOptions.add(0, "Reference Style");
        referenceStyleOptions.add(1, "APA");
        referenceStyleOptions.add(2, "MLA");
        referenceStyleOptions.add(3, "Turabian");
        referenceStyleOptions.add(4, "Science");
        referenceStyleOptions.add(5, "Harvard");
        referenceStyleOptions.add(6, "Oscola");
        referenceStyleOptions.add(7, "Vancouver");

        referenceCountOptions.add(0, "No. of Reference");
        // Builds 101 entries: the label at 0, and the numbers 1 to 100 each at their own position,
        // so a count's position equals its value.
        for (int i = 1; i <= 100; i++) {
            referenceCountOptions.add(i, String.valueOf(i));
        }
    }


    @Override
    public void onResume() {
        Log.e(TAG, "OnResume Called :");
        super.onResume();
    }

    /**
     * Casts the host activity on the first call and caches it. A host that is not a Perspective
     * throws ClassCastException here.
     */
    public Perspective getPerspective() {
        if (perspective == null) {
            perspective = (Perspective) getActivity();
        }
        return perspective;
    }

    /**
     * Blanks the price display only when the fragment was created without any argument bundle.
     * With any bundle, including one holding only the country list, the last price stays on
     * screen.
     */
    public void reSetDefaultValueToSpinner() {
        if (arguments == null) {
            totalCostText.setText("00.00");
            getTxt_strik_price().setVisibility(View.GONE);
            getTxt_save_amt().setVisibility(View.GONE);
            getTxt_you_save().setVisibility(View.GONE);
        }
    }

    // resetting urgency
    private void resetUrgencyOptions() {
        // This is the same rebuild the paper-type listener does, but the placeholder-only adapter
        // is set at once because no fetch follows.
        urgencyOptions.clear();
        defaultUrgency.setValueShow("Select Urgency");
        urgencyOptions.add(0, defaultUrgency);
        getSpin_urgency().setAdapter(new OptionSpinnerAdapter(getContext(), urgencyOptions));
    }

    /**
     * On KitKat and later, the document picker is used and its result is parsed through
     * DocumentsContract. Older versions use GET_CONTENT, whose Uri is handled by the content or
     * file branches in onActivityResult. reqCode is the slot number, 1 to 5.
     */
    private void openFilePicker(int reqCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            useDocumentPicker = true;
            // The chooser wraps the intent so the user picks the app to use. The result still
            // returns to this fragment's onActivityResult with reqCode.
            startActivityForResult(Intent.createChooser(intent, "Select file"), reqCode);
        } else {
            // for devices below KitKat
            useDocumentPicker = false;
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select file"), reqCode);
        }

    }

    /**
     * Runs on the UI thread with the trimmed reply text. Nothing happens, and no message is shown,
     * when the reply is null, is not JSON, lacks order_submit, or has it false. On success every
     * listed key must be present, because a missing one makes getString throw, which skips the
     * preview.
     */
    private void handleSubmitResponse(String response) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean orderSubmit = false;
                // order_submit counts as false when the key is absent.
                if (jsonObject.has("order_submit")) {
                    orderSubmit = jsonObject.getBoolean("order_submit");
                    Log.e("", "value of order submit : " + orderSubmit);
                }

                if (orderSubmit) {
                    paperTopic = jsonObject.getString("paper_topic");
                    paperType = jsonObject.getString("type_of_paper");
                    deliveryDate = jsonObject.getString("delivery_date");
                    pagesAndWords = jsonObject.getString("no_of_pages_and_word");
                    costPerPageResp = jsonObject.getString("cost_per_page");
                    totalCostResp = jsonObject.getString("total_cost");
                    adminEmail = jsonObject.getString("admin_email");
                    adminPhone = jsonObject.getString("admin_phone");
                    orderId = jsonObject.getString("custom_order_id");

                    // getJSONObject throws when the nested object is missing, which also skips the
                    // preview.
                    JSONObject object = jsonObject.getJSONObject("order_now_edit");
                    custId_respnse = object.getString("cust_id");
                    pricePerPageShow = object.getString("price_show_per_page");
                    typeOfPaper = object.getString("type_of_paper");
                    style = object.getString("style");
                    custCountry = object.getString("cust_country");
                    custName_response = object.getString("cust_name");
                    // customOrderId keeps the server's id, so a second submission from this
                    // fragment sends it back.
                    customOrderId = object.getString("custome_order_id");
                    totalPrice_response = object.getString("totalprice");
                    urgency = object.getString("urgency");
                    topic_response = object.getString("topic");
                    custEmail_response = object.getString("cust_email");
                    message_response = object.getString("message");
                    custPhone_response = object.getString("cust_phone");
                    page = object.getString("page");
                    lavel = object.getString("lavel");
                    currencies = object.getString("currencies");

                    // The preview receives the file names, not the full paths. If the first slot
                    // was empty, filePath1 was already cleared to "".
                    getPerspective().addPreviewFragment(orderId, paperTopic, paperType, deliveryDate, pagesAndWords, costPerPageResp, totalCostResp, filePath1, filePath2, filePath3, filePath4, filePath5);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the order as a multipart form on a worker thread, then hands the reply to
     * handleSubmitResponse on the UI thread and returns it. A null result means the request did
     * not complete.
     */
    public class SubmitOrderTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            // The dialog cannot be cancelled while the upload runs. onPostExecute dismisses it.
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... params) {
            HttpEntity resEntity;
            try {
                // A new client is created for each submission. The call below blocks this worker
                // thread until a reply or an exception.
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(
                        ApiUrls.orderNowUrl);
                Log.i(TAG, "AppConfig url preview order "
                        + ApiUrls.orderNowUrl);
                // A slot is attached only when its name is non-empty, but the file is read from
                // realPathN. A null path makes File throw NullPointerException, which ends the
                // task with a null result.
                if (filePath1 != null && !filePath1.equalsIgnoreCase("")) {
                    file1 = new File(realPath1);
                    filePart1 = new FileBody(file1);
                }
                if (filePath2 != null && !filePath2.equalsIgnoreCase("")) {
                    file2 = new File(realPath2);
                    filePart2 = new FileBody(file2);
                }
                if (filePath3 != null && !filePath3.equalsIgnoreCase("")) {
                    file3 = new File(realPath3);
                    filePart3 = new FileBody(file3);
                }
                if (filePath4 != null && !filePath4.equalsIgnoreCase("")) {
                    file4 = new File(realPath4);
                    filePart4 = new FileBody(file4);
                }
                if (filePath5 != null && !filePath5.equalsIgnoreCase("")) {
                    file5 = new File(realPath5);
                    filePart5 = new FileBody(file5);
                }


                Log.d("", "**passTotal**" + totalAfterDiscountText);
                Log.d("", "**passTotal**" + totalAfterDiscount);
                Log.d(TAG, "Reference style : " + referenceStyle);
                Log.d(TAG, "Topic : " + topic);

                // BROWSER_COMPATIBLE writes part headers the way a browser form upload does. Each
                // text part wraps a field filled by isValid, by the price replies or by a default.
                // A null field makes the StringBody constructor fail, and the task then returns
                // null.
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.addPart("custome_order_id", new StringBody(customOrderId));
                reqEntity.addPart("currencies", new StringBody(currencyId));
                reqEntity.addPart("page", new StringBody(pagesId));
                reqEntity.addPart("urgency", new StringBody(urgencyId));
                reqEntity.addPart("lavel", new StringBody(levelId));
                reqEntity.addPart("type_of_paper", new StringBody(assignmentId));
                // totalprice is the plain discounted total from the last fetchPrice reply, not the
                // text shown on screen.
                reqEntity.addPart("totalprice", new StringBody(totalAfterDiscount));
                reqEntity.addPart("price_show_per_page", new StringBody(costPerPage));
                reqEntity.addPart("cust_id", new StringBody(custId));
                reqEntity.addPart("cust_email", new StringBody(custEmail));
                reqEntity.addPart("cust_name", new StringBody(custName));
                reqEntity.addPart("cust_phone", new StringBody(custPhone));
                // cust_country is the guest's spinner choice, or the code stored in prefs for
                // logged-in users.
                reqEntity.addPart("cust_country", new StringBody(countryCode));
                reqEntity.addPart("topic", new StringBody(topic));
                reqEntity.addPart("message", new StringBody(details));
                reqEntity.addPart("no_of_references", new StringBody(
                        referenceCount));
                reqEntity.addPart("style", new StringBody(referenceStyle));
                // The app's contact details come from the host's prefs and are sent with every
                // order.
                reqEntity.addPart("phoneno_admin", new StringBody(getPerspective()
                        .getAppPhoneFromPrefs()));
                reqEntity.addPart("email_admin", new StringBody(getPerspective()
                        .getAppEmailFromPrefs()));
                // order_from is always "1" in this request.
                reqEntity.addPart("order_from", new StringBody("1"));
                // The part names file1 to file5 follow the slot numbers, so a gap is kept: with
                // files in slots 1 and 3 only, the parts sent are file1 and file3.
                if (filePath1 != null && !filePath1.equalsIgnoreCase("")) {
                    reqEntity.addPart("file1", filePart1);
                }
                if (filePath2 != null && !filePath2.equalsIgnoreCase("")) {
                    reqEntity.addPart("file2", filePart2);
                }
                if (filePath3 != null && !filePath3.equalsIgnoreCase("")) {
                    reqEntity.addPart("file3", filePart3);
                }
                if (filePath4 != null && !filePath4.equalsIgnoreCase("")) {
                    reqEntity.addPart("file4", filePart4);
                }
                if (filePath5 != null && !filePath5.equalsIgnoreCase("")) {
                    reqEntity.addPart("file5", filePart5);
                }

                post.setEntity(reqEntity);
                // Blocks until the server replies. Only the response entity is kept, and its body
                // is read below.
                resEntity = client.execute(post).getEntity();

                Log.v(TAG, "Res Entity: " + resEntity.toString());
                if (resEntity != null) {
                    // EntityUtils reads the whole body as text, and trimming removes surrounding
                    // whitespace before the JSON is parsed.
                    final String res = EntityUtils.toString(resEntity).trim();
                    Log.v(TAG, "Response: " + res);

                    // View updates must run on the main thread, so parsing and the row reset are
                    // posted there directly rather than left to onPostExecute.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            handleSubmitResponse(res);
                            // After any reply, the row colours return to neutral, whether or not
                            // the order was accepted.
                            setViewBackgraound();
                        }

                    });
                    // A non-null result tells onPostExecute that a reply arrived, so it shows no
                    // failure message.
                    return res;
                }
            } catch (NullPointerException e) {
                // Every failure ends up in these handlers, including a missing file, a null field
                // and a network error. Each one falls through to return null.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Sets each validated row back to order_line. countryRow is not among them, so it keeps
         * the colour isValid gave it.
         */
        protected void setViewBackgraound() {
            nameRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.order_line));
            emailRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.order_line));
            phoneRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.order_line));
            topicRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.order_line));
            paperTypeRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.order_line));
            urgencyRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.order_line));
            pagesRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.order_line));
            currencyRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.order_line));
            detailsRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.order_line));
            discountRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.order_line));
            standardRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.order_line));
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed whatever the result.
            progressDialog.dismiss();
            // No reply: the order was not sent.
            if (result == null) {
                getPerspective().showMessage("Unable to send the order. Check internet connection.");
            }
        }
    }

    /**
     * Handles the five picker slots in five blocks that differ only in the request code and in the
     * realPathN, filePathN and fileNameTextN they write. Each block resolves the returned Uri to
     * an absolute path, then shows the last path segment as the file name. The TargetApi
     * annotation covers the DocumentsContract calls, which run only when useDocumentPicker was set
     * on KitKat or later.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or an empty result skips the slot entirely, so its previous file stays
        // chosen.
        if (requestCode == 1 && data != null && data.getData() != null
                && resultCode == getActivity().RESULT_OK) {
            Uri uri = data.getData();
            // Document Uris from the picker are resolved by their provider authority. Other Uris
            // fall through to the content and file scheme branches below.
            if (useDocumentPicker && DocumentsContract.isDocumentUri(getActivity(), uri)) {
                // ExternalStorageProvider
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    // A storage document id has the form "<volume>:<relative path>". For example,
                    // "primary:Docs/a.pdf" resolves to the external storage directory plus
                    // "/Docs/a.pdf".
                    String docId = DocumentsContract.getDocumentId(uri);
                    String split[] = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        realPath1 = Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {
                        // For any other volume, the relative path is tried under every candidate
                        // storage root read from the environment. The set drops duplicate roots.
                        final Pattern DIR_SEPORATOR = Pattern.compile("/");
                        Set<String> rv = new HashSet<String>();
                        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
                        String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
                        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
                        // Without an emulated target, the root is EXTERNAL_STORAGE, or
                        // "/storage/sdcard0" when that variable is unset too.
                        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                            if (TextUtils.isEmpty(rawExternalStorage)) {
                                rv.add("/storage/sdcard0");
                            } else {
                                rv.add(rawExternalStorage);
                            }
                        } else {
                            String rawUserId;
                            // From JELLY_BEAN_MR1 on, a numeric last folder of the external
                            // storage path is taken as a user id and appended to the emulated
                            // target. For example, "/storage/emulated/0" adds "<target>/0".
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                rawUserId = "";
                            } else {
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                                String folders[] = DIR_SEPORATOR.split(path);
                                String lastFolder = folders[folders.length - 1];
                                boolean isDigit = false;
                                try {
                                    Integer.valueOf(lastFolder);
                                    isDigit = true;
                                } catch (NumberFormatException ignored) {
                                }
                                // A last folder that does not parse as an integer leaves the user
                                // id empty, so the emulated target is used as it is.
                                rawUserId = isDigit ? lastFolder : "";
                            }

                            if (TextUtils.isEmpty(rawUserId)) {
                                rv.add(rawEmulatedStorageTarget);
                            } else {
                                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
                            }
                        }
                        // SECONDARY_STORAGE may list several roots joined by the path separator,
                        // which is ':' on Android. Each root is added as a candidate.
                        if (!TextUtils.isEmpty(rawSecondaryStorage)) {
                            String[] temp = rawSecondaryStorage.split(File.pathSeparator);
                            Collections.addAll(rv, temp);
                        }
                        String[] temp = rv.toArray(new String[rv.size()]);
                        // Every candidate is checked, and the last one where the file exists wins.
                        // HashSet order is unspecified, so with two matches either one can win. If
                        // no candidate has the file, realPath1 keeps its previous value.
                        for (int i = 0; i < temp.length; i++) {
                            File file = new File(temp[i] + "/" + split[1]);
                            if (file.exists()) {
                                realPath1 = temp[i] + "/" + split[1];
                            }
                        }
                    }
                }
                // DownloadsProvider
                else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    Cursor cursor = null;
                    final String column = "_data";
                    final String[] projection = {column};
                    // A download document id is parsed as a number and appended to the public
                    // downloads Uri. The _data column of that row holds the file path.
                    final String id = DocumentsContract.getDocumentId(uri);
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    try {
                        cursor = getActivity().getContentResolver().query(contentUri, projection, null, null,
                                null);
                        // An empty cursor leaves realPath1 unchanged. The finally block closes the
                        // cursor on every path, including an exception.
                        if (cursor != null && cursor.moveToFirst()) {
                            int index = cursor.getColumnIndexOrThrow(column);
                            realPath1 = cursor.getString(index);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                // MediaProvider
                else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    // Media document ids have the form "<type>:<row id>". The type picks the
                    // image, video or audio table, and the row id becomes the selection argument.
                    // Any other type leaves contentUri null.
                    String type = split[0];

                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    final String selection = "_id=?";
                    final String[] selectionArgs = {split[1]};
                    final String column = "_data";
                    final String[] projection = {column};
                    Cursor cursor = null;
                    try {
                        cursor = getActivity().getContentResolver().query(contentUri, projection, selection,
                                selectionArgs, null);
                        // As with the other queries, finding no row leaves realPath1 unchanged.
                        if (cursor != null && cursor.moveToFirst()) {
                            int index = cursor.getColumnIndexOrThrow(column);
                            realPath1 = cursor.getString(index);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                // Google Drive
                else if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // Plain content Uris are queried directly for a _data column. Providers that do
                // not offer that column may fail the query or return no row.
                String column = "_data";
                final String[] projection = {column};
                Cursor cursor = null;
                try {
                    cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndexOrThrow(column);
                        realPath1 = cursor.getString(index);
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // A file Uri already carries the path, so no query is needed.
                realPath1 = uri.getPath();
            }
            try {
                Log.d(TAG, "Real Path 1 : " + realPath1);
                // Keeps only the text after the last '/': "/storage/emulated/0/Docs/a.pdf" gives
                // "a.pdf". A null realPath1 throws, the exception is caught, and the label stays
                // as it was.
                filePath1 = realPath1.substring(realPath1.lastIndexOf('/') + 1, realPath1.length());
                Log.i("File Name 1 ", filePath1);
                fileNameText1.setText(filePath1);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Slot 2 resolves its Uri in the same way as slot 1, writing realPath2, filePath2 and
        // fileNameText2.
        if (requestCode == 2 && data != null && data.getData() != null
                && resultCode == getActivity().RESULT_OK) {
            Uri uri = data.getData();
            if (useDocumentPicker && DocumentsContract.isDocumentUri(getActivity(), uri)) {
                // ExternalStorageProvider
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String split[] = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        // The "primary" volume maps straight onto the external storage directory,
                        // with no file check.
                        realPath2 = Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {
                        final Pattern DIR_SEPORATOR = Pattern.compile("/");
                        Set<String> rv = new HashSet<String>();
                        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
                        String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
                        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
                        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                            if (TextUtils.isEmpty(rawExternalStorage)) {
                                rv.add("/storage/sdcard0");
                            } else {
                                rv.add(rawExternalStorage);
                            }
                        } else {
                            String rawUserId;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                rawUserId = "";
                            } else {
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                                String folders[] = DIR_SEPORATOR.split(path);
                                String lastFolder = folders[folders.length - 1];
                                boolean isDigit = false;
                                try {
                                    Integer.valueOf(lastFolder);
                                    isDigit = true;
                                } catch (NumberFormatException ignored) {
                                }
                                rawUserId = isDigit ? lastFolder : "";
                            }

                            if (TextUtils.isEmpty(rawUserId)) {
                                rv.add(rawEmulatedStorageTarget);
                            } else {
                                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
                            }
                        }
                        if (!TextUtils.isEmpty(rawSecondaryStorage)) {
                            String[] temp = rawSecondaryStorage.split(File.pathSeparator);
                            Collections.addAll(rv, temp);
                        }
                        // As in slot 1, the last candidate root that holds the file sets
                        // realPath2.
                        String[] temp = rv.toArray(new String[rv.size()]);
                        for (int i = 0; i < temp.length; i++) {
                            File file = new File(temp[i] + "/" + split[1]);
                            if (file.exists()) {
                                realPath2 = temp[i] + "/" + split[1];
                            }
                        }
                    }
                }
                // DownloadsProvider
                else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    Cursor cursor = null;
                    final String column = "_data";
                    final String[] projection = {column};
                    final String id = DocumentsContract.getDocumentId(uri);
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    try {
                        cursor = getActivity().getContentResolver().query(contentUri, projection, null, null,
                                null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int index = cursor.getColumnIndexOrThrow(column);
                            realPath2 = cursor.getString(index);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                // MediaProvider
                else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String type = split[0];

                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    final String selection = "_id=?";
                    final String[] selectionArgs = {split[1]};
                    final String column = "_data";
                    final String[] projection = {column};
                    Cursor cursor = null;
                    try {
                        cursor = getActivity().getContentResolver().query(contentUri, projection, selection,
                                selectionArgs, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int index = cursor.getColumnIndexOrThrow(column);
                            realPath2 = cursor.getString(index);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                // Google Drive
                else if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                String column = "_data";
                final String[] projection = {column};
                Cursor cursor = null;
                try {
                    cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndexOrThrow(column);
                        realPath2 = cursor.getString(index);
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                realPath2 = uri.getPath();
            }
            try {
                Log.d(TAG, "Real Path 2 : " + realPath2);
                // Only the name after the last '/' goes into filePath2 and the label; the upload
                // reads realPath2.
                filePath2 = realPath2.substring(realPath2.lastIndexOf('/') + 1, realPath2.length());
                Log.i("File Name 2 ", filePath2);
                fileNameText2.setText(filePath2);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Slot 3 resolves its Uri in the same way as slot 1, writing realPath3, filePath3 and
        // fileNameText3.
        if (requestCode == 3 && data != null && data.getData() != null
                && resultCode == getActivity().RESULT_OK) {
            Uri uri = data.getData();
            if (useDocumentPicker && DocumentsContract.isDocumentUri(getActivity(), uri)) {
                // ExternalStorageProvider
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String split[] = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        realPath3 = Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {
                        final Pattern DIR_SEPORATOR = Pattern.compile("/");
                        Set<String> rv = new HashSet<String>();
                        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
                        String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
                        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
                        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                            if (TextUtils.isEmpty(rawExternalStorage)) {
                                rv.add("/storage/sdcard0");
                            } else {
                                rv.add(rawExternalStorage);
                            }
                        } else {
                            String rawUserId;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                rawUserId = "";
                            } else {
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                                String folders[] = DIR_SEPORATOR.split(path);
                                String lastFolder = folders[folders.length - 1];
                                boolean isDigit = false;
                                try {
                                    Integer.valueOf(lastFolder);
                                    isDigit = true;
                                } catch (NumberFormatException ignored) {
                                }
                                rawUserId = isDigit ? lastFolder : "";
                            }

                            if (TextUtils.isEmpty(rawUserId)) {
                                rv.add(rawEmulatedStorageTarget);
                            } else {
                                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
                            }
                        }
                        if (!TextUtils.isEmpty(rawSecondaryStorage)) {
                            String[] temp = rawSecondaryStorage.split(File.pathSeparator);
                            Collections.addAll(rv, temp);
                        }
                        // As in slot 1, the last candidate root that holds the file sets
                        // realPath3.
                        String[] temp = rv.toArray(new String[rv.size()]);
                        for (int i = 0; i < temp.length; i++) {
                            File file = new File(temp[i] + "/" + split[1]);
                            if (file.exists()) {
                                realPath3 = temp[i] + "/" + split[1];
                            }
                        }
                    }
                }
                // DownloadsProvider
                else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    Cursor cursor = null;
                    final String column = "_data";
                    final String[] projection = {column};
                    final String id = DocumentsContract.getDocumentId(uri);
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    try {
                        cursor = getActivity().getContentResolver().query(contentUri, projection, null, null,
                                null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int index = cursor.getColumnIndexOrThrow(column);
                            realPath3 = cursor.getString(index);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                // MediaProvider
                else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String type = split[0];

                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    final String selection = "_id=?";
                    final String[] selectionArgs = {split[1]};
                    final String column = "_data";
                    final String[] projection = {column};
                    Cursor cursor = null;
                    try {
                        cursor = getActivity().getContentResolver().query(contentUri, projection, selection,
                                selectionArgs, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int index = cursor.getColumnIndexOrThrow(column);
                            realPath3 = cursor.getString(index);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                // Google Drive
                else if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                String column = "_data";
                final String[] projection = {column};
                Cursor cursor = null;
                try {
                    cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndexOrThrow(column);
                        realPath3 = cursor.getString(index);
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                realPath3 = uri.getPath();
            }
            try {
                Log.d(TAG, "Real Path 3 : " + realPath3);
                filePath3 = realPath3.substring(realPath3.lastIndexOf('/') + 1, realPath3.length());
                Log.i("File Name 3 ", filePath3);
                fileNameText3.setText(filePath3);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Slot 4 resolves its Uri in the same way as slot 1, writing realPath4, filePath4 and
        // fileNameText4.
        if (requestCode == 4 && data != null && data.getData() != null
                && resultCode == getActivity().RESULT_OK) {
            Uri uri = data.getData();
            if (useDocumentPicker && DocumentsContract.isDocumentUri(getActivity(), uri)) {
                // ExternalStorageProvider
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String split[] = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        realPath4 = Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {
                        final Pattern DIR_SEPORATOR = Pattern.compile("/");
                        Set<String> rv = new HashSet<String>();
                        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
                        String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
                        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
                        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                            if (TextUtils.isEmpty(rawExternalStorage)) {
                                rv.add("/storage/sdcard0");
                            } else {
                                rv.add(rawExternalStorage);
                            }
                        } else {
                            String rawUserId;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                rawUserId = "";
                            } else {
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                                String folders[] = DIR_SEPORATOR.split(path);
                                String lastFolder = folders[folders.length - 1];
                                boolean isDigit = false;
                                try {
                                    Integer.valueOf(lastFolder);
                                    isDigit = true;
                                } catch (NumberFormatException ignored) {
                                }
                                rawUserId = isDigit ? lastFolder : "";
                            }

                            if (TextUtils.isEmpty(rawUserId)) {
                                rv.add(rawEmulatedStorageTarget);
                            } else {
                                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
                            }
                        }
                        if (!TextUtils.isEmpty(rawSecondaryStorage)) {
                            String[] temp = rawSecondaryStorage.split(File.pathSeparator);
                            Collections.addAll(rv, temp);
                        }
                        // As in slot 1, the last candidate root that holds the file sets
                        // realPath4.
                        String[] temp = rv.toArray(new String[rv.size()]);
                        for (int i = 0; i < temp.length; i++) {
                            File file = new File(temp[i] + "/" + split[1]);
                            if (file.exists()) {
                                realPath4 = temp[i] + "/" + split[1];
                            }
                        }
                    }
                }
                // DownloadsProvider
                else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    Cursor cursor = null;
                    final String column = "_data";
                    final String[] projection = {column};
                    final String id = DocumentsContract.getDocumentId(uri);
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    try {
                        cursor = getActivity().getContentResolver().query(contentUri, projection, null, null,
                                null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int index = cursor.getColumnIndexOrThrow(column);
                            realPath4 = cursor.getString(index);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                // MediaProvider
                else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String type = split[0];

                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    final String selection = "_id=?";
                    final String[] selectionArgs = {split[1]};
                    final String column = "_data";
                    final String[] projection = {column};
                    Cursor cursor = null;
                    try {
                        cursor = getActivity().getContentResolver().query(contentUri, projection, selection,
                                selectionArgs, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int index = cursor.getColumnIndexOrThrow(column);
                            realPath4 = cursor.getString(index);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                // Google Drive
                else if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                String column = "_data";
                final String[] projection = {column};
                Cursor cursor = null;
                try {
                    cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndexOrThrow(column);
                        realPath4 = cursor.getString(index);
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                realPath4 = uri.getPath();
            }
            try {
                Log.d(TAG, "Real Path 4 : " + realPath4);
                filePath4 = realPath4.substring(realPath4.lastIndexOf('/') + 1, realPath4.length());
                Log.i("File Name 4 ", filePath4);
                fileNameText4.setText(filePath4);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Slot 5 resolves its Uri in the same way as slot 1, writing realPath5, filePath5 and
        // fileNameText5.
        if (requestCode == 5 && data != null && data.getData() != null
                && resultCode == getActivity().RESULT_OK) {
            Uri uri = data.getData();
            if (useDocumentPicker && DocumentsContract.isDocumentUri(getActivity(), uri)) {
                // ExternalStorageProvider
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String split[] = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        realPath5 = Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {
                        final Pattern DIR_SEPORATOR = Pattern.compile("/");
                        Set<String> rv = new HashSet<String>();
                        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
                        String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
                        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
                        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                            if (TextUtils.isEmpty(rawExternalStorage)) {
                                rv.add("/storage/sdcard0");
                            } else {
                                rv.add(rawExternalStorage);
                            }
                        } else {
                            String rawUserId;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                rawUserId = "";
                            } else {
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                                String folders[] = DIR_SEPORATOR.split(path);
                                String lastFolder = folders[folders.length - 1];
                                boolean isDigit = false;
                                try {
                                    Integer.valueOf(lastFolder);
                                    isDigit = true;
                                } catch (NumberFormatException ignored) {
                                }
                                rawUserId = isDigit ? lastFolder : "";
                            }

                            if (TextUtils.isEmpty(rawUserId)) {
                                rv.add(rawEmulatedStorageTarget);
                            } else {
                                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
                            }
                        }
                        if (!TextUtils.isEmpty(rawSecondaryStorage)) {
                            String[] temp = rawSecondaryStorage.split(File.pathSeparator);
                            Collections.addAll(rv, temp);
                        }
                        String[] temp = rv.toArray(new String[rv.size()]);
                        for (int i = 0; i < temp.length; i++) {
                            File file = new File(temp[i] + "/" + split[1]);
                            if (file.exists()) {
                                realPath5 = temp[i] + "/" + split[1];
                            }
                        }
                    }
                }
                // DownloadsProvider
                else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    Cursor cursor = null;
                    final String column = "_data";
                    final String[] projection = {column};
                    final String id = DocumentsContract.getDocumentId(uri);
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    try {
                        cursor = getActivity().getContentResolver().query(contentUri, projection, null, null,
                                null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int index = cursor.getColumnIndexOrThrow(column);
                            realPath5 = cursor.getString(index);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                // MediaProvider
                else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String type = split[0];

                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    final String selection = "_id=?";
                    final String[] selectionArgs = {split[1]};
                    final String column = "_data";
                    final String[] projection = {column};
                    Cursor cursor = null;
                    try {
                        cursor = getActivity().getContentResolver().query(contentUri, projection, selection,
                                selectionArgs, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int index = cursor.getColumnIndexOrThrow(column);
                            realPath5 = cursor.getString(index);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                // Google Drive
                else if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                String column = "_data";
                final String[] projection = {column};
                Cursor cursor = null;
                try {
                    cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndexOrThrow(column);
                        realPath5 = cursor.getString(index);
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                realPath5 = uri.getPath();
            }
            try {
                Log.d(TAG, "Real Path 5 : " + realPath5);
                // Only the name goes into filePath5; the upload reads realPath5. A null path is
                // caught and leaves the label unchanged.
                filePath5 = realPath5.substring(realPath5.lastIndexOf('/') + 1, realPath5.length());
                Log.i("File Name 5 ", filePath5);
                fileNameText5.setText(filePath5);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Passes the result on to the base Fragment handling after the slot blocks have run.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
