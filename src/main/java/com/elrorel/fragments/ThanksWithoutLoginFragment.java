/*
 * Shows the server's success message to a user who placed an order without logging in, and sends a
 * "ThanksWithoutLogin" screen view. Its single button clears the host's fragments and opens the
 * sign-in activity.
 */
package com.elrorel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elrorel.Activity_SignIn;
import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.base.AppController;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ThanksWithoutLoginFragment extends Fragment {
    public static String screenName = "thank_login";
    String message;
    TextView messageText;
    Perspective perspective;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_thanks_pop, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get tracker.
        Tracker t = ((AppController) getActivity().getApplication()).getDefaultTracker();
        // Set screen name.
        t.setScreenName("ThanksWithoutLogin");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Unlike ThanksFragment, the arguments are required here; if they are missing,
        // getArguments() is null and this line throws. The message key "mgs" is the same in both
        // fragments.
        message = getArguments().getString("mgs");
        messageText = (TextView) view.findViewById(R.id.txt_succuseful_msg);
        messageText.setText(message);
        Log.e("", "Message : " + message);

        ((Button) view.findViewById(R.id.btn_back_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fragments are cleared through the host before sign-in starts. The host activity
                // is not finished here, so it stays on the back stack beneath the sign-in screen.
                getPerspective().removeAllFragment();
                startActivity(new Intent(getActivity(), Activity_SignIn.class));
            }
        });
    }

    /**
     * Cached cast of the host activity, so the host must be a Perspective for the button action to
     * work.
     */
    public Perspective getPerspective() {
        if (perspective == null)
            perspective = (Perspective) getActivity();
        return perspective;
    }
}
