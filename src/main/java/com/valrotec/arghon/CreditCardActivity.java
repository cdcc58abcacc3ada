package com.valrotec.arghon;

import android.os.Bundle;

public class CreditCardActivity extends ArghonBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
