/*
 * Gives callers one entry point to camera media and control channels: tvm_connect and
 * tvm_connect_media build the channels, and most other methods take a channel and forward to it. A
 * null channel makes those methods return -1, null or 0 instead of calling it. The media channel
 * from the latest tvm_connect_media is also kept in a field, which tvm_audio_mute and
 * tvm_disconnect(null) act on. Errors from opening a source are kept in the static last_error,
 * which tvm_get_last_error reports as an int.
 */
package com.galvofen.media;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.TextureView;

import com.galvofen.control.TrueControlChannel;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TrueMediaServer {

	public enum RenderMode {
		RNM_NONE,
		RNM_VIDEO,
		RNM_AUDIO,
		RNM_VIDEOAUDIO
	}
	
	public enum DecodeMode {
		DM_FULL_FRAME,
		DM_I_FRAME_ONLY
	}
	
	public enum DeliveryMode {
		DLM_NONE,
		DLM_VIDEO,
		DLM_AUDIO,
		DLM_VIDEOAUDIO
	}
	
	public enum NetworkProtocol {
		NP_TCP,
		NP_UDP,
		NP_HTTP
	}
	
	/**
	 * Static, so it is shared by every server instance and is overwritten by each open attempt in
	 * TrueMediaSource, which resets it to TVM_OK when an open is cancelled.
	 */
	public static TrueMediaError last_error = TrueMediaError.TVM_OK;

	private static String LOG_TAG = "TrueMediaServer";

	/**
	 * TrueMediaSource polls IsInterrupt to abandon an open or stop its reader thread. It calls
	 * Execute(1, channel) when the native side reports a status.
	 */
	public interface TrueCallback {
		int Execute(Object... params);
		boolean IsInterrupt();
		
		void DecodedVideoFrameReady(final ByteBuffer buffer, final int length, final int width, final int height, final int timeStamp, int colorType);
		void DecodedVideoFrameReadyAsBitmap(final Bitmap mBitmap, final int timeStamp, int colorType);
		void DecodedAudioFrameReady(final ByteBuffer buffer, final int length, final int timeStamp);
		
		Object GetUserData();
	}
	
	public TrueMediaServer(TrueCallback callback) {
		
		mCallback = callback;
	}

	public TrueControlChannel tvm_connect(String url, String ID, String PW) {

		return new TrueControlChannel(url, ID, PW);
	}
	
	/**
	 * Returns null when both modes are none or when tvc_connect returns anything but 0. Otherwise
	 * it returns the connected channel.
	 */
	public TrueMediaChannel tvm_connect_media(String url, String ID, String PW, NetworkProtocol protocol, TextureView mVideoView, RenderMode mode_render, DeliveryMode mode_delivery) {

		Log.d(LOG_TAG, "tvm_connect_media ");

		if (mode_render == RenderMode.RNM_NONE && mode_delivery == DeliveryMode.DLM_NONE) {
			Log.e(LOG_TAG, "tvm_connect_media: both render and delivery are none!");
			return null;
		}

		// Each call replaces the remembered channel, so the field always refers to the most recent
		// attempt, even a failed one.
		mchannel = new TrueMediaChannel(mCallback);

		mchannel.tvc_create_v(mVideoView);
		
		Log.d(LOG_TAG, "tvm_connect_media ok " + mchannel.toString());
		
		// the caller gets no channel to disconnect, so what a failed connect opened is closed here
		if (mchannel.tvc_connect(url, ID, PW, protocol, mode_render, mode_delivery) != 0) {
			mchannel.tvc_disconnect();
			return null;
		}
		
		return mchannel;
	}

	/**
	 * With a null argument this interrupts the remembered channel and returns that call's result,
	 * or returns -1 if no channel was ever created.
	 */
	public int tvm_disconnect(TrueMediaChannel mchannel) {
		Log.e(LOG_TAG, "tvm_disconnect " + mchannel);
		if (mchannel == null) {
            return this.mchannel == null ? -1 : this.mchannel.tvc_interrupt();
        }
		mchannel.tvc_disconnect();
		return 0;

	}
	
	/**
	 * Returns -1 for null and 0 otherwise, without calling into the control channel.
	 */
	public int tvm_disconnect(TrueControlChannel cchannel) {
		if (cchannel == null)
			return -1;
		
		return 0;
	}

	public int tvm_play(TrueMediaChannel mchannel) {
		if (mchannel == null)
			return -1;
		
		mchannel.tvc_start();
		return 0;
	}

	public int tvm_freeze(TrueMediaChannel mchannel) {
		if (mchannel == null)
			return -1;
		
		mchannel.tvc_stop();
		return 0;
	}

	public int tvm_set_video_decode_mode(TrueMediaChannel mchannel, DecodeMode mode) {
		if (mchannel == null)
			return -1;

		return mchannel.setVideoDecodeMode(mode);
	}
	
	/**
	 * Acts on the remembered channel rather than a parameter. Any positive bMute turns audio
	 * output off, and 0 or a negative value turns it on.
	 */
	public int tvm_audio_mute(int bMute) {

		if (mchannel == null)
			return -1;
		
		return mchannel.enableAudioOutput(!(bMute > 0));
	}

	/**
	 * A positive bSetAudio enables audio, and 0 or a negative value disables it.
	 */
	public int tvm_set_audio_output(TrueMediaChannel mchannel, int bSetAudio) {
		if (mchannel == null)
			return -1;
		
		return mchannel.enableAudio(bSetAudio > 0);
	}
	
	public Bitmap tvm_get_snapshot(TrueMediaChannel mchannel) {
		if (mchannel == null)
			return null;
		return mchannel.tvc_get_snapshot();
	}
	
	/**
	 * The list is fixed and does not come from the channel. It is empty when the channel is null.
	 */
	public ArrayList<Bitmap.Config> tvm_get_supported_formats(TrueMediaChannel mchannel) {
		ArrayList<Bitmap.Config> ret = new ArrayList<Bitmap.Config>();
		
		if (mchannel != null) {
			ret.add(Bitmap.Config.ARGB_8888);
			ret.add(Bitmap.Config.RGB_565);
		}
		return ret;
	}
	
	public int tvm_set_deliver_frame_format(TrueMediaChannel mchannel, Bitmap.Config config) {
		if (mchannel == null)
			return -1;
		
		return mchannel.tvc_set_deliver_frame_format(config);
	}
	
	public int tvm_send_ptz_command(TrueControlChannel cchannel, String ptz_command) {
		if (cchannel == null)
			return -1;
		
		return cchannel.sendPtzCommand(ptz_command);
	}
	
	public ArrayList<String> tvm_get_ptz_preset(TrueControlChannel cchannel) {
		if (cchannel == null)
			return null;
		// Preset index 0 is always passed to getPtzPresets.
		return cchannel.getPtzPresets(0);
	}
	
	public int tvm_goto_ptz_preset(TrueControlChannel cchannel, int preset_num) {
		if (cchannel == null)
			return -1;
		
		cchannel.setPtzPreset(preset_num);
		return 0;
	}
	
	/**
	 * These digital I/O getters return 0 for a null channel, the same value a real channel may
	 * return.
	 */
	public int tvm_get_di_num(TrueControlChannel cchannel) {
		if (cchannel == null)
			return 0;
		
		return cchannel.getDigitalInputCountOf();
	}
	
	public int tvm_get_do_num(TrueControlChannel cchannel) {
		if (cchannel == null)
			return 0;
		
		return cchannel.getDigitalOutputCountOf();
	}
	
	public int tvm_get_di_state(TrueControlChannel cchannel, int nInput) {
		if (cchannel == null)
			return 0;
		
		return cchannel.getDigitalInputState(nInput);
	}
	
	public int tvm_get_do_state(TrueControlChannel cchannel, int nOutput) {
		if (cchannel == null)
			return 0;
		
		return cchannel.getDigitalOutputState(nOutput);
	}
	
	public int tvm_set_do_state(TrueControlChannel cchannel, int nOutput, int nState) {
		if (cchannel == null)
			return -1;
		
		return cchannel.setDigitalOutputState(nOutput, nState);
	}

	/**
	 * Unlike the methods above, these two require a non-null channel.
	 */
	public String tvm_get_model_name(TrueControlChannel cchannel) {
		return cchannel.getModelName();
	}

	public int tvm_get_recording_status(TrueControlChannel cchannel, int nVideoChannel) {
		return cchannel.getRecordingStatus(nVideoChannel);
	}

	private TrueMediaChannel mchannel = null;

	private TrueCallback mCallback = null;
    /**
     * Reports last_error as the integer that TrueMediaError.forType maps it to.
     */
    public int tvm_get_last_error() {
        return TrueMediaError.forType(last_error);
    }
}
