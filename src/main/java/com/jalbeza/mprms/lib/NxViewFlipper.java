/*
 * A ViewFlipper whose only change is on detach: if the base class throws IllegalArgumentException,
 * it calls stopFlipping instead, so the exception never reaches the caller.
 */
package com.jalbeza.mprms.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The flipper of the live-view control pages (mpr_m_view's vflipper). It survives being detached
 * while its flipping receiver is already gone, which happens when the tab host swaps windows.
 */
public class NxViewFlipper extends ViewFlipper {

	public NxViewFlipper(Context context) {
		super(context);
	}

	public NxViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Only IllegalArgumentException is caught; any other exception still propagates.
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			stopFlipping();
		}
	}
}
