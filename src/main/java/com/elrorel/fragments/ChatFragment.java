package com.elrorel.fragments;

import android.support.v4.app.Fragment;

public class ChatFragment extends Fragment {
    public static final String TAG = "ChatFragment";
}
