package com.jalbeza.mprms.lib;

/**
 * Told by ScrollableTabActivity about its bottom bar. position is the tab's place in the bar, id
 * the int the tab's intent holds under ScrollableTabActivity.mStrTabID.
 */
public abstract class SliderBarActivityDelegate {
	/** Another tab became the current one. */
	protected void onTabChanged(int position, int id) {}
	/** A tab was tapped, the current one included (after onTabChanged when it changed). */
	protected void onTabClicked(int position, int id) {}
}
