/*
 * Runs one device reachability check: connect starts an NxCore session, which reports back through
 * onCmd and onNet on this object. Device information packets are decoded into mDvrInfo. A DDNS
 * information packet yields an address that is probed over RTSP through TrueMediaServer. The
 * outcome goes to NxAEdit.mEdit.sendCommand as NET_CONNECT_OK or NET_CONNECT_FAIL. connect needs
 * an initialised core and Destroy terminates it, while the frame and media callbacks required by
 * the two interfaces do nothing here.
 */
package com.jalbeza.mprms.push;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;

import com.jalbeza.mprms.Main;
import com.jalbeza.mprms.NxAEdit;
import com.jalbeza.mprms.NxDbHelper;
import com.jalbeza.mprms.lib.NxAPlayer;
import com.jalbeza.mprms.lib.NxCore;
import com.jalbeza.mprms.lib.NxICore;
import com.jalbeza.mprms.lib.NxDevice;
import com.jalbeza.mprms.lib.NxDvrInfo;
import com.jalbeza.mprms.lib.NxLog;
import com.jalbeza.mprms.lib.NxUtil;
import com.galvofen.media.TrueMediaChannel;
import com.galvofen.media.TrueMediaServer;

import java.nio.ByteBuffer;

public class NxPushNet implements NxCore.Callback, TrueMediaServer.TrueCallback
{
	public static String net_ddnsId = "";
	public NxCore mCore;
	public NxDbHelper mDBh;
	boolean mbExit = false;			/** Exit flag			*/	
	private Callback mViewScreen = null;
	public NxDvrInfo mDvrInfo;		/** model information	*/
	Message msg = Message.obtain();
	NxAPlayer players = new NxAPlayer();

	public NxPushNet() 
	{		
		mDvrInfo = new NxDvrInfo();
		mCore = new NxCore();
	}

	public void SetCallback(Callback callback) {
		NxLog.d("net SetCallback");
		mViewScreen = callback;
	}
	int meNetProgress;
	/**
	 * Returns false when the core is missing or uninitialised, or when the connect attempt throws,
	 * including an UnsatisfiedLinkError from native code. A true result only means the attempt
	 * started, since results arrive later through the callbacks.
	 */
	public boolean connect(NxDevice dev) {
		boolean retVal = true;

		try{
			if (mCore == null || !mCore.binit ) {
				retVal = false;
				return retVal;
			}
			
			meNetProgress = 2;
			// connection start event: DDNS or direct
			onCmd(dev.ddnsuse == 1 ? NxICore.NET_DDNS_CONNECTING : NxICore.NET_CONNECTING, null, 0);
			mCore.connect(this, dev, 1);
		} catch (Exception e) {
			Log.i("Exeption","e"+e);
			retVal = false;
		} catch(UnsatisfiedLinkError e){
			retVal = false;
		}

		
		return retVal;
	}

	public int Execute(Object... params)
	{
		return 0;
	}

	public Object GetUserData()
	{
		return null;
	}

	public void DecodedVideoFrameReady(ByteBuffer frame, int data2, int data3, int data4, int data5, int flag) 
	{
	}
	
	public void DecodedAudioFrameReady(ByteBuffer data2, int data3, int data4) 
	{		
	}

	public void DecodedVideoFrameReadyAsBitmap(Bitmap data2, int data3, int data4) 
	{		
	}

	public boolean IsInterrupt() {
		
		return false;
	}

	public void onFrameReady(NxCore nx, int idx, int w_mb, int h_mb) {
	}


	public void onFrame(NxCore nx, int idx, int size) {
	}

	public void onFrameAudio(NxCore nx, int idx, int size) {
	}

	public void onCmd( int cmd, ByteBuffer buf, int size ) {
	}

	public void onCmd(NxCore nx, int cmd, int size) {
		// Rewinds the core's shared command buffer so each case parses from its first byte.
		ByteBuffer buf = nx.mCmdBBuf;
		buf.position(0);
		
		NxLog.e("onCmd :" + cmd);
		switch(cmd){
		case NxCore.CMD_DEVINFO: // device information
			// The 552-byte layout is 20 bytes of fixed fields, a 16-byte web code, a 4-byte title
			// type at offset 36, then 16 channel titles of 32 bytes from offset 40, giving 40 +
			// 512 = 552.
			if(size == 552) {
				mDvrInfo.model_org 	= buf.getInt();
				mDvrInfo.maxch = (int)buf.getShort();
				mDvrInfo.maxAudioCh = (int)buf.getShort();
				mDvrInfo.ntsc_pal	= (int)buf.get();
				mDvrInfo.bandWidth	= (int)buf.get();
				mDvrInfo.vendor	= (int)buf.get();
				buf.get(); // reserved
				mDvrInfo.nw_ver = (int)buf.getShort();
				mDvrInfo.hw_ver = (int)buf.getShort();
				mDvrInfo.fw_ver = buf.getInt();
				
				int offset = buf.position();
				mDvrInfo.webcode = NxUtil.getArrayToString(buf.array(), offset, 16);
				buf.position(buf.position()+16);
				
				mDvrInfo.title_type = buf.getInt();
				offset = buf.position();
				for(int i = 0; i< 16; i++){
					// Group 1 devices store titles as multibyte text and the others as UTF-16LE.
					// The loop advances its own offset and leaves the buffer position at 40.
					if(mCore.getDevGroup() == 1) mDvrInfo.chTitle[i] = NxUtil.get_Multibyte2String(buf.array(), offset, 32);
					else mDvrInfo.chTitle[i] = NxUtil.get_UTF_16LE_2_String(buf.array(), offset, 32);
					offset += 32;
				}
			} else if(size == 272) {
				mDvrInfo.model_org	= buf.getInt();
				mDvrInfo.maxch		= (int)buf.getShort();
				mDvrInfo.maxAudioCh	= (int)buf.getShort();
				
				// In the 272-byte layout, the meaning of offset 8 depends on nw_ver at offset 12,
				// so the position is marked, the versions are read, and the buffer is reset back
				// to 8.
				buf.mark();
				buf.getInt(); //skip reserved
				mDvrInfo.nw_ver = (int)buf.getShort();
				mDvrInfo.hw_ver = (int)buf.getShort();
				buf.reset();
				
				// Before network version 7, the four bytes at offset 8 are one int video standard
				// and bandwidth defaults to 1. From version 7 on, they start with two single-byte
				// fields.
				if( mDvrInfo.nw_ver < 7 ) {
					mDvrInfo.ntsc_pal	= buf.getInt();
					mDvrInfo.bandWidth	= 1;
				} else {
					mDvrInfo.ntsc_pal	= (int)buf.get();
					mDvrInfo.bandWidth	= (int)buf.get();
				}
			} else {
				// An unknown size leaves mDvrInfo untouched and skips the core-derived fields
				// below.
				Log.e("nsys", "Error connect_ok, UNKNOWN size "+size);
				break;
			}
			
			mDvrInfo.iscaps		= mCore.iscaps();
			mDvrInfo.group		= mCore.getDevGroup();
			mDvrInfo.model 		= mCore.getDevModel();
			mDvrInfo.model_name = mCore.getModelName();
			mDvrInfo.model_subname = mCore.getModelSubName();
			
			// With vendor 1 configured and no caps, the firmware string and log are skipped,
			// although the core fields above are already stored.
			if(Main.mCfg != null && Main.mCfg.vendor == 1 && mDvrInfo.iscaps == false){
				break;
			} else {				
				// Groups 7 and 10 show fw_ver in lowercase hex. Others are split as decimal, so
				// 10203 becomes 1.02.3: 10203/10000, then 102%100 padded to two digits, then
				// 10203%100.
				if( mDvrInfo.group == 7 || mDvrInfo.group == 10 ){
					mDvrInfo.fwver = String.format("%s", Integer.toHexString(mDvrInfo.fw_ver));
				} else mDvrInfo.fwver = String.format("%d.%02d.%d", (mDvrInfo.fw_ver/(10000)), ((mDvrInfo.fw_ver/100)%100), mDvrInfo.fw_ver%100);

				NxLog.d(String.format("MODEL : group %d, %s(%s:%d), FW %s, NW %d", mDvrInfo.group, 
					mDvrInfo.model_name,  mDvrInfo.model_subname, mDvrInfo.vendor, mDvrInfo.fwver, mDvrInfo.nw_ver));


					break;
				}
		case NxCore.CMD_DDNS_INFO: // DDNS information
			String ip;
			int port;
			int port2;
			int ivalue = buf.getInt();
			// Of the two ports read, only port2 reaches the device below; this one is only logged.
			port = buf.getInt();
			port2 = buf.getInt();
			
			// The address int holds the first octet in its lowest byte, so 0x0100A8C0 becomes
			// 192.168.0.1.
			ip = String.format("%d.%d.%d.%d", ivalue&0xff, (ivalue>>8)&0xff, (ivalue>>16)&0xff, (ivalue>>24)&0xff);
			NxLog.d(String.format("DBG3 ----- DDNS INFO %s:%d%d\r\n", ip, port, port2));
				
			// A zero address sends NET_CONNECT_FAIL. Otherwise the device takes the address and
			// port2, and an RTSP probe runs.
			if(ivalue != 0){
					NxAEdit.mEdit.idev.ip = ip;
					NxAEdit.mEdit.idev.port = port2;
					trueNPushCheck(NxAEdit.mEdit.idev);
				} else {
					NxAEdit.mEdit.sendCommand(NxICore.NET_CONNECT_FAIL);		
				}
			break;
		default:
			break;
		}
	}

	public void onNet(NxCore nx, int type, int size) {		
		NxLog.d("Pushnet "+type+", "+size);
		
		switch(type){
		// A failed DDNS connection ends in NET_CONNECT_FAIL, the same command sent for an empty
		// DDNS address or a failed probe.
		case NxICore.NET_DDNS_CONNECT_FAIL:
			NxAEdit.mEdit.sendCommand(NxICore.NET_CONNECT_FAIL);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the exit flag and terminates the core only if it was initialised. Any exception during
	 * teardown is swallowed.
	 */
	public void Destroy() {
		try{
			NxLog.d("NxNet destroy");
			
			mbExit = true;
			
			if ( mCore != null && mCore.binit ) {
				mCore.term();
			}
		}catch(Exception e){}		
	}
	
	/**
	 * A new TrueMediaServer with this object as its callback is made for each probe. The channel
	 * is opened only to test reachability and is closed straight after.
	 */
	public void trueNPushCheck(NxDevice idev){
		TrueMediaServer player;
		
		player = new TrueMediaServer(this);

		// The credentials are embedded in the URL and also passed separately, and the stream path
		// is fixed at /video1.
		String url = "rtsp://" + idev.user + ":" + idev.pw + "@" + idev.ip + ":" + idev.port + "/video1";
		// The probe uses TCP transport, no rendering and video-only delivery.
		TrueMediaChannel channel = player.tvm_connect_media(url, idev.user, idev.pw, TrueMediaServer.NetworkProtocol.NP_TCP, null, TrueMediaServer.RenderMode.RNM_NONE, TrueMediaServer.DeliveryMode.DLM_VIDEO);
		
		// Getting a channel sends NET_CONNECT_OK and getting none sends NET_CONNECT_FAIL;
		// disconnect runs in either case.
		if(channel == null) {
			NxAEdit.mEdit.sendCommand(NxICore.NET_CONNECT_FAIL);
		}else{
			NxAEdit.mEdit.sendCommand(NxICore.NET_CONNECT_OK);
		}
		
		player.tvm_disconnect(channel);	
	}

	public interface Callback {
		void onCmd(int cmd, int param);
	}
}
