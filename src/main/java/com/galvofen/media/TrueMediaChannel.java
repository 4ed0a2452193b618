/*
 * Wires one media session: a TrueMediaSource is given to a video decoder and an audio decoder,
 * each paired with its renderer, and all of them share the callback passed to the constructor.
 * tvc_create_v builds these objects. It must run before tvc_connect, tvc_start, tvc_stop,
 * tvc_interrupt and tvc_disconnect, which use them without null checks. tvc_connect opens the
 * source, then opens only the decoders that match the media types the source reports. The int
 * methods return 0 on success and -1 on failure, with the reason, where set, in the static
 * TrueMediaServer.last_error.
 */
package com.galvofen.media;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.TextureView;

public class TrueMediaChannel 
{
	private static String LOG_TAG = "TrueMediaChannel";	
		
	private TrueMediaSource source = null;
	
	private TrueMediaVideoDecoder video_decoder = null;
	private TrueMediaVideoRenderer video_renderer = null;
	private TrueMediaAudioDecoder audio_decoder = null;
	private TrueMediaAudioRenderer audio_renderer = null;
	
	private TrueMediaServer.TrueCallback mCallback = null;
	
	public TrueMediaChannel(TrueMediaServer.TrueCallback callback)
	{
		mCallback = callback;
	}
	
	public int tvc_create_v(TextureView rendererSurface)
	{
		source = new TrueMediaSource(this, mCallback);
		
		// The video renderer is built on the given TextureView, and both decoders are handed the
		// same source.
		video_renderer = new TrueMediaVideoRenderer(rendererSurface, mCallback);
		video_decoder = new TrueMediaVideoDecoder(source, video_renderer, mCallback);
		
		audio_renderer = new TrueMediaAudioRenderer();
		audio_decoder = new TrueMediaAudioDecoder(source, audio_renderer, mCallback);
		
		return 0;
	}
	
	public int tvc_connect(String address,String ID, String PW, TrueMediaServer.NetworkProtocol protocol, TrueMediaServer.RenderMode mode_render, TrueMediaServer.DeliveryMode mode_delivery)
	{
		if(address.isEmpty())
		{
			TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_BAD_PARAMS;
			return -1;
		}
		
		int posProtocol = address.indexOf("://");

		String strProtocol = "rtsp://";
		String strUrl = address;
		if(posProtocol != -1)
		{
			strProtocol = address.substring(0, posProtocol+3);
			strUrl = address.substring(posProtocol+3, address.length());
		}

		String strUser = "";
		int posUserInUrl = strUrl.indexOf("@");
	
		if(!ID.isEmpty() && !PW.isEmpty() && posUserInUrl == -1)
		{
			strUser = strUser + ID + ":" + PW + "@";
		}
		else if(posUserInUrl != -1)
		{
			// credentials embedded in the URL as user:password@host
			int posUser = strUrl.substring(0, posUserInUrl).indexOf(":");
			if(posUser != -1) 
			{
				ID = strUrl.substring(0, posUser);
				PW = strUrl.substring(posUser + 1, posUserInUrl);

				strUrl = strUrl.substring(posUserInUrl + 1, strUrl.length());
				strUser = strUser + ID + ":" + PW + "@";
				Log.e("Parser", ID);
			}
		}

		String mURL = String.format("%s%s%s", strProtocol, strUser, strUrl);
		
		// Logs the address without its password.
		Log.d(LOG_TAG, "Try connect: " + strProtocol + strUrl);
		
		// Any "mjpg" substring in the full URL, credentials included, selects the MJPEG open path,
		// which also takes ID and PW separately. Other URLs are opened with the chosen network
		// protocol.
		boolean bMjpeg = mURL.contains("mjpg");
		TrueMediaSource.TrueMediaSourceContext sourceContext;
		if(bMjpeg)
			sourceContext = source.OpenMjpg(mURL, ID, PW);
		else 	
			sourceContext = source.Open(mURL, protocol);
		
		// A null context returns -1 without setting last_error here.
		if(sourceContext == null)
			return -1;
		
		// This fails only if neither track type is known; a stream with only video or only audio
		// continues.
		if(sourceContext.VideoType == TrueMediaSource.MediaSourceMediaType.Unknown && 
		   sourceContext.AudioType == TrueMediaSource.MediaSourceMediaType.Unknown)
		{
			TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_OPEN_PIPELINE;
			return -1;
		}
		
		// Video types other than mjpeg and h264 open no video decoder, and no error is raised.
		if(sourceContext.VideoType == TrueMediaSource.MediaSourceMediaType.mjpeg) 
		{
			Log.d(LOG_TAG, "Open decoder: mjpeg:" + TrueMediaSource.MediaSourceMediaType.mjpeg);
			
			if (!video_decoder.OpenMjpeg()) {
				TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_OPEN_V_DECODER;
				return -1;
			}
		}

		if(sourceContext.VideoType == TrueMediaSource.MediaSourceMediaType.h264) 
		{
			Log.d(LOG_TAG, "Open decoder: video/avc:" + TrueMediaSource.MediaSourceMediaType.h264);
			
			if (!video_decoder.Open("video/avc", mode_render, mode_delivery))
			{
				TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_OPEN_V_DECODER;
				return -1;
			}
		}
		
		// Each audio branch needs a nonzero sample rate. With a rate of 0, the audio decoder stays
		// unopened and connect still returns 0 if nothing else fails.
		if(sourceContext.AudioType == TrueMediaSource.MediaSourceMediaType.aac 
			&& sourceContext.AudioSampleRate != 0)
		{
			Log.d(LOG_TAG, "Open decoder: audio/mp4a-latm:" + TrueMediaSource.MediaSourceMediaType.aac);
			
			if (!audio_decoder.Open("audio/mp4a-latm", mode_render, mode_delivery)) {
				TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_OPEN_A_DECODER;
				return -1;
			}
		}
		
		if(sourceContext.AudioType == TrueMediaSource.MediaSourceMediaType.g711 
			&& sourceContext.AudioSampleRate != 0)
		{
			Log.d(LOG_TAG, "Open decoder: audio/g711-mlaw:" + TrueMediaSource.MediaSourceMediaType.g711);
			
			if (!audio_decoder.Open("audio/g711-mlaw", mode_render, mode_delivery)) {
				TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_OPEN_A_DECODER;
				return -1;
			}
		}
		
		if(sourceContext.AudioType == TrueMediaSource.MediaSourceMediaType.mp3 
			&& sourceContext.AudioSampleRate != 0)
		{
			Log.d(LOG_TAG, "Open decoder: audio/mpeg:" + TrueMediaSource.MediaSourceMediaType.mp3);
			
			if (!audio_decoder.Open("audio/mpeg", mode_render, mode_delivery)) {
				TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_OPEN_A_DECODER;
				return -1;
			}
		}
		
		return 0;
	}
	
	public int tvc_disconnect()
	{
		Log.d(LOG_TAG, "tvc_disconnect");
		
		// The source is stopped first, then the decoders are closed, then the source they were
		// built on.
		tvc_stop();
		
		Log.d(LOG_TAG, "video_decoder stop");
		video_decoder.Close();
		
		Log.d(LOG_TAG, "audio_decoder stop");
		audio_decoder.Close();
		
		Log.d(LOG_TAG, "source stop");
		source.Close();
		
		return 0;
	}
	
	public int tvc_interrupt()
	{
		source.Interrupt();
		
		return 0;
	}

	public int tvc_start()
	{
		source.Start();

		return 0;
	}

	public int tvc_stop()
	{
		source.Stop();
		
		return 0;
	}
	
	public int tvc_term()
	{
		return 0;
	}
	
	public int tvc_set_deliver_frame_format( Bitmap.Config deliver_frame_format )
	{
		// Before tvc_create_v there is no decoder, so -1 is returned; otherwise the format is
		// stored in the decoder's delivery_format field.
		if(video_decoder==null)
			return -1;
		
		video_decoder.delivery_format = deliver_frame_format;
		return 0;
	}
	
	public Bitmap tvc_get_snapshot()
	{
		if(video_renderer == null)
			return null;
		
		return video_renderer.GetShot();
	}
	
	public int enableAudio(boolean Enable)
	{
		// enableAudio, enableAudioOutput and setVideoDecodeMode only forward to the source or the
		// audio renderer, and return -1 while it has not been created.
		if(source==null)
			return -1;
		
		source.enableAudio(Enable);
		
		return 0;
	}

	public int enableAudioOutput(boolean Enable)
	{
		if(audio_renderer==null)
			return -1;
		
		audio_renderer.enableOutput(Enable);
		
		return 0;
	}
	
	public int setVideoDecodeMode(TrueMediaServer.DecodeMode decode_mode)
	{
		if(source==null)
			return -1;
		
		source.setVideoMode(decode_mode);
		
		return 0;
	}
}
