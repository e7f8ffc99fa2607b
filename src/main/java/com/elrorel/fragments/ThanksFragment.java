/*
 * Thank-you screen shown with login, after an order. It reads an optional message and order id
 * from the arguments and passes the message to the host Perspective. It hides the shared footer
 * and wires chat, call, email, WhatsApp and menu actions back to the host. A SmallBang burst plays
 * over the thanks text automatically two seconds after the view is created, and again on each tap.
 */
package com.elrorel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.SavewhatsAppNumber;
import com.elrorel.animation.AnimationStateListener;
import com.elrorel.animation.SmallBang;
import com.elrorel.base.AppController;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ThanksFragment extends Fragment {
    public static String screenName="thanks";
    TextView thanksText;
    String message;
    String orderId;
    SmallBang smallBang;
    LinearLayout whatsappLayout;

    Perspective perspective;
    ImageView menuButton;

    /**
     * Looks the view up lazily through getView(), so it only works after onCreateView has returned
     * a view.
     */
    public LinearLayout getLayout_whatsapp() {
        if (whatsappLayout == null)
            whatsappLayout = (LinearLayout) getView().findViewById(R.id.layout_whatsapp);
        return whatsappLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_thankyou, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("","***INSIDE***"+screenName);
        // Attaches the burst animation to the activity's window, so it can draw beyond this
        // fragment's own bounds.
        smallBang = SmallBang.attach2Window(getActivity());

        menuButton = (ImageView) view.findViewById(R.id.thx_menu);
        thanksText = (TextView) getView().findViewById(R.id.txt_thanks);

        if (thanksText.getVisibility()==View.GONE)
            thanksText.setVisibility(View.VISIBLE);

        // Get tracker.
        Tracker t = ((AppController) getActivity().getApplication()).getDefaultTracker();
        // Set screen name.
        t.setScreenName("ThanksWithLogin");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // The footer is a static field on Perspective, so hiding it here affects whichever
        // Perspective view it currently refers to.
        Perspective.footerLayout.setVisibility(View.GONE);
        Bundle bundle = getArguments();
        // Without arguments, message and orderId stay null, and null is what showMessage and the
        // chat action then receive.
        if (bundle != null) {
            message = bundle.getString("mgs");
            orderId = bundle.getString("cust_order_id");
        }
        getPerspective().showMessage(message);

        Log.d(screenName, "Message in thanks : " + message);
        ((RelativeLayout) view.findViewById(R.id.layout_chatWriter)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPerspective().addChatWithIDFragment(orderId);
            }
        });

        ((RelativeLayout) view.findViewById(R.id.layout_callWriter)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone number comes from Perspective's stored preferences; the email action
                // below passes 2 with the stored email instead of 1.
                getPerspective().addCustomAlertFragment(1, getPerspective().getAppPhoneFromPrefs(), "");
            }
        });

        ((TextView) view.findViewById(R.id.thank_call)).setText(getPerspective().getAppPhoneFromPrefs());

        ((TextView) view.findViewById(R.id.thank_call)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPerspective().addCustomAlertFragment(1, getPerspective().getAppPhoneFromPrefs(), "");
            }
        });
        ((TextView) view.findViewById(R.id.thank_email)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPerspective().addCustomAlertFragment(2, getPerspective().getAppEmailFromPrefs(), "");
            }
        });
        thanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateText(view);
            }
        });
        // The Handler is created on the main thread, so after 2000 ms the simulated click runs
        // animateText on the UI thread with no user input.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                thanksText.performClick();
            }
        },2000);

        getLayout_whatsapp().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens SavewhatsAppNumber with the host's WhatsApp number under the "number"
                // extra.
                startActivity(new Intent(getActivity(), SavewhatsAppNumber.class).putExtra("number", getPerspective().getWhatsAppNumber()));

            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the click to the activity's own menu image, so this button acts exactly
                // like the host's menu.
                getPerspective().menuImage.performClick();
            }
        });
    }

    /**
     * Changes the text colour for good, then plays the burst centred on the tapped view. Both
     * listener callbacks are empty, so nothing follows the animation.
     */
    private void animateText(View view) {
        thanksText.setTextColor(0xFFCD8BF8);
        smallBang.bang(view, 50, new AnimationStateListener() {
            @Override
            public void onAnimationStart() {

            }

            @Override
            public void onAnimationEnd() {

            }
        });
    }

    @Override
    public void onResume() {
        Log.e(screenName,"OnResume Called :");
        super.onResume();
    }

    /**
     * Same cached cast as in the other fragments, so the host must be a Perspective.
     */
    public Perspective getPerspective() {
        if (perspective == null)
            perspective = (Perspective) getActivity();
        return perspective;
    }
}
