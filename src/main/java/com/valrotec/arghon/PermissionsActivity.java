package com.valrotec.arghon;

import android.os.Bundle;

/**
 * Explains why Arghon asks for each permission. ArghonBaseActivity.checkPermission opens it the
 * first time a permission needs explaining; its OK button (img_backbutton_click) closes it.
 */
public class PermissionsActivity extends ArghonBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permissions);
	}
}
