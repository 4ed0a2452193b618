package com.jalbeza.mprms.lib;

import android.graphics.Rect;

/**
 * The screen side of a connection: NxRootNet implementations hand it frames and command codes.
 * NxAViewScreen implements it.
 */
public interface NxNetCallback {
	/** The connection asks the screen to connect (screens may ignore it). */
	void connect();
	/** A decoded frame to draw. */
	void onPacket(NxPacket pk);
	/** A frame of channel ch is ready for window idx; returns where it is drawn, null for nowhere. */
	Rect onReady(int ch, int idx);
	/** A command or network event code with its parameter. */
	void onCmd(int cmd, int param);
}
