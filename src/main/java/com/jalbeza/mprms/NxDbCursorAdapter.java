package com.jalbeza.mprms;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.lib.NxDevice;

/**
 * Shows the rows of NxDbHelper's device table: the name, and the address or the DDNS web code.
 */
public class NxDbCursorAdapter extends CursorAdapter {

	public NxDbCursorAdapter(Context context, Cursor c) {
		super(context, c, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.m_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		NxDevice dev = new NxDevice(cursor);
		((TextView) view.findViewById(R.id.tv_name)).setText(dev.name);
		((TextView) view.findViewById(R.id.tv_addr)).setText(dev.ddnsuse != 0 ? "DDNS " + dev.ddnsid : dev.ip + ":" + dev.port);
	}

	/** The device of the row at that position. */
	public NxDevice getDevice(int position) {
		return new NxDevice((Cursor) getItem(position));
	}
}
