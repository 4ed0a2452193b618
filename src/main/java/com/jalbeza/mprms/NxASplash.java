/*
 * Shows a blank layout for about a second, then starts Main and closes itself. A background thread
 * sleeps ten times for 100 ms. The start and finish calls sit in the finally block, so they run
 * even if the sleep throws. The other lifecycle methods only log.
 */
package com.jalbeza.mprms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.lib.NxLog;

public class NxASplash extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dummy_activity);

		Thread welcomeThread = new Thread() {

			int wait = 0;
			@Override
			public void run() {
				try {
					super.run();
					// Ten steps of 100 ms add up to a wait of about 1000 ms.
					while (wait < 1000) {
						sleep(100);
						wait += 100;
					}
				} catch (Exception e) {
					System.out.println("EXc=" + e);
				} finally {
					// This runs on the worker thread, not the UI thread.
					startActivity(new Intent(NxASplash.this, Main.class));
					finish();
				}
			}
		};
		welcomeThread.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NxLog.d(this, "onDestroy");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		NxLog.d(this, "onResume");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		NxLog.d(this, "onRestart");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		NxLog.d(this, "onStop");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		NxLog.d(this, "onStart");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		NxLog.d(this, "onPause");
	}
	
}
