/*
 * Shows an about screen with the app name, version, device build details and the current time, and
 * lets a hidden gesture sequence switch the shared admin mode on or off. Every touch passes
 * through dispatchTouchEvent to a GestureDetector, whose double-tap and fling callbacks raise two
 * counters and call checkAdmin. When both counters pass three, Main.mCfg.admin_mode flips, the
 * config button's visibility follows it, and the flag is written to shared preferences. onResume
 * clears the counters and refreshes the text, so the whole sequence has to be done within one
 * visit to the screen.
 */
package com.jalbeza.mprms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbeza.mprms.co_ktnc.R;

import java.util.Date;

public class NxAInfo extends Activity {
	
	private GestureDetector mGestureDetector = null;	
	private int mDoubleTapCount = 0;
	private int mFlingCount = 0;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m_info);
		
		// Vendor 10 keeps the icon from the layout; any other vendor gets ico128 as the
		// background.
		if (Main.mCfg.vendor != 10) {
			ImageView icon = (ImageView) findViewById(R.id.info_icon);
			icon.setBackgroundResource(R.drawable.ico128);									
		}
		
		// The config button is shown only in admin mode; INVISIBLE still keeps its space in the
		// layout.
		if (Main.mCfg.admin_mode) findViewById(R.id.setcfg).setVisibility(View.VISIBLE);
		else  findViewById(R.id.setcfg).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.setcfg).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NxAInfo.this, NxACfg.class);
				startActivityForResult(intent, 0);
			}
		});	
		
		// Double taps and flings together toggle the admin mode
		 mGestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    public boolean onDoubleTap(MotionEvent e) {
                    	mDoubleTapCount++;
                    	checkAdmin();
                        return true;
                    }

                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return true;
                    }

                    // Returning true reports each down event as handled, and that becomes the
                    // return value of dispatchTouchEvent for it.
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                            float velocityX, float velocityY) {
                    	mFlingCount++;
                    	checkAdmin();
                        
                        return true;
                    }


                    public void onShowPress(MotionEvent e) {
                    }

                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }
                });
		
	}
	
	void checkAdmin() {
		// Both counts must reach at least four, in any order. For example, four double taps and
		// three flings do nothing until the fourth fling arrives. Both counts then go back to
		// zero, so the next toggle needs a fresh sequence.
		if (mDoubleTapCount > 3 && mFlingCount > 3) {
			mDoubleTapCount = mFlingCount = 0;
			Main.mCfg.admin_mode = !Main.mCfg.admin_mode;
			if (Main.mCfg.admin_mode) {
				findViewById(R.id.setcfg).setVisibility(View.VISIBLE);
				Toast.makeText(this, "You are admin!", Toast.LENGTH_SHORT).show();				
			} else {
				findViewById(R.id.setcfg).setVisibility(View.INVISIBLE);
				Toast.makeText(this, "You are not admin!", Toast.LENGTH_SHORT).show();				
			}
			
			saveNowAdminValue();
		}		
	}
	
	public void saveNowAdminValue() { 
		// The preference file name is the package name with Main.prefName appended. commit()
		// writes synchronously and returns a success flag, which is not checked here.
		String nameCfgXml = getPackageName() + Main.prefName;
		SharedPreferences pref = getSharedPreferences(nameCfgXml, MODE_PRIVATE);	
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("cfgk_admin", Main.mCfg.admin_mode);		
		edit.commit();	
  
	}
	
	 @Override
	 public boolean dispatchTouchEvent(MotionEvent ev) {
		 // The views still receive every event first, so the button keeps working. What this
		 // method returns comes from the gesture detector, not from the views.
		 super.dispatchTouchEvent(ev);
        return mGestureDetector.onTouchEvent(ev);
	 }
	 
	 @Override
	 protected void onResume() {
		 // Gestures from an earlier visit never count toward the toggle.
		 mDoubleTapCount = 0;
		 mFlingCount = 0;
		 setText();		 
		 super.onResume();
	 }
	 
	 void setText() {
		 try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
				StringBuffer buf = new StringBuffer();
				if (Main.mCfg.vendor == 10) buf.append(getString(R.string.app_name) + "\n");
				else buf.append(Main.mCfg.appname + "\n");
				buf.append("Ver " + pi.versionName);
				((TextView)findViewById(R.id.progname)).setText(buf);
				
				buf = new StringBuffer();
				Date dt = new Date();	
				// getTimezoneOffset returns minutes behind UTC, so dividing by 60 and negating
				// gives the hour offset: UTC+9 gives -540, then gap 9, shown as "(GMT+9)".
				// Half-hour zones are truncated, so UTC+5:30 shows as 5. A zero gap prints
				// "(GMT0)", and negative gaps carry their own minus sign.
				int gap = -(dt.getTimezoneOffset() / 60);
				buf.append(Build.ID + " " + Build.VERSION.RELEASE + ":" + Build.VERSION.SDK + ":" + pi.versionCode + "\n");
				buf.append(dt);
				if (gap > 0) buf.append(" (GMT+" + gap + ")");
				else buf.append(" (GMT" + gap + ")");
				((TextView)findViewById(R.id.info_etc)).setText(buf);		
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	 }

}
