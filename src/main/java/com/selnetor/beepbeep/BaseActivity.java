package com.selnetor.beepbeep;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * The support FragmentActivity that the app's screens share.
 */
public class BaseActivity extends FragmentActivity {

	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
