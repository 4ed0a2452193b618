/*
 * Loads the pushclient native library when the class initialises, declares its native register,
 * unregister and update calls, and relays each received text to NxAEdit.mEdit.m_PushHandler as a
 * handler message.
 */
package com.jalbeza.mprms.push;

import android.os.Message;
import android.util.Log;

import com.jalbeza.mprms.NxAEdit;

public class NxPushMethods {
	
	static {	        
		// load library
		System.loadLibrary("pushclient");
	}
	
	public void RecvMsg(String recvMsg)
	{
		Message msg = Message.obtain();

		msg.what = 0;
		msg.arg1 = 0;		
		msg.obj = recvMsg;	

		Log.i("recvMsg","msgOK : "+recvMsg);
		
		// The exact text SERVER CONNECT FAIL is flagged with what 1. Anything else goes out as
		// what 0, with the text in obj.
		if(recvMsg.equals("SERVER CONNECT FAIL")){
			msg.what = 1;			
		}
		
		NxAEdit.mEdit.m_PushHandler.sendMessage(msg);
		
	}
	
	public native int Register(String pushServer,String appId,String deviceId, String userData);
	public native int Unregister(String pushServer, String appId, String deviceId, String userData);
	public native int Update(String pushServer, String appId, String deviceId, String userData);
}
