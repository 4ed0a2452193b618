/*
 * A plain data holder with public mutable fields and no behaviour. The code that fills it and the
 * screens that draw it share it directly. A screen reading a shared packet holds
 * NxRootNet.getRenderLock() while it reads.
 */
package com.jalbeza.mprms.lib;

import java.nio.ByteBuffer;

/**
 * One video frame as the screens draw it: RGB565 pixels in outbuff (w x h), the channel and the
 * window it is shown in, its time (seconds, see NxDef) and the OSD flags that came with it.
 */
public class NxPacket {
	public int ch;				// channel, zero-based
	public int windowid;		// window of the split
	public long time;			// frame time, seconds (NxDef.to_tm)
	public int w, h;			// size of outbuff in pixels
	public int w_org, h_org;	// size sent by the device
	public int frame_size;		// bytes of the encoded frame
	public ByteBuffer outbuff;	// RGB565 pixels
	public float fps;
	public int now_type;		// 0 live, else search
	public int search_spd;		// playback speed when searching
	public int resolution;
	public int res_vstd;		// video standard row of the resolution table
	public int evt_md, evt_ss, evt_rec, evt_vl, evt_mu, evt_ua;	// motion, sensor, record, video loss, ... flags
}
