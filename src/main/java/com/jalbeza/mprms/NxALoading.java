package com.jalbeza.mprms;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.jalbeza.mprms.co_ktnc.R;

/**
 * Vendor 12's loading screen, shown over Main while it starts; it closes by itself.
 */
public class NxALoading extends Activity {
	static final int SHOW_MS = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, SHOW_MS);
	}
}
