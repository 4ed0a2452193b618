/*
 * Lets the user pick a playback search time inside a start and end range that arrives from another
 * screen, and returns it as the activity result. The static handler takes message 8 with the start
 * and end seconds. That fills the range labels, places the pickers ten minutes before the end and
 * unlocks the search button, while messages 10 and 15 close the screen and 20 may raise an error
 * dialog. The seek bar maps its position onto the range and sets the date and time pickers, whose
 * listeners redraw the chosen-time label. Pressing search turns the picker values back into
 * seconds and finishes with result code 6.
 */
package com.jalbeza.mprms.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalbeza.mprms.viewer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NxASearch extends Activity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Static so other screens can post here; it is replaced in each onCreate and cleared in
	 * onDestroy, so senders test it for null first.
	 */
	public static Handler mHandler = null;
	public static Handler getHandler() {
		return mHandler;
	}
	
	SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Shared by every time label: year/month/day hours:minutes:seconds with two-digit padding, so
	 * month 3 prints as 03.
	 */
	String mFormat = "%d/%02d/%02d %02d:%02d:%02d";
	/**
	 * Scratch holder reused by every seconds-to-fields conversion; its month is printed as is but
	 * lowered by one for the DatePicker, so it is 1-based.
	 */
	NxDef.tm_t mTM;
	Calendar mCal = Calendar.getInstance();
	SeekBar mBar;
	DatePicker mDatePicker;
	TimePicker mTimePicker;
	/**
	 * Set by the first range with two non-zero bounds; until then the search button only shows a
	 * not-ready toast.
	 */
	boolean mbInitInfo=false;
	int maxSeek = 1000;
	int mStartTime=0, mEndTime=0, mNowTime=0;
	/**
	 * No control sets this and updateDateTime resets it to 0, so the returned time always falls on
	 * a whole minute.
	 */
	private int mSecond = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.mpr_v_search_a);		
		
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
				default:
					// Message 8 carries the start in arg1 and the end in arg2; message 20 carries
					// an error code in arg1.
					if(msg.what == 8) {
						arriveTime(msg.arg1, msg.arg2);
						NxLog.e("arriveTime : " + msg.arg1 + "/ " + msg.arg2);
					} else if (msg.what == 10 || msg.what == 15)
						finish();
					if (msg.what == 20) 
						searchFailAlert(msg.arg1);
					break;
				}
			}
		};

		mTM = new NxDef.tm_t();
		mDatePicker = (DatePicker)findViewById(R.id.v_datep);
		mTimePicker = (TimePicker)findViewById(R.id.v_timep);
		mTimePicker.setIs24HourView(true);
		mBar = (SeekBar)findViewById(R.id.v_seek);
		mBar.setOnSeekBarChangeListener(this);
		
        // Must exist before mDatePicker.init below, which installs it; assigned later, the date
        // picker would have no listener.
        mDateListener = new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int month,
                                      int day) {
				updateFromPicker();
			}
        };
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				updateFromPicker();
			}        	
        });

		NxLog.d(mCal.get(Calendar.YEAR) + " " + mCal.get(Calendar.MONTH) + " " + mCal.get(Calendar.DATE));
		// Shows today until a range arrives; Calendar and DatePicker both count months from 0, so
		// no shift is needed.
		mDatePicker.init(mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH), mCal.get(Calendar.DATE), mDateListener);

		Configuration config = getResources().getConfiguration();
		 if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((LinearLayout)findViewById(R.id.ll_datetime)).setOrientation(LinearLayout.HORIZONTAL);
	     }

		 findViewById(R.id.v_startsearch).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!mbInitInfo){
						Toast.makeText(NxASearch.this, getString(R.string.mpr_search_notready), Toast.LENGTH_SHORT).show();
						return;
					}
					NxLog.e("mDatePicker.getYear() : " + mDatePicker.getYear() + 
					"/ mDatePicker.getMonth() : " + mDatePicker.getMonth() + "/ mDatePicker.getDayOfMonth() :" + mDatePicker.getDayOfMonth() + 
					"/ mTimePicker.getCurrentHour() : " + mTimePicker.getCurrentHour() + "/ mTimePicker.getCurrentMinute() : " + mTimePicker.getCurrentMinute()+
					"/ mSecond : " + mSecond);
					// DatePicker months run 0 to 11, hence the +1 for mktime2.
					long sec = NxDef.mktime2(mDatePicker.getYear(), mDatePicker.getMonth()+1, mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), mSecond);

					Intent in = getIntent(); 
					in.putExtra(NxAViewScreen.TAG, (int)sec);  
					setResult (6, in);
					finish();	      	     			
				}
	    	 
	      });

 
		// Posted only after mHandler and the views are set up, so any message it leads to finds
		// them ready.
		Message msg = Message.obtain();
		msg.what = 9;
		if(NxAViewTab.getHandler() != null ) NxAViewTab.getHandler().sendMessage(msg);
	}

	
	protected void onDestroy(){	
		super.onDestroy();
		// Lets senders that test getHandler() for null stop posting to a finished activity.
		mHandler=null;
	}
	
	protected void onUserLeaveHint() {
		NxLog.d("NxASearch onUserLeaveHint");
		if(NxAViewTab.getHandler() != null ) NxAViewTab.getHandler().sendEmptyMessageDelayed(22, 1000);
	    super.onUserLeaveHint();
	}

	private void arriveTime(int start, int end) {
		mStartTime = start;
		mEndTime = end;
		// Both bounds are kept even when one is zero, which keeps movingTime disabled and leaves
		// labels and pickers untouched.
		if(mStartTime==0 || mEndTime==0) return;
		
		NxDef.to_tm(start, mTM);
		((TextView)findViewById(R.id.v_starttime)).setText(String.format(mFormat, mTM.tm_year, mTM.tm_mon, mTM.tm_mday, mTM.tm_hour, mTM.tm_min, mTM.tm_sec));
	
		NxDef.to_tm(end, mTM);
		((TextView)findViewById(R.id.v_endtime)).setText(String.format(mFormat, mTM.tm_year, mTM.tm_mon, mTM.tm_mday, mTM.tm_hour, mTM.tm_min, mTM.tm_sec));
		
		// The initial position is 10 minutes before the end, for example 100000 becomes 99400. A
		// range of 600 s or less falls back to start.
		end = (end-600)>start ?  (end-600) : start; 
		mNowTime=end;

		// Only the first valid range moves the pickers; later ranges update the labels and
		// mNowTime but keep the user's choice.
		if(!mbInitInfo){
			mbInitInfo=true;
			updateDateTime(true);
		}		
	}

    /**
     * Seek moves pass false because setting the pickers fires their change listeners, which redraw
     * the label through updateFromPicker.
     */
    private void updateDateTime(boolean updateTxt) {
    	NxDef.to_tm(mNowTime, mTM);
    	mSecond = 0;

        mDatePicker.updateDate(mTM.tm_year, mTM.tm_mon-1, mTM.tm_mday);
        mTimePicker.setCurrentHour(mTM.tm_hour);
        mTimePicker.setCurrentMinute(mTM.tm_min);

        if(updateTxt) {
        	String timeText = String.format(mFormat, mTM.tm_year, mTM.tm_mon, mTM.tm_mday, mTM.tm_hour, mTM.tm_min, mSecond);
        	((TextView)findViewById(R.id.v_searchtime)).setText(timeText);
        }
    }
    
    private DatePicker.OnDateChangedListener mDateListener;

    /**
     * Reads the pickers, not mNowTime, so the label also follows direct picker edits.
     */
    private void updateFromPicker() {
        String timeText = String.format(mFormat,
                                        mDatePicker.getYear(), (mDatePicker.getMonth()+1), mDatePicker.getDayOfMonth(),
                                        mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), mSecond);
     	((TextView)findViewById(R.id.v_searchtime)).setText(timeText);
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);

	     // Mirrors the landscape check in onCreate and also restores the vertical row when turned
	     // back to portrait.
	     if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
	    		((LinearLayout)findViewById(R.id.ll_datetime)).setOrientation(LinearLayout.HORIZONTAL);
	     }
	     else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	    		((LinearLayout)findViewById(R.id.ll_datetime)).setOrientation(LinearLayout.VERTICAL);
	     }    	
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Also runs for progress set by code; movingTime returns early until a range exists.
		movingTime(seekBar);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		movingTime(seekBar);
	}

	void movingTime(SeekBar seekBar){
		if(mStartTime==0 || mEndTime==0) return;
		int nowTime;		
		int nPos = seekBar.getProgress();
		// The top position is the exact end. For a 3600 s range position 999 gives start+3596,
		// and for a 500 s range position 500 gives start+250.
		if(nPos==maxSeek) mNowTime=mEndTime;
		else{
			int range = (mEndTime-mStartTime);
			if(range ==0) range = 1;
			// Scaled before the division, so ranges under maxSeek seconds move too.
			nowTime = (int)((long)nPos*range/maxSeek);
			mNowTime = mStartTime + nowTime;
		}
	    updateDateTime(false);
 	}
	
	public void searchFailAlert(int nError) {
		// Only error code 1 shows a dialog; other codes are ignored.
		if (nError ==1) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this); 
		    dlg.setTitle("Warning"); 
		    dlg.setMessage(R.string.mpr_s_another_user); 
		    dlg.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface dialog, int which) { 
		        	// Closing also sends the main view back to flipper page 0 and the tab view to
		        	// view 1.
		        	finish();
		        	NxAViewScreen.mViewMain.showFlipperView(0);
		        	NxAViewTab.setView(1);
		        } 
		    }); 
		    dlg.show(); 
		}
	}

}
