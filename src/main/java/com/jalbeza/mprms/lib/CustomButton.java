/*
 * Couples a boolean state to one of two background resources. Every change of state goes through
 * setChecked, which keeps the flag and the picture in step.
 */
package com.jalbeza.mprms.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button with an off and an on picture that toggles on every tap, before the click
 * listener runs, so the listener reads the new state from isChecked().
 */
public class CustomButton extends ImageButton {
	private int mOffId, mOnId;
	private boolean mChecked;

	public CustomButton(Context context) {
		super(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Sets the off and on pictures and the state shown. */
	public void setBitmapId(int offId, int onId, boolean checked) {
		mOffId = offId;
		mOnId = onId;
		setChecked(checked);
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		int id = checked ? mOnId : mOffId;
		// Resource id 0 means no picture was given, so a state set before setBitmapId changes only
		// the flag and leaves the background alone.
		if (id != 0) setBackgroundResource(id);
	}

	@Override
	public boolean performClick() {
		setChecked(!mChecked);
		// The state flips even when no listener is set, and super.performClick still returns
		// whether a listener ran.
		return super.performClick();
	}
}
