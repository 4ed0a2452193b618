/*
 * Plain settings holder: CameraMonitor.start builds the stream URL from mHostname and mPort and
 * logs in with mUsername and mPassword, and the empty strings and port 80 apply until they are
 * set.
 */
package com.jalbeza.mprms.lib;

/**
 * An IP camera as CameraMonitor reaches it: host, HTTP port and the account of its MJPEG stream.
 */
public class Camera {
	public int mCamid;
	public int mChannel;
	public String mHostname = "";
	public int mPort = 80;
	public String mName = "";
	public String mUsername = "";
	public String mPassword = "";
	public int mRank;
	public boolean mRotate;
}
