package com.galvofen.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Decodes the source's audio frames with MediaCodec on its own thread. The PCM goes to the
 * renderer when the render mode includes audio, and to the callback's DecodedAudioFrameReady
 * when the delivery mode does.
 */
public class TrueMediaAudioDecoder {

	private static String LOG_TAG = "TrueMediaAudioDecoder";
	private TrueMediaSource source = null;
	private TrueMediaAudioRenderer renderer = null;
	private TrueMediaServer.TrueCallback mCallback = null;
	private MediaCodec decoder = null;

	private volatile boolean finish = false;
	private Thread decode_thread = null;

	public TrueMediaAudioDecoder(TrueMediaSource src, TrueMediaAudioRenderer ren,
								 TrueMediaServer.TrueCallback callback)
	{
		source = src;
		renderer = ren;
		mCallback = callback;
	}

	public boolean Open(String mime_type,
						TrueMediaServer.RenderMode mode_render,
						TrueMediaServer.DeliveryMode mode_delivery)
	{
		final boolean toRenderer = (mode_render == TrueMediaServer.RenderMode.RNM_AUDIO ||
			mode_render == TrueMediaServer.RenderMode.RNM_VIDEOAUDIO);
		final boolean toCallback = (mode_delivery == TrueMediaServer.DeliveryMode.DLM_AUDIO ||
			mode_delivery == TrueMediaServer.DeliveryMode.DLM_VIDEOAUDIO) && mCallback != null;

		TrueMediaSource.TrueMediaSourceContext context = source.context;
		MediaFormat format = MediaFormat.createAudioFormat(mime_type, context.AudioSampleRate, context.AudioChannelsCount);
		if (context.AudioExtradata != null && context.AudioExtradata.capacity() > 0) {
			ByteBuffer csd0 = ByteBuffer.allocate(context.AudioExtradata.capacity());
			context.AudioExtradata.position(0);
			csd0.put(context.AudioExtradata);
			csd0.position(0);
			context.AudioExtradata.position(0);
			format.setByteBuffer("csd-0", csd0);
		}

		try {
			decoder = MediaCodec.createDecoderByType(mime_type);
			decoder.configure(format, null, null, 0);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Decoder open failed: " + e);
			if (decoder != null)
				decoder.release();
			decoder = null;
			return false;
		}

		if (toRenderer && !renderer.Open(context.AudioSampleRate, context.AudioChannelsCount)) {
			decoder.release();
			decoder = null;
			return false;
		}

		finish = false;
		decode_thread = new Thread() {
			public void run() {
				Log.d(LOG_TAG, "Open Audio Decode thread");
				try {
					decoder.start();
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					TrueMediaSource.TrueMediaSourceFrame frame = null;

					while (!finish) {
						// a frame that found no free input buffer is kept for the next pass
						if (frame == null)
							frame = source.Audios.poll();
						if (frame != null) {
							int inIndex = decoder.dequeueInputBuffer(0);
							if (inIndex >= 0) {
								ByteBuffer buffer = decoder.getInputBuffer(inIndex);
								buffer.clear();
								frame.Data.position(0);
								buffer.put(frame.Data);
								frame.Data.position(0);
								decoder.queueInputBuffer(inIndex, 0, frame.Data.capacity(), frame.Timestamp, 0);
								frame = null;
							}
						}

						// the timeout paces the loop while no frames come
						int outIndex = decoder.dequeueOutputBuffer(info, 10000);
						if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							MediaFormat out = decoder.getOutputFormat();
							Log.d(LOG_TAG, "New format " + out);
							if (toRenderer)
								renderer.Open(out.getInteger(MediaFormat.KEY_SAMPLE_RATE), out.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
						} else if (outIndex >= 0) {
							ByteBuffer buffer = decoder.getOutputBuffer(outIndex);
							byte[] pcm = new byte[info.size];
							buffer.position(info.offset);
							buffer.get(pcm, 0, info.size);
							decoder.releaseOutputBuffer(outIndex, false);

							if (toRenderer)
								renderer.Render(pcm, pcm.length);
							if (toCallback)
								mCallback.DecodedAudioFrameReady(ByteBuffer.wrap(pcm), pcm.length, (int) info.presentationTimeUs);
						}
					}

					decoder.flush();
					decoder.stop();
				} catch (IllegalStateException e) { e.printStackTrace(); }

				decoder.release();
				decoder = null;
				renderer.Close();
				Log.d(LOG_TAG, "Close Audio Decode thread");
			}
		};
		decode_thread.start();

		return true;
	}

	/**
	 * Ends the decode thread and waits for it; nothing to do when Open never ran.
	 */
	public void Close()
	{
		finish = true;
		try {
			if (decode_thread != null)
				decode_thread.join();
		} catch (InterruptedException e) { e.printStackTrace(); }
		decode_thread = null;
		finish = false;
	}
}
