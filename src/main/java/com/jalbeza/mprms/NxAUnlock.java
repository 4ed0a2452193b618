/*
 * Provides a four-digit code pad that either checks an entered code against the "PW" extra or
 * walks the user through changing it. A REQ extra of 12 means verify; any other value asks for the
 * old code first. A stored code of "11111111" skips straight to choosing a new one. Each key press
 * updates mPW and four indicator images, and the fourth digit locks input and has the handler
 * check the code 300 ms later. A changed code is returned with result 24 under RESULT; Back in
 * verify or initial setup returns 23.
 */
package com.jalbeza.mprms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.lib.NxLog;

import java.util.Vector;

public class NxAUnlock extends Activity implements View.OnClickListener {

	/**
	 * The states are: UL_NORMAL checks the code, UL_NEW_OLD asks for the current code, UL_NEW1
	 * takes a new code, and UL_NEW2 confirms it.
	 */
	enum UNLOCK_STEP {
		UL_NORMAL, UL_NEW_OLD, UL_NEW1, UL_NEW2,
	};

	static final int NUM_CNT = 4;
	static final String UNLOCK_RESULT = "RESULT";

	/**
	 * The back key comes first, then digits 0 to 9, so a button's index minus one is its key
	 * value.
	 */
	private Vector<View> mBtns = new Vector<View>();
	private Vector<View> mPass = new Vector<View>();
	private String[] mPW;
	/**
	 * This is the slot the next digit fills; input is accepted only while it is 0 to 3.
	 */
	private int mTargetIdx = 0;
	private TextView mMsg;
	/**
	 * True while a full code waits for the handler; onClick ignores every key during that time.
	 */
	private boolean mlock = false;

	private String mOrgPW;
	private String mNewPW;
	UNLOCK_STEP mStep;
	/**
	 * Set only when the stored code is "11111111"; it lets Back return 23 even partway through
	 * choosing a new code.
	 */
	private boolean mInit = false;
	Vibrator mVib;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Main.mMain.isTablet(NxAUnlock.this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.unlcok);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_title);
		init();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		// In every other state the key goes to default handling, and this method's return value
		// follows it.
		if ((mStep == UNLOCK_STEP.UL_NORMAL || mInit) && keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(23);
			finish();
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A nested change screen, started with request code 13, that returns 24 passes its new
		// code up with the same result and closes this screen too.
		if (requestCode == 13 && resultCode == 24) {
			String result = data.getStringExtra(UNLOCK_RESULT);
			Intent intent = new Intent();
			intent.putExtra(UNLOCK_RESULT, result);
			setResult(24, intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (Main.mMain.isTablet(NxAUnlock.this)) {
			NxLog.e("NxAUnlock onConfigurationChanged isTablet");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			NxLog.e("NxAUnlock onConfigurationChanged isMobile");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private void init() {
		mPass.add(findViewById(R.id.pass_1));
		mPass.add(findViewById(R.id.pass_2));
		mPass.add(findViewById(R.id.pass_3));
		mPass.add(findViewById(R.id.pass_4));

		mBtns.add(findViewById(R.id.num_back));
		mBtns.add(findViewById(R.id.num_0));
		mBtns.add(findViewById(R.id.num_1));
		mBtns.add(findViewById(R.id.num_2));
		mBtns.add(findViewById(R.id.num_3));
		mBtns.add(findViewById(R.id.num_4));
		mBtns.add(findViewById(R.id.num_5));
		mBtns.add(findViewById(R.id.num_6));
		mBtns.add(findViewById(R.id.num_7));
		mBtns.add(findViewById(R.id.num_8));
		mBtns.add(findViewById(R.id.num_9));

		// Tag -1 marks the back key, 0..9 the digits
		for (int i = 0; i < mBtns.size(); i++) {
			mBtns.get(i).setOnClickListener(this);
			mBtns.get(i).setTag(i - 1);
		}

		mMsg = (TextView) findViewById(R.id.comment);
		mOrgPW = getIntent().getExtras().getString("PW");

		// Any REQ other than 12, including a missing one (read as 0), starts by asking for the old
		// code.
		if (getIntent().getExtras().getInt("REQ") == 12) mStep = UNLOCK_STEP.UL_NORMAL;
		else mStep = UNLOCK_STEP.UL_NEW_OLD;

		if (mOrgPW.equals("11111111")) {
			mStep = UNLOCK_STEP.UL_NEW1;
			mInit = true;
		}

		if (mStep == UNLOCK_STEP.UL_NORMAL) {
			mMsg.setText(R.string.ul_input);
		} else if (mStep == UNLOCK_STEP.UL_NEW1) {
			mMsg.setText(getString(R.string.ul_input_nothing) + "\n" + getString(R.string.ul_input_new));
		} else {
			mMsg.setText(R.string.ul_input_old);
		}

		((TextView)findViewById(R.id.title_name)).setText(R.string.unlock_app);

		// Empty strings in every slot mean the joined code contains only the digits actually
		// entered.
		mPW = new String[NUM_CNT];
		for (int i = 0; i < NUM_CNT; i++)
			mPW[i] = "";

		Button btnChange = (Button) findViewById(R.id.btn_change);
		btnChange.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NxAUnlock.this, NxAUnlock.class);
				intent.putExtra("REQ", 13);
				intent.putExtra("PW", mOrgPW);				
				startActivityForResult(intent, 13);
			}
		});

		// The change button is offered only in verify mode.
		if (mStep != UNLOCK_STEP.UL_NORMAL) {			
			btnChange.setVisibility(View.INVISIBLE);
		}
		mVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onClick(View v) {

		if (mlock || mTargetIdx < 0 || mTargetIdx > 3) return;

		Integer keynum = (Integer) v.getTag();
		UpdatePW(false, keynum.intValue());

		// Back on the first slot changes nothing. UpdatePW's lookup at index -1 throws and is
		// caught, and the index is then clamped back to 0.
		if (keynum < 0) mTargetIdx--;
		else mTargetIdx++;

		if (mTargetIdx < 0) mTargetIdx = 0;

		// After the fourth digit the index reaches 4, which triggers the check. The index resets
		// to 0 at once, while mlock blocks keys until the handler finishes.
		if (mTargetIdx > 3) {
			mlock = true;
			mTargetIdx = 0;
			handler.sendEmptyMessageDelayed(0, 300);
		}
	}

	private void UpdatePW(boolean clear, int keynum) {
		try {
			if (clear) {
				for (int i = 0; i < NUM_CNT; i++)
					mPW[i] = "";

				for (int i = 0; i < mPass.size(); i++) {
					((ImageView) mPass.get(i)).setImageResource(R.drawable.unlock_off);
				}
			} else {
				// Back clears the slot before the index; a digit fills the slot at the index and
				// lights its indicator.
				if (keynum < 0) {
					((ImageView) mPass.get(mTargetIdx - 1)).setImageResource(R.drawable.unlock_off);
					mPW[mTargetIdx - 1] = "";
				} else {
					((ImageView) mPass.get(mTargetIdx)).setImageResource(R.drawable.unlock_on);
					mPW[mTargetIdx] = String.valueOf(keynum);
				}
			}

		} catch (Exception e) {}
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// For example, keys 1, 2, 3, 4 give "1234".
				String pw = mPW[0] + "" + mPW[1] + "" + mPW[2] + "" + mPW[3];
				if (mStep == UNLOCK_STEP.UL_NORMAL) {
					if (mOrgPW.equals(pw)) {
						// A match closes the screen without calling setResult, so the caller gets
						// the default result.
						finish();
						break;
					} else {
						mMsg.setText(R.string.ul_input_wrong);
						mVib.vibrate(100);
					}

				} else if (mStep == UNLOCK_STEP.UL_NEW_OLD) {
					if (mOrgPW.equals(pw)) {
						mStep = UNLOCK_STEP.UL_NEW1;
						mMsg.setText(R.string.ul_input_new);
					} else {
						mMsg.setText(R.string.ul_input_wrong);
						mVib.vibrate(100);
					}

				} else if (mStep == UNLOCK_STEP.UL_NEW1) {
					mStep = UNLOCK_STEP.UL_NEW2;
					mMsg.setText(R.string.ul_input_new2);
					// Any four digits are accepted here; they are kept only for comparison in the
					// next step.
					mNewPW = pw;

				} else if (mStep == UNLOCK_STEP.UL_NEW2) {
					if (mNewPW.equals(pw)) {
						Toast.makeText(NxAUnlock.this, getString(R.string.ul_input_done), Toast.LENGTH_SHORT).show();
						mOrgPW = pw;
						Intent intent = new Intent();
						intent.putExtra(UNLOCK_RESULT, mOrgPW);
						setResult(24, intent);
						finish();
						break;
					} else {
						// A mismatch goes back to UL_NEW1, so both entries of the new code have to
						// be made again.
						mStep = UNLOCK_STEP.UL_NEW1;
						mMsg.setText(R.string.ul_input_wrong);
						mVib.vibrate(100);
					}
				}
				// Every path that does not finish the activity ends here: digits and indicators
				// are cleared, input unlocks, and entry starts again at slot 0.
				UpdatePW(true, -1);
				mlock = false;
				mTargetIdx = 0;

				break;
			}
		}
	};
}
