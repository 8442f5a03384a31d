package com.selnetor.beepbeep;

import android.support.v4.app.FragmentActivity;

/**
 * The support FragmentActivity that the app's screens share.
 */
public class BaseActivity extends FragmentActivity {
}
