/*
 * Runs the app's top-level tab screen. onCreate picks a vendor number and app name from the
 * package name, loads saved settings into the shared static NxCfg, and builds the list tab, an
 * optional image tab and the settings tab. It then opens an unlock or login screen if the settings
 * call for one. Settings live in one private SharedPreferences file: loadConfig reads every key
 * and writes it straight back, and each Save method updates one key together with its mCfg field.
 * Child screens report back through onActivityResult, which may finish the activity. For vendor 10
 * it also registers for GCM push and passes register, update and unregister calls to
 * NxPushMethods.
 */
package com.jalbeza.mprms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.lib.AxStrCrypto;
import com.jalbeza.mprms.lib.NxAViewTab;
import com.jalbeza.mprms.lib.NxCfg;
import com.jalbeza.mprms.lib.NxDevice;
import com.jalbeza.mprms.lib.NxLog;
import com.jalbeza.mprms.push.NxPushMethods;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

public class Main extends TabActivity {
	/**
	 * Suffix added to the package name to form the preference file name that every settings method
	 * opens.
	 */
	public static String prefName = "_preferences";	
	public static String prefkey = "<PREF_KEY>";
	/**
	 * Set in onCreate and never cleared in onDestroy, so it keeps pointing at the most recently
	 * created instance.
	 */
	public static Main mMain = null;
	public static TabHost itabHost = null;
	
	/**
	 * A fresh NxCfg replaces this on every onCreate, so fields that loadConfig does not fill start
	 * from NxCfg's defaults each time.
	 */
	public static NxCfg mCfg = null;
	static NxCfg getCfg() { return mCfg; }
	
	
    private MyView mv_list = null;
    private MyView mv_image = null;
    private MyView mv_info = null;
    public ImageView i_list = null;
    public ImageView i_image = null;
    public ImageView i_info = null;

    public AudioManager mAudioManager;
	NxDlgPassword mDlg = null;
	
	/**
	 * Filled from the launch extra Main_hiddenMsg and compared with each stored device's ddnsid in
	 * onCreate.
	 */
	public String mHiddenMsg = "";

    // Database
    public NxDbHelper	mDBh = null;  

    /**
     * Masks the size bits out of screenLayout and returns them as they are, except that a
     * normal-size screen returns 0 instead of its constant. Any unlisted value, such as undefined,
     * falls through unchanged. Each matched size is also logged at error level.
     */
    public int screenSize() { 
    	int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

    	switch (screenSize) {
    	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
    		NxLog.e("SCREENLAYOUT_SIZE_XLARGE");
    		return Configuration.SCREENLAYOUT_SIZE_XLARGE; 
    	case Configuration.SCREENLAYOUT_SIZE_LARGE:
    		NxLog.e("SCREENLAYOUT_SIZE_LARGE");
    		return Configuration.SCREENLAYOUT_SIZE_LARGE; 
    	case Configuration.SCREENLAYOUT_SIZE_NORMAL:
    		NxLog.e("SCREENLAYOUT_SIZE_NORMAL");
    		return 0; 
    	case Configuration.SCREENLAYOUT_SIZE_SMALL:
    		NxLog.e("SCREENLAYOUT_SIZE_SMALL");
    		return Configuration.SCREENLAYOUT_SIZE_SMALL; 
    	}
		return screenSize;
    }

    /**
     * True for large and extra-large layouts; onCreate and onConfigurationChanged both use it to
     * decide whether to lock portrait.
     */
    public boolean isTablet(Context context) {
    	boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    	boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
    	return (xlarge || large);
    }
    
    
    /**
     * Tab tags. toggleTabImage and the tab listener compare tags against these constants with ==,
     * so tags must be these same String objects, which TabHost hands back unchanged.
     */
    public static final String TabNameList = "list";
    public static final String TabNameImage = "image";
    public static final String TabNameView = "view";
    public static final String TabNameInfo = "info";
    /**
     * Set by loadConfig and getLockPass. The Save methods read it, so they depend on loadConfig
     * having run first, as it does in onCreate.
     */
    public String prefFileName;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        
        // Published first so that mMain and mCfg are available to everything that runs later.
        mMain = this;
        mCfg = new NxCfg();
        
        // Phones are locked to portrait; tablets keep whatever orientation the system gives.
        if (isTablet(this) == false) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	
        }
        // Must come before setContentView below, because the framework rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        String autoRun = null;
        Intent triggeringIntentMain = getIntent();
        if(triggeringIntentMain != null) {
        	// A launch through a URI uses its host as the auto-run marker; later code only checks
        	// whether it is non-null.
        	Uri uri = triggeringIntentMain.getData();
	        if(uri != null) {
	            autoRun = uri.getHost();
	            NxLog.d("RUN : \n" + autoRun);
	        } 
        }
        if(autoRun != null) {
        	mCfg.auto_launch = true;
        }
        String nameCfgXml = getPackageName() + prefName;
        getSharedPreferences(nameCfgXml, Activity.MODE_PRIVATE);
        
        // Open the device whose DDNS id was passed in the launch extras
        if(mCfg.vendor == 10) {
	        // Walks every stored device row. The first row whose ddnsid equals the hidden message
	        // is wrapped as a serialized NxDevice inside a nested Bundle and opened in NxAViewTab,
	        // and this activity finishes. finish() does not return from onCreate, so the rest of
	        // the setup below still runs.
	        Bundle bun = this.getIntent().getExtras();
	        if(bun != null) {
	            mHiddenMsg = bun.getString("Main_hiddenMsg");
	            // Created lazily here; onDestroy releases it through NxDbHelper.exitInstance only
	            // when this instance created it.
	            if(mDBh == null) mDBh = NxDbHelper.getHelperInstance(this);
	            Cursor cursor = mDBh.fetchAllRows();
				if (cursor.moveToFirst()) {
					do {
						NxDevice dev = new NxDevice(cursor);
						Bundle bundle = new Bundle();
				        bundle.putSerializable("bundle_dev", dev);
						// If the extra is absent, mHiddenMsg is null and no row matches.
						if(dev.ddnsid.equals(mHiddenMsg)) {
				        
							Intent it = new Intent(this, NxAViewTab.class);	
				            it.putExtra("bundle_dev", bundle);
				        	this.startActivity(it);
				        	finish();
				        	break;
						}
					} while(cursor.moveToNext());
				}
				// Reached on both the match and no-match paths, because break only leaves the
				// loop.
				cursor.close();
	        }
        }

         
        mAudioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
 
        setContentView(R.layout.main);
        
        // Each exact package name maps to a vendor number and app name; any other package gets
        // vendor 10 and the default name.
        String myPackageName = getPackageName();
        if(myPackageName.equals("com.jalbeza.mprms.co_adtcaps")) {
        	mCfg.vendor = 1;
        	mCfg.appname = getString(R.string.app_name_adt);
        } else if(myPackageName.equals("com.jalbeza.mprms.co_adtcaps_hd")) {
        	mCfg.vendor = 9;
        	mCfg.appname = getString(R.string.app_name_adt_hd);
        } else if(myPackageName.equals("com.jalbeza.mprms.co_ubitec")) {
        	mCfg.vendor = 2;
        	mCfg.appname = getString(R.string.app_name_ubitec);
        } else if(myPackageName.equals("com.jalbeza.mprms.co_skb")) {
        	mCfg.vendor = 3;
        	mCfg.appname = getString(R.string.app_name_skb);
        } else if(myPackageName.equals("com.jalbeza.mprms.co_ktnc")) {
        	mCfg.vendor = 4;
        	mCfg.appname = getString(R.string.app_name_ktnc);
        } else if(myPackageName.equals("com.jalbeza.mprms.co_bosch")) {
        	mCfg.vendor = 5;
        	mCfg.appname = getString(R.string.app_name_bosch);
        } else if(myPackageName.equals("com.jalbeza.mprms.co_dmvs")) {
        	mCfg.vendor = 6;
        	mCfg.appname = getString(R.string.app_name_dmvs);
        } else if(myPackageName.equals("com.jalbeza.mprms.co_ivt")) {
        	mCfg.vendor = 7;
        	mCfg.appname = getString(R.string.app_name_ivt);
        } else if(myPackageName.equals("com.jalbeza.mprms.co_cnd")) {
        	mCfg.vendor = 8;
        	mCfg.appname = getString(R.string.app_name_cnd);
        } else if(myPackageName.equals("com.jalbeza.mprms.co_vault")) {
        	mCfg.vendor = 11;
        	mCfg.appname = getString(R.string.app_name_vault);
        } else if(myPackageName.equals("com.jalbeza.mprms.co_nsok")) {
        	mCfg.vendor = 12;
        	mCfg.appname = getString(R.string.app_name_nsok);
        } else {        
        	mCfg.vendor = 10;
        	mCfg.appname = getString(R.string.app_name);
        }     
        
        // Runs after the vendor is set and before the tabs are built, because admin_mode and the
        // login flags it loads decide which tabs and screens follow.
        loadConfig();
                    
        // Only vendor 10 sets up push. It swaps the default host for a fixed address, gets or
        // requests a GCM registration id, and creates the NxPushMethods that Register, Update and
        // Unregister need. For other vendors mPM stays null. Vendor 12 instead opens NxALoading on
        // top.
        if(mCfg.vendor == 10) {
	        if(s_ipAdd.equals("push.service.example") == true) s_ipAdd = "203.0.113.16";
	        registerToken();
	        
	        mPM = new NxPushMethods();        	
        } else if(mCfg.vendor == 12) {
        	this.startActivity(new Intent(this, NxALoading.class));
        }
        
        
        // Display size in pixels, kept in the public statics mX and mY.
        mX = getWindowManager().getDefaultDisplay().getWidth();
        mY = getWindowManager().getDefaultDisplay().getHeight();
        NxLog.d("-----------------------------------------------------");
        NxLog.d("Initializing Main TabActivity... SDK " + Integer.parseInt(Build.VERSION.SDK));
        NxLog.d("Core " + mCfg.cpu_core);
        NxLog.d("Resolution " + mX + " x " + mY);
        NxLog.d("Pkg : " + myPackageName);
        NxLog.d("-----------------------------------------------------");
                
        itabHost = (TabHost)findViewById(android.R.id.tabhost);
        itabHost = getTabHost();

        // setup must run before any addTab call.
        itabHost.setup();        
        
        // Each MyView holds a normal icon and a selected icon; toggleTabImage switches between
        // them.
        mv_list = new MyView(this, R.drawable.t_list, R.drawable.t_list2, getString(R.string.list));
        mv_image = new MyView(this, R.drawable.t_image, R.drawable.t_image2, getString(R.string.image));
        mv_info = new MyView(this, R.drawable.t_info, R.drawable.t_info2, getString(R.string.setting));

        itabHost.addTab(itabHost.newTabSpec(TabNameList).setIndicator(mv_list).setContent(new Intent(this, NxAList.class)));
        
        // The image tab exists only in admin mode, so the settings tab sits at index 2 with it and
        // at index 1 without it.
        if(mCfg.admin_mode) itabHost.addTab(itabHost.newTabSpec(TabNameImage).setIndicator(mv_image).setContent(new Intent(this, NxAGallery.class)));
        
        itabHost.addTab(itabHost.newTabSpec(TabNameInfo).setIndicator(mv_info).setContent(new Intent(this, NxACfg.class)));             
        // On each change the tab icons are re-tinted, the view tag opens NxAViewTab, and the
        // current tab view gets a touch listener that returns false so touches still reach the
        // tab.
        itabHost.setOnTabChangedListener(new OnTabChangeListener() {	
			@Override
			public void onTabChanged(String tabId) {
				toggleTabImage(tabId);
					
				if(tabId == TabNameView) {
        			Intent intent = new Intent(Main.this, NxAViewTab.class);
        			// Request code 1 sends the result to the NxAViewTab branch of
        			// onActivityResult.
        			intent.putExtra("reqview", 10);
        			Main.this.startActivityForResult(intent, 1);
        			
				} 
	        	

				itabHost.getCurrentTabView().setOnTouchListener(new View.OnTouchListener() {
					@Override
                    public boolean onTouch(View v, MotionEvent event) {
                    	return false;
                    }
                });
			}
		});        
        itabHost.setCurrentTab(0);
        
        
        
        // Login
        if(autoRun != null) {
        	// Whenever login is on and the vendor is not 1, both branches open NxAUnlock with
        	// request code 12 and the stored password. On a URI launch nothing else happens. On a
        	// normal launch, vendor 1 uses NxAUnlock when login is on. Otherwise it shows
        	// NxALoginPopup with request 14, unless the popup is hidden, in which case NxAList's
        	// HTTP task starts directly.
        	if(mCfg.vendor != 1 && mCfg.securityLogin == true) {
        		Intent intent = new Intent(this, NxAUnlock.class);
        		intent.putExtra("REQ", 12);
        		intent.putExtra("PW", mCfg.MPW);
        		startActivityForResult(intent, 12);
        	}
        } else {
	        if(mCfg.vendor != 1 && mCfg.securityLogin == true) {
	        	Intent intent = new Intent(this, NxAUnlock.class);
	    		intent.putExtra("REQ", 12);
	    		intent.putExtra("PW", mCfg.MPW);
	    		startActivityForResult(intent, 12);
	        } else if(mCfg.vendor == 1) {
	        	if(mCfg.securityLogin == true) {
	        		Intent intent = new Intent(this, NxAUnlock.class);
	        		intent.putExtra("REQ", 12);
	        		intent.putExtra("PW", mCfg.MPW);
	        		startActivityForResult(intent, 12);
	        	} else {
	        		if(mCfg.hide_securityLoginPopup == false) {
	    	        	Intent intent = new Intent(this, NxALoginPopup.class);
	    	        	startActivityForResult(intent, 14);	    	        	
	        		} else {
	        			NxAList.mList.newTaskHttp();
	        		}
	        	}
	        }
        }
    }
    
    /**
     * Resets all three tabs to normal icons and white text, then highlights only the tab whose tag
     * matches. An unmatched tag leaves every tab plain; clr is the highlight colour.
     */
    private void toggleTabImage(String id) {
    	mv_list.mIV.setImageResource(R.drawable.t_list);
    	mv_image.mIV.setImageResource(R.drawable.t_image);
    	mv_info.mIV.setImageResource(R.drawable.t_info);    	
    	
    	mv_list.mTV.setTextColor(Color.WHITE);    	
    	mv_image.mTV.setTextColor(Color.WHITE);
    	mv_info.mTV.setTextColor(Color.WHITE);
    	
    	int clr = Color.rgb(0, 174, 239);
    	if(id == TabNameList) {
    		mv_list.mIV.setImageResource(mv_list.drawable2);
    		mv_list.mTV.setTextColor(clr);
    	} else if(id == TabNameImage) {
    		mv_image.mIV.setImageResource(mv_image.drawable2);
    		mv_image.mTV.setTextColor(clr);
    	} else if(id == TabNameInfo) {
    		mv_info.mIV.setImageResource(mv_info.drawable2);
    		mv_info.mTV.setTextColor(clr);
    	} 
	}


    /**
     * Returns the decrypted stored password only when login is enabled. It returns null when login
     * is off or when decryption throws, because the exception is swallowed.
     */
    public String getLockPass() {
    	prefFileName = getPackageName() + prefName;
        SharedPreferences pref = getSharedPreferences(prefFileName,Activity.MODE_PRIVATE);   
        String mpw = null;
        String strEncrypt = pref.getString("cfgk_mpw", "");
        try {           
	        boolean securityLogin = pref.getBoolean("cfgk_login", false);
	        if(securityLogin == true) {
	        	mpw = AxStrCrypto.AES128_4N_DECRYPT(strEncrypt, "UTF-8");
	        }
	    } catch(Exception e) {}
	    	
		return mpw;
    }
    
    /**
     * Fills mCfg from preferences, using the given default for each missing key, then writes every
     * value back so that all keys exist after the first run. cfgk_atimeout is kept as a string, so
     * non-numeric text makes Integer.valueOf throw, and nothing here catches it.
     * hide_securityLoginPopup is read but not written back.
     */
    public void loadConfig() {
    	prefFileName = getPackageName() + prefName;
    	mCfg.appid = 1;
        mCfg.cpu_core = Runtime.getRuntime().availableProcessors();
        
    	SharedPreferences pref = getSharedPreferences(prefFileName,Activity.MODE_PRIVATE);    	
        mCfg.opengl_scale = pref.getBoolean("cfgk_gltype",false);
        mCfg.capture_type = pref.getBoolean("cfgk_captype",false);
        mCfg.deinterlace = pref.getBoolean("cfgk_deinterlace",false);
        mCfg.autotimeout = Integer.valueOf(pref.getString("cfgk_atimeout","0"));
	    mCfg.menu_autohide = pref.getBoolean("cfgk_menuhide",true);
	    mCfg.admin_mode = pref.getBoolean("cfgk_admin",false);
	    mCfg.hide_notice = pref.getBoolean("cfgk_shownoti",false);	    
	    mCfg.last_notinum = pref.getInt("cfgk_lastnum",-1);
	    mCfg.dborder = pref.getInt("cfgk_dborder",0);
	    mCfg.keepScreenOn = pref.getBoolean("cfgk_keepscreen",true);
	    mCfg.securityLogin = pref.getBoolean("cfgk_login",false);
	    mCfg.hide_securityLoginPopup = pref.getBoolean("cfgk_showsecuritylogin",false);	    
	    
	    String strEncrypt = pref.getString("cfgk_mpw", "");	    
	    // An empty stored value and a failed decrypt both fall back to the same default password.
	    try {	    	
	    	if(strEncrypt.equals("")) {
	    		mCfg.MPW = "11111111";
	    	} else {
	    		mCfg.MPW = AxStrCrypto.AES128_4N_DECRYPT(strEncrypt, "UTF-8");
	    	}	    		    	
	    } catch(Exception e) {
	    	mCfg.MPW = "11111111";
	    	NxLog.d("error decrypt!");
	    }	    

        Editor edit = pref.edit();
        edit.putBoolean("cfgk_gltype", mCfg.opengl_scale);
        edit.putBoolean("cfgk_captype", mCfg.capture_type);
        edit.putBoolean("cfgk_deinterlace", mCfg.deinterlace);
        edit.putString("cfgk_atimeout", Integer.toString(mCfg.autotimeout));
        edit.putBoolean("cfgk_menuhide", mCfg.menu_autohide);
        edit.putBoolean("cfgk_admin", mCfg.admin_mode);
        edit.putBoolean("cfgk_shownoti", mCfg.hide_notice);
        edit.putInt("cfgk_lastnum", mCfg.last_notinum);
        edit.putInt("cfgk_dborder", mCfg.dborder);
        edit.putBoolean("cfgk_keepscreen", mCfg.keepScreenOn);
        edit.putBoolean("cfgk_login", mCfg.securityLogin);
        
        // The password is re-encrypted on every load, so a defaulted password gets stored. If
        // encryption throws, the put is skipped and the old stored value stays.
        try {
        	String newEncryt = AxStrCrypto.AES128_4N_ENCRYPT(mCfg.MPW);  
        	edit.putString("cfgk_mpw", newEncryt);
        } catch(Exception e) {
        	NxLog.d("error encrypt!");
        }
                 
        edit.commit();
    }
    
    /**
     * Each Save method sets the mCfg field and its single key together so that memory and disk
     * agree, and commits at once.
     */
    void SaveOrderInfo(int order) {
        SharedPreferences pref = getSharedPreferences(prefFileName,Activity.MODE_PRIVATE);
        Editor edit = pref.edit();
        mCfg.dborder= order;
        edit.putInt("cfgk_dborder", mCfg.dborder);
        edit.commit();       
    }
    
    void SaveNoticeInfo(boolean hide) {
        SharedPreferences pref = getSharedPreferences(prefFileName,Activity.MODE_PRIVATE);
        Editor edit = pref.edit();
        mCfg.hide_notice = hide;
        edit.putBoolean("cfgk_shownoti", mCfg.hide_notice);
        edit.commit();       
    }
    
    void SaveNoticeLastNum(int num) {
        SharedPreferences pref = getSharedPreferences(prefFileName,Activity.MODE_PRIVATE);
        Editor edit = pref.edit();
        mCfg.last_notinum = num;
        edit.putInt("cfgk_lastnum", mCfg.last_notinum);
        edit.commit();       
    }
    
    /**
     * The final putString writes whatever strEncrypt holds. If encryption throws, that is the
     * empty string, and the next loadConfig reads an empty value as the default password.
     */
    void SaveMasterPassword(String password) {
        SharedPreferences pref = getSharedPreferences(prefFileName,Activity.MODE_PRIVATE);
        Editor edit = pref.edit();
                
        String strEncrypt = "";
        mCfg.MPW = password;    
                  
        try {
        	strEncrypt = AxStrCrypto.AES128_4N_ENCRYPT(mCfg.MPW); 
        	edit.putString("cfgk_mpw", strEncrypt);
        	
        } catch(Exception e) {
        	NxLog.d("error encrypt!");
        }        
        
        edit.putString("cfgk_mpw", strEncrypt);
        edit.commit();	    
    }
    
    void SaveSecurityLoginPopup(boolean hide) {
        SharedPreferences pref = getSharedPreferences(prefFileName,Activity.MODE_PRIVATE);
        Editor edit = pref.edit();
        mCfg.hide_securityLoginPopup = hide;
        edit.putBoolean("cfgk_showsecuritylogin", mCfg.hide_securityLoginPopup);
        edit.commit();       
    }

    
    @Override 
	protected void onDestroy() {
    	NxLog.d("Main onDestory");
    	
    	// Releases the password dialog and the shared database helper before the framework tears
    	// down the activity.
    	if(mDlg != null) { mDlg.dismiss(); mDlg = null; }
    	
    	if(mDBh != null) { NxDbHelper.exitInstance(); mDBh = null; }
    	
    	finish();
        super.onDestroy();
    }
    
    public static int mX = 0;
    public static int mY = 0;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	if(requestCode == 1) { // NxAViewTab			
        	itabHost.setCurrentTab(0);
        	
        	if(resultCode == 21) {
        		alertMessage(getString(R.string.infomation), getString(R.string.timeout_net), this);
        	} else if(resultCode == 23) {
        		finish();
        	}
        	
    	} else if(requestCode == 12) {  // NxAUnlock   		
    		if(resultCode == 24) { // ok
    			String result = data.getStringExtra("RESULT");
    			if(result != null) SaveMasterPassword(result);
    		} else if(resultCode == 23) { // no
    			finish();
    		}
    		if(mCfg.vendor == 1) NxAList.mList.newTaskHttp();
    	}
   
    }
    
    @Override
    public void onConfigurationChanged( Configuration newConfig)  {
		super.onConfigurationChanged(newConfig);
		boolean istablet = isTablet(this);
		if(istablet) {
			NxLog.e("Main onConfigurationChanged isTablet");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			NxLog.e("Main onConfigurationChanged isMobile");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

    }
    
	/**
	 * Static so any screen can show it with its own Context; the OK button only closes the dialog.
	 */
	public static void alertMessage(String _title, String _msg, Context ctx) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
		dlg.setTitle(_title).setMessage(_msg).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface arg0, int arg1) { } });
		dlg.show();	
	}
	
    /**
     * Tab indicator made of an icon above a centred label. Only the selected icon is stored in
     * drawable2, so toggleTabImage names the normal drawables directly.
     */
    private class MyView extends LinearLayout {
    	public ImageView mIV = null;
    	public TextView mTV = null;
    	private int drawable2 = 0;
    	
    	public MyView(Context c, int drawable, int drawable2, String label) {    		
    		super(c);
    		this.drawable2 = drawable2;
    		
    		mIV = new ImageView(c);
			mIV.setImageResource(drawable);
			
			mTV = new TextView(c);			
			mTV.setText(label);
			mTV.setGravity(Gravity.CENTER_HORIZONTAL);
			
			this.setOrientation(LinearLayout.VERTICAL);
	        this.addView(mIV);
	        this.addView(mTV);
    	}
    	
    }
    
    
    
    @Override
    protected void onUserLeaveHint() {
    	Handler handlerTimer = new Handler(); 
    	handlerTimer.postDelayed(new Runnable() {
    		@Override
    		public void run() {      
    			if(checkHomekey(Main.this) == false) {
    				finish();
    			}
    		}
    	}, 500);
    	super.onUserLeaveHint();
    }
    
    /**
     * Looks only at the top activity of the most recent task. indexOf > 0 requires mprms to appear
     * after the first character, which this package's fully qualified class names satisfy. Returns
     * false when no task is reported.
     */
    static boolean checkHomekey(Context ctx) {
    	String className = "";
    	boolean mprmsOnTop = false;
	    ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    List<RunningTaskInfo> info = am.getRunningTasks(1);
	    if(info.size() > 0){
	    	for(RunningTaskInfo rt : info){	    		
	    		className = rt.topActivity.getClassName();
	    		if(className.indexOf("mprms") > 0) {
			    	NxLog.d("Main TOP -> " + rt.topActivity.getClassName());
	    			mprmsOnTop = true;
	    		} else {
			    	NxLog.d("Main TOP -> " + rt.topActivity.getClassName());
	    		}
	    	}
	    }			    
	    return mprmsOnTop;
    }
    
    class PackageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
    
    /**
     * Ends the whole process at once, so no further lifecycle callbacks run.
     */
    public static void killProcessMPRMS() {
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    
    public NxPushMethods mPM;
    
    /**
     * s_regId stays empty until GCM supplies an id; registerToken fills it from the cached
     * registration.
     */
    public String s_regId = "";
	public String s_ipAdd = "push.service.example";
    public String s_portNum = "14002";
    
    public boolean mInitReg = false;
    
    /**
     * checkDevice and checkManifest throw when the device or manifest lacks GCM support.
     * Registration is asynchronous, so s_regId can still be empty when this returns. The method
     * always returns true.
     */
    public boolean registerToken() {
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        s_regId = GCMRegistrar.getRegistrationId(this);
        if ("".equals(s_regId)) {
            GCMRegistrar.register(this, GCMIntentService.PROJECT_ID);
        }
        NxLog.e("registerToken : " + s_regId);
        
    	return true;
    }
    
    /**
     * Register, Update and Unregister all need mPM, which only the vendor 10 path of onCreate
     * creates. mInitReg is set only by Register.
     */
    public void Register(String ddnsId) {
    	mPM.Register(s_ipAdd, s_portNum, s_regId, ddnsId);
    	mInitReg = true;
    }
    
    public void Update(String ddnsId) {
    	mPM.Update(s_ipAdd, s_portNum, s_regId, ddnsId);
    }
    
    public void Unregister(String ddnsId) {
    	mPM.Unregister(s_ipAdd, s_portNum, s_regId, ddnsId);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = false;
    	if(mCfg.vendor == 12 && keyCode == KeyEvent.KEYCODE_BACK) {
    		moveTaskToBack(true);
    		finish();
    		killProcessMPRMS();
    		ret = true;
    	} else {
    		ret = super.onKeyDown(keyCode, event);
    	}    		
 
        return ret;
    }

}
