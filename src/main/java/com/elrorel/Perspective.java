/*
 * Runs the app's single home screen: it builds a dashboard and a side drawer whose contents depend
 * on a login flag stored in private preferences, and it opens every feature screen by stacking
 * fragments over the dashboard. Taps on dashboard tiles, drawer rows and header icons all funnel
 * into displayView or one of the add…Fragment methods, and each of these pushes a named back-stack
 * entry. Four Volley POST requests fetch site defaults, dashboard counts and the chat badge count,
 * and send logout. Their replies write into shared fields, views and preferences. A server reply
 * carrying a "logout" key triggers userLogout, which wipes the preferences and restarts this
 * activity.
 */
package com.elrorel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrorel.adapters.MenuAdapter;
import com.elrorel.base.ApiUrls;
import com.elrorel.base.AppController;
import com.elrorel.base.Country;
import com.elrorel.base.Referal;
import com.elrorel.base.Slices;
import com.elrorel.fragments.AddReferralFragment;
import com.elrorel.fragments.ChatFragment;
import com.elrorel.fragments.CheckPointsFragment;
import com.elrorel.fragments.CustomAlertFragment;
import com.elrorel.fragments.HowItWorksFragment;
import com.elrorel.fragments.LogoutFragment;
import com.elrorel.fragments.MyOrdersFragment;
import com.elrorel.fragments.NewOrderFragment;
import com.elrorel.fragments.OrderDetailsFragment;
import com.elrorel.fragments.OrderDocumentsFragment;
import com.elrorel.fragments.OrderPreviewFragment;
import com.elrorel.fragments.PriceCalculatorFragment;
import com.elrorel.fragments.ProfileFragment;
import com.elrorel.fragments.ReferralFragment;
import com.elrorel.fragments.RequestCallFragment;
import com.elrorel.fragments.SlicesInfoFragment;
import com.elrorel.fragments.ThanksFragment;
import com.elrorel.fragments.ThanksWithoutLoginFragment;
import com.elrorel.progress.LoadingDialog;
import com.elrorel.support.AppHelper;
import com.elrorel.support.CircularImageView;
import com.elrorel.support.GCMRegistrationIntentService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Perspective extends FragmentActivity
{

    /**
     * Request code passed with the write-storage permission prompt. It is kept apart from the
     * read-storage code, so a result callback could tell the two prompts apart.
     */
    private static final int PERMISSIONS_REQUEST_STORAGE = 112;
    private static final int PERMISSION_REQUEST_READ_STORAGE = 113;
    /**
     * Country list handed to every form fragment. Index 0 is always the "Select Country"
     * placeholder set up in onCreate, and getDefaultVaules fills the indexes after it from the
     * server. Fragments opened before that reply arrives get only the placeholder.
     */
    public ArrayList<Country> countries;
    Country defaultCountry;
    public CircularImageView userProfilePic;
    public ImageView menuImage, homeBanner, refreshImage;
    public Button addNewButton;
    MyOrdersFragment myOrdersFragment;
    /**
     * Drawer labels shown by menuAdapter. populateMenuItems only appends to it, so any caller that
     * rebuilds it must clear it first or the labels appear twice.
     */
    List<String> menuItems = new ArrayList<String>();
    ReferralFragment referralsFragment;
    NewOrderFragment newOrderFragment;
    ThanksFragment thankYouFragment;
    AddReferralFragment newReferralFragment;
    ProfileFragment profileFragment;
    PriceCalculatorFragment priceCalFragment;
    OrderDetailsFragment orderDetailsFragment;
    OrderDocumentsFragment documentsFragment;
    ThanksWithoutLoginFragment thanksLoginFragment;
    LogoutFragment logoutFragment;
    ChatFragment chatFragment;
    CustomAlertFragment alertFragment;
    RequestCallFragment requestCallFragment;
    HowItWorksFragment howItWorksFragment;
    CheckPointsFragment checkPointsFragment;
    SlicesInfoFragment sliceInfoFragment;
    OrderPreviewFragment previewFragment;
    DrawerLayout drawerLayout;
    ListView drawerList;
    MenuAdapter menuAdapter;
    SharedPreferences prefs;
    LinearLayout sixOptionsLayout, fourOptionsLayout, counterLayout;
    ImageView whatsappImage;
    ImageView makeCallImage;
    Context context = this;
    /**
     * Eight icons, in the same order as the eight labels populateMenuItems adds for a logged-in
     * user. loggedOutIcons below has five, matching the five logged-out labels.
     */
    int[] loggedInIcons = {R.drawable.nav_home, R.drawable.nav_my_order, R.drawable.nav_refer_friend,
            R.drawable.nav_new_order, R.drawable.nav_chat,
            R.drawable.nav_price_caculator, R.drawable.nav_profile, R.drawable.nav_logout};
    int[] loggedOutIcons = {R.drawable.nav_home, R.drawable.nav_new_order, R.drawable.nav_req_call,
            R.drawable.nav_price_caculator, R.drawable.nav_logout};
    PackageManager packageManager;
    PackageInfo packageInfo;
    String userImageUrl, discountImageUrl;
    /**
     * Holds the last "logout" value read from a logout reply. A reply without that key leaves the
     * earlier value in force, because the field lives on between calls.
     */
    boolean logoutSuccess = false;
    LoadingDialog progressDialog;
    /***********
     * Google analytics
     **********/
    public static String screenName = "Home";
    RelativeLayout withoutLoginNewOrderLayout, withoutLoginPriceLayout, howItWorksLayout, requestCallLayout;
    RelativeLayout myOrderLayout, newOrderLayout, referralLayout, chatLayout, callWriterLayout, priceCalLayout;
    TextView totalOrderText, liveOrderText, feedbackCountText, paymentPendingText;
    TextView notificationCountText, emailText;
    /**
     * Static so that other classes can update the drawer header's name and email. They are
     * assigned in addHeaderView and stay null until onCreate has run it.
     */
    public static TextView usernameText, userEmailText;
    /**
     * Push registration token, set only by registrationReceiver when a "RegistrationSuccess"
     * broadcast arrives. Until then it is null, and the refresh button sends it as the device_id
     * just the same.
     */
    public static String deviceToken;
    String totalOrders, liveOrders, deliveredOrders, duePayment, chatNotificationCount;
    private BroadcastReceiver registrationReceiver;
    private GoogleApiClient apiClient;
    /**
     * Static guard against stacking a second add-referral screen. addNewReferralFragment sets it,
     * onBackPressed clears it, and the add-new button refuses to open another while it is true.
     */
    public static boolean referralShown = false;
    /**
     * Static header and footer bars bound in bindViews. onBackPressed shows the footer again after
     * leaving the thank-you screen.
     */
    public static RelativeLayout headerLayout, footerLayout;

    /**
     * Looks up the call icon lazily on first use and caches it. The four getters after this one
     * follow the same pattern, so they work even if called before bindViews.
     */
    public ImageView getImg_make_call()
    {
        if (makeCallImage == null)
        {
            makeCallImage = (ImageView) findViewById(R.id.img_make_call);
        }
        return makeCallImage;
    }

    public ImageView getImg_whatsapp()
    {
        if (whatsappImage == null)
        {
            whatsappImage = (ImageView) findViewById(R.id.img_whatsapp);
        }
        return whatsappImage;
    }

    public Button getBtn_addNew()
    {
        if (addNewButton == null)
        {
            addNewButton = (Button) findViewById(R.id.btn_addnew);
        }
        return addNewButton;
    }

    public TextView getTxt_email()
    {
        if (emailText == null)
        {
            emailText = (TextView) findViewById(R.id.txt_email);
        }
        return emailText;
    }

    public ImageView getImg_refresh()
    {
        if (refreshImage == null)
        {
            refreshImage = (ImageView) findViewById(R.id.img_refresh);
        }
        return refreshImage;
    }

    /**
     * Sets up the dashboard in a fixed order. Data fetch and first-run screens come first, then
     * view binding and the menu. Click listeners follow, then the login-dependent layout and push
     * registration, and finally the drawer adapter. Listeners dereference fields that bindViews
     * assigns, so bindViews must run before them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perspective);
        progressDialog = new LoadingDialog(context);
        // Rate alert
        AppHelper.init(new AppHelper.RateConfig(3, 5));

        // Builds the placeholder country that occupies index 0 of countries before any server data
        // exists.
        defaultCountry = new Country();
        countries = new ArrayList<>();
        defaultCountry.setValueShow("Select Country");
        countries.add(0, defaultCountry);

        // Fetches site defaults and countries only when a network is present. Otherwise
        // checkInternetConnection below shows its blocking dialog.
        if (isNetworkAvailable())
        {
            getDefaultVaules();
        }


        //init app tracker object
        AppController appController = ((AppController) getApplication());
        Tracker tracker = appController.getDefaultTracker();
        //set perspective name
        tracker.setScreenName(screenName);
        //send view
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The first-run flag is kept in the default shared preferences, not in the file used by
        // getPreferences. Because of this, removePerferences on logout does not bring the
        // how-it-works screen back. A fresh install reads false, shows the screen once and stores
        // true.
        boolean firstRun = sharedPref.getBoolean("firstTime", false);

        if (!firstRun)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            addHowItWorksFragment(countries);
            editor.putBoolean("firstTime", true);
            editor.commit();
        }

        // When the reset flag is set, opens alert mode 3. The stored forgot-password email goes
        // both into the message text and into the alert's email argument.
        if (getResetPasswordFromPrefs())
        {
            addCustomAlertFragment(3, "Do you want to reset password with email - " + getForgotEmailFromPrefs(), getForgotEmailFromPrefs());
        }

        // check internet connection
        checkInternetConnection();

        // Binds views before populateMenuItems and before every listener below, since those
        // listeners use the bound fields.
        bindViews();
        populateMenuItems();

        // Asks for write and read storage separately, each with its own request code, and only for
        // the permission not yet granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(Perspective.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(Perspective.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_STORAGE);
        }

        /********** Open menu on clicking the image **********/
        menuImage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Toggles the drawer. On opening, the labels are cleared and rebuilt so they match
                // the current login flag instead of being appended a second time.
                if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    menuImage.setImageResource(R.drawable.ic_menu);
                }
                else
                {
                    drawerLayout.openDrawer(Gravity.LEFT);
                    menuItems.clear();
                    populateMenuItems();
                }
            }
        });

        // Bound here rather than in bindViews. getNotificationCount's reply writes the badge count
        // into it and hides it when the count is "0".
        notificationCountText = (TextView) findViewById(R.id.txt_notification_count);

        notificationCountText.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the orders screen with list value 1 and origin "noti". The drawer path in
                // displayView uses 0 and "menu" instead.
                addMyOrderFragment(1, "noti");
            }
        });

        /********** Set an onclick listener for List Item Click **********/
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // Positions include the drawer header at 0, so the first label is position 1.
                // displayView's cases are numbered with that offset.
                displayView(position);
            }
        });

        getTxt_email().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Pops the alert that is already showing before adding the new one, so repeated
                // taps do not stack alerts on container_full. This assumes the alert is the top
                // back-stack entry.
                if (alertFragment != null && alertFragment.isVisible())
                {
                    getSupportFragmentManager().popBackStackImmediate();
                    addCustomAlertFragment(2, getAppEmailFromPrefs(), "");
                }
                else
                {
                    addCustomAlertFragment(2, getAppEmailFromPrefs(), "");
                }
            }
        });

        drawerLayout.addDrawerListener(new DrawerListener()
        {
            @Override
            public void onDrawerStateChanged(int arg0)
            {
            }

            @Override
            public void onDrawerSlide(View arg0, float arg1)
            {
            }

            @Override
            public void onDrawerOpened(View arg0)
            {
            }

            // Resets the menu icon however the drawer was closed, whether by a swipe or by a call
            // to closeDrawer.
            @Override
            public void onDrawerClosed(View arg0)
            {
                menuImage.setImageResource(R.drawable.ic_menu);
            }
        });

        // Tile taps reuse the drawer's position numbers: 2 is My Orders and 3 is Refer a Friend in
        // the logged-in case of displayView.
        myOrderLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                displayView(2);
            }
        });

        newOrderLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addNewOrderFragment(countries);
            }
        });

        withoutLoginNewOrderLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addNewOrderFragment(countries);
            }
        });

        referralLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displayView(3);
            }
        });

        chatLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addChatFragment();
            }
        });

        howItWorksLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addHowItWorksFragment(countries);
            }
        });

        callWriterLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addCustomAlertFragment(1, getAppPhoneFromPrefs(), "");
            }
        });

        requestCallLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addRequestCallFragment(countries);
            }
        });

        priceCalLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addPriceCalFragment(countries);
            }
        });

        withoutLoginPriceLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addPriceCalFragment(countries);
            }
        });

        // Setting a listener makes the counter strip clickable. Its taps are therefore consumed
        // there and do nothing, instead of reaching the views behind it.
        counterLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        // Picks the dashboard variant from the login flag. Logged-out users get four options with
        // no counters and no refresh icon. Logged-in users get six options, the counters and
        // refresh.
        if (!checkUserLogin())
        {
            fourOptionsLayout.setVisibility(View.VISIBLE);
            sixOptionsLayout.setVisibility(View.GONE);
            counterLayout.setVisibility(View.GONE);
            getImg_refresh().setVisibility(View.GONE);
        }
        else
        {
            sixOptionsLayout.setVisibility(View.VISIBLE);
            fourOptionsLayout.setVisibility(View.GONE);
            counterLayout.setVisibility(View.VISIBLE);
            getImg_refresh().setVisibility(View.VISIBLE);
        }

        // Ignores taps while the drawer is open. Otherwise it opens the add-referral screen unless
        // referralShown says one is already up, in which case it shows a toast.
        getBtn_addNew().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.e(screenName, "Is referral value : " + referralShown);
                if (!drawerLayout.isDrawerOpen(Gravity.LEFT))
                {
                    if (!referralShown)
                    {
                        addNewReferralFragment();
                    }
                    else
                    {
                        showMessage("Already visible");
                    }
                }
            }
        });

        Log.d(screenName, "User ID      : " + getLoginIdFromPrefs());
        Log.d(screenName, "User NAME    : " + getNameFromPrefs());
        Log.d(screenName, "User EMAIL   : " + getEmailFromPrefs());
        Log.d(screenName, "User PHONE   : " + getPhoneFromPrefs());
        Log.d(screenName, "User COUNTRY : " + getCountryFromPrefs());

        // Refresh re-requests the site defaults in both states. For logged-in users it also
        // reloads the counts and the badge, sending the push token held in deviceToken.
        getImg_refresh().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (!drawerLayout.isDrawerOpen(Gravity.LEFT))
                {
                    if (checkUserLogin())
                    {
                        loadDashboardCounts(getLoginIdFromPrefs(), deviceToken, "android", getAppVersion());
                        getNotificationCount(getLoginIdFromPrefs());
                        getDefaultVaules();
                    }
                    else
                    {
                        getDefaultVaules();
                    }
                }
            }
        });


        getImg_make_call().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (alertFragment != null && alertFragment.isVisible())
                {
                    getSupportFragmentManager().popBackStackImmediate();
                    addCustomAlertFragment(1, getAppPhoneFromPrefs(), "");
                }
                else
                {
                    addCustomAlertFragment(1, getAppPhoneFromPrefs(), "");
                }
            }
        });

        getImg_whatsapp().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The number comes from preferences, which default to "". It stays empty until
                // getDefaultVaules stores one, or when the server reply had no WhatsApp field.
                if (!getWhatsAppNumber().equalsIgnoreCase(""))
                {
                    Intent whatsapp = new Intent(context, SavewhatsAppNumber.class);
                    whatsapp.putExtra("number", getWhatsAppNumber());
                    startActivity(whatsapp);
                }
                else
                {
                    showMessage("Whatsapp number not available.");
                }
            }
        });

        // Push registration starts only when Play services report success. On any other result
        // deviceToken is never set by this activity. Recoverable errors also post the system's
        // error notification.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                Toast.makeText(getApplicationContext(), "Google Play Service is not install/enabled in this device!", Toast.LENGTH_LONG).show();
                GooglePlayServicesUtil.showErrorNotification(resultCode, getApplicationContext());
            }
            else
            {
                Toast.makeText(getApplicationContext(), "This device does not support for Google Play Service!", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Intent itent = new Intent(this, GCMRegistrationIntentService.class);
            startService(itent);
        }

        // Receives the token broadcast from the registration service. It stores the token in
        // deviceToken and, for a logged-in user, immediately loads dashboard counts with it. Other
        // actions delivered to it are ignored.
        registrationReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals("RegistrationSuccess"))
                {
                    String token = intent.getStringExtra("token");
                    deviceToken = token;
                    if (checkUserLogin())
                    {
                        loadDashboardCounts(getLoginIdFromPrefs(), token, "android", getAppVersion());
                    }
                }
            }
        };

        // The icon set is fixed when the activity is created. Paths that change login state, such
        // as userLogout, start a fresh Perspective so that a new adapter is built. Logged-out
        // users also get the bundled banner until a discount image loads.
        if (checkUserLogin())
        {
            menuAdapter = new MenuAdapter(getApplicationContext(), menuItems, loggedInIcons);
        }
        else
        {
            menuAdapter = new MenuAdapter(getApplicationContext(), menuItems, loggedOutIcons);
            homeBanner.setImageResource(R.drawable.home_banner);
        }

        // header must be added before the adapter is set
        addHeaderView();

        drawerList.setAdapter(menuAdapter);

        Log.d(screenName, "Current App Version : " + getAppVersion());

        // Built here for app indexing. onStart connects it and onStop disconnects it.
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Shows a dialog the user can't dismiss when no active network exists. "Settings" opens
     * wireless settings and leaves this activity running. "Cancel" finishes the activity.
     */
    public void checkInternetConnection()
    {
        if (!isNetworkAvailable())
        {
            // No Internet Connection
            // Open Network Settings and Exit
            AlertDialog.Builder builder = new AlertDialog.Builder(Perspective.this);
            builder.setMessage("Internet Connection Required")
                    .setTitle("DC")
                    .setCancelable(false)
                    .setPositiveButton("Settings",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                    dialog.dismiss();
                                }
                            }
                    )
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();
                                    Perspective.this.finish();
                                }
                            }
                    );
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Inflates the drawer header and adds it to the list, making it row 0. That offset is why
     * displayView treats position 0 as the header and not as a menu label. Logged-out users see a
     * sign-in prompt, and logged-in users see their stored name, email and image.
     */
    public void addHeaderView()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.menu_headerview, null, false);

        drawerList.addHeaderView(headerView);

        userProfilePic = (CircularImageView) headerView.findViewById(R.id.img_userProfilePic);
        usernameText = (TextView) headerView.findViewById(R.id.txt_username);
        userEmailText = (TextView) headerView.findViewById(R.id.txt_useremail);

        if (!checkUserLogin())
        {
            userProfilePic.setImageResource(R.drawable.user_image);
            usernameText.setText("Welcome");
            userEmailText.setText("Tap to Log in");
        }
        else
        {
            try
            {
                // Loads the stored image URL only when it is non-empty, with the bundled avatar as
                // placeholder and error image. Any exception while doing so is logged and the
                // default picture stays.
                userImageUrl = getuserImageFromPrefs();
                if (!userImageUrl.equalsIgnoreCase(""))
                {
                    Picasso.with(context).load(userImageUrl).placeholder(R.drawable.user_image).error(R.drawable.user_image)
                            .fit().centerCrop().tag(context).into(userProfilePic);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            usernameText.setText(getNameFromPrefs());
            userEmailText.setText(getEmailFromPrefs());
        }


    }

    /**
     * Appends eight labels for a logged-in user or five otherwise, at explicit indexes 0 onward.
     * That works only when the list starts empty, which is why the drawer toggle clears it first.
     */
    private void populateMenuItems()
    {
        if (checkUserLogin())
        {
            Log.d("", "TRUE--->");
            menuItems.add(0, "Home");
            menuItems.add(1, "My Orders");
            menuItems.add(2, "Refer a Friend");
            menuItems.add(3, "Place a New Order");
            menuItems.add(4, "Chat With Writer");
            menuItems.add(5, "Price Calculator");
            menuItems.add(6, "Profile");
            menuItems.add(7, "Sign Out");
        }
        else
        {
            Log.d("", "FALSE--->");
            menuItems.add(0, "Home");
            menuItems.add(1, "Place a New Order");
            menuItems.add(2, "Request a Callback");
            menuItems.add(3, "Price Calculator");
            menuItems.add(4, "Sign in");
        }

    }

    /**
     * Resolves all dashboard views from the inflated layout. It must run after setContentView, and
     * before anything touches these fields.
     */
    private void bindViews()
    {
        menuImage = (ImageView) findViewById(R.id.img_menu);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerList = (ListView) findViewById(R.id.left_drawer);

        footerLayout = (RelativeLayout) findViewById(R.id.layout_footer);

        headerLayout = (RelativeLayout) findViewById(R.id.layout_header);

        // Dashboard without login
        withoutLoginNewOrderLayout = (RelativeLayout) findViewById(R.id.layout_without_login_newOrder);
        withoutLoginPriceLayout = (RelativeLayout) findViewById(R.id.layout_without_login_priceCalculator);
        howItWorksLayout = (RelativeLayout) findViewById(R.id.layout_how_it_works);
        requestCallLayout = (RelativeLayout) findViewById(R.id.layout_request_for_call);
        homeBanner = (ImageView) findViewById(R.id.img_home_pic);

        totalOrderText = (TextView) findViewById(R.id.txt_total_order_count);
        liveOrderText = (TextView) findViewById(R.id.txt_live_order_count);
        feedbackCountText = (TextView) findViewById(R.id.txt_feedback_count);
        paymentPendingText = (TextView) findViewById(R.id.txt_payment_pending_count);

        // Dashboard with login
        referralLayout = (RelativeLayout) findViewById(R.id.layout_referralFrnd);
        sixOptionsLayout = (LinearLayout) findViewById(R.id.layout_sixOptions);
        fourOptionsLayout = (LinearLayout) findViewById(R.id.layout_fourOptions);
        newOrderLayout = (RelativeLayout) findViewById(R.id.layout_newOrder);
        myOrderLayout = (RelativeLayout) findViewById(R.id.layout_myOrder);
        chatLayout = (RelativeLayout) findViewById(R.id.layout_chatWriter);
        counterLayout = (LinearLayout) findViewById(R.id.layout_counter);
        priceCalLayout = (RelativeLayout) findViewById(R.id.layout_priceCalculator);
        callWriterLayout = (RelativeLayout) findViewById(R.id.layout_callWriter);
    }

    /**
     * Each add… method uses add rather than replace, so earlier screens stay in their container
     * underneath. Each commit also pushes a back-stack entry named with the fragment's tag, so
     * Back or removeAllFragment can unwind it. Here the list value and origin string are passed
     * through for the orders screen to read.
     */
    public void addMyOrderFragment(int number, String from)
    {
        myOrdersFragment = new MyOrdersFragment();
        getImg_refresh().setVisibility(View.VISIBLE);
        Bundle bundle = new Bundle();
        bundle.putInt("chat_list", number);
        bundle.putString("from", from);
        myOrdersFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, myOrdersFragment, MyOrdersFragment.myOrdersTag)
                .addToBackStack(MyOrdersFragment.myOrdersTag).commit();
    }

    /**
     * Shows the refresh icon, as the orders and order-details screens also do. Forms, chat,
     * profile and thank-you screens hide it.
     */
    public void addRefferalsFragment()
    {
        referralsFragment = new ReferralFragment();
        getImg_refresh().setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, referralsFragment, ReferralFragment.LOG_TAG)
                .addToBackStack(ReferralFragment.LOG_TAG).commit();
    }

    public void addProfileFragment()
    {
        profileFragment = new ProfileFragment();
        getImg_refresh().setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, profileFragment, ProfileFragment.logTag)
                .addToBackStack(ProfileFragment.logTag).commit();
    }

    /**
     * Hands the shared countries list to the form. Its contents depend on whether getDefaultVaules
     * has already replied.
     */
    public void addNewOrderFragment(ArrayList<Country> countries)
    {
        getImg_refresh().setVisibility(View.GONE);
        newOrderFragment = new NewOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("countries", countries);
        newOrderFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, newOrderFragment, NewOrderFragment.TAG)
                .addToBackStack(NewOrderFragment.TAG).commit();
    }

    public void addThankYouFragment(String message, String cusOrderId)
    {
        thankYouFragment = new ThanksFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mgs", message);
        bundle.putString("cust_order_id", cusOrderId);
        thankYouFragment.setArguments(bundle);
        getImg_refresh().setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, thankYouFragment, ThanksFragment.screenName)
                .addToBackStack(ThanksFragment.screenName).commit();
    }

    /**
     * Sets referralShown before adding the screen, so a second tap on the add-new button is
     * refused until Back clears the flag.
     */
    public void addNewReferralFragment()
    {
        referralShown = true;
        newReferralFragment = new AddReferralFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, newReferralFragment, AddReferralFragment.addNewTag)
                .addToBackStack(AddReferralFragment.addNewTag).commit();
    }

    public void addPriceCalFragment(ArrayList<Country> countries)
    {
        priceCalFragment = new PriceCalculatorFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("countries", countries);
        priceCalFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, priceCalFragment, PriceCalculatorFragment.logTag)
                .addToBackStack(PriceCalculatorFragment.logTag).commit();
    }

    /**
     * Logout, alerts, check-points, slices and the no-login thanks screen go into container_full.
     * Feature screens go into container_above.
     */
    public void addLogoutFragment()
    {
        logoutFragment = new LogoutFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_full, logoutFragment, LogoutFragment.logoutTag)
                .addToBackStack(LogoutFragment.logoutTag).commit();
    }

    public void addThanksLoginFragment(String message)
    {
        getImg_refresh().setVisibility(View.GONE);
        thanksLoginFragment = new ThanksWithoutLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mgs", message);
        thanksLoginFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_full, thanksLoginFragment, ThanksWithoutLoginFragment.screenName)
                .addToBackStack(ThanksWithoutLoginFragment.screenName).commit();
    }

    public void addChatFragment()
    {
        getImg_refresh().setVisibility(View.GONE);
        chatFragment = new ChatFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, chatFragment, ChatFragment.TAG)
                .addToBackStack(ChatFragment.TAG).commit();
    }

    public void addChatWithIDFragment(String orderId)
    {
        getImg_refresh().setVisibility(View.GONE);
        chatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString("order_id", orderId);
        chatFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, chatFragment, ChatFragment.TAG)
                .addToBackStack(ChatFragment.TAG).commit();
    }

    /**
     * The index picks the alert's mode. onCreate uses 1 with the app phone, 2 with the app email,
     * and 3 for the password reset. The message and email are passed through unchanged.
     */
    public void addCustomAlertFragment(int index, String message, String email)
    {
        alertFragment = new CustomAlertFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putString("msg", message);
        bundle.putString("email", email);
        alertFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_full, alertFragment, CustomAlertFragment.CUSTOM_ALERT_KEY)
                .addToBackStack(CustomAlertFragment.CUSTOM_ALERT_KEY)
                .commit();
    }

    public void addOrderDetailsFragment(String custId, String order)
    {
        orderDetailsFragment = new OrderDetailsFragment();
        getImg_refresh().setVisibility(View.VISIBLE);
        Bundle bundle = new Bundle();
        bundle.putString("login_id", custId);
        bundle.putString("order_id", order);
        orderDetailsFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, orderDetailsFragment, OrderDetailsFragment.ORDER_DETAILS_TAG)
                .addToBackStack(OrderDetailsFragment.ORDER_DETAILS_TAG).commit();
    }

    public void addDetail_DocumentsFragment(int link, String loginId, String orderId)
    {
        documentsFragment = new OrderDocumentsFragment();
        getImg_refresh().setVisibility(View.GONE);
        Bundle bundle = new Bundle();
        bundle.putInt("link", link);
        bundle.putString("loginId", loginId);
        bundle.putString("orderId", orderId);
        documentsFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, documentsFragment, OrderDocumentsFragment.logTag)
                .addToBackStack(OrderDocumentsFragment.logTag).commit();
    }

    public void addRequestCallFragment(ArrayList<Country> countries)
    {
        getImg_refresh().setVisibility(View.GONE);
        requestCallFragment = new RequestCallFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("countries", countries);
        requestCallFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, requestCallFragment, RequestCallFragment.LOG_TAG)
                .addToBackStack(RequestCallFragment.LOG_TAG).commit();
    }

    /**
     * The list is cast to ArrayList of Parcelable items, so callers must pass an ArrayList whose
     * elements are Parcelable. Any other List type throws ClassCastException here.
     */
    public void addCheckPointsFragment(List<Referal> list)
    {
        checkPointsFragment = new CheckPointsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("ref", (ArrayList<? extends Parcelable>) list);
        checkPointsFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_full, checkPointsFragment, CheckPointsFragment.CHECK_POINTS_KEY)
                .addToBackStack(CheckPointsFragment.CHECK_POINTS_KEY).commit();
    }

    public void addHowItWorksFragment(ArrayList<Country> countries)
    {
        howItWorksFragment = new HowItWorksFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("countries", countries);
        howItWorksFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, howItWorksFragment, HowItWorksFragment.logTag)
                .addToBackStack(HowItWorksFragment.logTag).commit();
    }

    /**
     * Maps a drawer position to an action, counting the header as position 0. Logged in: 1 clears
     * to the dashboard after reloading counts, 2–7 open the labelled screens after refreshing the
     * badge, and 8 opens logout. Logged out: 0 and 5 start sign-in, 1 clears to the dashboard, and
     * 2–4 open the forms. Other positions do nothing but still highlight and close the drawer.
     */
    public void displayView(int position)
    {
        if (checkUserLogin())
        {
            switch (position)
            {
                // Tapping the header while logged in opens the profile, the same as the Profile
                // row at position 7.
                case 0:
                    getNotificationCount(getLoginIdFromPrefs());
                    addProfileFragment();
                    break;

                case 1:
                    // The Home row sends the device id saved by an earlier dashboard call, not the
                    // current deviceToken.
                    loadDashboardCounts(getLoginIdFromPrefs(), getDeviceIDPrefs(), "android", getAppVersion());
                    removeAllFragment();
                    break;

                case 2:
                    getNotificationCount(getLoginIdFromPrefs());
                    addMyOrderFragment(0, "menu");
                    break;

                case 3:
                    getNotificationCount(getLoginIdFromPrefs());
                    addRefferalsFragment();
                    break;

                case 4:
                    getNotificationCount(getLoginIdFromPrefs());
                    addNewOrderFragment(countries);
                    break;

                case 5:
                    getNotificationCount(getLoginIdFromPrefs());
                    addChatFragment();
                    break;

                case 6:
                    getNotificationCount(getLoginIdFromPrefs());
                    addPriceCalFragment(countries);
                    break;

                case 7:
                    getNotificationCount(getLoginIdFromPrefs());
                    addProfileFragment();
                    break;

                case 8:
                    addLogoutFragment();
                    break;

                default:
                    break;
            }
        }
        else
        {
            switch (position)
            {
                case 0:
                    Intent signIn = new Intent(context, Activity_SignIn.class);
                    startActivity(signIn);
                    break;

                case 1:
                    getImg_refresh().setVisibility(View.GONE);
                    removeAllFragment();
                    break;

                case 2:
                    addNewOrderFragment(countries);
                    break;

                case 3:
                    addRequestCallFragment(countries);
                    break;

                case 4:
                    addPriceCalFragment(countries);
                    break;

                case 5:
                    Intent signIn2 = new Intent(context, Activity_SignIn.class);
                    startActivity(signIn2);
                    break;
            }
        }

        // Highlight the selected item and close the drawer
        drawerList.setItemChecked(position, true);
        drawerList.setSelection(position);
        if (drawerLayout.isDrawerOpen(Gravity.LEFT))
        {
            drawerLayout.closeDrawer(Gravity.LEFT);
            menuImage.setImageResource(R.drawable.ic_menu);
        }
    }

    /**
     * Pops every back-stack entry down to the bare dashboard. popBackStack is asynchronous, so the
     * fragments are still attached when this method returns. The refresh icon comes back only for
     * logged-in users.
     */
    public void removeAllFragment()
    {
        Log.e(screenName, "removeAllFragment clicked");
        if (checkUserLogin())
        {
            getImg_refresh().setVisibility(View.VISIBLE);
        }
        FragmentManager manager = getSupportFragmentManager();
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void showMessage(String msg)
    {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the app's private preference file once and caches it. Every getter below reads from it
     * and returns false or "" when a key was never written.
     */
    public SharedPreferences getPreferences()
    {
        if (prefs == null)
        {
            prefs = getSharedPreferences("IAH", MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Clears the whole file: login flag, token, user details and the site defaults saved by
     * getDefaultVaules. The first-run flag survives because it lives in the default preferences.
     */
    public void removePerferences()
    {
        getPreferences().edit().clear().commit();
    }

    public void addLoginDetailToPrefs(boolean log)
    {
        getPreferences().edit().putBoolean("ISLOGGED", log).commit();
    }

    public boolean checkUserLogin()
    {
        return getPreferences().getBoolean("ISLOGGED", false);
    }

    public boolean getResetPasswordFromPrefs()
    {
        return getPreferences().getBoolean("reset", false);
    }

    public String getLoginIdFromPrefs()
    {
        return getPreferences().getString("loginid", "");
    }

    public String getNameFromPrefs()
    {
        return getPreferences().getString("name", "");
    }

    public String getEmailFromPrefs()
    {
        return getPreferences().getString("email", "");
    }

    public String getPhoneFromPrefs()
    {
        return getPreferences().getString("phone", "");
    }

    public String getCountryFromPrefs()
    {
        return getPreferences().getString("country", "");
    }

    public String getCountryCodeFromPrefs()
    {
        return getPreferences().getString("country_code", "");
    }

    public String getuserImageFromPrefs()
    {
        return getPreferences().getString("user_image", "");
    }

    public String getAppPhoneFromPrefs()
    {
        return getPreferences().getString("app_phone", "");
    }

    public String getAppEmailFromPrefs()
    {
        return getPreferences().getString("app_email", "");
    }

    public String getReferalTextFromPrefs()
    {
        return getPreferences().getString("referal_text", "");
    }

    public String getDeviceIDPrefs()
    {
        return getPreferences().getString("device_id", "");
    }

    public String getForgotEmailFromPrefs()
    {
        return getPreferences().getString("forgot_email", "");
    }

    public String getWhatsAppNumber()
    {
        return getPreferences().getString("whatsapp_no", "");
    }

    public String getAPIToken()
    {
        return getPreferences().getString("token", "");
    }

    private boolean backPressedOnce = false;

    /**
     * Closes the drawer and clears referralShown, then handles three screens that restart the
     * activity on Back. Thank-you, profile and no-login thanks each clear the stack and start a
     * fresh Perspective with no animation. Afterwards the normal path still runs: with entries on
     * the stack, Back pops one. With an empty stack, it needs a second press.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT))
        {
            drawerLayout.closeDrawer(Gravity.LEFT);
            menuImage.setImageResource(R.drawable.ic_menu);
        }

        // Set Boolean referralShown false
        referralShown = false;
        if (thankYouFragment != null && thankYouFragment.isVisible())
        {
            removeAllFragment();
            footerLayout.setVisibility(View.VISIBLE);
            startActivity(new Intent(context, Perspective.class));
            overridePendingTransition(0, 0);
        }

        if (profileFragment != null && profileFragment.isVisible())
        {
            removeAllFragment();
            startActivity(new Intent(context, Perspective.class));
            overridePendingTransition(0, 0);
        }

        if (thanksLoginFragment != null && thanksLoginFragment.isVisible())
        {
            removeAllFragment();
            startActivity(new Intent(context, Perspective.class));
            overridePendingTransition(0, 0);
        }

        // Set Boolean referralShown false when stack becomes 1
        if (getSupportFragmentManager().getBackStackEntryCount() == 1)
        {
            referralShown = false;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() != 0)
        {
            super.onBackPressed();
        }
        else
        {
            // Double-press exit. The first press on an empty stack arms the flag and shows a
            // toast, and a second press within 1500 ms lets the activity close. For example,
            // presses 1.0 s apart exit, but a press 2.0 s after the first only re-arms the flag.
            if (backPressedOnce)
            {
                super.onBackPressed();

            }
            else
            {
                this.backPressedOnce = true;
                showMessage("Press back again to exit");

                // Disarms the exit flag after 1500 ms, so a later single press starts the cycle
                // again.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        backPressedOnce = false;
                    }
                }, 1500);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.i(screenName, "onDestroy");

        super.onDestroy();
        // Unregisters the token receiver on destroy. onPause also unregisters it, so the receiver
        // normally is no longer registered at this point.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
    }

    /**
     * Pops the top back-stack entry synchronously, so the screen is gone when this returns.
     */
    public void closeCurrentFragment()
    {
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Shows the shared progress dialog and posts the login id, device id, device type and app
     * version to the dashboard URL, with the token appended. A reply without "logout" updates the
     * four counters and the saved image URL, then chains to getNotificationCount. A reply with
     * "logout" starts userLogout. Both the reply and the error path dismiss the dialog.
     */
    private void loadDashboardCounts(final String loginId, final String deviceId, final String deviceType, final String appVersion)
    {
        progressDialog.show();
        // Tag used to cancel the request
        String tag_string_req = "req_dashboard_count";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.loginDashboardUrl.concat(addTokenString()), new Response.Listener<String>()
        {

            @Override
            public void onResponse(String response)
            {
                progressDialog.dismiss();
                try
                {
                    Log.d(screenName, "Dashboard Response: " + response);
                    Log.e(screenName, "URL-->" + ApiUrls.loginDashboardUrl);
                    JSONObject nObj = new JSONObject(response);
                    if (!nObj.has("logout"))
                    {
                        // getString throws JSONException when a key is missing. The catch below
                        // then skips every later step, so no counter, image URL or device id is
                        // saved from that reply.
                        JSONObject mobj = nObj.getJSONObject("order_detail");
                        totalOrders = mobj.getString("total_order");
                        liveOrders = mobj.getString("live_order");
                        deliveredOrders = mobj.getString("delivered_order");
                        // deliveredOrders will now work as Feedback
                        duePayment = mobj.getString("due_payment");
                        userImageUrl = mobj.getString("userimage");
                        getPreferences().edit().putString("user_image", userImageUrl).commit();

                        // A missing value can arrive as the text "null" or as "". Both display as
                        // 0. For example, total_order "null" shows 0 and "12" shows 12; the three
                        // counters below are treated the same way.
                        if (totalOrders.equalsIgnoreCase("null") || totalOrders.equalsIgnoreCase(""))
                        {
                            totalOrderText.setText("0");
                        }
                        else
                        {
                            totalOrderText.setText(totalOrders);
                        }

                        if (liveOrders.equalsIgnoreCase("null") || liveOrders.equalsIgnoreCase(""))
                        {
                            liveOrderText.setText("0");
                        }
                        else
                        {
                            liveOrderText.setText(liveOrders);
                        }

                        if (deliveredOrders.equalsIgnoreCase("null") || deliveredOrders.equalsIgnoreCase(""))
                        {
                            feedbackCountText.setText("0");
                        }
                        else
                        {
                            feedbackCountText.setText(deliveredOrders);
                        }

                        if (duePayment.equalsIgnoreCase("null") || duePayment.equalsIgnoreCase(""))
                        {
                            paymentPendingText.setText("0");
                        }
                        else
                        {
                            paymentPendingText.setText(duePayment);
                        }

                        // Keeps the device id this request sent in prefs; displayView and userLogout
                        // read it back through getDeviceIDPrefs.
                        getPreferences().edit().putString("device_id", deviceId).commit();
                        getNotificationCount(getLoginIdFromPrefs());

                        Log.e(screenName, "Image url : " + userImageUrl);
                    }
                    else
                    {
                        userLogout(getLoginIdFromPrefs(), getDeviceIDPrefs(), "android");
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                progressDialog.dismiss();
            }
        })
        {

            @Override
            protected Map<String, String> getParams()
            {
                // Posting parameters to dashboard url
                Map<String, String> params = new HashMap<String, String>();
                params.put("loginid", loginId);
                params.put("device_id", deviceId);
                params.put("device_type", deviceType);
                params.put("app_version", appVersion);

                Log.d(screenName, "Dashboard params: " + params.toString());
                return params;
            }

        };
        // Replaces Volley's default policy with one that reports Volley's default timeout and 0 retries,
        // and whose retry() gives the error up at once. All four requests in this class use this same
        // policy.
        strReq.setRetryPolicy(new RetryPolicy()
        {
            @Override
            public int getCurrentTimeout()
            {
                return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            }

            @Override
            public int getCurrentRetryCount()
            {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError
            {
                throw error;
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Posts only the login id to the chat notification URL, with the token appended, and updates
     * the header badge. It never shows the progress dialog itself. It does dismiss the shared one,
     * which a preceding loadDashboardCounts or userLogout may have shown.
     */
    public void getNotificationCount(final String loginId)
    {
        String tag_string_req = "req_notify_count";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.chatNotificationUrl.concat(addTokenString()), new Response.Listener<String>()
        {

            @Override
            public void onResponse(String response)
            {
                Log.d(screenName, "Notification Response: " + response.toString());
                progressDialog.dismiss();
                try
                {
                    JSONObject nObj = new JSONObject(response);
                    if (!nObj.has("logout"))
                    {
                        chatNotificationCount = nObj.getString("chat_notification");
                        // The badge stays hidden only for the exact text "0". For example, "3" is
                        // shown, and so would be "00" or "null".
                        if (!chatNotificationCount.equalsIgnoreCase("0"))
                        {
                            notificationCountText.setVisibility(View.VISIBLE);
                            notificationCountText.setText(chatNotificationCount);
                        }
                        else
                        {
                            notificationCountText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        userLogout(getLoginIdFromPrefs(), getDeviceIDPrefs(), "android");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(screenName, "Notification Error: " + error.getMessage());
                progressDialog.dismiss();
            }
        })
        {

            @Override
            protected Map<String, String> getParams()
            {
                // Posting params to notification url
                Map<String, String> params = new HashMap<String, String>();
                params.put("loginid", loginId);

                return params;
            }

        };
        strReq.setRetryPolicy(new RetryPolicy()
        {
            @Override
            public int getCurrentTimeout()
            {
                return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            }

            @Override
            public int getCurrentRetryCount()
            {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError
            {
                throw error;
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Posts without parameters or token to the defaults URL, which needs no login. The reply
     * supplies contact details, referral text, an optional WhatsApp number, an optional discount
     * banner and the country list. The required keys are read first, so a missing one throws
     * before countries, the banner or preferences change.
     */
    public void getDefaultVaules()
    {
        String tag_string = "req_default";
        StringRequest defaultReq = new StringRequest(Request.Method.POST, ApiUrls.defaultDataUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(screenName, "Default Response: " + response);
                        Log.i(screenName, "AppConfig url_defaults " + ApiUrls.defaultDataUrl);

                        try
                        {
                            JSONObject json = new JSONObject(response);

                            String phone = json.getString("site_phone");
                            String email = json.getString("site_email");
                            boolean isDiscountBanner = json.getBoolean("discount_image");

                            String referalText = json.getString("referral_default_text");

                            String whatsappNo = "";
                            if (json.has("site_whatsapp_no"))
                            {
                                whatsappNo = json.getString("site_whatsapp_no");
                            }

                            // The boolean decides whether a discount banner URL is read. Without
                            // one, the empty string makes the banner fall back to the bundled
                            // image below.
                            if (isDiscountBanner)
                                discountImageUrl = json.getString("discount_image_url");
                            else
                                discountImageUrl = "";

                            // The server's countries replace those of an earlier reply. Index 0
                            // stays the "Select Country" placeholder added in onCreate.
                            JSONArray array = json.getJSONArray("country");
                            countries.subList(1, countries.size()).clear();
                            Country country = null;
                            // Each server entry becomes a Country built from its display value,
                            // option value and country code, appended after the placeholder. With
                            // three entries in the reply, the list ends with four items.
                            for (int i = 0; i < array.length(); i++)
                            {
                                JSONObject object = array.getJSONObject(i);

                                String value = object.getString("valueshow");
                                String option = object.getString("valueoption");
                                String code = object.getString("country_code");
                                country = new Country(value, option, code);
                                countries.add(country);
                            }

                            Log.e(screenName, "Discount Image Url : " + discountImageUrl);
                            Log.e(screenName, "site_whatsapp_no : " + whatsappNo);

                            if (!discountImageUrl.equalsIgnoreCase(""))
                            {
                                Picasso.with(context).load(discountImageUrl)
                                        .placeholder(R.drawable.home_banner).error(R.drawable.home_banner).fit()
                                        .centerInside().into(homeBanner);
                            }
                            else
                            {
                                homeBanner.setImageResource(R.drawable.home_banner);
                            }

                            // Saves the site contact details with apply, which writes in the
                            // background, unlike the commit calls used elsewhere in this class.
                            // The call and email alerts and the WhatsApp button read these values
                            // back.
                            getPreferences().edit().putString("app_phone", phone).putString("app_email", email)
                                    .putString("referal_text", referalText).putString("whatsapp_no", whatsappNo).apply();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(screenName, "Error : " + error.toString());
            }
        });

        defaultReq.setRetryPolicy(new RetryPolicy()
        {
            @Override
            public int getCurrentTimeout()
            {
                return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            }

            @Override
            public int getCurrentRetryCount()
            {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError
            {
                throw error;
            }
        });

        AppController.getInstance().addToRequestQueue(defaultReq, tag_string);
    }

    /**
     * Returns true whenever the system reports an active network. It does not ask whether that
     * network is actually connected.
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Connects the indexing client before starting the view action that uses it. It also gives the
     * rating helper its start hook and its chance to show the rate dialog.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        apiClient.connect();
        AppHelper.onStart(this);
        AppHelper.showRateDialogIfNeeded(this);
        Action viewAction = Action.newAction(Action.TYPE_VIEW, "Perspective Page", Uri.parse("http://host/path"),
                Uri.parse("android-app://com.elrorel/http/host/path"));
        AppIndex.AppIndexApi.start(apiClient, viewAction);
    }

    /**
     * Removes the fragment stored under the given tag in its own transaction. userLogout calls it
     * with "logout" when the server refuses the logout.
     */
    public void removeFragmentByTag(String key)
    {
        Fragment f = getSupportFragmentManager().findFragmentByTag(key);
        getSupportFragmentManager().beginTransaction().remove(f).commit();
    }

    /**
     * Reads versionName from this app's package info and caches the manager and info in fields.
     * The value goes into every dashboard request as app_version.
     */
    private String getAppVersion()
    {
        packageManager = context.getPackageManager();
        try
        {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return packageInfo.versionName;
    }

    /**
     * Posts the login id, device id and type to the logout URL with the token appended. On a true
     * "logout" flag it clears the login flag and then the whole preference file, unwinds the stack
     * and restarts this activity. Otherwise it shows an error and removes the logout screen. Any
     * exception while handling the reply is logged and ignored.
     */
    public void userLogout(final String loginId, final String deviceId, final String deviceType)
    {
        progressDialog.show();
        // Tag used to cancel the request
        String tag_string_req = "req_logout";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.logoutUrl.concat(addTokenString()), new Response.Listener<String>()
        {

            @Override
            public void onResponse(String response)
            {
                Log.d(screenName, "Logout Response: " + response.toString());
                progressDialog.dismiss();
                Log.i(screenName, "AppConfig url " + ApiUrls.logoutUrl);
                try
                {
                    JSONObject nObj = new JSONObject(response);
                    if (nObj.has("logout"))
                    {
                        logoutSuccess = nObj.getBoolean("logout");
                    }
                    if (logoutSuccess)
                    {
                        // Remove login detail from getPreferences()
                        addLoginDetailToPrefs(false);
                        // Show a logout message
                        showMessage("Logout successfully...");

                        // Clearing all preferences also removes the token and login id. This
                        // happens only after the logout request's URL and parameters have already
                        // been built from them.
                        removePerferences();

                        // Return to home
                        removeAllFragment();
                        // Starts a fresh Perspective and finishes this one. The new instance then
                        // reads the cleared login flag and builds the logged-out menu and
                        // dashboard.
                        Intent intent = new Intent(context, Perspective.class);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        showMessage("Something went wrong, please try after some time.");

                        removeFragmentByTag("logout");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(screenName, "Notification Error: " + error.getMessage());
                progressDialog.dismiss();
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Posting params to logout url
                Map<String, String> params = new HashMap<String, String>();
                params.put("loginid", loginId);
                params.put("device_id", deviceId);
                params.put("device_type", deviceType);

                Log.d(screenName, "Logout params: " + params.toString());
                return params;
            }

        };

        strReq.setRetryPolicy(new RetryPolicy()
        {
            @Override
            public int getCurrentTimeout()
            {
                return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            }

            @Override
            public int getCurrentRetryCount()
            {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError
            {
                throw error;
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Same cast rule as addCheckPointsFragment: data must be an ArrayList of Parcelable slices.
     * The origin string is passed under "tag".
     */
    public void addSliceInfoFragment(List<Slices> data, String from)
    {
        sliceInfoFragment = new SlicesInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("slice", (ArrayList<? extends Parcelable>) data);
        bundle.putString("tag", from);
        sliceInfoFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_full, sliceInfoFragment, SlicesInfoFragment.screenName)
                .addToBackStack(SlicesInfoFragment.screenName).commit();
    }

    /**
     * Registers the token receiver only while the activity is resumed, so broadcasts sent while it
     * is paused are not delivered here. The receiver listens for both registration actions but
     * acts only on success.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // register GCM registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("RegistrationSuccess"));

        // register GCM registration error receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("RegistrationError"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
    }

    /**
     * Builds the query fragment for the token, starting with "&". The request methods join it
     * straight onto the end of their URL with concat. With no saved token it yields "&token=".
     */
    public String addTokenString()
    {
        return "&token=" + getAPIToken();
    }

    /**
     * Opens a new-order form with earlier choices restored. It passes five selection positions,
     * the price strings and the countries list under the keys the form reads, and pushes onto the
     * back stack under the form's tag like addNewOrderFragment does.
     */
    public void addOrderFragment(int assign_pos, int urgency_pos, int currency_pos, int level_subject_pos,
                                 int numPages_pos, String tag, String cppString, String totalString, String cpp_d,
                                 String total_d, String discount, String sAmnt, String discountAmt, String sAmnt_d,
                                 String discountAmt_d, ArrayList<Country> countries)
    {
        newOrderFragment = new NewOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pos_assign", assign_pos);
        bundle.putInt("pos_urgency", urgency_pos);
        bundle.putInt("pos_currncy", currency_pos);
        bundle.putInt("pos_level", level_subject_pos);
        bundle.putInt("pos_numPages", numPages_pos);
        bundle.putString("tag", tag);
        bundle.putString("costPerpage", cppString);
        bundle.putString("totalCost", totalString);
        bundle.putString("passCPP", cpp_d);
        bundle.putString("passToatal", total_d);
        bundle.putString("discount", discount);
        bundle.putString("saveAmt", sAmnt);
        bundle.putString("priceAfterDis", discountAmt);
        bundle.putString("passSaveAmt", sAmnt_d);
        bundle.putString("passDisPrice", discountAmt_d);
        bundle.putParcelableArrayList("countries", countries);
        newOrderFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, newOrderFragment, NewOrderFragment.TAG)
                .addToBackStack(NewOrderFragment.TAG).commit();
    }

    /**
     * Passes the twelve preview strings under fixed keys, including five file slots that are
     * stored whether or not they are empty.
     */
    public void addPreviewFragment(String preview_custOrderId, String preview_paperTopic, String preview_paperType,
                                   String preview_deliveryDay, String preview_noOfPage, String preview_costPerPage,
                                   String preview_totalCost, String preview_userFile1, String preview_userFile2,
                                   String preview_userFile3, String preview_userFile4, String preview_userFile5)
    {
        previewFragment = new OrderPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("custome_order_id", preview_custOrderId);
        bundle.putString("paperTopic", preview_paperTopic);
        bundle.putString("typeOfPaper", preview_paperType);
        bundle.putString("deliveryDate", preview_deliveryDay);
        bundle.putString("noPages", preview_noOfPage);
        bundle.putString("costPerPage", preview_costPerPage);
        bundle.putString("totalCost", preview_totalCost);
        bundle.putString("file1", preview_userFile1);
        bundle.putString("file2", preview_userFile2);
        bundle.putString("file3", preview_userFile3);
        bundle.putString("file4", preview_userFile4);
        bundle.putString("file5", preview_userFile5);
        previewFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_above, previewFragment, OrderPreviewFragment.TAG)
                .addToBackStack(OrderPreviewFragment.TAG).commit();
    }

    /**
     * Ends the indexing view action before disconnecting, since ending it needs the client that
     * onStart connected.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        Action viewAction = Action.newAction(Action.TYPE_VIEW, "Perspective Page", Uri.parse("http://host/path"),
                Uri.parse("android-app://com.elrorel/http/host/path"));
        AppIndex.AppIndexApi.end(apiClient, viewAction);
        apiClient.disconnect();
    }

}
