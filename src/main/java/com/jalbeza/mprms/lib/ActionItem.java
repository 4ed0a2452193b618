/*
 * Holds the data of one menu entry: each getter hands back exactly what its setter stored, and the
 * item itself does nothing. Whoever builds the menu reads the title and icon to draw the entry and
 * calls the listener on a tap.
 */
package com.jalbeza.mprms.lib;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickActionMenu: a title, an icon, an int parameter and what a tap does.
 */
public class ActionItem {
	private String mTitle;
	private Drawable mIcon;
	private int mParam;
	private View.OnClickListener mListener;

	public void setTitle(String title) { mTitle = title; }
	public String getTitle() { return mTitle; }
	public void setIcon(Drawable icon) { mIcon = icon; }
	public Drawable getIcon() { return mIcon; }
	public void setParam(int param) { mParam = param; }
	public int getParam() { return mParam; }
	public void setOnClickListener(View.OnClickListener listener) { mListener = listener; }
	public View.OnClickListener getListener() { return mListener; }
}
