package com.jalbeza.mprms;

import android.app.Activity;
import android.os.Bundle;

import com.jalbeza.mprms.co_ktnc.R;

/**
 * Only shows the fn_main layout and holds no state.
 */
public class NxFnMain extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fn_main);

	}
}
