/*
 * Runs the live-view screen for a remote video device: a video multi-view with a line overlay sits
 * above a flipper of seven control panels, built from the channel, PTZ, preset, search, relay,
 * info and capture layouts. onCreate builds and sizes the layout for the current orientation,
 * registers this instance in static fields that other classes read, and asks the shared network
 * object from NxAViewTab to connect. Status codes arrive at commandHandler, through sendCommand or
 * the handler returned by getHandler, and updateStatus turns them into a status line that the
 * multi-view draws. Button clicks and the multi-view's tap and swipe callbacks select, expand or
 * step channels through the network object. onDestroy resets the shared static fields only while
 * this instance is still the registered one.
 */
package com.jalbeza.mprms.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbeza.mprms.viewer.R;

import java.util.Vector;

public class NxAViewScreenTrueN extends Activity implements View.OnClickListener, View.OnTouchListener, NxMultiView.OnEventListener {
	/**
	 * The string is NxAViewTab's simple class name, not this class's. It also serves as the intent
	 * extra key that onActivityResult reads for the search start time.
	 */
	public static final String TAG = NxAViewTab.class.getSimpleName();
	/**
	 * Points at the live screen. initData sets it, and clear() resets it to null only when it
	 * still refers to the instance being destroyed.
	 */
	public static NxAViewScreenTrueN mViewMain = null;
	/**
	 * Starts true, so a screen counts as changing until updateStatus(4) or configurationChanged
	 * clears the flag.
	 */
	public boolean mbChanging = true;

	/**
	 * These static view references are shared with other classes, are filled by createUI and are
	 * nulled together in clear().
	 */
	public static SurfaceHolder mSurfaceHolder	= null;
	public static NxMultiView	mMultiView		= null;
	public static NxMultiViewLine	mMultiViewLine		= null;
	public static NxViewFlipper 	mVFlipper	= null;
	/**
	 * setControlBinding fills these three vectors. In mVecChs the first 16 entries must be the
	 * ch01 to ch16 buttons, because refreshChTab indexes 0 to 15 and casts those entries to
	 * Button.
	 */
	private Vector<View>		mVecPtz = new Vector<View>();
	private Vector<View>		mVecPreset = new Vector<View>();
	private Vector<View>		mVecChs = new Vector<View>();

	private TextView mInfoView = null;
	private ProgressBar	mProgBar = null;
	/**
	 * Attached to views as their tag. onClick dispatches on viewid: 0 for channel-tab controls and
	 * 2 for preset buttons. data holds the channel index or the preset number.
	 */
	private class TagInfo {
		public int viewid = 0;	// View ID
		public int data = 0;	// data like ch_num
		public int ptz_dir = 0;
		TagInfo(int vid, int d) {
			viewid = vid;
			data = d;
		}
		TagInfo(int vid, int d, int dir) {
			viewid = vid;
			data = d;
			ptz_dir = dir;
		}
	}


	/**
	 * Index of the flipper child last requested through showFlipperView. reloadViewControl checks
	 * it for 5 (info) and 0 (channels).
	 */
	private int mCurrentViewID = 0;
	private boolean mControlPTZ = false;

	private Vibrator mVib = null;

	/**
	 * Returns null when no screen is registered, and also after onDestroy, because onDestroy nulls
	 * mHandler even if clear() keeps mViewMain.
	 */
	public static Handler getHandler() {
		if(mViewMain != null)
			return mViewMain.mHandler;
		return null;
	}
	
	private Handler mHandler;
	
	/**
	 * Static and shared. initData resets it to true, and the OSD toggle button sets it from its
	 * checked state.
	 */
	public static boolean mbShowOSD = true;

	/**
	 * The order matters. createUI must run first, because initUIDynamic lays out mVFlipper and
	 * both use views that createUI looks up. mStatus is blanked before connect so that no stale
	 * text is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NxLog.d("NxAViewScreenTrueN Create");
		
		Configuration config = getResources().getConfiguration();
		createUI(config.orientation);
		initUIDynamic(config.orientation);
		initData();
		
		NxRootNet net = NxAViewTab.getNet();
		if(net != null) {
			mStatus = "";
			net.connect();
		}
	}

	/**
	 * Registers this instance and its handler before any message can be processed. sendCommand
	 * only posts NET_CONNECTING, so updateStatus runs later on the handler's thread, not inside
	 * onCreate.
	 */
	private void initData() {
		mbShowOSD = true;
		mViewMain = this;
		mbStoped = false;
		// getHandler hands out commandHandler; onDestroy clears mHandler again.
		mHandler = commandHandler;
		mVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		sendCommand(NxICore.NET_CONNECTING);
	}

	int mOrientation;
	/**
	 * Flipper children are added in makeView order 0 to 6, so a child's index equals the panel
	 * type that showFlipperView passes to setDisplayedChild.
	 */
	private void createUI(int orientation) {
		NxLog.d("initUI " + orientation);
        setContentView(R.layout.mpr_m_view);
        
        mVFlipper = (NxViewFlipper)findViewById(R.id.vflipper);
        mMultiView = (NxMultiView)findViewById(R.id.multiview);
        mMultiViewLine = (NxMultiViewLine)findViewById(R.id.multiview_line);
		mMultiView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		mMultiView.setOnEventListener(this);
        
        mMultiViewLine.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		mMultiViewLine.SetBuddy(mMultiView);
        
        mVFlipper.setAnimateFirstView(false);
        mVFlipper.setFlipInterval(0);
        mVFlipper.addView(makeView(0));
        mVFlipper.addView(makeView(1));
        mVFlipper.addView(makeView(2));
        mVFlipper.addView(makeView(3));
        mVFlipper.addView(makeView(4));
        mVFlipper.addView(makeView(5));
        mVFlipper.addView(makeView(6));
        mVFlipper.getCurrentView().requestFocus();
        // In landscape the control panels start hidden; visibleFlipperView can show them again.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        	mVFlipper.setVisibility(View.INVISIBLE);
        
        // The relay spinner offers the labels "1" to "16", while its index runs from 0 to 15.
        String relayNumbers[] = new String[16];
		for(int i = 0; i < 16; i++) {
			relayNumbers[i] = Integer.toString(i+1);
		}
		Spinner spnum = (Spinner)findViewById(R.id.v_relaynum);
		ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, relayNumbers);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnum.setAdapter(ad);

		Spinner sptime = (Spinner)findViewById(R.id.v_relaytime);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.mpr_relaytime, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sptime.setAdapter(adapter);
		
        mInfoView = (TextView)findViewById(R.id.info_txt);
        mProgBar = (ProgressBar)findViewById(R.id.vpb);
        // mShowProgbar is true from its field initializer, so the bar shows on first creation
        // until updateStatus(3006) hides it.
        if(mShowProgbar)
        	mProgBar.setVisibility(View.VISIBLE);
        else
        	mProgBar.setVisibility(View.GONE);

		setControlBinding();
		NxRootNet net = NxAViewTab.getNet();
		NxCfg cfg = NxAViewTab.getCfg();
		CustomButton cb = (CustomButton)findViewById(R.id.btn_osd_onoff);
		cb.setBitmapId(getResourceID(R.drawable.mpr_osd, "mpr_osd"),
				getResourceID(R.drawable.mpr_osd_on, "mpr_osd_on"), true);
		cb = (CustomButton)findViewById(R.id.btn_iframe);
		cb.setBitmapId(getResourceID(R.drawable.mpr_iframe, "mpr_iframe"),
				getResourceID(R.drawable.mpr_iframe_on, "mpr_iframe_on"), false);
		// The OSD toggle becomes visible only when both the network object and the config exist.
		// Otherwise it keeps the layout's visibility.
		if(net != null && cfg != null)
		{
			findViewById(R.id.btn_osd_onoff).setVisibility(View.VISIBLE);
		}

		// mInfoView is assigned above, and must be, because setLandscapeMode dereferences it.
		setLandscapeMode(orientation);
		refreshChTab(orientation);
	}

	/**
	 * When the display reports ROTATION_0, the result comes from the configuration orientation. If
	 * that is undefined, the display size decides: 480x800 gives portrait, 800x480 landscape and
	 * equal sides square. For any other rotation the raw Surface rotation value is returned
	 * unchanged.
	 */
	protected int getScreenOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		int orientation = display.getOrientation();
		if (orientation == Surface.ROTATION_0) {
			orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_UNDEFINED) {
				if (display.getWidth() == display.getHeight()) {
					orientation = Configuration.ORIENTATION_SQUARE;
				} else {
					if (display.getWidth() < display.getHeight()) {
						orientation = Configuration.ORIENTATION_PORTRAIT;
					} else {
						orientation = Configuration.ORIENTATION_LANDSCAPE;
					}
				}
			}
		}
		return orientation;
	}
	
	/**
	 * Sets the transparency of every control panel. In landscape they take cfg.alpha; in other
	 * orientations they are fully opaque at 255. It does nothing once clear() has nulled
	 * mVFlipper, and it needs a non-null config.
	 */
	void setLandscapeMode(int orientation) {
		if(mVFlipper == null)
			return;
		
		NxCfg cfg = NxAViewTab.getCfg();
		
		int alpha = 255;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			alpha = cfg.alpha;
		
		int i;
		for(i = 0; i < mVecPtz.size(); i++)
			mVecPtz.get(i).getBackground().setAlpha(alpha);
		for(i = 0; i < mVecPreset.size(); i++)
			mVecPreset.get(i).getBackground().setAlpha(alpha);
		
		RadioButton rb;
		rb = (RadioButton)findViewById(R.id.ck_presetmove);
		rb.setTextColor(rb.getTextColors().withAlpha(alpha));

		rb = (RadioButton)findViewById(R.id.ck_presetsave);
		rb.setTextColor(rb.getTextColors().withAlpha(alpha));

		findViewById(R.id.v_search_tsearch).getBackground().setAlpha(alpha);
		findViewById(R.id.v_search_live).getBackground().setAlpha(alpha);
		findViewById(R.id.v_search_rew_x2).getBackground().setAlpha(alpha);
		findViewById(R.id.v_search_rew).getBackground().setAlpha(alpha);
		findViewById(R.id.v_search_pause).getBackground().setAlpha(alpha);
		findViewById(R.id.v_search_play).getBackground().setAlpha(alpha);
		findViewById(R.id.v_search_forward).getBackground().setAlpha(alpha);

		for(i = 0; i < mVecChs.size(); i++)
			mVecChs.get(i).getBackground().setAlpha(alpha);

		ImageButton cb = (ImageButton)findViewById(R.id.btn_iframe);
		cb.getBackground().setAlpha(alpha);
		cb = (ImageButton)findViewById(R.id.btn_osd_onoff);
		cb.getBackground().setAlpha(alpha);

		TextView tv;
		tv = (TextView)findViewById(R.id.v_relay_trelay);
		tv.setTextColor(tv.getTextColors().withAlpha(alpha));

		tv = (TextView)findViewById(R.id.v_relay_tnum);
		tv.setTextColor(tv.getTextColors().withAlpha(alpha));

		tv = (TextView)findViewById(R.id.v_relay_ttime);
		tv.setTextColor(tv.getTextColors().withAlpha(alpha));

		findViewById(R.id.v_relayonoff).getBackground().setAlpha(alpha);
		findViewById(R.id.v_relaynum).getBackground().setAlpha(alpha);
		findViewById(R.id.v_relaytime).getBackground().setAlpha(alpha);
		
		findViewById(R.id.v_arm).getBackground().setAlpha(alpha);
		findViewById(R.id.v_disarm).getBackground().setAlpha(alpha);

		// 150 is scaled by screen density with rounding. At density 1.5 it becomes (int)(225 +
		// 0.5) = 225 pixels; at 2.0 it becomes 300.
		int height = 150;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (metrics.density != 1f) {
			height = (int) (height * metrics.density + 0.5);
		}
		
		LinearLayout.LayoutParams params_scroll = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
		params_scroll.setMargins(0, 0, 0, 0);
		((ScrollView)findViewById(R.id.info_scroll)).setLayoutParams(params_scroll);
		mInfoView.setTextColor(mInfoView.getTextColors().withAlpha(alpha));
	}
	
	/**
	 * Rebuilds the three control vectors from the current content view. Each vector is cleared
	 * first, so calling this again does not duplicate entries.
	 */
	void setControlBinding()
	{
		mVecPreset.clear();
		mVecPreset.add(findViewById(R.id.btn_p1));
		mVecPreset.add(findViewById(R.id.btn_p2));
		mVecPreset.add(findViewById(R.id.btn_p3));
		mVecPreset.add(findViewById(R.id.btn_p4));
		mVecPreset.add(findViewById(R.id.btn_p5));
		mVecPreset.add(findViewById(R.id.btn_p6));
		mVecPreset.add(findViewById(R.id.btn_p7));
		mVecPreset.add(findViewById(R.id.btn_p8));
		mVecPreset.add(findViewById(R.id.btn_p9));
		mVecPreset.add(findViewById(R.id.btn_p10));
		mVecPreset.add(findViewById(R.id.btn_p11));
		mVecPreset.add(findViewById(R.id.btn_p12));
		mVecPreset.add(findViewById(R.id.btn_p13));
		mVecPreset.add(findViewById(R.id.btn_p14));
		mVecPreset.add(findViewById(R.id.btn_p15));
		mVecPreset.add(findViewById(R.id.btn_p16));
		
		for(int i = 0; i < mVecPreset.size(); i++) {
			mVecPreset.get(i).setOnClickListener(this);
			// Preset buttons carry viewid 2 and a one-based number, so btn_p1 sends preset 1 and
			// btn_p16 sends preset 16.
			mVecPreset.get(i).setTag(new TagInfo(2, i+1));
		}
		
		mVecChs.clear();
		mVecChs.add(findViewById(R.id.ch01));
		mVecChs.add(findViewById(R.id.ch02));
		mVecChs.add(findViewById(R.id.ch03));
		mVecChs.add(findViewById(R.id.ch04));
		mVecChs.add(findViewById(R.id.ch05));
		mVecChs.add(findViewById(R.id.ch06));
		mVecChs.add(findViewById(R.id.ch07));
		mVecChs.add(findViewById(R.id.ch08));
		mVecChs.add(findViewById(R.id.ch09));
		mVecChs.add(findViewById(R.id.ch10));
		mVecChs.add(findViewById(R.id.ch11));
		mVecChs.add(findViewById(R.id.ch12));
		mVecChs.add(findViewById(R.id.ch13));
		mVecChs.add(findViewById(R.id.ch14));
		mVecChs.add(findViewById(R.id.ch15));
		mVecChs.add(findViewById(R.id.ch16));
		mVecChs.add(findViewById(R.id.btn_prev));
		mVecChs.add(findViewById(R.id.btn_next));
		mVecChs.add(findViewById(R.id.btn_switch));
		mVecChs.add(findViewById(R.id.btn_iframe));
		mVecChs.add(findViewById(R.id.btn_osd_onoff));
		mVecChs.add(findViewById(R.id.btn_audio));
		mVecChs.add(findViewById(R.id.btn_2way_audio));
		mVecChs.add(findViewById(R.id.btn_multimode));

		for(int i = 0; i < mVecChs.size(); i++) {
			mVecChs.get(i).setOnClickListener(this);
			// Tag data is the zero-based position in mVecChs, so ch01 carries 0 and the controls
			// after ch16 carry 16 through 23. onClick treats this value as the requested channel
			// only for ch01 to ch16; the controls are told apart by view id.
			mVecChs.get(i).setTag(new TagInfo(0, i));	// mode is '0'
		}
		
		mVecPtz.clear();
		mVecPtz.add(findViewById(R.id.btnptz_ok));
		mVecPtz.add(findViewById(R.id.btnptz_cancel));
		mVecPtz.add(findViewById(R.id.btnptz_menu));
		mVecPtz.add(findViewById(R.id.btnptz_af));
		mVecPtz.add(findViewById(R.id.btnptz_left));
		mVecPtz.add(findViewById(R.id.btnptz_right));
		mVecPtz.add(findViewById(R.id.btnptz_up));
		mVecPtz.add(findViewById(R.id.btnptz_down));
		mVecPtz.add(findViewById(R.id.btnptz_home));
		mVecPtz.add(findViewById(R.id.btnptz_zp));
		mVecPtz.add(findViewById(R.id.btnptz_zm));
		mVecPtz.add(findViewById(R.id.btnptz_fm));
		mVecPtz.add(findViewById(R.id.btnptz_fp));
		mVecPtz.add(findViewById(R.id.btnptz_iris_open));
		mVecPtz.add(findViewById(R.id.btnptz_iris_close));
		mVecPtz.add(findViewById(R.id.btnptz_touron));
		mVecPtz.add(findViewById(R.id.btnptz_touroff));
		mVecPtz.add(findViewById(R.id.btnptz_1));
		mVecPtz.add(findViewById(R.id.btnptz_2));
		mVecPtz.add(findViewById(R.id.btnptz_3));
		mVecPtz.add(findViewById(R.id.btnptz_4));

		// PTZ buttons get only a touch listener, which resets the hide timer and returns false so
		// the buttons' own handling still runs.
		for(int i = 0; i < mVecPtz.size(); i++) {
			mVecPtz.get(i).setOnTouchListener(this);
		}
	}
	
	/**
	 * Type 0 (channel panel) refreshes the channel buttons. Type 4 (relay panel) reveals the arm
	 * table when admin mode is on or the device model is 6; nothing here hides it again.
	 */
	void SetInitEnv(int type)
	{
		if(type == 0) {
			Configuration config = getResources().getConfiguration();
			refreshChTab(config.orientation);
			setChColor();
		}
		
		if(type == 4)	// Relay Output
		{
			NxRootNet net = NxAViewTab.getNet();
			NxCfg cfg = NxAViewTab.getCfg();
			if(net != null && cfg != null)
			{
				if(NxAViewTab.mCfg.admin_mode || net.getDevice().model == 6)
					findViewById(R.id.tbl_arm).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * For model 7 devices only the first channel button, ch01, turns white; the loop bound of 1
	 * limits it to index 0. Other models keep the colors refreshChTab set.
	 */
	public void setChColor()
	{
		NxRootNet net = NxAViewTab.getNet();
		if(net != null)
		{
			NxDevice dev = net.getDevice();
			if(dev != null)
			{
				if(net.getDevice().model == 7)
				{
					for(int i = 0; i < 1; i++) {
						((Button)mVecChs.get(i)).setTextColor(Color.WHITE);
					}
				}
			}
		}
	}
	/**
	 * First disables all 16 channel buttons and dims them to cfg.alpha/5, for example 255/5 = 51.
	 * Only a logged-in model 7 device re-enables any: maxch becomes 1, so ch01 alone comes back.
	 * For other models maxch stays 0 and all 16 stay disabled.
	 */
	void refreshChTab(int orientation)
	{
		NxLog.d("refreshChTab " + orientation);
		boolean land = false;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			land = true;
		
		int i;
		NxCfg cfg = NxAViewTab.getCfg();
		if(mVecChs.size() > 0) {
			for(i = 0; i < 16; i++)
			{
				mVecChs.get(i).setEnabled(false);
				mVecChs.get(i).getBackground().setAlpha(cfg.alpha/5);
			}
		}

		int maxch = 0;
		NxRootNet net = NxAViewTab.getNet();
		if(net != null && net.isLogined()) {
			
			if(net.getDevice().model == 7) {
				maxch = 1;
				findViewById(R.id.btn_iframe).setVisibility(View.GONE);
			}
			// Rebuilds the audio popup items with one audio channel on every logged-in refresh.
			InitPopupWin(maxch, 1);
			
			if(mVecChs.size() > 0) {
				for(i = 0; i < 16; i++)
				{
					if(i < maxch)
					{
						Button b = (Button) mVecChs.get(i);
						b.setVisibility(View.VISIBLE);
						b.setEnabled(true);
						b.setBackgroundResource(getResourceID(R.drawable.mpr_no, "mpr_no"));
						// An enabled button is fully opaque in portrait and uses cfg.alpha in
						// landscape, which matches setLandscapeMode.
						b.getBackground().setAlpha(land ? cfg.alpha : 255);
						b.setTextColor(0xffcccccc);
					}
					else {
						Button b = (Button) mVecChs.get(i);
						b.setEnabled(false);
						b.setBackgroundResource(getResourceID(R.drawable.mpr_no_a, "mpr_no_a"));
						b.getBackground().setAlpha(cfg.alpha / 5);
						b.setTextColor(0x66666666);
					}
				}
			}
		}		
	}

	/**
	 * Static so that other classes can show or hide the panels without holding the activity. It is
	 * a no-op after clear().
	 */
	static public void visibleFlipperView(boolean show)
	{
		if(mVFlipper != null)
			mVFlipper.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * The ID and the setup go through mViewMain, which may be a newer screen than this one. Type 6
	 * only records the ID and neither runs setup nor flips the panel.
	 */
	public void showFlipperView(int type)
	{
		synchronized(this) {
			mViewMain.mCurrentViewID = type;
			if(type != 6) {
				mViewMain.SetInitEnv(type);
				mVFlipper.setDisplayedChild(type);
			}
		}
	}
	
	/**
	 * Both branches print dev.ip and dev.port; a non-zero ddnsuse only adds the " Via DDNS"
	 * suffix.
	 */
	public void showDeviceInfo() {
		NxRootNet net = NxAViewTab.getNet();
		if(net == null)
			mInfoView.setText(getString(R.string.mpr_not_connected));
		else {
			NxDevice dev = net.getDevice();

			StringBuffer buf = new StringBuffer();
			if(dev.ddnsuse == 0)
				buf.append("IP : "+dev.ip+":"+dev.port+"\n");
			else
				buf.append("IP : "+dev.ip+":"+dev.port+" Via DDNS\n");
			mInfoView.setText(buf);
		}
	}
	
	/**
	 * Maps a panel type from 0 to 6 to its layout and returns null for any other type. The layouts
	 * are inflated without a parent, so the flipper supplies the layout params.
	 */
	public View makeView(int type) {
		View v = null;
 		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		switch(type) {
		case 0:
			v = layoutInflater.inflate(R.layout.mpr_v_selch, null);
			break;
		case 1:
			v = layoutInflater.inflate(R.layout.mpr_v_ptz, null);
			break;
		case 2:
			v = layoutInflater.inflate(R.layout.mpr_v_preset, null);
			break;
		case 3:
			v = layoutInflater.inflate(R.layout.mpr_v_search, null);
			break;
		case 4:
			v = layoutInflater.inflate(R.layout.mpr_v_relay, null);
			break;
		case 5:
			v = layoutInflater.inflate(R.layout.mpr_v_info, null);
			break;
		case 6:
			v = layoutInflater.inflate(R.layout.mpr_v_capture, null);
			break;
		}
		return v;
	}
	
	/**
	 * Runs from updateStatus(4) so that whichever panel is showing picks up fresh data. The info
	 * panel reprints the address and the channel panel reruns SetInitEnv(0); other panels are left
	 * alone.
	 */
	private void reloadViewControl() {
		synchronized(this) {
			if(mViewMain != null) {
				if(mViewMain.mCurrentViewID == 5)
					showDeviceInfo();
				else if(mViewMain.mCurrentViewID == 0)
				{
					SetInitEnv(0);
				}
			}
		}
	}

	/**
	 * Static flag set in onStop and cleared in onResume and initData, so other code can tell
	 * whether the registered screen is stopped.
	 */
	public static boolean mbStoped = false;
	@Override
	protected void onStop() {
		NxLog.d("NxAViewScreenTrueN onStop");
		// A screen that a newer one has replaced leaves the flag to that one.
		if(mViewMain == this)
			mbStoped = true;
		
		super.onStop();
	}

	/**
	 * Tells the network object that the UI stopped. onResume sends the matching start.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		NxLog.d("NxAViewScreenTrueN onPause");
		NxRootNet net = NxAViewTab.getNet();
		if(net != null)
			net.OnUIStartStop(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		NxLog.d("NxAViewScreenTrueN OnResume ");
		NxRootNet net = NxAViewTab.getNet();
		if(net != null)
			net.OnUIStartStop(true);
		
		mbStoped = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		NxLog.d("NxAViewScreenTrueN onRestart ");
	}
	
	/**
	 * mHandler is nulled first, so getHandler returns null and updateStatus skips the view
	 * refreshes guarded by mHandler != null.
	 */
	@Override
	protected void onDestroy() {
		NxLog.d("NxAViewScreenTrueN onDestroy");
		mHandler = null;
		super.onDestroy();	
		// Resets the static views and mViewMain so other classes reading them see null after
		// destruction, unless a newer screen has already put its own there.
		clear();
	}
	
	/**
	 * The vectors always belong to this instance and are cleared. The shared statics are reset
	 * only when this instance is still mViewMain, so destroying an older screen leaves a newer one
	 * intact.
	 */
	void clear()
	{
		mVecPtz.clear();
		mVecPreset.clear();
		mVecChs.clear();

		if(mViewMain != this)
			return;
		if(mVFlipper != null)
			mVFlipper.removeAllViews();
		mViewMain = null;
		mSurfaceHolder	= null;
		mMultiView		= null;
		mMultiViewLine		= null;
		mVFlipper	= null;
	}

	/**
	 * Every touch on a PTZ button resets the shared hide timer. Returning false leaves the event
	 * unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ScrollableTabActivity.mHideTimer = 0;
		return false;		
	}
	
	/**
	 * Without a network object the click is ignored before the hide timer is reset. Views whose
	 * tag is not a TagInfo return early; any other tag would fail the cast.
	 */
	@Override
	public void onClick(View v) {
		NxRootNet net = NxAViewTab.getNet();
		if(net == null)	return;
		ScrollableTabActivity.mHideTimer = 0;

		TagInfo info = (TagInfo) v.getTag();
		if(info == null) return;
		
		switch(info.viewid) {
		case 0:
			{
				// This matrix reset runs on every viewid 0 click, including the OSD and audio
				// buttons, before the specific control is handled.
				float matrix_value[] = new float[9];
				// This drops any pan and sets Y scale to 1. X scale is set to 1 only when both axes
				// were zoomed in.
				NxMultiView.matrix.getValues(matrix_value);
				if(matrix_value[Matrix.MSCALE_X] > 1.f && matrix_value[Matrix.MSCALE_Y] > 1.f)
					matrix_value[Matrix.MSCALE_X] = 1.f;
				matrix_value[Matrix.MTRANS_X] = 0.f;
				matrix_value[Matrix.MTRANS_Y] = 0.f;
				matrix_value[Matrix.MSCALE_Y] = 1.f;
				NxMultiView.matrix.setValues(matrix_value);
				
				if(mMultiView != null) {
					//	On/Off OSD
					if(v.getId() == R.id.btn_osd_onoff)
					{
						mbShowOSD = ((CustomButton)v).isChecked();
						break;
					}
					// The audio button opens the audio menu; the other controls after ch16 request
					// no channel, as this device's connection has no sequence, switch, key-frame or
					// talk-back.
					if(v.getId() == R.id.btn_audio)
					{
						mQAM = new QuickActionMenu(v);
						for(int i = 0; i < mAudioMenuItem.size(); i++)
							mQAM.addActionItem(mAudioMenuItem.get(i));
						mQAM.show();
						break;
					}
					// Tag values 16 to 23 belong to the controls after ch16, so only ch01 to ch16
					// go on to request a channel.
					if(info.data >= 16)
						break;
					
					if(mMultiView != null) {
						// Example: tapping ch03 gives reqch 2. If the view is already single-split
						// (mSplitNow 1) and channel 2's window is the selected window, nothing
						// changes; otherwise the view goes single-split on channel 2 and both
						// canvases are cleared.
						int reqch = info.data;
						int selwidx = mMultiView.GetSelectedWindowIdx();
						int selch = net.GetChIdx(true, selwidx);
						int reqwidx = net.GetWindowIdx(true, reqch);
						if((mMultiView.mSplitNow == 1) && (reqwidx == selwidx))
							break;
						mMultiView.mSplitNow = 1;
						net.SetExpandCh(reqch, mMultiView.mSplitNow, selwidx);
						mMultiView.clearCanvas(1);
						mMultiViewLine.clearCanvas(1, 1);
						mNowSelectedCh = reqch;
						setWaitingStatus(net);
						NxLog.d("reqwidx " + reqwidx + " selwidx " + selwidx + " selch : " +selch + " reqch : " + reqch);
					}
				}
			}
			break;
		// The "move" radio button selects command 18 and the "save" one selects 17. The command
		// applies to mNowSelectedCh, the channel last chosen by click, tap or swipe.
		case 2:
			{
				boolean bmove = ((RadioButton)findViewById(R.id.ck_presetmove)).isChecked();
				int presetCmd = bmove ? 18 : 17;
				net.PTZPreset(mNowSelectedCh, presetCmd, info.data);
			}
			break;
		}
	}
	
	/**
	 * The message is queued, not handled inline, so the status change happens on the handler's
	 * thread after the caller returns.
	 */
	public void sendCommand(int command) {

		Message msg = commandHandler.obtainMessage();
		msg.arg1 = command;
		commandHandler.sendMessage(msg);
	}
	
	/**
	 * Forwards a few connection codes to updateStatus. NET_CONNECT_OK is remapped to 3006, the
	 * code that hides the progress bar and blanks the status; every other code is dropped here.
	 */
	public Handler commandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1) {
			case 7:
				updateStatus(7);
				break;
			case NxICore.NET_CONNECTING:
				updateStatus(NxICore.NET_CONNECTING);
				break;
			case NxICore.NET_CONNECT_OK:
				NxLog.d("NxCore.NET_CONNECT_OK");
				updateStatus(3006);
				break;
			case NxICore.NET_CONNECT_FAIL:
				updateStatus(NxICore.NET_CONNECT_FAIL);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Static, so the last status text remains until a later updateStatus call overwrites it.
	 */
	public static String mStatus = "";
	public static int SEARCH_START_FAIL = 0;
	/**
	 * Each recognized code sets mStatus and then repaints it in the multi-view's text slot 1.
	 * Codes listed with a bare break repaint the current text unchanged, and unknown codes return
	 * before the repaint.
	 */
	public void updateStatus(int cmd) {
		NxRootNet net;
		switch(cmd)
		{
			case 0:
			case NxICore.NET_DDNS_CONNECTING:
			case NxICore.NET_CONNECTING:
				net = NxAViewTab.getNet();
				if(net != null) {
					NxDevice dev = net.getDevice();
					// With DDNS in use the DDNS server address is shown; otherwise the device
					// address is.
					if(dev.ddnsuse != 0)
						mStatus = "CONNECTING ("+dev.ddnsip+":"+dev.ddnsport+")";
					else
						mStatus = "CONNECTING ("+dev.ip+":"+dev.port+")";
				}
				else
					mStatus = "CONNECTING";
				break;
			case 1:
				mStatus = "REQUEST LOGIN";
				break;
		    case 2:
				mStatus = "MAX USER";
				break;
		    case 3:
				mStatus = "LOGIN REQ";
		    	break;
				
			// WAITING DATA also refreshes the showing panel, the grid and the button colors, but
			// only while mHandler is set, meaning before onDestroy. mbChanging is cleared either
			// way.
			case 4:
				mStatus = "WAITING DATA";
				if(mHandler != null)
				{
					reloadViewControl();
					setViewGrid();
					setChColor();
				}
				mbChanging = false;
				break;
				
			case 5:
				mProgBar.setVisibility(View.GONE);
				mStatus = "LOGIN FAIL";
				break;
				
			case 7:
				mStatus = "";
				break;

			case 11:
			case 21:
			case 44:
			case 95:
			case 2015:
			case NxICore.NET_CONNECT_OK:
			case NxICore.NET_PEER_CLOSED:
				break;

		    case 42:
				mStatus = "DDNS INFO REQ";
		    	break;
		    case 43:
				mStatus = "DDNS CONNECT FAIL";
		    	break;
			case 45:
			case 96:
			case 98:
				net = NxAViewTab.getNet();
				if(net != null)
				{
					NxDevice dev = net.getDevice();
					mStatus = "DDNS CONNECTING ("+dev.ip+":"+dev.port+")";
				}
				else
					mStatus = "DDNS CONNECTING";
				break;
			case 2005:
				mStatus = "CONNECTING";
				break;
			case 2007:
				mStatus = "DDNS CONNECT FAIL";
				break;
			case 2013:
				mStatus = "MISMATCH DEVICE";
				break;
			case 2016:
				NxLog.d("IPCAM_TIMEOUT");
				break;
		    case 3000:
				mStatus = "DDNS INFO FAIL";
				break;
			case 3001:
				mStatus = "NOT SUPPORTED DEVICE";
				break;
			case 3002:
				mStatus = "NOT SUPPORTED CODEC";
				break;
		    case 3005:
				mStatus = "CONNECT FAIL (TIMEOUT)";
		    	break;
			// Connection success: the bar hides, mShowProgbar becomes false so a rebuilt layout
			// starts without it, and the status line empties.
			case 3006:
				if(mHandler != null)
					setChColor();
				mProgBar.setVisibility(View.GONE);
				mShowProgbar = false;
				mStatus = "";
				break;
			case NxICore.NET_DDNS_CONNECT_FAIL:
				mStatus = "DDNS CONNECT FAIL";
				break;
			case NxICore.NET_CONNECT_FAIL:
				mStatus = "CONNECT FAIL";
				break;
		    default:
	    		return;
		}
		if(mMultiView != null)
			mMultiView.updateText(1, mStatus, true);
	}
	
	/**
	 * Clears text slot 16 and lays the multi-view out as a single split; the line overlay then
	 * follows the new layout.
	 */
	void setViewGrid()
	{
		NxRootNet net = NxAViewTab.getNet();
		if(net != null && mMultiView != null) {
			mMultiView.updateText(16, "", false);
			mMultiView.refreshLayout(1, -1);
			mMultiViewLine.refreshLayout();
		}
	}

	/**
	 * Request code 6 returns a search start time under the TAG extra, with 0 as the default when
	 * the extra is absent. A result with no intent is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 6) {
			if (data != null) {
				int stime = data.getIntExtra(TAG, 0);
				NxRootNet net = NxAViewTab.getNet();
				if(net != null)
				{
					net.startSearch(stime);
					setWaitingStatus(net);
				}
			}
		}
	}

	/**
	 * The channel used by preset commands, updated by channel clicks, taps and swipes.
	 */
	public int mNowSelectedCh = 0;
	public boolean mShowProgbar = true;
	/**
	 * Returns false when not logged in or when the tapped window has no channel (-1). A single tap
	 * only selects the channel. A double tap also expands it in that window with the given split.
	 */
	@Override
	public boolean onGestureTap(int tapCount, int window, int splitnow) {
		NxRootNet net = NxAViewTab.getNet();
		if(net == null || net.isLogined() == false)
			return false;
		
		int ch = net.GetChIdx(true, window);
		if(ch == -1) return false;
		mNowSelectedCh = ch;
		if(tapCount == 2)
		{
			net.SetExpandCh(ch, splitnow, window);
			setWaitingStatus(net);
		}
		mMultiViewLine.clearCanvas(window, splitnow );
		NxLog.d("TAP count : " + tapCount + ", ch : " + ch + ", win : " + window + ", splitnow" + splitnow);
		return true;
	}

	Vector<ActionItem> mAudioMenuItem = new Vector<ActionItem>();
	QuickActionMenu mQAM = null;
	/**
	 * Builds maxaudioch + 1 audio items whose param is the index minus one. With maxaudioch 1 this
	 * gives "off" with param -1 and "1" with param 0. Picking an item requests that audio channel
	 * and dismisses the menu.
	 */
	private void InitPopupWin(int maxch, int maxaudioch) {
		NxLog.d("NxViewScreen InitPopUp : " + maxch + "/maxaudioch : " + maxaudioch);
		mAudioMenuItem.clear();
		{
			for (int i = 0; i < maxaudioch + 1; i++) {
				final ActionItem ai = new ActionItem();
				mAudioMenuItem.add(ai);
				ai.setParam(i - 1);
				if (i == 0)
					ai.setTitle(getString(R.string.mpr_off));
				else
					ai.setTitle(String.format("%d", i));
				ai.setIcon(getResources().getDrawable(
						getResourceID(R.drawable.mpr_audiobg, "mpr_audiobg")));
				ai.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NxRootNet net = NxAViewTab.getNet();
						if (net != null) {
							net.RequestAudioChannel(ai.getParam());
						}
						if (mQAM != null) {
							mQAM.dismiss();
							mQAM = null;
						}
					}
				});
			}
		}

		// Each multi-mode item carries a split count. Picking one whose count differs from the
		// current split asks the network for that layout, re-lays out both views, and then
		// dismisses the menu.
		mMultiMenuItem.clear();
		{
			Vector<Integer> v = new Vector<Integer>();
			for (int i = 0; i < v.size(); i++) {
				final ActionItem ai = new ActionItem();
				mMultiMenuItem.add(ai);
				ai.setParam(v.get(i));
				ai.setTitle(String.format("%d  Split", v.get(i)));
				ai.setIcon(getResources().getDrawable(getResourceID(R.drawable.mpr_multi_s, "mpr_multi_s")));
				ai.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NxLog.d("Change MultiMode : " + ai.getParam());
						if(mMultiView.GetNowSplitMode() != ai.getParam())
						{
							NxRootNet net = NxAViewTab.getNet();
							if(net != null) {
								net.SequenceNext(0, ai.getParam(), 0, true);
								setWaitingStatus(net);
							}
							mMultiView.refreshLayout(ai.getParam(), -1);
							mMultiViewLine.refreshLayout();
						}
						if (mQAMM != null) {
							mQAMM.dismiss();
							mQAMM = null;
						}
					}
				});
			}
		}
	}

	Vector<ActionItem> mMultiMenuItem = new Vector<ActionItem>();
	QuickActionMenu mQAMM = null;
	
	/**
	 * Marks the network as waiting and recolors the buttons. The bar shown at the start is hidden
	 * again before the method returns, so it ends with mShowProgbar false. mMultiView must be
	 * non-null.
	 */
	private void setWaitingStatus(NxRootNet net)
	{
		mProgBar.setVisibility(View.VISIBLE);
		mShowProgbar = true;
		net.setWaitingData();
		setChColor();
		
		int selwidx = mMultiView.GetSelectedWindowIdx();
		net.GetChIdx(true, selwidx);
		mProgBar.setVisibility(View.GONE);
		mShowProgbar = false;
	}
	
	/**
	 * A swipe of -1 or 1 steps the sequence for the selected window. A negative result returns
	 * false and leaves the view untouched; other non-zero values return true without doing
	 * anything.
	 */
	@Override
	public boolean onGestureSwipe(int iswipe, int splitnow, int selwindow) {
		NxRootNet net = NxAViewTab.getNet();
		if(net == null || net.isLogined() == false || iswipe == 0)
			return false;

		if(iswipe == -1 || iswipe == 1)
		{
			int ret = net.SequenceNext(iswipe, splitnow, selwindow, true);
			if(ret < 0) return false;

			
			// Only a valid channel (>= 0) replaces the selected channel, so a window left empty
			// keeps the previous selection.
			int ch = net.GetChIdx(true, selwindow);
			if (ch >= 0) {
				mNowSelectedCh = ch;
			}

			if (mMultiView != null)
				mMultiView.clear();
			setWaitingStatus(net);
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * In landscape the video fills the parent and the panels are centered over it, hidden. In
	 * portrait the video height is the width times a weight chosen from the long-to-short side
	 * ratio, and the panels sit below it.
	 */
	void initUIDynamic(int orientation)
	{
		RelativeLayout mainvideo = (RelativeLayout)findViewById(R.id.rl_mainvideo);
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			RelativeLayout.LayoutParams param_main = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mainvideo.setLayoutParams(param_main);
			
			RelativeLayout.LayoutParams param_sub = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			param_sub.addRule(RelativeLayout.CENTER_VERTICAL);
			mVFlipper.setVisibility(View.INVISIBLE);
			mVFlipper.setLayoutParams(param_sub);
		}
		else
		{
			int x = getWindowManager().getDefaultDisplay().getWidth();
			int y = getWindowManager().getDefaultDisplay().getHeight();
			float ratio;
			float weight = 0.9f;
			
			if(x > y) ratio = (float)x/ y;
			else ratio = (float)y/x ;
			// Example: 480x800 gives ratio 1.667, which keeps weight 0.9 and a height of 432.
			// 768x1024 gives 1.333, hence weight 0.7 and (int)537.6 = 537.
			if(ratio < 1.3)
				weight = 0.6f;
			else if(ratio < 1.4)
				weight = 0.7f;
			
			NxLog.d("initUIDynamic RATIO " + ratio + ", WEIGHT " + weight);
			RelativeLayout.LayoutParams param_main = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(x * weight));
			mainvideo.setLayoutParams(param_main);

			RelativeLayout.LayoutParams param_sub = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			param_sub.addRule(RelativeLayout.BELOW, R.id.rl_mainvideo);
			mVFlipper.setLayoutParams(param_sub);
			mVFlipper.setVisibility(View.VISIBLE);
		}

		setLandscapeMode(orientation);
		refreshChTab(orientation);
		setChColor();
	}
	/**
	 * A logged-in session only restarts the data wait and does not re-lay out the screen. Without
	 * a login the layout is rebuilt for the new orientation. mbChanging is true only for the
	 * duration of this call.
	 */
	void configurationChanged(int orientation)
	{
		mbChanging = true;
		NxLog.d("configurationChanged " + orientation);

		NxRootNet net = NxAViewTab.getNet();
		if(net != null && net.isLogined())
			setWaitingStatus(net);
		else
			initUIDynamic(orientation);
		mbChanging = false;
	}
	
	/**
	 * For vendor 6 a "dmvs_" prefixed drawable is preferred; "mpr_osd", for instance, is looked up
	 * as "dmvs_mpr_osd". getIdentifier returns 0 when no drawable matches, and then the
	 * compiled-in base ID is used.
	 */
	int getResourceID(int base, String id) {
		NxCfg cfg = NxAViewTab.getCfg();
		int res = 0;
		if(cfg.vendor == 6)
			res = getResources().getIdentifier("dmvs_"+id, "drawable", getPackageName());
		else
			res = getResources().getIdentifier(id, "drawable", getPackageName());
		if(res == 0)
			res = base;
		return res;
	}
}
