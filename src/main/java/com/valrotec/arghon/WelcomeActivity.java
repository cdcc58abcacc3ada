package com.valrotec.arghon;

import android.os.Bundle;

public class WelcomeActivity extends ArghonBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
