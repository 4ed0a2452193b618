/*
 * Runs one TrueMediaServer media connection on a worker thread. Open starts the thread: it
 * connects, sets RGB_565 bitmap delivery, plays, then polls the Play and Pause request flags every
 * 200 ms until finish is set, and then disconnects. Close sets finish and waits for that thread.
 * Connection results go to NxAViewScreenTrueN.mViewMain, and bitmap frames go to mDrawCB, which
 * the worker sets to NxAViewScreenTrueN.mMultiView. Execute posts a close through commandHandler.
 */
package com.jalbeza.mprms.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;

import com.galvofen.control.TrueControlChannel;
import com.galvofen.media.TrueMediaChannel;
import com.galvofen.media.TrueMediaServer;

import java.nio.ByteBuffer;

public class NxAPlayer implements TrueMediaServer.TrueCallback
{
	static final int COMMAND_CLOSE = 3;

	public static NxAPlayer nxaplayer = null;
	public TrueMediaServer mPlayer = null;
	public TrueMediaChannel mChannel = null;
	public TrueControlChannel cChannel = null;

	public String url = "";
	public String id = "";
	public String pswd = "";
	public String controlurl = "";
	public int view_id = 0;
	private TextureView view = null;
	public TrueMediaServer.NetworkProtocol type = TrueMediaServer.NetworkProtocol.NP_TCP;
	public boolean Play = false;
	public boolean Pause = false;
	public boolean Playing = false;
	public boolean Failed = false;
	public String PlayerName = "Test Player";
	private Activity context = null;
	private boolean finish = false;
	private Thread thread = null;	

	public DrawCallback mDrawCB = null;
	public static interface DrawCallback
	{
		public void onDraw(Bitmap bmp);
	}

	/**
	 * Bound to the looper of the thread that creates this object, so Close posted from Execute
	 * runs there and not on the calling thread.
	 */
	Handler commandHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.arg1)
			{
			case COMMAND_CLOSE:
				Close();
				break;
			default:
				break;
			}
		}
	};

	public void Open(final NxDevice dev)
	{
		// The static reference is handed to TrueMediaServer as its callback inside the worker.
		nxaplayer = this;
		thread = new Thread()
		{
			public void run()
			{
				Failed = false;
				Playing = true;
				TrueMediaServer.RenderMode modeRender = TrueMediaServer.RenderMode.RNM_NONE;
				TrueMediaServer.DeliveryMode modeDelivery = TrueMediaServer.DeliveryMode.DLM_VIDEO;

				mPlayer = new TrueMediaServer(nxaplayer);
				mChannel = mPlayer.tvm_connect_media(url, dev.user, dev.pw, type, view, modeRender, modeDelivery);
				// Runs even when connecting failed, so mDrawCB is set in both cases.
				Connect(NxAViewScreenTrueN.mMultiView);
				if(mChannel == null) {
					Failed = true;
					Playing = false;
					Log.e("Player Thread", "tvm_disconnect tvm_connect_media");
					NxAViewScreenTrueN.mViewMain.sendCommand(NxICore.NET_CONNECT_FAIL);
				} else {
					mPlayer.tvm_set_deliver_frame_format(mChannel, Bitmap.Config.RGB_565);
					// A Close that came during the connect makes the worker disconnect at once,
					// without playing.
					if(finish == true) {
						mPlayer.tvm_disconnect(mChannel);
						Playing = false;
						Log.e("Player Thread", "tvm_disconnect finish");
					} else {
						if(mPlayer.tvm_play(mChannel) == 0) {
							NxAViewScreenTrueN.mViewMain.sendCommand(NxICore.NET_CONNECT_OK);
						}
						while(finish == false) {
							// Play and Pause are one-shot requests: each is applied once, then
							// cleared.
							if(Play) {
								mPlayer.tvm_play(mChannel);
								Play = false;
							}
							if(Pause) {
								mPlayer.tvm_freeze(mChannel);
								Pause = false;
							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						Log.e("Player Thread", "tvm_disconnect");
						mPlayer.tvm_disconnect(mChannel);
						Playing = false;
						// Resetting finish lets IsInterrupt report false again after the worker
						// ends.
						finish = false;
					}
				}
			}
		};
		thread.start();
	}	

	/**
	 * Sets finish first so the worker loop ends, then interrupts a connect still in progress and
	 * waits for the worker, which disconnects the channel itself. Called on the worker itself,
	 * join would never return.
	 */
	public void Close()
	{
		try
		{
			finish = true;
			if(thread == null)
				return;
			Log.e("Player", "tvm_disconnect");
			// A null channel interrupts the one being connected rather than disconnecting it.
			if(mPlayer != null) mPlayer.tvm_disconnect((TrueMediaChannel) null);
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		view = null;
	}


	public boolean Connect(DrawCallback cb)
	{
		mDrawCB = cb;
		return true;
	}


	void sendCommand(int command, Object data)
	{
		Message msg = commandHandler.obtainMessage();
		msg.arg1 = command;
		msg.obj = data;
		commandHandler.sendMessage(msg);
	}

	/**
	 * Does nothing with fewer than 2 arguments. A first argument of 1 posts a close to
	 * commandHandler. The result is always 0.
	 */
	public int	Execute(Object... args)
	{
		if(args == null || args.length < 2)
		{
			return 0;
		}
		Log.d("Player", ""+args[0]);
		if(args[0] == Integer.valueOf(1))
		{
			sendCommand(COMMAND_CLOSE, null);
			Log.d("Player", "Disconnect was OK");
		}
		TrueMediaChannel current_channel = (TrueMediaChannel)args[1];
		Log.d("Player", current_channel + "==" + mChannel);
		return 0;
	}

	public Object GetUserData()
	{
		return PlayerName;
	}
	/**
	 * Reports finish, so it turns true once Close runs and false again when the worker ends.
	 */
	public boolean IsInterrupt()
	{
		return finish;
	}

	/**
	 * Raw decoded frames and audio are ignored; only the bitmap callback passes frames on.
	 */
	@Override
	public void DecodedVideoFrameReady(ByteBuffer decoded_frame,
			int color_format, int width, int height, int stride,
			int slice_height)
	{
	}

	@SuppressLint({"WrongCall", "NewApi"})
	@Override
	public void DecodedVideoFrameReadyAsBitmap(final Bitmap frame, int width, int height)
	{
		mDrawCB.onDraw(frame);
	}

	@Override
	public void DecodedAudioFrameReady(ByteBuffer decoded_frame,
			int frequence, int num_channles)
	{
	}
}
