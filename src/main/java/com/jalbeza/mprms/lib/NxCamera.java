/*
 * Drives a single IP camera through CameraMonitor behind the NxRootNet interface, using NxCore
 * only to look up a DDNS address. connect() either asks NxCore for the address or builds a
 * CameraMonitor and starts it. When NxCore replies, onCmd stores the IP and port, clears ddnsuse
 * and calls connect() again. Monitor callbacks set the connection state, hand decoded frames to
 * the registered NxNetCallback in the one shared iPK packet, and turn errors into status codes.
 * Every status goes out through OnCmd as message 8 to NxAViewScreen's handler, and frame counting
 * shares mRenderLock with the periodic rate computation.
 */
package com.jalbeza.mprms.lib;

import android.os.Message;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NxCamera implements CameraMonitor.Callback, NxRootNet, NxCore.Callback {
	/**
	 * Null until createCameraMonitor; replaced on each direct connect and released by Destroy.
	 */
	CameraMonitor m_monitor=null;
	public NxCore mCore = new NxCore();
	public NxDevice mDev=null;
	public NxDvrInfo mDvrInfo = new NxDvrInfo();
	
	public NetInfo mNetInfoByTimer = new NetInfo();
	public NetInfo mNetInfo = new NetInfo();
	/**
	 * Guards the fps counters, their snapshot and iPK; handed out by getRenderLock.
	 */
	public Object mRenderLock = new Object();

	@Override
	public void InitVar() {
		mbExit = false;
	}

	@Override
	public void InitDevice(NxDevice dev) {
		// A null device also resets the progress state to idle.
		if(dev==null) meNetProgress = 0;

		mDev = dev;
	}

	@Override
	public void Destroy() {
		NxLog.d("NxCamera destroy");
    	mbExit = true;
		if(m_monitor!=null) {
			m_monitor.stop();
			m_monitor.terminate();
			m_monitor=null;
		}
		mCore.term();
		// InitVar clears mbExit, so it is set again afterwards to keep late frame callbacks out.
		InitVar();
    	mbExit = true;
		meNetProgress = 0;
	}
	
	@Override
	public boolean isConnecting() {
		// meNetProgress is 0 when idle, 2 while connecting and 3 once the monitor reports a
		// connection; both this and isLogined report only the connected state.
		return meNetProgress == 3; 
	}

	@Override
	public boolean isLogined() {
		return meNetProgress == 3; 
	}
	
	/**
	 * Turns counters accumulated over nCheckSec seconds into per-second rates, for example 30
	 * frames over 2 s gives 15. nCheckSec must be positive. The result is snapshotted into
	 * mNetInfoByTimer and then cleared, and frames read their fps from that snapshot. Both under
	 * mRenderLock, which frames count under.
	 */
	@Override
	public void OnNetstatusPerSec(int nCheckSec) {
		synchronized (mRenderLock) {
			mNetInfo.totalFrame = 0;
			mNetInfo.totalPacket = 0;
		    for(int ch = 0; ch < 16; ch++)
		    {
		    	mNetInfo.fpsPerChNet[ch] /= nCheckSec;
		    	mNetInfo.fpsPerCh[ch] /= nCheckSec;
		    	mNetInfo.ppsPerCh[ch] /= nCheckSec;
		    	// The totals add up rates already divided above, so they are per-second values
		    	// too.
		    	mNetInfo.totalFrame += mNetInfo.fpsPerCh[ch];
		    	mNetInfo.totalPacket += mNetInfo.ppsPerCh[ch];
		    }
		    mNetInfoByTimer.copyNet(mNetInfo);
		    mNetInfo.clearNet();
		}
	}

	@Override
	public void connectByDDNS() {
		InitVar();
		try {
			NxLog.d(String.format("ConnectingByDDNS... : %s, %s:%d, %s:*", mDev.name, mDev.ip, mDev.port, mDev.user));
			// Connects straight to mDev.ip and mDev.port; a monitor that fails to start is
			// reported as a connection failure.
			createCameraMonitor();
			if (!m_monitor.start()) OnCmd(NxICore.NET_CONNECT_FAIL, null, 0);
		} catch (IllegalThreadStateException e) {
			// The exception is logged and dropped, so no failure code is sent.
			NxLog.d("IllegalThreadStateException");
		}
	}
	
	@Override
	public void SetExpandCh(int ch, int splitnow, int selwindow) {}
	@Override
	public int GetMaxCh() {
		// One channel once connected, none before.
		return !isConnecting() ? 0 : 1;
	}
	@Override
	public int SequenceNext(int seq, int splitnow, int selwindow, boolean byUser) {	return -1;	}
	@Override
	public int GetChIdx(boolean mainmap, int windowidx) {	return 0;	}
	@Override
	public int GetWindowIdx(boolean mainmap, int ch) {	return -1;	}

	
	private NxNetCallback  mViewScreen = null;
	@Override
	public void SetCallback(NxNetCallback view) {
		mViewScreen = view;
	}

	
    /**
     * Cleared by setWaitingData so the next frame sends code 3006 once.
     */
    boolean mbWaitingFrameOK = false;
	@Override
	public void setWaitingData() {
		mbWaitingFrameOK = false;	
	}

	private boolean mbExit = false;
	@Override
	public boolean PanTilt(int nDevId, int nPtzCmd, int nSlowLevel) { return false;	}
	@Override
	public boolean PanTiltDir(int nDevId, int nPtzCmd, int nSlowLevel, int nDirKey) { return false;	}	

	@Override
	public boolean PTZPreset(int nDevId, int nPtzCmd, int nPreset) { return false; }
	
	@Override
	public boolean RequestKeyFrame(boolean select) {		return false;	}

	@Override
	public void RequestAudioChannel(int ch) {}
	@Override
	public int GetCurrentAudioCh() {		return -1;	}
	@Override
	public boolean isAuthority(int flag) {		return false;	}
	@Override
	public int getNextHighSpeed(boolean forward){return 0;}
	
	@Override
	public long SetNextConnectionTimeout() {	return 0;}
	@Override
	public void requestSearchinfo() {}
	@Override
	public boolean isCovert(int windowidx) {
		return false;
	}
	
	int meNetProgress;
	enum IC_MONITOR_ERROR {
		IC_MONITOR_ERROR_NONE,
		IC_MONITOR_ERROR_SESSION_OPEN_FAILED,
		IC_MONITOR_ERROR_REQUEST_FAILED,    
		IC_MONITOR_ERROR_SESSION_CLOSED,
		IC_MONITOR_ERROR_SESSION_TIMEOUT;
	};

	@Override
	public void monitorStarted(CameraMonitor client) {}

	@Override
	public void monitorConnected(CameraMonitor client) {
		mDvrInfo.group = 20;
		mDvrInfo.model = 1000;
		mDvrInfo.maxch = 1;
		mDvrInfo.maxAudioCh = 1;
		mDvrInfo.nw_ver = 0;
		mDvrInfo.hw_ver = 0;
		// Progress reaches 3 before code 4 is relayed, so isConnecting already holds when the UI
		// handles it.
		meNetProgress = 3;
		OnCmd(4, null, 0);
	}

	@Override
	public void monitorClosed(CameraMonitor client) {}

	@Override
	public void monitorPictureDone(CameraMonitor monitor, FrameInfo frameInfo, VideoFrame videoFrame) {
		try {
			if ( mbExit  ) return;
			if( !mbWaitingFrameOK ) {
	    		OnCmd(3006, null, 0);		
				mbWaitingFrameOK = true;
			}
	    		
			// Frames are dropped while NxAViewScreen is stopped, though the first-frame code above
			// is still sent.
			if( !NxAViewScreen.mbStoped ){
				synchronized (mRenderLock) {
					// Counts toward the current period while reporting the rate of the last
					// finished one.
					mNetInfo.fpsPerCh[iPK.ch] += 1;		    	
					iPK.fps = mNetInfoByTimer.fpsPerCh[iPK.ch];	
					iPK.frame_size = 1;
			    	iPK.w_org = videoFrame.mWidth;				// original size
			    	iPK.h_org = videoFrame.mHeight;
			    	iPK.w = videoFrame.mWidth;
			    	iPK.h = videoFrame.mHeight;
			    	// wrap shares the frame's pixel array instead of copying it, so iPK points at
			    	// the monitor's own buffer.
			    	iPK.outbuff = ByteBuffer.wrap(videoFrame.mPixbuf);
			    	iPK.windowid = 0;
	
			    	if (!mbExit && mViewScreen != null) {
			 			mViewScreen.onPacket(iPK);
			    	}		
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void monitorAudioSamples(CameraMonitor client, byte[] sampledata) {
	}

	@Override
	public void monitorErrorOccured(CameraMonitor client, int errorCode) {
		// errorCode is taken as the enum ordinal: 1 reports a connection failure, 2 sends code 5,
		// 3 code 2015, 4 code 2016, and 0 is only logged.
		IC_MONITOR_ERROR error = IC_MONITOR_ERROR.class.getEnumConstants()[errorCode];
		if (error == IC_MONITOR_ERROR.IC_MONITOR_ERROR_SESSION_OPEN_FAILED)
		{
			OnCmd(NxICore.NET_CONNECT_FAIL, null, 0);
		}
		else if (error == IC_MONITOR_ERROR.IC_MONITOR_ERROR_REQUEST_FAILED)
		{
			OnCmd(5, null, 0);
		}
		else if (error == IC_MONITOR_ERROR.IC_MONITOR_ERROR_SESSION_CLOSED)
		{
			NxLog.d("monitorErrorOccured ERROR : " + client.getCamera().mHostname + " " + errorCode);
			OnCmd(2015, null, 0);
		}
		else if (error == IC_MONITOR_ERROR.IC_MONITOR_ERROR_SESSION_TIMEOUT)
		{
			NxLog.d("monitorErrorOccured Timeout : " + client.getCamera().mHostname + " " + errorCode);
			OnCmd(2016, null, 0);
		}
		else
		{
			NxLog.d("monitorErrorOccured : " + errorCode);
		}
	    
	}
	

	void createCameraMonitor()
	{
		Camera cam = new Camera();
		cam.mCamid = mDev.id;
		// Always channel 1 without rotation; id, address and credentials come from mDev.
		cam.mChannel = 1;
		cam.mHostname = mDev.ip;
		cam.mPort = mDev.port;
		cam.mName = mDev.name;
		cam.mPassword = mDev.pw;
		cam.mUsername = mDev.user;
		cam.mRank = 0;
		cam.mRotate = false;

		m_monitor = new CameraMonitor();
		m_monitor.initialize();
		m_monitor.setCamera(cam);
		// The monitor is initialized and given its camera and callback here; callers start it
		// afterwards.
		m_monitor.setCallback(this);
	}
	

	@Override
	public boolean connect() {
		InitVar();
		if(mDev==null) return false;
		
		OnCmd(mDev.ddnsuse==1 ? NxICore.NET_DDNS_CONNECTING : NxICore.NET_CONNECTING, null, 0);
		meNetProgress = 2;
		mDvrInfo.id = mDev.id;
		
		if(mDev.ddnsuse==1){
			NxLog.d((String.format("DDNS Connecting... : %s, %s:%d, %s:*", mDev.name, mDev.ddnsip, mDev.ddnsport, mDev.user)));
			// The DDNS path returns true at once; its result arrives later through onCmd.
			mCore.connect(this, mDev, 15); 
		}
		else{
			NxLog.d((String.format("Connecting... IP : %s, %s:%d, %s:*", mDev.name, mDev.ip, mDev.port, mDev.user)));
			
			createCameraMonitor();
			// Success only means the monitor started; the connection itself is signalled by
			// monitorConnected.
			boolean success = m_monitor.start();
			if (!success)
			{
				OnCmd(NxICore.NET_CONNECT_FAIL, null, 0);
				return false;
			}			
		}	
		
		return true;		
	}

	/**
	 * The one packet reused for every frame and returned for every window index.
	 */
	public NxPacket iPK = new NxPacket();
	@Override
	public NxPacket GetPacket(int windowid) {		return iPK;	}
	
	@Override
	public boolean CanGetPacket() {		return false;	}

	@Override
	public void OnCmd(int nCmd, ByteBuffer cmd, int size) {
		Message msg = Message.obtain() ;
		// Each status becomes message 8 with the code in arg1 and the size in arg2; the buffer is
		// not forwarded, and nothing is sent without an NxAViewScreen handler.
		msg.what = 8;
		msg.arg1 = nCmd;
		msg.arg2 = size;	
		if(NxAViewScreen.getHandler() != null ) NxAViewScreen.getHandler().sendMessage(msg);
	
	}

	@Override
	public void onCmd(NxCore nx, int cmd, int size) {
		ByteBuffer data = nx.mCmdBBuf;
		((Buffer) data).position(0);

		// DDNS reply: resolved address (little-endian) and port
		int ip, port;
		// Codes 45 and 96 carry the address then the port, 98 has one extra field between them,
		// and any other code is ignored.
		if (cmd == 45 || cmd == 96) {
			ip = data.getInt();
			port = data.getInt();
		} else if (cmd == 98) {
			ip = data.getInt();
			data.getInt();
			port = data.getInt();
		} else return;

		// Lowest byte first, so 0x04030201 reads as 1.2.3.4.
		String sip = String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
		NxLog.d(String.format("DBG ----- DDNS INFO %s:%d\r\n", sip, port));
		if (ip != 0) {
			mDev.ip = sip;
			// A port of 0 or 1 falls back to 80.
			if (port != 0 && port != 1) mDev.port = port;
			else mDev.port = 80;
			OnCmd(cmd, null, 0);
			// ddnsuse is cleared before connect() so that call takes the direct path with the
			// resolved address.
			mDev.ddnsuse = 0;
			connect();
		} else {
			// A zero address is reported as code 3000 and no connection is tried.
			OnCmd(3000, null, 0);
		}
	}

	@Override
	public void onNet(NxCore nx, int cmd, int param) {
		// NxCore network events pass through unchanged.
		OnCmd(cmd, null, 0);
	}

	@Override
	public void onFrame(NxCore nx, int ok, int ch) {}

	@Override
	public void onFrameReady(NxCore nx, int ch, int w_org, int h_org) {}

	@Override
	public void onFrameAudio(NxCore nx, int ok, int ch) {}

	
	@Override
	public NxDvrInfo GetDvrInfo() { return mDvrInfo; }
	
	@Override
	public NxDevice getDevice() {	return mDev;	}
	@Override
	public boolean isNothing() {
		return false;
	}
	@Override
	public boolean SetRelay(int type, int onoff, int channel, int auto_off_seconds) {
		return false;
	}
    @Override
	public void toLive() {}

    @Override
	public void startSearch(int time) {}

    @Override
	public boolean setSearchSpeed(int playspeed) {

		return false;
	}

	@Override
	public boolean start2wayAudio(int recvch) {
		return false;
	}

	@Override
	public void end2wayAudio() {}

	@Override
	public Object getRenderLock() {	return mRenderLock;	}

	@Override
	public void OnUIStartStop(boolean startmsg) {
	    // Pause and resume apply only once a monitor exists.
	    if (m_monitor!=null)
	    {
    		NxLog.d("IPCAM resume/pause : " + startmsg);
		    if (startmsg) m_monitor.resume();
		    else m_monitor.pause();
	    }
	}

	@Override
	public void ChangeAndReloadChannel(boolean main_map, int removech, int ch1, int win1, int ch2, int win2) {}

	@Override
	public void UpdateBackupMapOneSplit(int channel, int window_index) {}

	@Override
	public void Reconnect() {
	    // Needs a monitor from an earlier connect and restarts it with the same camera settings.
	    m_monitor.stop();
	    m_monitor.start();
	}

	@Override
	public boolean checkCovertOrRecOff(int channel) {		return false;	}

	@Override
	public void RequestArm(int mode) {}

	@Override
	public byte[] GetCurCh() {		return null;	}

}
