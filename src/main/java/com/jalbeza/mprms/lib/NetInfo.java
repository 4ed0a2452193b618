/*
 * Holds three per-channel counters for up to 16 channels plus two totals. NxNet increments the
 * counters as frames arrive, divides them by the seconds elapsed, copies the rates into a second
 * NetInfo with copyNet and then zeroes the working one with clearNet.
 */
package com.jalbeza.mprms.lib;

/**
 * Frame and packet counters per channel, counted between two NxRootNet.OnNetstatusPerSec calls
 * and then turned into rates.
 */
public class NetInfo {
	public static final int MAX_CH = 16;
	public int[] fpsPerChNet = new int[MAX_CH];
	public int[] fpsPerCh = new int[MAX_CH];
	public int[] ppsPerCh = new int[MAX_CH];
	public int totalFrame;
	public int totalPacket;

	/** Copies every counter of src into this. */
	public void copyNet(NetInfo src) {
		// Both objects' arrays have MAX_CH entries, so each whole array is copied.
		System.arraycopy(src.fpsPerChNet, 0, fpsPerChNet, 0, MAX_CH);
		System.arraycopy(src.fpsPerCh, 0, fpsPerCh, 0, MAX_CH);
		System.arraycopy(src.ppsPerCh, 0, ppsPerCh, 0, MAX_CH);
		totalFrame = src.totalFrame;
		totalPacket = src.totalPacket;
	}

	/** Sets every counter to 0. */
	public void clearNet() {
		java.util.Arrays.fill(fpsPerChNet, 0);
		java.util.Arrays.fill(fpsPerCh, 0);
		java.util.Arrays.fill(ppsPerCh, 0);
		totalFrame = 0;
		totalPacket = 0;
	}
}
