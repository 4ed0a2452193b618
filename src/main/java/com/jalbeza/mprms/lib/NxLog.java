/*
 * Wraps android.util.Log with one fixed tag, and String.valueOf turns a null message into the text
 * null.
 */
package com.jalbeza.mprms.lib;

import android.util.Log;

/**
 * The app's log: every message goes to Android's log under one tag, and with an object the
 * object's class name leads the message.
 */
public class NxLog {
	public static final String TAG = "mprms";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void d(Object who, String msg) {
		// who must not be null, since its class is read.
		Log.d(TAG, who.getClass().getSimpleName() + " " + msg);
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
