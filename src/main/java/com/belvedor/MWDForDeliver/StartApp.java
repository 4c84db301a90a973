/*
 * Launch screen that shows its layout, starts the login screen and finishes at once, so Back never
 * returns to it.
 */
package com.belvedor.MWDForDeliver;

import android.content.Intent;
import android.os.Bundle;

import com.belvedor.common.HjActivity;

/**
 * The launcher: opens the login screen and closes.
 */
public class StartApp extends HjActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		startActivity(new Intent(this, Login.class));
		finish();
	}
}
