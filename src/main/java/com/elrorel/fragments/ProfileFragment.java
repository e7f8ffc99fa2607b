package com.elrorel.fragments;

import android.support.v4.app.Fragment;

public class ProfileFragment extends Fragment {
    public static final String logTag = "ProfileFragment";
}
