/*
 * Hosts the tab bar of a live-view screen for one recorder device. onCreate reads the device and
 * config from the launching intent and reuses or opens the shared network object chosen by device
 * model. It then builds a tab set that depends on the model and config, and starts a handler that
 * ticks every second and handles capture results and exit requests. Other classes reach the viewer
 * through static state (mCfg, iNetObj, mViewTab, mHandler) and static helpers. Every exit path
 * closes the network object through closeInstance before finish.
 */
package com.jalbeza.mprms.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalbeza.mprms.viewer.R;

import java.util.Iterator;
import java.util.List;

public class NxAViewTab extends ScrollableTabActivity {

	/**
	 * Static so other classes can post to the current viewer through getHandler(); replaced in
	 * each onCreate and cleared in onDestroy only while this instance is still mViewTab.
	 */
	private static Handler mHandler;
	/**
	 * loadConfig overwrites fields of this object in place, so code holding a reference to it sees
	 * the new values.
	 */
	public static NxCfg mCfg = new NxCfg();
	public static final String TAG = NxAViewTab.class.getSimpleName();

	/**
	 * True between onResume and onStop; setTimer checks it so the auto-hide countdown runs only
	 * while the viewer is visible.
	 */
	private boolean mActiveActivity = false;
	/**
	 * Set in onDestroy; stops the what==0 tick from rescheduling itself and makes what==22 do
	 * nothing.
	 */
	private boolean mExit = false;
	/**
	 * True only while a capture-result message (what==6) is being handled.
	 */
	public static boolean mbCaptureSaving = false;

	/**
	 * Latest viewer, set in onCreate after the bundle check; the static helpers below act on it.
	 */
	public static NxAViewTab mViewTab = null;
	/**
	 * The one network object for the app: getInstance replaces it, closeInstance destroys it.
	 */
	public static NxRootNet iNetObj = null;
	/**
	 * Disconnect confirmation built by checkExit; kept so onPause can dismiss it.
	 */
	private AlertDialog mCloseAlert = null;

	public Context ctx = null;

	public static Handler getHandler() { 
		return mHandler;
	}

	/**
	 * Recreates the config lazily if the field was set to null.
	 */
	public static NxCfg getCfg() {
		return (mCfg != null ? mCfg : (mCfg = new NxCfg()));
	}

	/**
	 * Destroys any existing object first, so at most one connection is held. Model to class: 1
	 * gives NxCamera, 5 gives NxNet3R, 7 gives NxNetTrueN, any other value gives NxNet. The caller
	 * must still call InitDevice.
	 */
	public static NxRootNet getInstance(int dvr_type) {
		if(iNetObj != null) {
			NxLog.d("Closing NxNet...");
			iNetObj.Destroy();
			iNetObj = null;
		}

		if(dvr_type == 1) iNetObj = new NxCamera();
		else if(dvr_type == 5) iNetObj = new NxNet3R();
		else if(dvr_type == 7) iNetObj = new NxNetTrueN();
		else iNetObj = new NxNet();

		return iNetObj;
	}

	public static NxRootNet getNet() {
		// Returns null both when no object exists and when one exists without a device, e.g.
		// before InitDevice; callers treat null as not connected.
		return (iNetObj != null && iNetObj.getDevice() == null) ? null : iNetObj; 
	}

	public static void closeInstance() {
		// Does nothing when no object is open, so it can be called on every exit path.
		if(iNetObj != null) {
			NxLog.d("Closing NxNet...");
			iNetObj.Destroy();
			iNetObj = null;
		}
	}

	/**
	 * Copies only vendor, admin_mode, appid and keepScreenOn; other mCfg fields keep their values.
	 * Width and height come from the default display at call time, so they follow the current
	 * orientation.
	 */
	void loadConfig(NxCfg cfgA) {
		mCfg.vendor = cfgA.vendor;
		mCfg.admin_mode = cfgA.admin_mode;
		mCfg.appid = cfgA.appid;
		mCfg.keepScreenOn = cfgA.keepScreenOn;
		mCfg.x = getWindowManager().getDefaultDisplay().getWidth();
		mCfg.y = getWindowManager().getDefaultDisplay().getHeight();
		mCfg.alpha = 180;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fullscreen flags are set before the tabs are built, so the first layout matches the
		// starting orientation.
		Configuration config = getResources().getConfiguration();
		setLayoutByOrientation(config.orientation);

		Intent intent = getIntent();
		// Device and config travel inside one bundle stored under the key "bundle_dev".
		Bundle devBundle = intent.getBundleExtra("bundle_dev");

		if(devBundle != null) {
			NxDevice device = (NxDevice) devBundle.getSerializable("bundle_dev");
			NxCfg cfgA = (NxCfg) devBundle.getSerializable("bundle_cfg");

			if (cfgA != null) {
				loadConfig(cfgA);
			}

			// An existing connection with a device is reused, so reopening the viewer does not
			// reconnect.
			if(getNet() == null) {
				getInstance(device.model).InitDevice(device);
			}
		} else {
			finish();	// invalid request!!!
			// Returning here leaves mViewTab and mHandler untouched for an aborted launch.
			return;
		}
		
		if (mCfg != null && mCfg.keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		setDelegate(new SliderBarActivityDelegateImpl());
		setDefaultShade(0, 4);

		// Set before any tab is built, so the static helpers and go_finish reach this instance.
		mViewTab = this;

		// capture tab is hidden for vendors 1 and 9
		boolean bCapture = false;

		if (mCfg != null && mCfg.vendor != 1 && mCfg.vendor != 9) {
			bCapture = true;
		}

		NxRootNet i_net = getNet();

		// Each tab intent carries its id under mStrTabID, and the delegate receives that id. Only
		// the channel tab (id 0) names an activity; empty intents are handled in
		// onTabChanged/onTabClicked. Models 1 and 7 get back, channel, optional capture and info.
		// Model 5 adds PTZ (1), preset (2) and search (3). Other models also get relay (4) unless
		// appid is 2.
		if (i_net.getDevice().model == 1) {
			Intent intent1 = new Intent();
			intent1.putExtra(mStrTabID, -1);
			addTab(getString(R.string.mpr_vmenu_back), getResourceID(R.drawable.mpr_v_back, "mpr_v_back"), getResourceID(R.drawable.mpr_v_back2, "mpr_v_back2"), intent1);

			intent1 = new Intent(this, NxAViewScreen.class);
			intent1.putExtra(mStrTabID, 0);
			addTab(getString(R.string.mpr_vmenu_selch), getResourceID(R.drawable.mpr_v_channel, "mpr_v_channel"), getResourceID(R.drawable.mpr_v_channel2, "mpr_v_channel2"), intent1);

			if (bCapture) {
				intent1 = new Intent();
				intent1.putExtra(mStrTabID, 6);
				addTab(getString(R.string.mpr_vmenu_capture), getResourceID(R.drawable.mpr_v_capture, "mpr_v_capture"), getResourceID(R.drawable.mpr_v_capture2, "mpr_v_capture2"), intent1);
			}

			intent1 = new Intent();
			intent1.putExtra(mStrTabID, 5);
			addTab(getString(R.string.mpr_vmenu_info), getResourceID(R.drawable.mpr_v_info, "mpr_v_info"), getResourceID(R.drawable.mpr_v_info2, "mpr_v_info2"), intent1);
		} else if (i_net.getDevice().model == 7) {
			Intent intent1 = new Intent();
			intent1.putExtra(mStrTabID, -1);
			addTab(getString(R.string.mpr_vmenu_back), getResourceID(R.drawable.mpr_v_back, "mpr_v_back"), getResourceID(R.drawable.mpr_v_back2, "mpr_v_back2"), intent1);

			// Model 7 uses NxAViewScreenTrueN as its channel screen; the other models use
			// NxAViewScreen, matching the branches in onConfigurationChanged and the delegate.
			intent1 = new Intent(this, NxAViewScreenTrueN.class);
			intent1.putExtra(mStrTabID, 0);
			addTab(getString(R.string.mpr_vmenu_selch), getResourceID(R.drawable.mpr_v_channel, "mpr_v_channel"), getResourceID(R.drawable.mpr_v_channel2, "mpr_v_channel2"), intent1);

			if (bCapture) {
				intent1 = new Intent();
				intent1.putExtra(mStrTabID, 6);
				addTab(getString(R.string.mpr_vmenu_capture), getResourceID(R.drawable.mpr_v_capture, "mpr_v_capture"), getResourceID(R.drawable.mpr_v_capture2, "mpr_v_capture2"), intent1);
			}

			intent1 = new Intent();
			intent1.putExtra(mStrTabID, 5);
			addTab(getString(R.string.mpr_vmenu_info), getResourceID(R.drawable.mpr_v_info, "mpr_v_info"), getResourceID(R.drawable.mpr_v_info2, "mpr_v_info2"), intent1);
		} else if (i_net.getDevice().model == 5) {
			Intent intent1 = new Intent();
			intent1.putExtra(mStrTabID, -1);
			addTab(getString(R.string.mpr_vmenu_back), getResourceID(R.drawable.mpr_v_back, "mpr_v_back"), getResourceID(R.drawable.mpr_v_back2, "mpr_v_back2"), intent1);

			intent1 = new Intent(this, NxAViewScreen.class);
			intent1.putExtra(mStrTabID, 0);
			addTab(getString(R.string.mpr_vmenu_selch), getResourceID(R.drawable.mpr_v_channel, "mpr_v_channel"), getResourceID(R.drawable.mpr_v_channel2, "mpr_v_channel2"), intent1);

			intent1 = new Intent();
			intent1.putExtra(mStrTabID, 1);
			addTab(getString(R.string.mpr_vmenu_ptz), getResourceID(R.drawable.mpr_v_ptz, "mpr_v_ptz"), getResourceID(R.drawable.mpr_v_ptz2, "mpr_v_ptz2"), intent1);

			intent1 = new Intent();
			intent1.putExtra(mStrTabID, 2);
			addTab(getString(R.string.mpr_vmenu_preset), getResourceID(R.drawable.mpr_v_preset, "mpr_v_preset"), getResourceID(R.drawable.mpr_v_preset2, "mpr_v_preset2"), intent1);

			intent1 = new Intent();
			intent1.putExtra(mStrTabID, 3);
			addTab(getString(R.string.mpr_vmenu_search), getResourceID(R.drawable.mpr_v_search, "mpr_v_search"), getResourceID(R.drawable.mpr_v_search2, "mpr_v_search2"), intent1);

			if(bCapture) {
				intent1 = new Intent();
				intent1.putExtra(mStrTabID, 6); 
				addTab(getString(R.string.mpr_vmenu_capture), getResourceID(R.drawable.mpr_v_capture, "mpr_v_capture"), getResourceID(R.drawable.mpr_v_capture2, "mpr_v_capture2"), intent1);
			}

			intent1 = new Intent();
			intent1.putExtra(mStrTabID, 5);
			addTab(getString(R.string.mpr_vmenu_info), getResourceID(R.drawable.mpr_v_info, "mpr_v_info"), getResourceID(R.drawable.mpr_v_info2, "mpr_v_info2"), intent1);

		} else {
			Intent intent1 = new Intent();
			intent1.putExtra(mStrTabID, -1);
			addTab(getString(R.string.mpr_vmenu_back), getResourceID(R.drawable.mpr_v_back, "mpr_v_back"), getResourceID(R.drawable.mpr_v_back2, "mpr_v_back2"), intent1);

			intent1 = new Intent(this, NxAViewScreen.class);
			intent1.putExtra(mStrTabID, 0);
			addTab(getString(R.string.mpr_vmenu_selch), getResourceID(R.drawable.mpr_v_channel, "mpr_v_channel"), getResourceID(R.drawable.mpr_v_channel2, "mpr_v_channel2"), intent1);

			intent1 = new Intent();
			intent1.putExtra(mStrTabID, 1);
			addTab(getString(R.string.mpr_vmenu_ptz), getResourceID(R.drawable.mpr_v_ptz, "mpr_v_ptz"), getResourceID(R.drawable.mpr_v_ptz2, "mpr_v_ptz2"), intent1);

			intent1 = new Intent();
			intent1.putExtra(mStrTabID, 2);
			addTab(getString(R.string.mpr_vmenu_preset), getResourceID(R.drawable.mpr_v_preset, "mpr_v_preset"), getResourceID(R.drawable.mpr_v_preset2, "mpr_v_preset2"), intent1);

			intent1 = new Intent();
			intent1.putExtra(mStrTabID, 3);
			addTab(getString(R.string.mpr_vmenu_search), getResourceID(R.drawable.mpr_v_search, "mpr_v_search"), getResourceID(R.drawable.mpr_v_search2, "mpr_v_search2"), intent1);

			// The relay tab is only added in the default model branch.
			if(mCfg != null && mCfg.appid != 2) {
				intent1 = new Intent();
				intent1.putExtra(mStrTabID, 4); 
				addTab(getString(R.string.mpr_vmenu_relay), getResourceID(R.drawable.mpr_v_relay, "mpr_v_relay"), getResourceID(R.drawable.mpr_v_relay2, "mpr_v_relay2"), intent1);
			}

			if(bCapture) {
				intent1 = new Intent();
				intent1.putExtra(mStrTabID, 6); 
				addTab(getString(R.string.mpr_vmenu_capture), getResourceID(R.drawable.mpr_v_capture, "mpr_v_capture"), getResourceID(R.drawable.mpr_v_capture2, "mpr_v_capture2"), intent1);
			}

			intent1 = new Intent();
			intent1.putExtra(mStrTabID, 5);
			addTab(getString(R.string.mpr_vmenu_info), getResourceID(R.drawable.mpr_v_info, "mpr_v_info"), getResourceID(R.drawable.mpr_v_info2, "mpr_v_info2"), intent1);
		}

		// commit
		commit(1);
		
		// Message codes: 6 capture result, 10 finish with result 21, 0 one-second tick, 22 delayed
		// home-key check, 15 exit, 9 search info request.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 6) {
					// arg1 is a zero-based channel and obj the saved path; an empty path means the
					// capture failed. Example: arg1 2 with path "/a.jpg" shows "[ Channel 3 ]
					// Capture (OK)" and the path.
					int camid = msg.arg1;
					String fullpath = (String) msg.obj;
					String strText;

					mbCaptureSaving = true;

					if(fullpath.length() > 0) {
						// [ Channel xx ] Capture (OK)\nfullpath
						strText = "[ Channel " + (camid + 1) + " ] Capture (OK)\n" + fullpath;

						// The saved file is entered in the media store through the scanner (the media
						// store refuses a path written into it), so the image shows up in gallery apps.
						MediaScannerConnection.scanFile(NxAViewTab.this, new String[] { fullpath }, null, null);

						// Also broadcasts a scan request for the whole external storage root.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					} else {
						strText = "Capture (FAIL)";
					}
					Toast.makeText(NxAViewTab.this, strText, Toast.LENGTH_SHORT).show();
					mbCaptureSaving = false;
				} else if(msg.what == 10) {
					Intent intent = getIntent();

					setResult(21,intent);
					finish();
				} else if(msg.what == 0) {
					// The tick reposts itself every second until mExit is set; setTimer is called
					// only while a connected network object exists.
					if (mExit == false) {

						if (getNet() != null) {
							setTimer();
						}
						sendEmptyMessageDelayed(0, 1000);
					}
				} else if(msg.what == 22) {
					if (mExit == false) {
						// Posted one second after onUserLeaveHint; if the top activity is outside
						// the library package, broadcasts type -1 and closes the viewer through
						// go_finish.
						if (checkHomekey(NxAViewTab.this) == false) {
							Intent pintent = new Intent();
							pintent.setAction("com.jalbeza.mprms.BR_MPRMS");
							pintent.putExtra("BR_MPRMS_TYPE", -1);
							sendBroadcast(pintent);

							go_finish();
						}
					}
				} else if(msg.what == 15) {
					NxLog.d("Exit.");

					exit_searchdlg();

					if(mHandler != null) {
						// checkExit runs with chk false, so no dialog is built and every branch
						// ends in finish.
						new Thread(new Runnable(){
							public void run(){
								checkExit(false);
							}
						}).start();
					}
				} else if(msg.what == 9) {  // SEARCH INFO
					NxRootNet searchNet = getNet();
					// Search info is requested only once the network object reports a login.
					if (searchNet != null && searchNet.isLogined()) {
						searchNet.requestSearchinfo();
					}
				}
			}
		};
		// Starts the one-second tick loop.
		mHandler.sendEmptyMessageDelayed(0, 1000);

		NxLog.d("Loading ok. NxAViewTab");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu toggles the landscape UI only in landscape; in portrait the key goes on to super.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Configuration configuration = getResources().getConfiguration();
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				toggleLandscapeUI();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed; checkExit decides whether to ask before closing.
			checkExit(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		NxLog.d("NxAViewTab onUserLeaveHint");

		// Delayed so that the check in what==22 runs after the next activity has come to the top.
		getHandler().sendEmptyMessageDelayed(22, 1000);
		super.onUserLeaveHint();
	}

	/**
	 * Static and acting on mViewTab, so callers without a viewer reference can close it; sets
	 * result 23, closes the search screen and the network object, then finishes.
	 */
	public static void go_finish() {
		NxAViewTab viewer = mViewTab;
		if (viewer != null) {
			viewer.exit_searchdlg();
			viewer.setResult(23);

			// close net
			NxAViewTab.closeInstance();
			NxLog.d("Viewer finish.");

			viewer.finish();
		}
	}

	/**
	 * Sends exit code 15 to the search screen's handler when one exists; the handler is read again
	 * before sending because it may have been cleared in between.
	 */
	public void exit_searchdlg() {
		if(NxASearch.getHandler() != null) {
			NxLog.d("Search Activity : CLOSE");

			Message mg = Message.obtain();
			mg.what = 15;	// exit
			Handler h = NxASearch.getHandler();
			if(h != null) {
				h.sendMessage(mg);
			}
		}
	}
	
	/**
	 * The button listener is empty, so pressing it only dismisses the dialog.
	 */
	public void alertMessage(String _title, String _msg, Context ctx) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
		dlg.setTitle(_title);
		dlg.setMessage(_msg);
		dlg.setNeutralButton("확인", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which)
		        {
		         
		        }
		});
		dlg.show();
	}

	/**
	 * Order of checks: no network object finishes at once; an idle connection on a non-7 model
	 * closes without asking. Otherwise chk true shows a confirmation, and chk false closes
	 * directly. So model 7 always asks when chk is true, and other models ask only while
	 * connecting.
	 */
	private void checkExit(boolean chk) {
		NxRootNet net = getNet();
		if (net == null) {  // forcibly close....
			finish();
		} else if(net != null && net.isConnecting() == false && net.getDevice().model != 7) {
			closeInstance();
			finish();
		} else if(chk) {
			String msg = "[ " + net.getDevice().name + " ]\n" + getString(R.string.mpr_query_disconnect);
			mCloseAlert = new AlertDialog.Builder(NxAViewTab.this).setTitle(getString(R.string.mpr_question))
				.setMessage(msg)
				.setPositiveButton(getString(R.string.mpr_yes), 
						new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						mCloseAlert = null;

						// For model 7 the player is closed before the network object.
						if(net.getDevice().model == 7) {
							if (NxAPlayer.nxaplayer != null)
								NxAPlayer.nxaplayer.Close();
						}

						closeInstance();
						finish();
					} 
				}) 
				.setNeutralButton(getString(R.string.mpr_no), 
						new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 

					} 
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back pressed on the dialog closes the network object and finishes, as
						// the yes button does.
						if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
							mCloseAlert = null;
							closeInstance();
							dialog.cancel();
							finish();

							return true;
						}
						return false;
					}
				}).show(); 
		} else {
			closeInstance();
			finish();
		}
	}

	public static void setView(int position) {
		// Selects a tab on the current viewer from outside the activity.
		mViewTab.setCurrentTab(position);
	}

	public static void toggleLandscapeUI() {
		// Switches the landscape UI on the current viewer from outside the activity.
		mViewTab.showLandscapeUI();
	}

	public static void setTimer() {
		// Counts down only when a viewer exists, is visible and auto-hide is enabled in the
		// config.
		if (mViewTab != null && mViewTab.mActiveActivity && mCfg.menu_autohide) {
			mViewTab.countTimer();
		}
	}

	@Override
	protected void onStop() {
		mActiveActivity = false;		
		super.onStop();
	}

	@Override
	public void onPause() {
		// Dismissed on pause so the dialog does not stay attached to a window that is going away.
		if (mCloseAlert != null) {
			mCloseAlert.dismiss();
			mCloseAlert = null;
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		mActiveActivity = true;
		super.onResume();
	}

	@Override protected void onStart() {
		super.onStart(); 
	}

	@Override
	protected void onDestroy() {
		NxLog.d("NxAViewTab onDestroy " + mCloseAlert);
		// Static getHandler() callers see null from here on, unless a newer viewer has installed its
		// own handler; mExit stops the pending tick loop.
		if (mViewTab == this) mHandler = null;
		mExit = true;

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		NxLog.d("NxAViewTab onConfigurationChanged " + newConfig.orientation);
		setLayoutByOrientation(newConfig.orientation);
		// After a rotation, tab 3 is selected and the bar is rebuilt with commit(1) before
		// landscape mode is switched.
		setCurrentTab(3);
		commit(1);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscapeTab(true);
		} else {
			landscapeTab(false);
		}


		// The active channel screen's multi view is marked not ready before its main view lays out
		// for the new orientation.
		if (iNetObj.getDevice().model == 7) {		
			if (NxAViewScreenTrueN.mViewMain != null) {
				if (NxAViewScreenTrueN.mMultiView != null) {
					NxAViewScreenTrueN.mMultiView.SetReady(false);
				}				
				NxAViewScreenTrueN.mViewMain.configurationChanged(newConfig.orientation);
			}
		} else {
			if (NxAViewScreen.mViewMain != null) {
				if (NxAViewScreen.mMultiView != null) {
					NxAViewScreen.mMultiView.SetReady(false);
				}
				
				NxAViewScreen.mViewMain.configurationChanged(newConfig.orientation);
			}
		}
	}

	private void setLayoutByOrientation(int orientation)
	{
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Returns true when the class name of the top activity contains "mprms.lib" at an index above
	 * 0. Example: "com.jalbeza.mprms.lib.NxAViewTab" finds it at index 12 and gives true. An empty
	 * task list gives false, and only the first entry is checked because of the break.
	 */
	public static boolean checkHomekey(Context context) {
		boolean libOnTop = true;

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> info;

		info = am.getRunningTasks(1);
		if (info.size() > 0) {
			for (Iterator<ActivityManager.RunningTaskInfo> iterator = info.iterator(); iterator.hasNext();) {
				ActivityManager.RunningTaskInfo runningTaskInfo = iterator.next();
				String className = runningTaskInfo.topActivity.getClassName();
				int idx = className.indexOf("mprms.lib");
				if (idx > 0) {
					NxLog.d("MPRMS Lib TOP -> " + runningTaskInfo.topActivity.getClassName());
				} else {
					NxLog.d("MPRMS Lib TOP -> " + runningTaskInfo.topActivity.getClassName());
					libOnTop = false;
				} 
				break;
			}
		}
		else {
			libOnTop = false;
		}

		return libOnTop;
	}
	
	/**
	 * Looks up the drawable by name at run time; vendor 6 adds the prefix "dmvs_". Example: key
	 * "mpr_v_back" for vendor 6 looks up "dmvs_mpr_v_back". When no drawable has that name,
	 * getIdentifier gives 0 and the compiled id def is used.
	 */
	int getResourceID(int def, String key) {

		int id = 0;
		NxCfg cfg = getCfg();
		
		if (cfg.vendor == 6) {
			id = getResources().getIdentifier("dmvs_" + key, "drawable",                         
					getPackageName());
		} else {
			id = getResources().getIdentifier(key, "drawable",                         
					getPackageName());
		}
		
		
		if (id == 0) {
			id = def;
		}
		
		return id;
	}
	
	/**
	 * onTabChanged handles selection of view tabs and applies permission checks; onTabClicked
	 * handles the action tabs (capture, info, back).
	 */
	private class SliderBarActivityDelegateImpl extends SliderBarActivityDelegate {

		@Override
		protected void onTabChanged(int position, int id) {
			// The back tab has no page to show; its exit is handled in onTabClicked.
			if(id == -1) return;
			NxRootNet net = getNet();
			if(net != null) {
				NxDvrInfo dvrinfo = net.GetDvrInfo();
				
				// Search is refused when model_org is 101 or authority 16 is missing. Vendor 12
				// with user "user2" gets a dialog; everyone else gets a toast.
				if (id == 3) {
					if (dvrinfo.model_org == 101) {
						Toast.makeText(NxAViewTab.this, getString(R.string.mpr_not_supported), Toast.LENGTH_SHORT).show();
						return;	
					}
					
					if(net.isAuthority(16) == false) {
						if(mCfg.vendor == 12 && net.getDevice().user.equals("user2")){
							alertMessage("알림", "기능 사용 권한이 없습니다.", NxAViewTab.this);
						} else {
							Toast.makeText(NxAViewTab.this, "No permission", Toast.LENGTH_SHORT).show();
						}
						return;
					}
					
				} else if (id == 1) {
					// PTZ and preset first refuse vendor 12 user "user2", then require authority
					// 2.
					if (mCfg.vendor == 12 && net.getDevice().user.equals("user2")){
						alertMessage("알림", "기능 사용 권한이 없습니다.", NxAViewTab.this);
						return;
					}
					if(net.isAuthority(2) == false) {
						Toast.makeText(NxAViewTab.this, "No permission", Toast.LENGTH_SHORT).show();
						return;
					}
				} else if (id == 2) {
					if (mCfg.vendor == 12 && net.getDevice().user.equals("user2")){
						alertMessage("알림", "기능 사용 권한이 없습니다.", NxAViewTab.this);
						return;
					}
					if(net.isAuthority(2) == false) {
						Toast.makeText(NxAViewTab.this, "No permission", Toast.LENGTH_SHORT).show();
						return;
					}
				} else if (id == 4) {
					// Relay is refused for vendor 12 user "user2", and for devices whose info
					// reports group 9 with vendor 14.
					if(mCfg.vendor == 12 && net.getDevice().user.equals("user2")){
						alertMessage("알림", "기능 사용 권한이 없습니다.", NxAViewTab.this);
						return;
					} else if(dvrinfo.group == 9 && dvrinfo.vendor == 14) {
						Toast.makeText(NxAViewTab.this, getString(R.string.mpr_not_supported), Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// Reached only when every check passed; flips the active channel screen's main
				// view to the page for this id.
				if (iNetObj.getDevice().model == 7) {
					NxAViewScreenTrueN.mViewMain.showFlipperView(id);
				} else {
					NxAViewScreen.mViewMain.showFlipperView(id);
				}
            }
		}

		@Override
		protected void onTabClicked(int position, int id) {
			// Cleared on every click, before the id is examined.
			mHideTimer = 0;							
			if(id == 6) {
				// Capture asks the active channel screen's multi view for a screenshot.
				if (iNetObj.getDevice().model == 7) {
					NxAViewScreenTrueN.mMultiView.takeScreenshot();
				} else {
					NxAViewScreen.mMultiView.takeScreenshot();
				}

			} else if(id == 5) {
				if (iNetObj.getDevice().model == 7) {
					NxAViewScreenTrueN.mViewMain.showDeviceInfo();
				} else {
					NxAViewScreen.mViewMain.showDeviceInfo();
				}
			} else if(id == -1) {	// EXIT CLICKED.
				checkExit(true);
			}
		}
	}
}
