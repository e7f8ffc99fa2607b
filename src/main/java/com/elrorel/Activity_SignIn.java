package com.elrorel;

import android.support.v4.app.FragmentActivity;

public class Activity_SignIn extends FragmentActivity {
}
