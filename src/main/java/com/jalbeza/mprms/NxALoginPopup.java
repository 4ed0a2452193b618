/*
 * Shows a popup with two buttons. One records through Main.mMain.SaveSecurityLoginPopup(true) that
 * the popup should not appear again and then closes; the other only closes. Phones are held in
 * portrait both at creation and on each configuration change. On tablets, a configuration change
 * reloads the layout through init and releases the orientation.
 */
package com.jalbeza.mprms;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.lib.NxLog;

public class NxALoginPopup extends Activity implements View.OnClickListener {
	
	Button b_notshow, b_close;
	public static NxALoginPopup popup = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!Main.mMain.isTablet(NxALoginPopup.this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		init();
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.notshow:
				Main.mMain.SaveSecurityLoginPopup(true);
				finish();
				break;
			case R.id.close:
				finish();
				break;		
		}
	}
	
	/**
	 * Calling this again, as onConfigurationChanged does, replaces the content view, looks the two
	 * buttons up again and rewires their listeners.
	 */
	public void init(){
		setContentView(R.layout.m_security_login_popup);
		
		b_notshow = (Button)findViewById(R.id.notshow);
		b_close = (Button)findViewById(R.id.close);	
		b_notshow.setOnClickListener(this);
		b_close.setOnClickListener(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (Main.mMain.isTablet(NxALoginPopup.this)) {
			NxLog.e("NxALoginPopup onConfigurationChanged isTablet");
			init();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			NxLog.e("NxALoginPopup onConfigurationChanged isMobile");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}
}
