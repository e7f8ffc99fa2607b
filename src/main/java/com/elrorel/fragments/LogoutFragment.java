/*
 * Shows a logout confirmation view and records a "Logout" screen view with the app's analytics
 * tracker. Its two buttons pass control to the host activity, cast to Perspective. "No" closes the
 * current fragment. "Yes" asks the activity to log the user out, passing the login id and device
 * id stored in prefs and the platform string "android".
 */
package com.elrorel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elrorel.Perspective;
import com.elrorel.R;
import com.elrorel.base.AppController;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LogoutFragment extends Fragment {

	public static String logoutTag = "logout";

	Perspective perspective;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_logout_pop, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		AppController application = (AppController) getActivity().getApplication();
		Tracker mTracker = application.getDefaultTracker();
		mTracker.setScreenName("Logout");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		((Button) view.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPerspective().closeCurrentFragment();
			}
		});
		((Button) view.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPerspective().userLogout(
						getPerspective().getLoginIdFromPrefs(),
						getPerspective().getDeviceIDPrefs(), "android"
				);
			}
		});
	}

	/**
	 * Casts the host activity once and caches it. The host must be a Perspective, or the cast
	 * throws ClassCastException.
	 */
	public Perspective getPerspective() {
		if (perspective == null) {
			perspective = (Perspective) getActivity();
		}
		return perspective;
	}

}
