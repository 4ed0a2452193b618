/*
 * An Android activity that plays multi-window video from a networked recorder and surrounds it
 * with a flipper of seven control pages for channel selection, pan-tilt, presets, playback search,
 * relays, device info and capture. The shared network object from NxAViewTab is given this screen
 * as its callback: onCmd posts status codes to mHandler so updateStatus runs on the UI thread,
 * onPacket hands frames to mMultiView for drawing, and onReady counts arrivals and returns the
 * target window rectangle. Static fields publish the live screen, flipper and video views to other
 * classes, and clear resets them only while this instance is still the one published. onCreate
 * builds the layout, applies the orientation, wires the handler and callback, then connects if no
 * connection is in progress; mbChanging and mbStoped gate drawing while the layout changes or the
 * screen is hidden.
 */
package com.jalbeza.mprms.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalbeza.mprms.viewer.R;

import java.util.Vector;

/**
 * Listens for clicks on the channel, preset, relay and search buttons, for touches on the pan-tilt
 * buttons (press sends a command, release sends command 5), for tap and swipe gestures from the
 * multi-window view, and for network callbacks.
 */
public class NxAViewScreen extends Activity implements View.OnClickListener, View.OnTouchListener, NxMultiView.OnEventListener, NxNetCallback {
	// Constants
	public static final String TAG = NxAViewTab.class.getSimpleName();
	// Static fields
	public static NxAViewScreen mViewMain 				= null;
	/**
	 * In this class it is only reset to null, by clear.
	 */
	public static SurfaceHolder mSurfaceHolder 			= null;
	public static NxMultiView mMultiView 				= null;
	public static NxMultiViewLine mMultiViewLine		= null;
	/**
	 * Static so visibleFlipperView can show or hide the control pages without an instance.
	 */
	public static NxViewFlipper mVFlipper 				= null;
	/**
	 * Reset to true in initData and set from the OSD toggle button's checked state in onClick.
	 */
	public static boolean mbShowOSD 					= true;
	/**
	 * While true, onPacket does not draw incoming video.
	 */
	public static boolean mbStoped 						= false;
	/**
	 * Holds the current status text; updateStatus pushes it to the video view only when it is not
	 * empty.
	 */
	public static String mStatus 						= "";
	/**
	 * This class only ever sets it to 1, when status 20 arrives with argument 45 or 46, and
	 * forwards it as arg1 to the search screen's handler.
	 */
	public static int SEARCH_START_FAIL					= 0;
	/**
	 * Static so that a screen rebuilt by createUI restores the progress bar state left by the
	 * previous one; setWaitingStatus sets it and status 3006 clears it.
	 */
	public static boolean mShowProgbar					= true;
	// Private fields
    private Handler mHandler;
    /**
     * Records the configuration orientation just before the search screen is started.
     */
    int mOrientation;
    /**
     * Starts true so onPacket and onReady ignore video until status 4 clears it;
     * configurationChanged raises it again for the length of a relayout.
     */
    public boolean mbChanging							= true;

	/**
	 * Pan-tilt buttons; they take touch rather than click events so a press and its release can
	 * each send a command.
	 */
	private Vector<View> mVecPtz = new Vector<View>();
	/**
	 * The sixteen preset buttons, tagged with preset numbers 1 to 16.
	 */
	private Vector<View> mVecPreset = new Vector<View>();
	/**
	 * Indexes 0 to 15 hold the channel buttons and the rest hold the split, switch, iframe, OSD,
	 * audio, two-way audio and multi-mode buttons; refreshChTab and setChColor rely on the channel
	 * buttons coming first.
	 */
	private Vector<View> mVecChs = new Vector<View>();
	private TextView mInfoView							= null;
	private ProgressBar mProgBar						= null;
	/**
	 * Index of the flipper page last requested through showFlipperView; reloadViewControl
	 * refreshes page 5 or page 0 based on it.
	 */
	private int mCurrentViewID							= 0;
	/**
	 * Set when a press sends a movement-type command so the matching release sends the stop
	 * command 5; tour on (26), tour off (27) and 5 itself leave it false.
	 */
	private boolean mControlPTZ 						= false;
    private Vibrator mVib								= null;
    /**
     * Counts onReady calls since the search-fail timer was armed; the timer handler uses it to
     * tell whether data has started arriving.
     */
    private int mReadyCount								= 0;

	/**
	 * Audio channel popup, rebuilt on each audio button click and dismissed when an item is
	 * chosen.
	 */
	QuickActionMenu mQAM								= null;
	Vector<ActionItem> mAudioMenuItem					= new Vector<ActionItem>();
	/**
	 * Split-mode popup, built the same way from mMultiMenuItem.
	 */
	QuickActionMenu mQAMM								= null;
	Vector<ActionItem> mMultiMenuItem					= new Vector<ActionItem>();

	/**
	 * Channel that pan-tilt commands and preset commands target; set by channel buttons, taps and
	 * swipes.
	 */
	public int mNowSelectedCh	= 0;

	/**
	 * Bundle keys read by loadState for the selected channel and the progress bar visibility.
	 */
	private String STATE_NOWCH							= "NOWCH";
	private String STATE_NOWPB							= "NOWPB";

    /**
     * Returns null once the published screen has been cleared, so callers must check before
     * posting.
     */
    public static Handler getHandler() { return mViewMain != null ? mViewMain.mHandler : null; }

	/**
	 * Button tag: viewid 0 marks channel and view buttons, 1 pan-tilt buttons, 2 presets; data is
	 * the channel index, command code or preset number, and a non-zero ptz_dir makes ExePtz use
	 * the directional call.
	 */
	private class TagInfo {
		public int viewid 	= 0;
		public int data 	= 0;
		public int ptz_dir	= 0;
		TagInfo(int vid, int d) { viewid = vid; data = d; }
		TagInfo(int vid, int d, int dir) { viewid = vid; data = d; ptz_dir = dir; }
	}

	/**
	 * createUI must run before initUIDynamic, which lays out mVFlipper and the views it finds;
	 * initData then registers the callback and handler before connect is called, so early status
	 * codes reach updateStatus.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NxLog.d("NxAViewScreen Create");
		
		Configuration config = getResources().getConfiguration();
		createUI(config.orientation);
		initUIDynamic(config.orientation);
		initData();

		NxRootNet net = NxAViewTab.getNet();
		// Starts a connection only when none is in progress, so recreating the screen during an
		// ongoing connect does not restart it.
		if(net != null &&  net.isConnecting() == false) {
			NxLog.d("MSG : Connect by NxAViewTab...");
			mStatus = "";
			net.connect();
		}
	}

	/**
	 * Restores the selected channel and progress bar visibility from a saved bundle; a null bundle
	 * leaves both untouched and mProgBar must already exist.
	 */
	private void loadState(Bundle savedInstanceState) {
		if(savedInstanceState == null) return;

		mNowSelectedCh = savedInstanceState.getInt(STATE_NOWCH);
		if(savedInstanceState.getBoolean(STATE_NOWPB)) mProgBar.setVisibility(View.VISIBLE);
		else mProgBar.setVisibility(View.GONE);
	}


	/**
	 * Publishes this instance, clears the stop flag and builds the handler that receives message 8
	 * (status from onCmd), 14 (refresh of the current page) and 21 (the delayed search-fail check
	 * armed by updateStatus).
	 */
	private void initData() {
    	NxRootNet net = NxAViewTab.getNet();
    	if(net != null) net.SetCallback(this);

    	mbShowOSD = true;
    	mViewMain = this;
    	mbStoped = false;

    	mVib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE); 
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// arg1 carries the status code and arg2 its parameter, as packed by onCmd.
				if(msg.what == 8) {
					updateStatus(msg.arg1, msg.arg2);
				}
				else if(msg.what == 14) {
					reloadViewControl();
				}
				else if(msg.what == 21) {

					// Runs once the delay chosen in updateStatus case 21 has elapsed: 7000 ms for
					// group 7, 1000 ms otherwise.
					NxRootNet net = NxAViewTab.getNet();
					NxCfg cfg = NxAViewTab.getCfg();
					NxDvrInfo ni = null;

					if(net != null) ni = net.GetDvrInfo();

					// For group 7 the warning is dropped once more than five onReady calls have
					// arrived since the timer was armed. For any other group it is always shown. With
					// no connection it is dropped.
					if((ni == null || ni.group == 7) && (net == null || cfg == null || mReadyCount > 5)  ) {
						NxLog.d("Cancel MSG_SEARCHFAIL_TIMER");
					}
					else {
						NxLog.d("Execute MSG_SEARCHFAIL_TIMER");
						// Resets the counter so a later timer starts counting onReady calls from
						// zero.
						mReadyCount = 0;

						// 재생모드를 라이브 모드로 변경
						NxLog.e("handelr");
						if(cfg.vendor == 1 || cfg.vendor == 9) net.toLive();

						// The dialog reports the failure; this status text is only shown on the
						// video view if a later updateStatus call pushes it.
						mStatus = "SEARCH FAIL";
						AlertDialog.Builder dlg = new AlertDialog.Builder(NxAViewScreen.this);
						dlg.setTitle("Warning");
						dlg.setMessage(R.string.mpr_search_end);
						dlg.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
						dlg.show();
					}

				}
			}
		};
    }

	/**
	 * Rebuilds the whole layout; it is called from onCreate with the configuration orientation.
	 */
	private void createUI(int orientation){
		NxLog.d("initUI " + orientation);
		Bundle bundleMultiView = null;
		// The previous screen's video view is still referenced statically at this point, so its
		// state is captured before setContentView replaces it and is restored into the new view
		// below.
		if(mMultiView != null) bundleMultiView = mMultiView.getSaveBundle();
		setContentView(R.layout.mpr_m_view);
		//플리퍼 생성
		mVFlipper = (NxViewFlipper) findViewById(R.id.vflipper);
		mMultiView = (NxMultiView) findViewById(R.id.multiview);
		mMultiViewLine = (NxMultiViewLine) findViewById(R.id.multiview_line);

		// Translucent surfaces let the controls laid over the video show through.
		mMultiView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		mMultiView.setOnEventListener(this);
		if(bundleMultiView != null) mMultiView.setSaveBundle(bundleMultiView);
		
		mMultiViewLine.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Links the line overlay to the video view so both agree on window geometry.
		mMultiViewLine.SetBuddy(mMultiView);

		//플리퍼 설정
		mVFlipper.setAnimateFirstView(false);
		// An interval of 0 plus the pages added in index order match the indexes used by makeView
		// and showFlipperView.
		mVFlipper.setFlipInterval(0);
		mVFlipper.addView(makeView(0));
		mVFlipper.addView(makeView(1));
		mVFlipper.addView(makeView(2));
		mVFlipper.addView(makeView(3));
		mVFlipper.addView(makeView(4));
		mVFlipper.addView(makeView(5));
		mVFlipper.addView(makeView(6));
		mVFlipper.getCurrentView().requestFocus();
		// In landscape the control pages start hidden over full-screen video.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) mVFlipper.setVisibility(RelativeLayout.INVISIBLE);
		//UI SetSpinner

		
		//리레이 t값 스피너 설정
		String[] relayNumbers = new String[16];
		// Spinner labels run "1" to "16", while onClick sends the zero-based position, so label
		// "3" sends relay number 2.
		for(int i=0; i<16; i++) relayNumbers[i] = Integer.toString(i+1);
		Spinner spnum = (Spinner)findViewById(R.id.v_relaynum);
		ArrayAdapter<String> ad = new ArrayAdapter<String>(NxAViewScreen.this, android.R.layout.simple_spinner_item, relayNumbers);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnum.setAdapter(ad);
		//리레이 시간 스피너 설정
		Spinner sptime = (Spinner)findViewById(R.id.v_relaytime);
		// Time options come from a resource array; GetRelayValue maps the selected position to the
		// value sent.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				NxAViewScreen.this, R.array.mpr_relaytime, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sptime.setAdapter(adapter);



		mInfoView = (TextView)findViewById(R.id.info_txt);
		mProgBar = (ProgressBar)findViewById(R.id.vpb);
		// Keeps the progress bar as the previous screen left it.
		if(mShowProgbar) mProgBar.setVisibility(View.VISIBLE);
		else mProgBar.setVisibility(View.GONE);
		// The button vectors must be filled before setLandscapeMode and refreshChTab walk them at
		// the end of this method.
		setControlBinding();
		// Set resource each controls dependent on model
		NxRootNet net = NxAViewTab.getNet();
		// Each button below takes its background through getResourceID, so a vendor-specific
		// drawable replaces the default when present.
		NxCfg cfg = NxAViewTab.getCfg();

		((ImageButton)findViewById(R.id.btn_prev)).setBackgroundResource(getResourceID(R.drawable.mpr_split_left, "mpr_split_left"));
		((ImageButton)findViewById(R.id.btn_next)).setBackgroundResource(getResourceID(R.drawable.mpr_split_right, "mpr_split_right"));
		((ImageButton)findViewById(R.id.btn_switch)).setBackgroundResource(getResourceID(R.drawable.mpr_multi_single, "mpr_multi_single"));
		((ImageButton)findViewById(R.id.btn_multimode)).setBackgroundResource(getResourceID(R.drawable.mpr_multi, "mpr_multi"));
		((ImageButton)findViewById(R.id.btn_audio)).setBackgroundResource(getResourceID(R.drawable.mpr_audio, "mpr_audio"));
		((ImageButton)findViewById(R.id.btn_2way_audio)).setBackgroundResource(getResourceID(R.drawable.mpr_mic, "mpr_mic"));
		((ImageButton)findViewById(R.id.btnptz_ok)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_ok, "mpr_ptz_ok"));
		((ImageButton)findViewById(R.id.btnptz_cancel)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_cancel, "mpr_ptz_cancel"));
		((ImageButton)findViewById(R.id.btnptz_menu)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_menu, "mpr_ptz_menu"));
		((ImageButton)findViewById(R.id.btnptz_af)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_af, "mpr_ptz_af"));
		((ImageButton)findViewById(R.id.btnptz_touron)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_tour_on, "mpr_ptz_tour_on"));
		((ImageButton)findViewById(R.id.btnptz_touroff)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_tour_off, "mpr_ptz_tour_off"));
		((ImageButton)findViewById(R.id.btnptz_iris_open)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_iris_open, "mpr_ptz_iris_open"));
		((ImageButton)findViewById(R.id.btnptz_iris_close)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_iris_close, "mpr_ptz_iris_close"));
		((ImageButton)findViewById(R.id.btnptz_zp)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_zoom_p, "mpr_ptz_zoom_p"));
		((ImageButton)findViewById(R.id.btnptz_zm)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_zoom_m, "mpr_ptz_zoom_m"));
		((ImageButton)findViewById(R.id.btnptz_fp)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_focus_p, "mpr_ptz_focus_p"));
		((ImageButton)findViewById(R.id.btnptz_fm)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_focus_m, "mpr_ptz_focus_m"));
		((ImageButton)findViewById(R.id.btnptz_1)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_1, "mpr_ptz_1"));
		((ImageButton)findViewById(R.id.btnptz_2)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_2, "mpr_ptz_2"));
		((ImageButton)findViewById(R.id.btnptz_3)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_3, "mpr_ptz_3"));
		((ImageButton)findViewById(R.id.btnptz_4)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_4, "mpr_ptz_4"));
		((ImageButton)findViewById(R.id.btnptz_up)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_up, "mpr_ptz_up"));
		((ImageButton)findViewById(R.id.btnptz_down)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_down, "mpr_ptz_down"));
		((ImageButton)findViewById(R.id.btnptz_left)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_left, "mpr_ptz_left"));
		((ImageButton)findViewById(R.id.btnptz_right)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_right, "mpr_ptz_right"));
		((ImageButton)findViewById(R.id.btnptz_home)).setBackgroundResource(getResourceID(R.drawable.mpr_ptz_home, "mpr_ptz_home"));

		((Button)findViewById(R.id.btn_p1)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p2)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p3)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p4)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p5)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p6)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p7)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p8)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p9)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p10)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p11)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p12)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p13)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p14)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p15)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));
		((Button)findViewById(R.id.btn_p16)).setBackgroundResource(getResourceID(R.drawable.mpr_no_preset, "mpr_no_preset"));

		((ImageButton)findViewById(R.id.v_search_rew_x2)).setBackgroundResource(getResourceID(R.drawable.mpr_s_rew_x2, "mpr_s_rew_x2"));
		((ImageButton)findViewById(R.id.v_search_rew)).setBackgroundResource(getResourceID(R.drawable.mpr_s_rew, "mpr_s_rew"));
		((ImageButton)findViewById(R.id.v_search_pause)).setBackgroundResource(getResourceID(R.drawable.mpr_s_pause, "mpr_s_pause"));
		((ImageButton)findViewById(R.id.v_search_play)).setBackgroundResource(getResourceID(R.drawable.mpr_s_play, "mpr_s_play"));
		((ImageButton)findViewById(R.id.v_search_forward)).setBackgroundResource(getResourceID(R.drawable.mpr_s_ff, "mpr_s_ff"));

		((CustomButton)findViewById(R.id.btn_osd_onoff)).setBitmapId(
				getResourceID(R.drawable.mpr_osd, "mpr_osd"),
				getResourceID(R.drawable.mpr_osd_on, "mpr_osd_on"), true);
		((CustomButton)findViewById(R.id.btn_iframe)).setBitmapId(
				getResourceID(R.drawable.mpr_iframe, "mpr_iframe"),
				getResourceID(R.drawable.mpr_iframe_on, "mpr_iframe_on"), false);
		// These lines only switch buttons to VISIBLE; none is hidden here, so buttons not named
		// keep the visibility the layout gave them.
		if(net != null && cfg != null){
			findViewById(R.id.btn_osd_onoff).setVisibility(View.VISIBLE);
			// 모델따라..
			if(net.getDevice().model == 0 || net.getDevice().model == 6) {
				findViewById(R.id.btn_iframe).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_prev).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_switch).setVisibility(View.VISIBLE);
				if(cfg.vendor != 1 && cfg.vendor != 9) findViewById(R.id.btn_audio).setVisibility(View.VISIBLE);

				// Multi-mode shows when either dimension exceeds 800, or when the CPU has more
				// than one core and a dimension reaches 800; for example 720 by 800 shows it with
				// 2 cores and hides it with 1.
				if(cfg.vendor != 9 && (cfg.y > 800 || cfg.x > 800 || 
						(cfg.cpu_core > 1 && (cfg.y >= 800 || cfg.x >= 800)))) {
					findViewById(R.id.btn_multimode).setVisibility(View.VISIBLE);
				}
			}
			else if(net.getDevice().model == 5) {
				findViewById(R.id.btn_prev).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_switch).setVisibility(View.VISIBLE);

				if(cfg.y > 800 || cfg.x > 800 || (cfg.cpu_core > 1 && (cfg.y >= 800 || cfg.x >= 800))) {
					findViewById(R.id.btn_multimode).setVisibility(View.VISIBLE);
				}
			}

			// Admin mode turns on audio, multi-mode and two-way audio whatever the model or vendor
			// checks above decided.
			if(NxAViewTab.mCfg.admin_mode) {
				findViewById(R.id.btn_audio).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_multimode).setVisibility(View.VISIBLE);
				// 2way audio 활성화
				findViewById(R.id.btn_2way_audio).setVisibility(View.VISIBLE);
				((CustomButton)findViewById(R.id.btn_2way_audio)).setBitmapId(
						getResourceID(R.drawable.mpr_mic, "mpr_mic"),
						getResourceID(R.drawable.mpr_mic_on, "mpr_mic_on"), false);
			}
		}

		//코드간 컨트롤 설정
		setLandscapeMode(orientation);
		// Runs last so channel buttons are enabled or disabled after all backgrounds have been
		// set.
		refreshChTab(orientation);
	}


	/**
	 * Falls back from the display to the configuration and finally to the display size; for a 480
	 * by 800 display the last step gives portrait, and equal sides give square.
	 */
	protected int getScreenOrientation() {
	    Display display = getWindowManager().getDefaultDisplay();
	    int orientation = display.getOrientation();
	    if(orientation == Configuration.ORIENTATION_UNDEFINED){
	        orientation = getResources().getConfiguration().orientation;
	        // still undefined: derive from the display size
	        if(orientation == Configuration.ORIENTATION_UNDEFINED){
	            if (display.getWidth() == display.getHeight()) {
	                orientation = Configuration.ORIENTATION_SQUARE;
	            } else {
	                if(display.getWidth() < display.getHeight()) {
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
	 * Dims six buttons to a third of the configured alpha (150 becomes 50) and disables them;
	 * setLandscapeMode calls it after the general alpha pass so this dimming wins for model 5.
	 */
	void setPtzCtrl3R(NxCfg cfg) {
		((ImageButton)findViewById(R.id.btnptz_ok)).getBackground().setAlpha(cfg.alpha/3);
		((ImageButton)findViewById(R.id.btnptz_cancel)).getBackground().setAlpha(cfg.alpha/3);
		((ImageButton)findViewById(R.id.btnptz_menu)).getBackground().setAlpha(cfg.alpha/3);
		((ImageButton)findViewById(R.id.btnptz_af)).getBackground().setAlpha(cfg.alpha/3);
		((ImageButton)findViewById(R.id.btnptz_touron)).getBackground().setAlpha(cfg.alpha/3);
		((ImageButton)findViewById(R.id.btnptz_touroff)).getBackground().setAlpha(cfg.alpha/3);

		((ImageButton)findViewById(R.id.btnptz_ok)).setEnabled(false);
		((ImageButton)findViewById(R.id.btnptz_cancel)).setEnabled(false);
		((ImageButton)findViewById(R.id.btnptz_menu)).setEnabled(false);
		((ImageButton)findViewById(R.id.btnptz_af)).setEnabled(false);
		((ImageButton)findViewById(R.id.btnptz_touron)).setEnabled(false);
		((ImageButton)findViewById(R.id.btnptz_touroff)).setEnabled(false);
	}

	/**
	 * Uses the configured alpha in landscape, where controls lie over the video, and full opacity
	 * (255) in portrait; the same alpha goes to backgrounds and to text colours of every control
	 * page.
	 */
	void setLandscapeMode(int orientation) {
		if(mVFlipper == null) return;

		NxCfg cfg = NxAViewTab.getCfg();
		NxRootNet net = NxAViewTab.getNet();
		int alpha = 255;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)	{
			alpha = cfg.alpha;
		}
		else {
			alpha = 255;
		}
		
		for(int i=0; i<mVecPtz.size(); i++) mVecPtz.get(i).getBackground().setAlpha(alpha);
		// Must follow the pan-tilt loop above, or the general alpha would overwrite the dimmed
		// buttons.
		if(net != null && net.getDevice().model == 5) setPtzCtrl3R(cfg);

		for(int i=0; i<mVecPreset.size(); i++) mVecPreset.get(i).getBackground().setAlpha(alpha);
		RadioButton rb = ((RadioButton)findViewById(R.id.ck_presetmove));
		rb.setTextColor(rb.getTextColors().withAlpha(alpha));
		rb = ((RadioButton)findViewById(R.id.ck_presetsave));
		rb.setTextColor(rb.getTextColors().withAlpha(alpha));

		findViewById(R.id.v_search_tsearch).getBackground().setAlpha(alpha);
		findViewById(R.id.v_search_live).getBackground().setAlpha(alpha);
		findViewById(R.id.v_search_rew_x2).getBackground().setAlpha(alpha);
		findViewById(R.id.v_search_rew).getBackground().setAlpha(alpha);
		findViewById(R.id.v_search_pause).getBackground().setAlpha(alpha);
		findViewById(R.id.v_search_play).getBackground().setAlpha(alpha);
		findViewById(R.id.v_search_forward).getBackground().setAlpha(alpha);


		for(int i=0; i<mVecChs.size(); i++) mVecChs.get(i).getBackground().setAlpha(alpha);
		ImageButton cb = ((ImageButton)findViewById(R.id.btn_iframe));
		cb.getBackground().setAlpha(alpha);
		cb = ((ImageButton)findViewById(R.id.btn_osd_onoff));
		cb.getBackground().setAlpha(alpha);

		TextView tv = (TextView)findViewById(R.id.v_relay_trelay);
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

		//Info scrollable height set
		float ff = 1.0f;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Converts 150 density-independent pixels to pixels, rounding half up: density 2.0 gives
		// 300, density 1.5 gives 225, and density 1.0 keeps 150.
		if(metrics.density != ff) ff = (int)(metrics.density * 150 + 0.5);
		else ff = 150;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)ff);
		params.setMargins(0, 0, 0, 0);
		((ScrollView)findViewById(R.id.info_scroll)).setLayoutParams(params);
		mInfoView.setTextColor(mInfoView.getTextColors().withAlpha(alpha));
	}

	/**
	 * control binding
	 */
	void setControlBinding(){
		// Vectors are cleared first so a repeated call does not duplicate entries or listeners.
		mVecPreset.clear();
		mVecPreset.add(findViewById(R.id.btn_p1)); 	mVecPreset.add(findViewById(R.id.btn_p2)); 	mVecPreset.add(findViewById(R.id.btn_p3));
		mVecPreset.add(findViewById(R.id.btn_p4)); 	mVecPreset.add(findViewById(R.id.btn_p5)); 	mVecPreset.add(findViewById(R.id.btn_p6));
		mVecPreset.add(findViewById(R.id.btn_p7)); 	mVecPreset.add(findViewById(R.id.btn_p8)); 	mVecPreset.add(findViewById(R.id.btn_p9));
		mVecPreset.add(findViewById(R.id.btn_p10)); mVecPreset.add(findViewById(R.id.btn_p11)); mVecPreset.add(findViewById(R.id.btn_p12));
		mVecPreset.add(findViewById(R.id.btn_p13)); mVecPreset.add(findViewById(R.id.btn_p14)); mVecPreset.add(findViewById(R.id.btn_p15));
		mVecPreset.add(findViewById(R.id.btn_p16));
		for(int i=0; i<mVecPreset.size(); i++) {
			mVecPreset.get(i).setOnClickListener(this);
			// Preset numbers start at 1, so the first button sends preset 1.
			mVecPreset.get(i).setTag(new TagInfo(2, i+1));
		}

		mVecChs.clear();
		mVecChs.add(findViewById(R.id.ch01)); mVecChs.add(findViewById(R.id.ch02)); mVecChs.add(findViewById(R.id.ch03)); mVecChs.add(findViewById(R.id.ch04));
		mVecChs.add(findViewById(R.id.ch05)); mVecChs.add(findViewById(R.id.ch06)); mVecChs.add(findViewById(R.id.ch07)); mVecChs.add(findViewById(R.id.ch08));
		mVecChs.add(findViewById(R.id.ch09)); mVecChs.add(findViewById(R.id.ch10)); mVecChs.add(findViewById(R.id.ch11)); mVecChs.add(findViewById(R.id.ch12));
		mVecChs.add(findViewById(R.id.ch13)); mVecChs.add(findViewById(R.id.ch14)); mVecChs.add(findViewById(R.id.ch15)); mVecChs.add(findViewById(R.id.ch16));
		mVecChs.add(findViewById(R.id.btn_prev)); mVecChs.add(findViewById(R.id.btn_next)); mVecChs.add(findViewById(R.id.btn_switch));
		mVecChs.add(findViewById(R.id.btn_iframe)); mVecChs.add(findViewById(R.id.btn_osd_onoff)); mVecChs.add(findViewById(R.id.btn_audio));mVecChs.add(findViewById(R.id.btn_2way_audio));
		mVecChs.add(findViewById(R.id.btn_multimode));
		// The tag data is the vector index, so ch01 carries channel 0 and ch16 channel 15; the
		// view buttons after them are told apart by id in onClick, so their data is not used.
		for(int i=0; i<mVecChs.size(); i++) {
			mVecChs.get(i).setOnClickListener(this);
			mVecChs.get(i).setTag(new TagInfo(0, i));
		}
		mVecPtz.clear();
		mVecPtz.add(findViewById(R.id.btnptz_ok)); mVecPtz.add(findViewById(R.id.btnptz_cancel)); mVecPtz.add(findViewById(R.id.btnptz_menu));
		mVecPtz.add(findViewById(R.id.btnptz_af)); mVecPtz.add(findViewById(R.id.btnptz_left)); mVecPtz.add(findViewById(R.id.btnptz_right));
		mVecPtz.add(findViewById(R.id.btnptz_up)); mVecPtz.add(findViewById(R.id.btnptz_down)); mVecPtz.add(findViewById(R.id.btnptz_home));
		mVecPtz.add(findViewById(R.id.btnptz_zp)); mVecPtz.add(findViewById(R.id.btnptz_zm)); mVecPtz.add(findViewById(R.id.btnptz_fm));
		mVecPtz.add(findViewById(R.id.btnptz_fp)); mVecPtz.add(findViewById(R.id.btnptz_iris_open)); mVecPtz.add(findViewById(R.id.btnptz_iris_close));
		mVecPtz.add(findViewById(R.id.btnptz_touron)); mVecPtz.add(findViewById(R.id.btnptz_touroff));
		mVecPtz.add(findViewById(R.id.btnptz_1)); mVecPtz.add(findViewById(R.id.btnptz_2)); mVecPtz.add(findViewById(R.id.btnptz_3)); mVecPtz.add(findViewById(R.id.btnptz_4));
		// Tags below hold the command code ExePtz sends on press.
		for(int i=0; i<mVecPtz.size(); i++) mVecPtz.get(i).setOnTouchListener(this);
		findViewById(R.id.btnptz_ok).setTag(new TagInfo(1, 24));
		findViewById(R.id.btnptz_cancel).setTag(new TagInfo(1, 25));
		findViewById(R.id.btnptz_menu).setTag(new TagInfo(1, 22));
		findViewById(R.id.btnptz_af).setTag(new TagInfo(1, 15));
		findViewById(R.id.btnptz_home).setTag(new TagInfo(1, 23));
		findViewById(R.id.btnptz_zp).setTag(new TagInfo(1, 8));
		findViewById(R.id.btnptz_zm).setTag(new TagInfo(1, 7));
		findViewById(R.id.btnptz_fm).setTag(new TagInfo(1, 10));
		findViewById(R.id.btnptz_fp).setTag(new TagInfo(1, 9));
		findViewById(R.id.btnptz_iris_open).setTag(new TagInfo(1, 11));
		findViewById(R.id.btnptz_iris_close).setTag(new TagInfo(1, 12));
		findViewById(R.id.btnptz_touron).setTag(new TagInfo(1,26));
		findViewById(R.id.btnptz_touroff).setTag(new TagInfo(1,27));
		findViewById(R.id.btnptz_left).setTag(new TagInfo(1, 0));
		findViewById(R.id.btnptz_right).setTag(new TagInfo(1, 1));
		findViewById(R.id.btnptz_up).setTag(new TagInfo(1, 2));
		findViewById(R.id.btnptz_down).setTag(new TagInfo(1, 3));
		// The four numbered buttons share command 28 and differ only in ptz_dir, which routes them
		// to PanTiltDir.
		findViewById(R.id.btnptz_1).setTag(new TagInfo(1, 28, 1));
		findViewById(R.id.btnptz_2).setTag(new TagInfo(1, 28, 2));
		findViewById(R.id.btnptz_3).setTag(new TagInfo(1, 28, 3));
		findViewById(R.id.btnptz_4).setTag(new TagInfo(1, 28, 4));
		
		findViewById(R.id.v_relayonoff).setOnClickListener(this);
		findViewById(R.id.v_arm).setOnClickListener(this);
		findViewById(R.id.v_disarm).setOnClickListener(this);
		findViewById(R.id.v_search_live).setOnClickListener(this);
		findViewById(R.id.v_search_tsearch).setOnClickListener(this);
		findViewById(R.id.v_search_rew_x2).setOnClickListener(this);
		findViewById(R.id.v_search_rew).setOnClickListener(this);
		findViewById(R.id.v_search_pause).setOnClickListener(this);
		findViewById(R.id.v_search_play).setOnClickListener(this);
		findViewById(R.id.v_search_forward).setOnClickListener(this);
	}

	/**
	 * Sends a pan-tilt command to a channel with 1 as the third argument; command 22 first checks
	 * permissions and returns early when they fail, after mControlPTZ has already been updated.
	 */
	void ExePtz(int ch, int cmd, int dir) {
		NxRootNet net = NxAViewTab.getNet();
		if(cmd == 26 || cmd == 27 || cmd == 5) mControlPTZ = false;
		else mControlPTZ = true;

		if(cmd == 22 && net != null) {
			// k 서버의 경우 user1은 메뉴 사용 불가
			if(NxAViewTab.mCfg.vendor == 12 && net.getDevice().user.equals("user1")){
				NxLog.e("여기당!");
				NxAViewTab.mViewTab.alertMessage("알림", "기능 사용 권한이 없습니다.", NxAViewTab.mViewTab);
				return;
			}
			else if(!net.isAuthority(512)) {
				Toast.makeText(NxAViewTab.mViewTab.getApplicationContext(), "No permission", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		if(net != null) {
			// A zero direction uses the plain call; the numbered buttons pass 1 to 4.
			if(dir == 0) net.PanTilt(ch, cmd, 1);
			else 	 net.PanTiltDir(ch, cmd, 1, dir);
		}
	}

	/**
	 * Page 0 refreshes the channel buttons and their colours; page 4 reveals the arm table for
	 * admin mode or model 6; other pages change nothing.
	 */
	void SetInitEnv(int type) {
		if(type == 0) {
			Configuration config = getResources().getConfiguration();
			refreshChTab(config.orientation);
			setChColor();
		}
		if(type == 4) {
			NxRootNet net = NxAViewTab.getNet();
			NxCfg cfg = NxAViewTab.getCfg();
			if(net == null || cfg == null) return;
			if(NxAViewTab.mCfg.admin_mode || net.getDevice().model == 6) {
				findViewById(R.id.tbl_arm).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 현재 표시 중인 채널 버튼 색 강조
	 */
	public void setChColor() {
		NxRootNet net = NxAViewTab.getNet();
		if(net != null) {
			NxDevice dev = net.getDevice();
			if(dev == null || net.getDevice().model == 1) return;
			byte[] ch = net.GetCurCh();
			for(int i=0; i<net.GetMaxCh(); i++) {
				Button b = (Button)mVecChs.get(i);
				// A non-zero byte marks a channel currently shown, drawn white; others are grey.
				if(ch[i] != 0) b.setTextColor(Color.WHITE);
				else b.setTextColor(0xff555555);
			}
		}
	}

	/**
	 * First disables all sixteen channel buttons at a fifth of the configured alpha, then, when
	 * logged in, enables the first maxch; with maxch 8, buttons 0 to 7 become active and 8 to 15
	 * get the inactive background.
	 */
	void refreshChTab(int orientation) {
		NxLog.d("refreshChTab " + orientation);
		boolean land = false;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) land = true;

		NxCfg cfg = NxAViewTab.getCfg();
		if(mVecChs.size() > 0) {
			for(int i=0; i<16; i++) {
				mVecChs.get(i).setEnabled(false);
				mVecChs.get(i).getBackground().setAlpha(cfg.alpha/5);
			}
		}
		NxRootNet net = NxAViewTab.getNet();
		if(net == null || !net.isLogined()) return;
		NxDvrInfo ni = net.GetDvrInfo();
		int maxch = ni.maxch;

		// Model 1 is treated as single-channel and loses the iframe button.
		if(net.getDevice().model == 1) {
			maxch = 1;
			findViewById(R.id.btn_iframe).setVisibility(View.GONE);
		}
		// The popups are rebuilt from the reported channel counts each time the tab is refreshed.
		InitPopupWin(maxch, ni.maxAudioCh);

		if(mVecChs.size() > 0) {
			for(int i=0; i<16; i++) {
				if(i < maxch) {
					Button b = (Button)mVecChs.get(i);
					b.setVisibility(View.VISIBLE);
					b.setEnabled(true);
				    b.setBackgroundResource(getResourceID(R.drawable.mpr_no,"mpr_no"));
				    // Enabled buttons follow the orientation rule of setLandscapeMode.
				    b.getBackground().setAlpha(land ? cfg.alpha : 255);
					b.setTextColor(0xffcccccc);
				}
				else {
					Button b = (Button)mVecChs.get(i);
					b.setEnabled(false);
					b.setBackgroundResource(getResourceID(R.drawable.mpr_no_a,"mpr_no_a" ));
					b.getBackground().setAlpha(cfg.alpha/5);
					b.setTextColor(0x66666666);
				}
			}
		}
	}
	/**
	 * Does nothing when no flipper is published.
	 */
	public static void visibleFlipperView(boolean showing) {
		if(mVFlipper == null) return;
		
		mVFlipper.setVisibility(showing == true ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Index 6 records the page id but neither flips nor runs SetInitEnv, so the displayed page
	 * stays as it was.
	 */
	public void showFlipperView(int i) {
		synchronized (this) {
			mViewMain.mCurrentViewID = i;

			if (i != 6) {
				mViewMain.SetInitEnv(i);
				mVFlipper.setDisplayedChild(i);
			}
		}
	}
	
	/**
	 * Builds the info text from the device and recorder info; without a logged-in connection it
	 * shows only the not-connected string.
	 */
	public void showDeviceInfo() {
		NxRootNet net = NxAViewTab.getNet();
		if(net == null || !net.isLogined()) {
			mInfoView.setText(getString(R.string.mpr_not_connected));
			return;
		}
		NxDevice dev = net.getDevice();
		NxDvrInfo info = net.GetDvrInfo();
		StringBuffer buf = new StringBuffer();
		if(dev.ddnsuse == 0) {
			buf.append("IP : " + dev.ip + ":" + dev.port + "\n");
		} else {
			buf.append("IP : " + dev.ip + ":" + dev.port + " Via DDNS\n");
		}
		if(!info.webcode.equals("")) {
			if(NxAViewTab.mCfg.vendor == 12) {
				// 웹코드 앞 8자리만 표시
				String webcode_8 = info.webcode.substring(0, Math.min(8, info.webcode.length()));
				buf.append(String.format("WebCode : %s\n", webcode_8));
			}
			else {
				buf.append(String.format("WebCode : %s\n", info.webcode));
			}
		}
		// f/w .. n/w 표시 안하는 시스템들
		if(NxAViewTab.mCfg.vendor != 1 && NxAViewTab.mCfg.vendor != 9 && NxAViewTab.mCfg.vendor != 12) {
			buf.append(String.format("F/W : %s, N/W : %d\n", info.fwver, info.nw_ver));
		}
		mInfoView.setText(buf);
	}
	
	/**
	 * The index order here is the page order the flipper is filled in; an index outside 0 to 6
	 * returns null.
	 */
	public View makeView(int type) {
		View v = null;
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        switch(type) {
        case 0:	v = layoutInflater.inflate(R.layout.mpr_v_selch, null); break;
        case 1:	v = layoutInflater.inflate(R.layout.mpr_v_ptz, null); break;
        case 2:	v = layoutInflater.inflate(R.layout.mpr_v_preset, null); break;
        case 3:	v = layoutInflater.inflate(R.layout.mpr_v_search, null); break;
        case 4:	v = layoutInflater.inflate(R.layout.mpr_v_relay, null); break;
        case 5:	v = layoutInflater.inflate(R.layout.mpr_v_info, null); break;
        case 6:	v = layoutInflater.inflate(R.layout.mpr_v_capture, null); break;
        }
		return v;
	}
	
	/**
	 * Refreshes whichever page is current: the info text for page 5, the channel tab for page 0.
	 */
	private void reloadViewControl() {
		synchronized (this) {
			if (mViewMain != null) {
				if (mViewMain.mCurrentViewID == 5) showDeviceInfo();
				else if (mViewMain.mCurrentViewID == 0) {
					//기본으로 돌아오면 refresh
					SetInitEnv(0);
				}
			}
		}
	}
	
	/**
	 * mbStoped makes onPacket skip drawing while the screen is not visible; onResume clears it. A
	 * screen that a newer one has replaced leaves it to that one.
	 */
	protected void onStop() {
		NxLog.d("NxAViewScreen onStop");
		if(mViewMain == this) mbStoped = true;
		super.onStop();
	}
	/**
	 * Tells the network side the UI stopped; onResume reports the restart.
	 */
	protected void onPause() {
		super.onPause();
		NxLog.d("NxAViewScreen onPause");
		NxRootNet net = NxAViewTab.getNet();
		if(net != null) net.OnUIStartStop(false);
	}

	protected void onResume() {
		super.onResume();
		NxLog.d("NxAViewScreen OnResume ");
		NxRootNet net = NxAViewTab.getNet();
		if(net != null) net.OnUIStartStop(true);
		// Cleared for any instance, unlike onStop, which only sets it for the published one.
		mbStoped = false;
	}

	protected void onRestart() {
		super.onRestart();
		NxLog.d("NxAViewScreen onRestart ");
	}

	/**
	 * mHandler is nulled first so that late onCmd calls and status 4 stop touching the UI, and its
	 * pending search-fail message is dropped so no dialog opens on the dead window.
	 */
	protected void onDestroy() {
		NxLog.d("NxAViewScreen onDestroy");
		mHandler.removeMessages(21);
		mHandler = null;
		super.onDestroy();
		// clear runs after super.onDestroy, once the handler has already been detached.
		clear();
	}
	/**
	 * Resets the static references so getHandler and visibleFlipperView see no live screen, unless
	 * a newer screen has already put its own there.
	 */
	void clear() {
		// The button vectors belong to this instance and are emptied for it every time.
		mVecPtz.clear();
		mVecPreset.clear();
		mVecChs.clear();		
		if(mViewMain != this) return;
		// Detaches the pages so the static flipper does not keep views of this activity.
		if(mVFlipper != null) mVFlipper.removeAllViews();
		mViewMain = null;
		mSurfaceHolder = null;
		mMultiView = null;
		mMultiViewLine = null;
		mVFlipper = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ScrollableTabActivity.mHideTimer = 0;
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			try {
				// Vibration failures are only logged so the command is still sent.
				mVib.vibrate(10);
			} catch (Exception e) {
				NxLog.d("Vibrate Ex");
			}
			TagInfo info = (TagInfo)v.getTag();
			ExePtz(mNowSelectedCh, info.data, info.ptz_dir);
			break;
		case MotionEvent.ACTION_UP:
			if(mControlPTZ) ExePtz(mNowSelectedCh, 5, 0);
			mControlPTZ = false;
			break;
		}
		return false;
	}

	// 라이브 모드인데 스플릿 모드가 1인경우 4채널 요청
	void goLive4Split() {
		NxRootNet net = NxAViewTab.getNet();
		if(net != null) {
			net.toLive();
			int target = 4;
			if(mMultiView.GetNowSplitMode() == 1) {
				net.SequenceNext(0, target, 0, true);
				setWaitingStatus(net);
				// goLive4Split는 무조건 live요청이기 때문에 4split 고정
				mMultiView.refreshLayout(target, -1);
				mMultiViewLine.refreshLayout();				
			}
		}
	}

	@Override
	public void onClick(View v) {
		NxRootNet net = NxAViewTab.getNet();
		if(net == null) return;
		
		ScrollableTabActivity.mHideTimer = 0;
		TagInfo info = (TagInfo)v.getTag();
		int vid = v.getId();
		if(info == null) {
			if(vid == R.id.v_relayonoff) {
	        	ToggleButton vOnOff = (ToggleButton)findViewById(R.id.v_relayonoff);
	        	Spinner vNum = (Spinner)findViewById(R.id.v_relaynum);
	        	Spinner vTime = (Spinner)findViewById(R.id.v_relaytime);
        		boolean onoff = vOnOff.isChecked(); //on/off
        		int num = vNum.getSelectedItemPosition();
        		int timeout = GetRelayValue(vTime.getSelectedItemPosition());
        		NxLog.d(String.format("Relay %d %d %d", onoff?1:0, num, timeout));
        		// On sends SetRelay(1, 1, num, timeout) and off SetRelay(0, 0, num, timeout);
        		// label "3" with time position 2 sends number 2 and value 10.
        		if(onoff) net.SetRelay(1, 1, num, timeout);
        		else net.SetRelay(0, 0, num, timeout); //off
			}
			else if(vid == R.id.v_arm) showArmDisarmMsg(vid);
			else if(vid == R.id.v_disarm) showArmDisarmMsg(vid);
			else if(vid == R.id.v_search_live) {
				// 멀티 모드에서 live요청시 4split 설정을 위해서... 채널 상태 조작 필요
				goLive4Split();
				showFlipperView(0);
				// 라이브모드복귀
				NxAViewTab.setView(1);
			}
			else if(vid == R.id.v_search_tsearch) {
				goLive4Split();
				
				Configuration config = getResources().getConfiguration();
				mOrientation = config.orientation;
				// Request code 6 is the one onActivityResult matches for the chosen start time.
				startActivityForResult(new Intent(this, NxASearch.class), 6);
			}
			else if(vid == R.id.v_search_rew_x2) {
				// A next speed of 5000 sends nothing; for vendor 12 a value of -17 or lower is
				// replaced by -1, so -16 is still sent but -17 drops back to normal reverse.
				int next = net.getNextHighSpeed(false);
				if(next != 5000) {
					if(NxAViewTab.mCfg.vendor == 12) {
						if(next > -17) net.setSearchSpeed(next);
						else {
							next = -1;
							net.setSearchSpeed(next);
						}
					}
					else net.setSearchSpeed(next);
				}	
			}			
			else if(vid == R.id.v_search_rew) {
				if(net != null) net.setSearchSpeed(-1);				
			}
			else if(vid == R.id.v_search_pause) net.setSearchSpeed(0);
			else if(vid == R.id.v_search_play) net.setSearchSpeed(1);
			else if(vid == R.id.v_search_forward) {
				// Mirrors rewind: for vendor 12 a value of 17 or higher becomes 1, back to normal
				// play.
				int next = net.getNextHighSpeed(true);
				if(next != 5000) {
					if(NxAViewTab.mCfg.vendor == 12) {
						if(next < 17) net.setSearchSpeed(next);
						else {
							next = 1;
							net.setSearchSpeed(next);
						}
					}
					else net.setSearchSpeed(next);
				}
			}
		}
		else {
			switch(info.viewid) {
			case 0:
				{			
					//스케일 초기화
					float[] value = new float[9]; 
					mMultiView.matrix.getValues(value);
					if(value[Matrix.MSCALE_X] > 1.0f && value[Matrix.MSCALE_Y] > 1.0f) value[Matrix.MSCALE_X] = 1.0f;
					value[Matrix.MTRANS_X] = 0.0f;
					value[Matrix.MTRANS_Y] = 0.0f;
					value[Matrix.MSCALE_Y] = 1.0f;
					mMultiView.matrix.setValues(value);
					
		    		if(mMultiView == null) return;
		    		
					//멀티 분할 버튼
					if(v.getId() == R.id.btn_prev || v.getId() == R.id.btn_next) {
						// Prev passes -1 and next 1 with the current split and selected window; a
						// negative result leaves the view as it was.
						int ret = net.SequenceNext(v.getId() == R.id.btn_prev ? -1 : 1, mMultiView.GetNowSplitMode(), mMultiView.GetSelectedWindowIdx(), true);
						if(ret >= 0) {
							mMultiView.clear();
							setWaitingStatus(net);
						}
					}
					else if(v.getId() == R.id.btn_multimode) {
						// Marks the split mode in use with the highlighted icon before showing the
						// popup.
						if(net.isLogined()) {
							int splitnow = mMultiView.GetNowSplitMode();
							mQAMM = new QuickActionMenu(v);
							for(int i=0; i<mMultiMenuItem.size(); i++) {
								int splitMode = mMultiMenuItem.get(i).getParam();
								if(splitMode == splitnow) mMultiMenuItem.get(i).setIcon(getResources().getDrawable(getResourceID(R.drawable.mpr_multi_s_on, "mpr_multi_s_on")));
								else mMultiMenuItem.get(i).setIcon(getResources().getDrawable(getResourceID(R.drawable.mpr_multi_s, "mpr_multi_s")));
								mQAMM.addActionItem(mMultiMenuItem.get(i));
							}
							mQAMM.show();
						}
					}
					//싱글/다채널 교체버튼
					else if(v.getId() == R.id.btn_switch) {
						// From single split it goes back to the main split mode, otherwise to
						// single; for example in 4-split with window 2 showing channel 5 it calls
						// SetExpandCh(5, 1, 2).
						int tappedWindow = mMultiView.GetSelectedWindowIdx();
						int ch = net.GetChIdx(true, tappedWindow);
						int splitnow = mMultiView.GetNowSplitMode();
						// A window with no mapped channel (-1) leaves the layout untouched.
						if(ch != -1) {
							if(splitnow == 1) splitnow = mMultiView.GetMainSplitMode();
							else splitnow = 1;
							net.SetExpandCh(ch, splitnow, tappedWindow);
							mMultiView.clearCanvas(splitnow);
							mMultiViewLine.clearCanvas(tappedWindow, splitnow);

							setWaitingStatus(net);
						}
					}
					
					//iframe mode
					else if(v.getId() == R.id.btn_iframe)  {
						if(((CustomButton) v).isChecked()) net.RequestKeyFrame(true);
						else net.RequestKeyFrame(false);
					}
					else if(v.getId() == R.id.btn_osd_onoff) {
						mbShowOSD = ((CustomButton)v).isChecked();
					}
					else if(v.getId() == R.id.btn_audio) {
						NxLog.d("NxAViewScreen btn_audio");
						if(net.isLogined()) {
							// Item 0 is Off with parameter -1, so audio channel c sits at item c +
							// 1; no audio (-1) highlights item 0.
							int cur = net.GetCurrentAudioCh() + 1; // 첫번째 항목이 OFF여서. 하나 올려줌
							NxLog.d("NxAViewScreen btn_audio1 : "+cur);
							mQAM = new QuickActionMenu(v);
							NxLog.d("NxAViewScreen btn_audio1 : "+ mAudioMenuItem.size());
							for(int i=0; i<mAudioMenuItem.size(); i++) {
								if(i == cur) mAudioMenuItem.get(i).setIcon(getResources().getDrawable(getResourceID(R.drawable.mpr_audiobg, "mpr_audiobg")));
								else mAudioMenuItem.get(i).setIcon(getResources().getDrawable(getResourceID(R.drawable.mpr_audiobg2, "mpr_audiobg2")));
								mQAM.addActionItem(mAudioMenuItem.get(i));
							}
							mQAM.show();
						}
					}
					// 2way_audio 버튼
					else if(v.getId() == R.id.btn_2way_audio) {
						if(((CustomButton) v).isChecked()) {
							// A false return means the device does not support two-way audio,
							// reported with a toast while the button stays checked.
							if(!net.start2wayAudio(-1)) {
								Toast.makeText(this, this.getString(R.string.mpr_not_supported), Toast.LENGTH_SHORT).show();
							}							
						}
						else net.end2wayAudio();
					}
					else {
						//채널 선택
		        		if(mMultiView != null) {
		            		// info.data is the button's index, 0 for ch01.
		            		int reqch = info.data;
		            		int selwidx = mMultiView.GetSelectedWindowIdx(); //선택된 윈도우 인덱스
		            		int selch = net.GetChIdx(true, selwidx);
		            		int reqwidx = net.GetWindowIdx(true, reqch);     //선택된 채널의 윈도우 인덱스
		            		//스플릿 모드가 1일때, 선택된 윈도우 인덱스와 요청된 인덱스가 같으면 변경필요없음
		            		if(mMultiView.mSplitNow == 1 && reqwidx == selwidx) break;
		            		// The split is forced to single and the requested channel goes into
		            		// the selected window, which also becomes the pan-tilt target.
		            		mMultiView.mSplitNow = 1;
		            		net.SetExpandCh(reqch, mMultiView.mSplitNow, selwidx);
	                        mMultiView.clearCanvas(1);
							mMultiViewLine.clearCanvas(selwidx, 1);
	                        mNowSelectedCh = reqch;

	                        setWaitingStatus(net);
	                        NxLog.d("reqwidx "+ reqwidx + " selwidx " + selwidx + " selch : " + selch +" reqch : " + reqch);
		        		}						
					}
				}
				break;
			//프리셋
			case 2:
				{
					// Command 18 moves to the preset when the move option is checked; otherwise 17
					// stores the current position.
					int presetCmd = ((RadioButton)findViewById(R.id.ck_presetmove)).isChecked() ? 18 : 17;
					net.PTZPreset(mNowSelectedCh, presetCmd, info.data);
				}
				break;
			}
		}
	}
	
	/**
	 * Maps a time spinner position to the value sent with the relay command; index 3 gives 20 and
	 * any index outside 0 to 8 gives 0.
	 */
	int GetRelayValue(int idx) {
		int timeout = 0;
		switch(idx) {
		case 0: timeout = 0; break;
		case 1: timeout = 5; break;
		case 2: timeout = 10; break;
		case 3: timeout = 20; break;
		case 4: timeout = 60; break;
		case 5: timeout = 300; break;
		case 6: timeout = 600; break;
		case 7: timeout = 1800; break;
		case 8: timeout = 3600; break;
		}
		return timeout;
	}
	
	/**
	 * Runs on the UI thread for each message 8. Cases that set mStatus fall through to the update
	 * at the end; the default case returns early so unknown codes leave the display alone.
	 */
	private void updateStatus(int cmd, int arg) {
		NxRootNet net = NxAViewTab.getNet();
		NxCfg cfg = NxAViewTab.getCfg();
    	switch(cmd) {
		case 0:
		case NxICore.NET_DDNS_CONNECTING:
		case NxICore.NET_CONNECTING:
			{
				if(net != null) {
					NxDevice device = net.getDevice();
					if(device.ddnsuse != 0) mStatus = "CONNECTING (" + device.ddnsip + ":" + device.ddnsport + ")";
					else mStatus = "CONNECTING (" + device.ip + ":" + device.port + ")";
				}
				else mStatus = "CONNECTING";
			}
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
		case 4: 
			mStatus = "WAITING DATA";
			// The UI refresh is skipped after onDestroy, but mbChanging is still cleared so video
			// drawing resumes.
			if(mHandler != null) {
				reloadViewControl();
				setViewGrid();
				setChColor();
			}
			mbChanging = false;
			break;
			//로그인 실패
    	case 5:
    		net = NxAViewTab.getNet();
    		if(arg == 21) mStatus = "PASSWORD IS WRONG";
    		else if(arg == 22) mStatus = "USER IS WRONG";
    		// Model 5 replaces the specific message with a generic one.
    		if(net.getDevice().model == 5) mStatus = "LOGIN FAIL";
    		break;
		case 7: 
			mStatus = "";
			break;
		case 11:
			break;
		case 44:
		case 95:
		case 2015:
		case NxICore.NET_CONNECT_OK:
		case NxICore.NET_PEER_CLOSED:
			break;
		case 3006:
			// Hides the progress bar and remembers that for the next rebuilt screen.
			mProgBar.setVisibility(View.GONE);
			mShowProgbar = false;
			
			mStatus = ""; 
			break;
		case 42:
			mStatus = "DDNS INFO REQ"; break;
		case 43:
		case 2007:
		case NxICore.NET_DDNS_CONNECT_FAIL:
			mStatus = "DDNS CONNECT FAIL";
			break;
		case 3000:
			mStatus = "DDNS INFO FAIL";
			break;
		case 45:
		case 96:
		case 98:
			net = NxAViewTab.getNet();
			if(net == null) mStatus = "DDNS CONNECTING";
			else {
				NxDevice d = net.getDevice();
				mStatus = "DDNS CONNECTING (" + d.ip + ":" + d.port + ")";
			}
			break;
		case 2013:
			mStatus = "MISMATCH DEVICE";
			break;
		case NxICore.NET_CONNECT_FAIL:
			mStatus = "NETWORK CONNECT FAIL";
			break;
		case 3005:
			mStatus = "CONNECT FAIL (TIMEOUT)";
			break;
		case 2005:
			mStatus = "CONNECTING";
			break;
		case 3002:
			mStatus = "NOT SUPPORTED CODEC";
			break;
		case 3001:
			mStatus = "NOT SUPPORTED DEVICE";
			break;
		case 2016:
            NxLog.d("IPCAM_TIMEOUT");
            break;
		case 20:
			// The flag is forwarded to the search screen whatever the argument, so a 1 set earlier
			// is sent again.
			if(arg == 45 || arg == 46) SEARCH_START_FAIL = 1;
			Message msg = NxASearch.mHandler.obtainMessage();
			msg.what = 20;
			msg.arg1 = SEARCH_START_FAIL;
			NxASearch.mHandler.sendMessage(msg);
			break;
		case 21:
			net = NxAViewTab.getNet();
			if (cfg != null && net != null && mHandler != null) {
				NxLog.d("Run MSG_SEARCHFAIL_TIMER!");
				Message msg1 = Message.obtain();
				msg1.what = 21;
				// Group 7 waits 7000 ms, others 1000 ms; mReadyCount restarts so the handler
				// counts only onReady calls after arming.
				if(net.GetDvrInfo().group == 7) mHandler.sendMessageDelayed(msg1, 7000);
				else mHandler.sendMessageDelayed(msg1, 1000);
				mReadyCount = 0;
				}
			break;
		default: return;
    	}
    	// Slot 16 lies past the per-channel slots 0 to 15 that setViewGrid writes, so status text
    	// has its own place.
    	if(mMultiView != null && mStatus != "") mMultiView.updateText(16, mStatus, true);
	}

	/**
	 * Clears the shared text, then labels channels from the recorder's bitmasks; with info_recmask
	 * 0x0005 channels 1 and 3 stay unlabelled and channel 2 shows "CH2 REC OFF", and a set
	 * info_covert bit writes COVERT over that slot.
	 */
	void setViewGrid() {
		NxRootNet net = NxAViewTab.getNet();
		if(net == null || mMultiView == null) return;
		
		if(net.getDevice().model != 1) {
			NxDvrInfo ni = net.GetDvrInfo();
			
			mMultiView.updateText(16, "", false);
			for(int i=0; i<16; i++) {
				if((ni.info_recmask&(1<<i)) == 0) mMultiView.updateText(i, "CH" + (i+1) + " REC OFF", false);
				if((ni.info_covert&(1<<i)) != 0) mMultiView.updateText(i, "CH" + (i+1) + " COVERT", false);
			}
			// A device with one channel in total gets the 4-window layout with argument 1 instead
			// of -1.
			int cnt = net.getDevice().getTotalCh(ni.maxch);
			if(cnt == 1) mMultiView.refreshLayout(4, 1);
			else mMultiView.refreshLayout(4, -1);
			mMultiViewLine.refreshLayout();
		}		
		else if(net.getDevice().model == 1) {
			mMultiView.updateText(16, "", false);
			mMultiView.refreshLayout(1, -1);
			mMultiViewLine.refreshLayout();				
		}
	}	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 6) {
        	if(data != null) {
            	// A missing extra gives start time 0, which is still sent to startSearch.
            	int stime = data.getIntExtra(TAG, 0);
            	NxRootNet net = NxAViewTab.getNet();
            	if(net != null) {
            		net.startSearch(stime);
            		setWaitingStatus(net);
            	}
        	} 
        }
	}

	@Override
	public boolean onGestureTap(int tapCount, int tappedWindow, int splitnow) {
		boolean rc = false;
		NxRootNet net = NxAViewTab.getNet();
		if(net != null && net.isLogined()){
			int ch = net.GetChIdx(true, tappedWindow);
			if(ch != -1) {
				mNowSelectedCh = ch;
				//double tap
				if(tapCount == 2) {
                    net.SetExpandCh(ch, splitnow, tappedWindow);
					setWaitingStatus(net);
				}
				mMultiViewLine.clearCanvas(tappedWindow, splitnow);
				rc = true;
				NxLog.d("TAP count : " + tapCount + ", ch : " + ch + ", win : " + tappedWindow + ", splitnow" + splitnow);
			}
		}
		return rc;
	}

	/**
	 * 시스템에 데이터 요청 상태 설정
	 * @param net
	 */
	private void setWaitingStatus(NxRootNet net){
		// Shows the progress bar, marks the connection as waiting and recolours the channel
		// buttons; mMultiView must be set.
		mProgBar.setVisibility(View.VISIBLE);
		mShowProgbar = true;
		net.setWaitingData();
		setChColor();
		int selwidx = mMultiView.GetSelectedWindowIdx(); // 선택된 윈도우
		int selch = net.GetChIdx(true, selwidx);         // 선택된 윈도우에 매핑된 채널 
		// 선택된 윈도우가 커버트 채널이면 프로그래스를 없앤다.
		if(net.isCovert(selch)) mProgBar.setVisibility(View.GONE);		
	}

	@Override
	public boolean onGestureSwipe(int swipe, int splitnow, int selwindow) {
		boolean rc = false;
		NxRootNet net = NxAViewTab.getNet();
		if(net != null && net.isLogined()){
			if(swipe == 0) return rc;
			if(swipe == -1 || swipe == 1) {
				int ret = net.SequenceNext(swipe, splitnow, selwindow, true);
				if(ret < 0) return rc;
				int ch = net.GetChIdx(true, selwindow);
				// The selection follows the selected window only when a channel is mapped there.
				if(ch >= 0) mNowSelectedCh = ch;
				if(mMultiView != null) mMultiView.clear();

				setWaitingStatus(net);
			}
			rc = true;
		}
		return rc;
	}

	/**
	 * Builds maxaudioch + 1 audio items, item i having parameter i - 1; with 4 audio channels this
	 * gives Off (-1) and 1 to 4 (0 to 3).
	 */
	private void InitPopupWin(int maxch, int maxaudioch) {
		mAudioMenuItem.clear();
		for(int i=0; i<maxaudioch + 1; i++) {
			final ActionItem ai = new ActionItem();
			mAudioMenuItem.add(ai);
            ai.setParam(i-1);
			if(i == 0) ai.setTitle(this.getString(R.string.mpr_off));
			else ai.setTitle(String.format("%d", i));
			ai.setIcon(getResources().getDrawable(getResourceID(R.drawable.mpr_audiobg, "mpr_audiobg")));
            ai.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	NxRootNet net = NxAViewTab.getNet();
            		if(net != null) net.RequestAudioChannel(ai.getParam());
                    if(mQAM != null) {
                    	mQAM.dismiss();
                    	mQAM = null;
                    }
                }
            });
		}
		
		mMultiMenuItem.clear();
		
		Vector<Integer> v = new Vector<Integer>();
		// Split choices by channel count: 4 gives {4}, 8 and 9 give {4, 9}, 16 gives {4, 9, 16};
		// other counts give an empty popup.
		if(maxch == 4) v.add(4);
		else if(maxch == 8) {
			v.add(4);
			v.add(9);
		}
		else if(maxch == 9) {
			v.add(4);
			v.add(9);
		}
		else if(maxch == 16) {
			v.add(4);
			v.add(9);
			v.add(16);
		}
		for(int i=0; i<v.size(); i++) {
			final ActionItem ai = new ActionItem();
			mMultiMenuItem.add(ai);
			ai.setParam(v.get(i));
			ai.setTitle(String.format("%d  Split", v.get(i)));
			ai.setIcon(getResources().getDrawable(getResourceID(R.drawable.mpr_multi_s, "mpr_multi_s")));
	        ai.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	NxLog.d("Change MultiMode : " + ai.getParam());
            		// Choosing the current mode only closes the popup; another mode sequences from
            		// window 0 and relays out both views.
            		if(mMultiView.GetNowSplitMode() != ai.getParam()) {
            			NxRootNet net = NxAViewTab.getNet();
            			if(net != null) {
    						net.SequenceNext(0, ai.getParam(), 0, true);
    						setWaitingStatus(net);
    					}
    					mMultiView.refreshLayout(ai.getParam(), -1);
						mMultiViewLine.refreshLayout();
					}

	                if(mQAMM != null) {
	                	mQAMM.dismiss();
	                	mQAMM = null;
	                }
	            }
	        });
		}
	}

	/**
	 * Connection is started through the network object in onCreate, so this callback does nothing.
	 */
	@Override public void connect() { }
	@Override public void onPacket(NxPacket pk) {
		// 싱글/다채널 교체 및 멀티분할 변경 중이면 비디오 그리지 않음
		if(!mbStoped && !mbChanging && mMultiView != null) mMultiView.drawVideo(pk);
	}
	/**
	 * Counts every call, even while changing, so the search-fail timer sees data arriving; a null
	 * rectangle tells the caller not to draw.
	 */
	@Override public Rect onReady(int ch, int idx) {
		mReadyCount++;	//데이터 수신 인식
	
		return (mMultiView != null && !mbChanging) ? mMultiView.getWindow(ch, idx) : null;
	}
	/**
	 * Hands status codes to the UI thread through message 8; after onDestroy nulls the handler,
	 * codes are dropped.
	 */
	@Override public void onCmd(int cmd, int param) {
		synchronized (this) {
			if(mHandler != null) {
				Message msg = Message.obtain();
				msg.what = 8;
				msg.arg1 = cmd;
				msg.arg2 = param;
				mHandler.sendMessage(msg);
			}
		}
	}


	/**
	 * Only logs; the relayout lives in configurationChanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
		NxLog.d("NxAViewScreen onConfigurationChanged "+ newConfig.orientation);
	}

	/**
	 * Landscape gives the video the full screen and centres the hidden control pages over it;
	 * portrait sizes the video from the width and places the pages below it.
	 */
	void initUIDynamic(int orientation) {
		
		RelativeLayout mainvideo = (RelativeLayout)findViewById(R.id.rl_mainvideo);
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			RelativeLayout.LayoutParams param_main = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);			
			mainvideo.setLayoutParams(param_main);
			
			RelativeLayout.LayoutParams param_sub = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param_sub.addRule(RelativeLayout.CENTER_VERTICAL);
			mVFlipper.setVisibility(View.INVISIBLE);
			mVFlipper.setLayoutParams(param_sub);
		} 
		else {
			int x = getWindowManager().getDefaultDisplay().getWidth();
			int y = getWindowManager().getDefaultDisplay().getHeight();
			float weight = 0.9f; // 디바이스 종류에 따라 가변성
			// Weight follows the long-to-short side ratio: 480 by 800 gives 1.67 and 0.9, so the
			// video is 432 high; 768 by 1024 gives 1.33 and 0.7, so 537; below 1.3 the weight is
			// 0.6.
			float ratio = x > y ? (float)x/y : (float)y/x;
			if(ratio < 1.3) 		weight = 0.6f;
			else if(ratio < 1.4) 	weight = 0.7f;
			NxLog.d("initUIDynamic RATIO " + ratio + ", WEIGHT " + weight);
			
			RelativeLayout.LayoutParams param_main = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(x * weight));			
			mainvideo.setLayoutParams(param_main);
			
			RelativeLayout.LayoutParams param_sub = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param_sub.addRule(RelativeLayout.BELOW, R.id.rl_mainvideo);
			mVFlipper.setLayoutParams(param_sub);
			mVFlipper.setVisibility(View.VISIBLE);
		}
		setLandscapeMode(orientation);
		refreshChTab(orientation);
		setChColor();
	}

	/**
	 * Keeps mbChanging true during the relayout so no frames are drawn into windows that are being
	 * resized.
	 */
	void configurationChanged(int orientation) {
		mbChanging = true;
		NxLog.d("configurationChanged " + orientation);
		NxRootNet net = NxAViewTab.getNet();
		
		//연결상태 아닐 때 버튼들만 위치 변경
		if(net == null || !net.isLogined()) {
			// Without a login only the controls are repositioned and no data is requested.
			initUIDynamic(orientation);
			mbChanging = false;
			return;
		}
		
		Object renderLock = net.getRenderLock();
		// The relayout and new data request happen while holding the network's render lock.
		synchronized(renderLock) {
			initUIDynamic(orientation);
			setWaitingStatus(net);
		}
		mbChanging = false;
	}
	
	// 리소스 검색 용 함수
	int getResourceID(int base, String id) {
		NxCfg cfg = NxAViewTab.getCfg();
		int res = 0;
		if(cfg.vendor == 6) {
		    res = getResources().getIdentifier("dmvs_"+id, "drawable", getPackageName());
		}
		else res = getResources().getIdentifier(id, "drawable", getPackageName());

		if(res != 0) return res; 

		return base;
	}

	/**
	 * Asks for confirmation, then requests arm (1) or disarm (0); with a lock password on the
	 * device a masked numeric entry of up to four digits must match it first, and a mismatch shows
	 * the wrong-password message.
	 */
	void showArmDisarmMsg(final int type) {
		final NxRootNet net = NxAViewTab.getNet();
		if(net == null) return;
		
		final String lockpass = net.getDevice().lockpass;
		AlertDialog.Builder dlg = new AlertDialog.Builder(NxAViewScreen.this);
		dlg.setTitle(R.string.mpr_app_name);
		dlg.setMessage(type == R.id.v_arm ? R.string.mpr_q_arm : R.string.mpr_q_disarm);
		dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlg.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if(lockpass != null) {
					final EditText input = new EditText(NxAViewScreen.this);
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
					input.setTransformationMethod(PasswordTransformationMethod.getInstance());
					InputFilter[] FilterArray = new InputFilter[1];
    				FilterArray[0] = new InputFilter.LengthFilter(4);
    				input.setFilters(FilterArray);
					AlertDialog.Builder dlg = new AlertDialog.Builder(NxAViewScreen.this);
					dlg.setView(input);
					dlg.setTitle(R.string.mpr_app_name);
					dlg.setMessage(R.string.mpr_q_arm_pw);
					dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							AlertDialog.Builder dlg = new AlertDialog.Builder(NxAViewScreen.this);
							dlg.setTitle(R.string.mpr_app_name);
							if(lockpass.equals(input.getText().toString())) {
								net.RequestArm(type == R.id.v_arm ? 1 : 0);
								dlg.setMessage(type == R.id.v_arm ? R.string.mpr_arm_done : R.string.mpr_disarm_done);
							} else {
								dlg.setMessage(R.string.mpr_arm_wrong_pw);
							}
							dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
							});
							dlg.show();
						}
					});
					dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					dlg.show();
				}
				else {
					net.RequestArm(type == R.id.v_arm ? 1 : 0);
					AlertDialog.Builder dlg = new AlertDialog.Builder(NxAViewScreen.this);
					dlg.setTitle(R.string.mpr_app_name);
					dlg.setMessage(type == R.id.v_arm ? R.string.mpr_arm_done : R.string.mpr_disarm_done);
					dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					dlg.show();
				}
			}
		});
		dlg.show();
	}
}
