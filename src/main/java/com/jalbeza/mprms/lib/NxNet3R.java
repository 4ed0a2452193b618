/*
 * Narrows NxNet for one device model. Both PTZ calls pass through one shared code filter before
 * reaching NxNet. Relay, arm and two-way audio calls return false or do nothing, without calling
 * NxNet.
 */
package com.jalbeza.mprms.lib;

/**
 * Model 5 recorders: the NxNet protocol without relay, arm and two-way audio, and without the
 * PTZ commands the screen disables for them (OK, cancel, menu, auto focus, tour).
 */
public class NxNet3R extends NxNet {
	@Override
	public boolean PanTilt(int channel, int movement, int depth) {
		// A filtered code returns false here and NxNet is never called for it.
		if (!supported(movement)) return false;
		return super.PanTilt(channel, movement, depth);
	}

	@Override
	public boolean PanTiltDir(int channel, int ptzCmd, int speed, int camdata) {
		if (!supported(ptzCmd)) return false;
		return super.PanTiltDir(channel, ptzCmd, speed, camdata);
	}

	/**
	 * Rejects code 15 and codes 22 to 27. For example, 24 fails both bounds and is rejected, while
	 * 21 and 28 pass.
	 */
	private static boolean supported(int cmd) {
		return cmd != 15 && (cmd < 22 || cmd > 27);
	}

	@Override
	public boolean SetRelay(int type, int onoff, int channel, int timeout) { return false; }

	@Override
	public void RequestArm(int mode) { }

	@Override
	public boolean start2wayAudio(int ch) { return false; }
}
