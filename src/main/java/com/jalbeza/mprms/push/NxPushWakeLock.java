/*
 * Creates one shared partial wake lock on the first call, then acquires it with a ten-second
 * timeout on every call, so the CPU stays on until ten seconds after the latest call.
 */
package com.jalbeza.mprms.push;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a push message is turned into a notification. The lock lets itself go
 * after a few seconds, and a new message renews it.
 */
public class NxPushWakeLock {
	private static final long HOLD_MS = 10000;
	private static PowerManager.WakeLock sCpuWakeLock;

	public static synchronized void acquireCpuWakeLock(Context context) {
		if (sCpuWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mprms:push");
			// Not reference counted, so repeated acquires need no matching releases and a single
			// timeout ends the hold.
			sCpuWakeLock.setReferenceCounted(false);
		}
		sCpuWakeLock.acquire(HOLD_MS);
	}
}
