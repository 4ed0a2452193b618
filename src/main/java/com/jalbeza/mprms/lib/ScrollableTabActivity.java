/*
 * Hosts tab screens as child activities of one ActivityGroup. Callers set a delegate and the
 * shades, add tabs, then call commit, which builds the bar buttons. A click goes through clickTab
 * to setCurrentTab, which restyles the bar, embeds the tab's activity window in the content area
 * and tells the delegate. The static mHideTimer is shared with the screens, which reset it on a
 * touch. countTimer advances it and, in landscape, hides the bar and the current screen's
 * vflipper.
 */
package com.jalbeza.mprms.lib;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbeza.mprms.viewer.R;

import java.util.ArrayList;

/**
 * An ActivityGroup with a horizontally scrolling bar of tabs at the bottom. A tab whose intent
 * names an activity shows that activity in the content area above the bar; any other tab only
 * tells the delegate. Each tab carries an int id in its intent under mStrTabID. In landscape the
 * bar and the live-view control pages hide after HIDE_SECONDS seconds without a touch
 * (countTimer), and showLandscapeUI toggles them.
 */
public class ScrollableTabActivity extends ActivityGroup {

	/** The intent extra holding a tab's id. */
	public static final String mStrTabID = "mpr_tab_id";
	/** Seconds since the last touch, counted by countTimer; screens reset it to 0. */
	public static int mHideTimer = 0;
	/**
	 * Reached after this many countTimer calls in landscape without a reset; at one call a second,
	 * that is five seconds.
	 */
	static final int HIDE_SECONDS = 5;
	/**
	 * Opaque ARGB title colours. The defaults are index 0 for off and index 4 for on.
	 */
	static final int[] SHADES = { 0xff888888, 0xff2196f3, 0xffe040fb, 0xffffd600, 0xff00e676, 0xffff1744, 0xffff9100, 0xffffffff };

	/**
	 * Parallel lists indexed by tab position. addTab appends to all three, so they stay the same
	 * length. Each mIcons entry holds the {off, on} resource ids.
	 */
	private final ArrayList<String> mTitles = new ArrayList<String>();
	private final ArrayList<int[]> mIcons = new ArrayList<int[]>();
	private final ArrayList<Intent> mIntents = new ArrayList<Intent>();
	private SliderBarActivityDelegate mDelegate;
	private LinearLayout mContent;
	private View mBar;
	private LinearLayout mMenu;
	/**
	 * Stays -1 until a tab is selected, so the first commit picks defaultTab.
	 */
	private int mCurrentTab = -1;
	private int mOffColor = SHADES[0], mOnColor = SHADES[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mpr_view_tabhost);
		mContent = (LinearLayout) findViewById(R.id.contentViewLayout);
		mBar = findViewById(R.id.bottomBar);
		mMenu = (LinearLayout) findViewById(R.id.bottomMenu);
		// Resets the static counter, which outlives any one instance of this activity.
		mHideTimer = 0;
	}

	public void setDelegate(SliderBarActivityDelegate delegate) {
		mDelegate = delegate;
	}

	/** Title colours of tabs off and on, indexes into SHADES (gray, blue, magenta, yellow, green, red, orange, white). */
	public void setDefaultShade(int offShade, int onShade) {
		// The modulo wraps indexes past the end; for example, 9 selects SHADES[1].
		mOffColor = SHADES[offShade % SHADES.length];
		mOnColor = SHADES[onShade % SHADES.length];
	}

	/** Adds a tab with an off and an on picture; shown from the next commit. */
	public void addTab(String title, int offIcon, int onIcon, Intent intent) {
		mTitles.add(title);
		mIcons.add(new int[] { offIcon, onIcon });
		mIntents.add(intent);
	}

	/** Builds the bar from the tabs added; selects defaultTab when no tab is current yet. */
	public void commit(int defaultTab) {
		mMenu.removeAllViews();
		int n = mTitles.size();
		// With no tabs the bar stays empty and no tab is selected.
		if (n == 0) return;
		int screenW = getResources().getDisplayMetrics().widthPixels;
		// The number of 64dp buttons that fit across the screen, at least 1. For example, 1080px
		// at density 3 gives 5.
		int fit = Math.max(1, (int) (screenW / (64 * getResources().getDisplayMetrics().density)));
		// When there are fewer tabs than fit, the tabs share the width. Otherwise each button is
		// screen/fit wide and the rest lie past the screen edge. For example, 3 tabs get 360px
		// each and 8 tabs get 216px each.
		int w = screenW / Math.min(n, fit);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < n; i++) {
			View b = inflater.inflate(R.layout.mpr_scrollgroupradiobuttonview, mMenu, false);
			((TextView) b.findViewById(R.id.title)).setText(mTitles.get(i));
			final int position = i;
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clickTab(position);
				}
			});
			mMenu.addView(b, new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Keeps a valid existing selection across recommits and only restyles it. Otherwise it
		// selects defaultTab, which setCurrentTab ignores when it is out of range.
		if (mCurrentTab < 0 || mCurrentTab >= n) setCurrentTab(defaultTab);
		else refreshBar();
	}

	/** Makes the tab at position current: highlights it, shows its activity if it names one, and tells the delegate. */
	public void setCurrentTab(int position) {
		// An out-of-range position is ignored, and the current tab stays as it was.
		if (position < 0 || position >= mIntents.size()) return;
		mCurrentTab = position;
		if (mMenu.getChildCount() == 0) return;	// shown by commit
		refreshBar();
		Intent intent = mIntents.get(position);
		// A tab without a component only changes the highlight and tells the delegate.
		if (intent.getComponent() != null) showActivity(position, intent);
		if (mDelegate != null) mDelegate.onTabChanged(position, tabId(position));
	}

	void clickTab(int position) {
		mHideTimer = 0;
		// Tapping the current tab skips the switch but still reports onTabClicked, so the delegate
		// sees every tap.
		if (position != mCurrentTab) setCurrentTab(position);
		if (mDelegate != null) mDelegate.onTabClicked(position, tabId(position));
	}

	int tabId(int position) {
		// Falls back to the position when the intent has no id extra.
		return mIntents.get(position).getIntExtra(mStrTabID, position);
	}

	private void refreshBar() {
		for (int i = 0; i < mMenu.getChildCount(); i++) {
			View b = mMenu.getChildAt(i);
			boolean on = i == mCurrentTab;
			((ImageView) b.findViewById(R.id.icon)).setImageResource(mIcons.get(i)[on ? 1 : 0]);
			((TextView) b.findViewById(R.id.title)).setTextColor(on ? mOnColor : mOffColor);
			b.setBackgroundColor(on ? 0xff3a3a3a : Color.TRANSPARENT);
			b.setSelected(on);
		}
	}

	private void showActivity(int position, Intent intent) {
		// The id "tab"+position names the child activity in the LocalActivityManager, one per tab
		// position.
		Window w = getLocalActivityManager().startActivity("tab" + position, intent);
		View decor = w.getDecorView();
		// The window is already shown, so there is nothing to swap.
		if (decor.getParent() == mContent) return;
		mContent.removeAllViews();
		// A view can have only one parent, and addView throws otherwise, so the decor is detached
		// from any earlier parent first.
		if (decor.getParent() instanceof ViewGroup) ((ViewGroup) decor.getParent()).removeView(decor);
		mContent.addView(decor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Called once a second while menus auto-hide: in landscape hides the bar and the control pages after HIDE_SECONDS. */
	public void countTimer() {
		// Outside landscape, or while the bar is hidden, the counter stays at 0, so a new count
		// starts once the bar shows again.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
				|| mBar.getVisibility() != View.VISIBLE) {
			mHideTimer = 0;
			return;
		}
		// For example, after a touch resets the counter to 0, the fifth call reaches 5 and hides
		// the menus. showMenus then resets the counter to 0.
		if (++mHideTimer >= HIDE_SECONDS) showMenus(false);
	}

	/** Shows the bar and the control pages when hidden, hides them when shown. */
	public void showLandscapeUI() {
		View flipper = flipper();
		// Shows both when either the bar or the flipper is hidden, so a half-hidden state is fully
		// restored. Hides only when both are visible, or when the bar is visible and there is no
		// flipper.
		showMenus(mBar.getVisibility() != View.VISIBLE || (flipper != null && flipper.getVisibility() != View.VISIBLE));
	}

	/** After a rotation: the bar starts hidden in landscape and shown in portrait. */
	public void landscapeTab(boolean landscape) {
		mHideTimer = 0;
		// Only the bar changes here; the flipper keeps its visibility.
		mBar.setVisibility(landscape ? View.GONE : View.VISIBLE);
	}

	void showMenus(boolean show) {
		mHideTimer = 0;
		mBar.setVisibility(show ? View.VISIBLE : View.GONE);
		View flipper = flipper();
		// INVISIBLE rather than GONE, so the flipper keeps its space in the screen's layout.
		if (flipper != null) flipper.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/** The control pages of the screen shown in the content area, if it has them. */
	private View flipper() {
		// Returns null when no child activity is current or when its layout has no vflipper.
		Activity screen = getLocalActivityManager().getCurrentActivity();
		return screen != null ? screen.findViewById(R.id.vflipper) : null;
	}
}
