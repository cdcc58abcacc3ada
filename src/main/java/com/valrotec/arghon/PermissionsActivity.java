package com.valrotec.arghon;

import android.os.Bundle;

public class PermissionsActivity extends ArghonBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
