/*
 * Builds a popup list from ActionItems. Callers add items and then call show. Show inflates one
 * row per item into the tracks layout and places the popup below the anchor, or above it when the
 * space below is too short. Each show rebuilds every row, so items added later appear at the next
 * show. A tap calls the item's listener and does not itself close the popup.
 */
package com.jalbeza.mprms.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalbeza.mprms.viewer.R;

import java.util.ArrayList;

/**
 * A popup list of ActionItems under (or, without room, above) the view that opened it, as the
 * audio-channel and split menus use it. A tap runs the item's listener; the listener dismisses.
 */
public class QuickActionMenu {
	private final View mAnchor;
	private final Context mContext;
	private final PopupWindow mWindow;
	private final View mRoot;
	private final LinearLayout mTracks;
	private final ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();

	public QuickActionMenu(View anchor) {
		mAnchor = anchor;
		mContext = anchor.getContext();
		mRoot = LayoutInflater.from(mContext).inflate(R.layout.mpr_quickaction, null);
		mTracks = (LinearLayout) mRoot.findViewById(R.id.tracks);
		// The last argument makes the popup focusable, so it takes focus while shown.
		mWindow = new PopupWindow(mRoot, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	// lets a touch outside dismiss it
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	/** Builds the entries and shows the popup at the anchor. */
	public void show() {
		// Clears the rows of an earlier show so that repeated shows do not duplicate entries.
		mTracks.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (final ActionItem item : mItems) {
			View v = inflater.inflate(R.layout.mpr_action_item, mTracks, false);
			((ImageView) v.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
			((TextView) v.findViewById(R.id.title)).setText(item.getTitle());
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (item.getListener() != null) item.getListener().onClick(view);
				}
			});
			mTracks.addView(v);
		}
		// Measured without limits so that the popup's height is known before the placement test.
		mRoot.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] loc = new int[2];
		mAnchor.getLocationOnScreen(loc);
		int screenH = mContext.getResources().getDisplayMetrics().heightPixels;
		int below = screenH - loc[1] - mAnchor.getHeight();
		// A negative offset lifts the popup by its own height plus the anchor's, which puts it
		// above the anchor. For example, an anchor at y 1700 that is 100 tall on a 1920 screen
		// leaves 120 below, so a 300px popup gets yoff -400.
		int yoff = below >= mRoot.getMeasuredHeight() ? 0 : -(mRoot.getMeasuredHeight() + mAnchor.getHeight());
		mWindow.showAsDropDown(mAnchor, 0, yoff);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
