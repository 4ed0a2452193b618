/*
 * Filled by NxCore.readFrame and by NxCore's audio branch. The buffers only grow, so their length
 * can exceed the data; size, or the callback's size argument, tells how many bytes are valid.
 */
package com.jalbeza.mprms.lib;

/**
 * The last frame NxCore received: its header and its RGB565 pixels, or the PCM bytes of the last
 * audio block. The core rewrites it for every frame, so callbacks copy what they keep.
 */
public class IxVideoFrame {
	public int width, height;
	/** Index into NxMultiView's resolution table. */
	public int resolution;
	/** Seconds, as NxDef.to_tm reads them. */
	public int time;
	/** Event bits: 1 motion, 2 sensor, 4 recording, 8 video loss, 16 mute, 32 user alarm. */
	public int event;
	/** 0 live, 1 search playback. */
	public int type;
	public int speed;
	public int size;

	public byte[] mPixbuf = new byte[0];
	public byte[] mAudioBuf = new byte[0];
}
