/*
 * Decodes compressed video frames from a TrueMediaSource's Videos queue on a background thread
 * using Android MediaCodec. Depending on the render and delivery modes, it renders frames to the
 * renderer's target, hands them to the callback as Bitmaps, or both. OpenMjpeg skips MediaCodec
 * and passes each frame's Picture straight to the renderer. Every open path starts one decode
 * thread that owns its codecs and closes the renderer on exit. Close sets the shared volatile
 * finish flag and joins that thread, and the thread clears finish again so a later open can run.
 * source.context must already hold width, height and extradata, which configure the codec as
 * csd-0.
 */
package com.galvofen.media;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TrueMediaVideoDecoder {

	private static String LOG_TAG = "TrueMediaVideoDecoder";
	/**
	 * Codec that renders to the renderer's target; in copy mode it is created only when the render
	 * mode includes video.
	 */
	private MediaCodec decoder = null;
	/**
	 * Second codec used only in copy mode; it decodes the same input onto an OutputSurface from
	 * which Bitmaps are read.
	 */
	private MediaCodec decoderToBuffer = null;
	private TrueMediaServer.RenderMode modeRender = TrueMediaServer.RenderMode.RNM_VIDEOAUDIO;
	private TrueMediaServer.DeliveryMode modeDelivery = TrueMediaServer.DeliveryMode.DLM_NONE;
	/**
	 * Created on the decode thread and released and nulled when that thread exits.
	 */
	private OutputSurface outputSurface = null;
	/**
	 * Read on the decode thread when it creates the OutputSurface, so changes made after the
	 * thread starts have no effect.
	 */
	public Bitmap.Config delivery_format = Bitmap.Config.ARGB_8888;
	private TrueMediaSource source = null;
	private TrueMediaVideoRenderer renderer = null;

	/**
	 * Volatile because Close writes it on the caller's thread while the decode thread polls it;
	 * the decode thread resets it to false as its last step.
	 */
	private volatile boolean finish = false;
	private Thread decode_thread = null;
	private TrueMediaServer.TrueCallback mCallback = null;

	public TrueMediaVideoDecoder(TrueMediaSource src, TrueMediaVideoRenderer ren,
								 TrueMediaServer.TrueCallback callback)
	{
		source = src;
		renderer = ren;
		mCallback = callback;
	}

	/**
	 * Video delivery (DLM_VIDEO or DLM_VIDEOAUDIO) takes the two-codec copy path whatever the
	 * render mode; otherwise RNM_NONE or RNM_AUDIO opens a codec with no output surface, and any
	 * other mode renders to the target. For example, DLM_NONE with RNM_VIDEOAUDIO ends in
	 * Open(mime_type, true).
	 */
	public boolean Open(String mime_type,
						TrueMediaServer.RenderMode mode_render,
						TrueMediaServer.DeliveryMode mode_delivery)
	{
		modeRender = mode_render;
		modeDelivery = mode_delivery;
		if (modeDelivery == TrueMediaServer.DeliveryMode.DLM_VIDEO ||
			modeDelivery == TrueMediaServer.DeliveryMode.DLM_VIDEOAUDIO) {
			return OpenWithCopyMediaBuffer(mime_type);
		} else if (modeRender == TrueMediaServer.RenderMode.RNM_NONE ||
				modeRender == TrueMediaServer.RenderMode.RNM_AUDIO) {
			return Open(mime_type, false);
		} else {
			return Open(mime_type, true);
		}
	}

	/**
	 * Frames here already carry a decoded Picture, so no codec is created and the thread only
	 * forwards pictures.
	 */
	public boolean OpenMjpeg() {
		renderer.Open(source.context.VideoWidth, source.context.VideoHeight);
		decode_thread = new Thread() {
			public void run() {
				Log.d(LOG_TAG, "Open Mjpeg Decode thread");
				while (!finish) {
					TrueMediaSource.TrueMediaSourceFrame frame = source.Videos.poll();
					// Spins without sleeping until a video frame arrives or finish is set; frames
					// of any other type are polled and dropped.
					while ((frame == null || frame.Type != TrueMediaSource.MediaSourceFrameType.Video) && !finish) {
						frame = source.Videos.poll();
					}
					if (finish || frame == null)
						break;

					renderer.Render(frame.Picture);

					if (finish)
						break;
				}

				// Cleanup runs on the decode thread after the loop, so Close's join returns only
				// once the renderer is closed and finish is reset.
				renderer.Close();
				finish = false;
				Log.d(LOG_TAG, "Close Mjpeg Decode thread");
			}
		};
		decode_thread.start();

		return true;
	}

	/**
	 * Blocks until the decode thread has run its cleanup; an interrupt during the wait is printed
	 * and Close returns without waiting further.
	 */
	public void Close()
	{
		finish = true;

		try {
			if (decode_thread != null) {
				decode_thread.join();

			}
		} catch (InterruptedException e) { e.printStackTrace(); }
	}

	/**
	 * With toSurface false, configure receives a null surface, so output buffers are released
	 * without a display target.
	 */
	private boolean Open(String mime_type, boolean toSurface)
	{
		MediaFormat decoder_format = MediaFormat.createVideoFormat(mime_type, source.context.VideoWidth, source.context.VideoHeight);

		// Copies the extradata into a fresh heap buffer sized to its capacity; the source buffer
		// is rewound first because put reads from its current position.
		ByteBuffer csd0 = ByteBuffer.allocate(source.context.VideoExtradata.capacity());
		source.context.VideoExtradata.position(0);
		csd0.put(source.context.VideoExtradata);
		csd0.position(0);

		String bytes = "";
		// Builds a comma-separated list of signed byte values for the log only; each get advances
		// csd0, which is why it is rewound afterwards.
		for (int i = 0; i < csd0.capacity(); i++) {
			bytes += "," + csd0.get();
		}

		Log.d(LOG_TAG, "csd-0: " + csd0.capacity() + ", " + bytes);

		csd0.position(0);
		decoder_format.setByteBuffer("csd-0", csd0);
		csd0.position(0);

		Log.e(LOG_TAG, "Try open Decoder.");
		try {
			decoder = MediaCodec.createDecoderByType(mime_type);
		} catch (IOException e) {
			// The IOException leaves Open unchecked through rethrow, so Open needs no throws
			// clause.
			throw rethrow(e);
		}
		if (decoder == null) {
			Log.e(LOG_TAG, "Decoder open failed.");
			finish = false;
			renderer.Close();
			return false;
		}

		Log.d(LOG_TAG, "Decoder opened with surface: " + renderer.GetTarget());
		decoder.configure(decoder_format, toSurface ? renderer.GetTarget() : null, null, 0);

		renderer.Open(source.context.VideoWidth, source.context.VideoHeight);

		Log.d(LOG_TAG, "Decoder opened.");

		decode_thread = new Thread() {
			public void run() {
				try {
					// The codec is started and its buffer arrays are fetched on the decode thread;
					// the arrays are indexed by the indices that dequeueInputBuffer and
					// dequeueOutputBuffer return.
					decoder.start();

					ByteBuffer[] inputBuffers = decoder.getInputBuffers();
					ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
					ByteBuffer buffer;
					TrueMediaSource.TrueMediaSourceFrame frame = null;

					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					// pts keeps the first frame's timestamp and cpts each frame's offset from it;
					// frames stamped 5000 and 5033 are queued with 0 and 33.
					long pts = 0;
					long cpts = 0;

					while (!finish) {
						// Handle input
						{
							// A timeout of 0 does not block; when no input buffer is free, this
							// pass only drains output.
							int inIndex = decoder.dequeueInputBuffer(0);

							if (inIndex >= 0)
							{
								buffer = inputBuffers[inIndex];

								frame = source.Videos.poll();
								// Polls every 10 ms until a video frame or finish; non-video
								// frames are discarded.
								while ((frame == null || frame.Type != TrueMediaSource.MediaSourceFrameType.Video) && !finish )
								{
									frame = source.Videos.poll();

									try {
										Thread.sleep(10);
									} catch (InterruptedException e) { }
								}

								if (finish || frame == null)
									break;

								frame.Data.position(0);
								buffer.position(0);
								// Copies the whole frame; a frame larger than the codec buffer
								// makes put throw BufferOverflowException, which the
								// RuntimeException catch turns into thread shutdown.
								buffer.put(frame.Data);
								buffer.position(0);
								frame.Data.position(0);

								if (pts == 0)
									pts = frame.Timestamp;

								cpts = frame.Timestamp - pts;

								frame.Data.position(0);

								// be sure we did not finish before queueing the input buffer
								if (finish)
									break;

								// The queued size is the frame buffer's capacity, so the full
								// backing buffer counts as frame data.
								decoder.queueInputBuffer(inIndex, 0, frame.Data.capacity(), cpts, 0);
							}
						}

						// Handle output
						{
							if (finish)
								break;

							int outIndex = decoder.dequeueOutputBuffer(info, 0);
							switch (outIndex) {
								case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
									Log.d(LOG_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
									outputBuffers = decoder.getOutputBuffers();
									break;

								case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
									Log.d(LOG_TAG, "New format " + decoder.getOutputFormat());
									break;

								case MediaCodec.INFO_TRY_AGAIN_LATER:
									break;

								default:
									if (!finish)
									{
										// Releasing with render true sends the frame to the
										// configured surface before the renderer is told to
										// present it.
										decoder.releaseOutputBuffer(outIndex, true);
										renderer.Render();
									}
									break;
							}
						}

						if (finish)
							break;

						// The flags come from the last dequeued output, so the loop ends once the
						// codec signals end of stream.
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							Log.d(LOG_TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
							break;              // out of while
						}
					}

					// flush before stop discards pending buffers; the RuntimeException catch
					// ensures release and renderer.Close still run.
					decoder.flush();
					decoder.stop();
				} catch (RuntimeException e) { e.printStackTrace(); }

				// These run outside the try, so the codec is released and the renderer closed even
				// after a RuntimeException.
				decoder.release();
				renderer.Close();
				finish = false;

				Log.d(LOG_TAG, "Close Video Decode thread");
			}
		};
		decode_thread.start();

		return true;
	}

	private boolean OpenWithCopyMediaBuffer(String mime_type)
	{
		// A surface codec is needed only when the render mode includes video; otherwise only
		// decoderToBuffer runs.
		final boolean toSurface = (modeRender == TrueMediaServer.RenderMode.RNM_VIDEO ||
			modeRender == TrueMediaServer.RenderMode.RNM_VIDEOAUDIO);

		MediaFormat decoder_format = MediaFormat.createVideoFormat(mime_type, source.context.VideoWidth, source.context.VideoHeight);

		ByteBuffer csd0 = ByteBuffer.allocate(source.context.VideoExtradata.capacity());
		source.context.VideoExtradata.position(0);
		csd0.put(source.context.VideoExtradata);
		csd0.position(0);

		String bytes = "";
		for (int i = 0; i < csd0.capacity(); i++) {
			bytes += "," + csd0.get();
		}

		Log.d(LOG_TAG, "csd-0: " + csd0.capacity() + ", " + bytes);

		csd0.position(0);
		decoder_format.setByteBuffer("csd-0", csd0);
		csd0.position(0);

		Log.e(LOG_TAG, "Try open Decoder.");

		if (toSurface) {
			try {
				decoder = MediaCodec.createDecoderByType(mime_type);
			} catch (IOException e) {
				throw rethrow(e);
			}
			if (decoder == null) {
				Log.e(LOG_TAG, "Decoder open failed.");
				finish = false;
				renderer.Close();
				return false;
			}
		}

		try {
			decoderToBuffer = MediaCodec.createDecoderByType(mime_type);
		} catch (IOException e) {
			throw rethrow(e);
		}
		if (!toSurface && decoderToBuffer == null ) {
			Log.e(LOG_TAG, "Decoder open failed.");
			finish = false;
			renderer.Close();
			return false;
		}

		Log.d(LOG_TAG, "Decoder opened with surface: " + renderer.GetTarget());
		if (toSurface)
			decoder.configure(decoder_format, renderer.GetTarget(), null, 0);

		renderer.Open(source.context.VideoWidth, source.context.VideoHeight);

		Log.d(LOG_TAG, "Decoder opened.");

		decode_thread = new Thread() {
			public void run() {
				try {
					// The OutputSurface is built on the decode thread, so decoderToBuffer can be
					// configured only here, with that surface as its output.
					outputSurface = new OutputSurface(null, source.context.VideoWidth, source.context.VideoHeight, delivery_format);

					decoderToBuffer.configure(decoder_format, outputSurface.getSurface(), null, 0);

					if (toSurface)
						decoder.start();
					decoderToBuffer.start();

					// True when the current frame was queued, so the next pass polls a new one;
					// false keeps the frame for a retry.
					boolean bFrameProcessed = true;

					ByteBuffer[] inputBuffers = (toSurface ? decoder.getInputBuffers() : null);
					ByteBuffer[] outputBuffers = (toSurface ? decoder.getOutputBuffers() : null);
					ByteBuffer[] inputBuffersToBuffer = decoderToBuffer.getInputBuffers();
					ByteBuffer[] outputBuffersToBuffer = decoderToBuffer.getOutputBuffers();
					ByteBuffer buffer;
					TrueMediaSource.TrueMediaSourceFrame frame = null;

					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					MediaCodec.BufferInfo infoToBuffers = new MediaCodec.BufferInfo();
					long pts = 0;
					long cpts = 0;
					int widthVideo = source.context.VideoWidth;
					int heightVideo = source.context.VideoHeight;
					// Timeout in microseconds for dequeueInputBuffer; it starts at 0 and becomes
					// 30 after the first miss, never returning to 0.
					long timeOut = 0;

					while (!finish) {
						// Handle input
						input: {
							// a frame that could not be queued is kept for the next pass
							if (bFrameProcessed)
								frame = source.Videos.poll();
							while ((frame == null || frame.Type != TrueMediaSource.MediaSourceFrameType.Video) && !finish )
							{
								frame = source.Videos.poll();

								try {
									Thread.sleep(5);
								} catch (InterruptedException e) { }
							}

							if (finish || frame == null)
								break;

							// When rendering to the surface, that codec takes each frame first and
							// alone decides bFrameProcessed, so a miss on decoderToBuffer does not
							// keep the frame.
							if (toSurface) {
								int inIndex = decoder.dequeueInputBuffer(timeOut);
								bFrameProcessed = (inIndex >= 0);
								if (!bFrameProcessed) {
									try {
										Thread.sleep(5);
									} catch (InterruptedException e) {}
									timeOut = 30;
									// A missed input buffer skips the rest of the input for this
									// pass and keeps the frame, because bFrameProcessed is false;
									// output is still drained, which frees input buffers.
									break input;
								}

								buffer = inputBuffers[inIndex];

								frame.Data.position(0);
								buffer.position(0);
								buffer.put(frame.Data);
								buffer.position(0);
								frame.Data.position(0);

								if (pts == 0)
									pts = frame.Timestamp;

								cpts = frame.Timestamp - pts;

								frame.Data.position(0);

								// be sure we did not finish before queueing the input buffer
								if (finish)
									break;

								decoder.queueInputBuffer(inIndex, 0, frame.Data.capacity(), cpts, 0);
							}

							// Non-blocking, unlike the surface codec's dequeue, which uses
							// timeOut.
							int inIndexToBuffer = decoderToBuffer.dequeueInputBuffer(0);
							if (!toSurface)
								bFrameProcessed = (inIndexToBuffer >= 0);
							if (inIndexToBuffer >= 0) {
								buffer = inputBuffersToBuffer[inIndexToBuffer];

								frame.Data.position(0);
								buffer.position(0);
								buffer.put(frame.Data);
								buffer.position(0);
								frame.Data.position(0);

								if (pts == 0)
									pts = frame.Timestamp;

								cpts = frame.Timestamp - pts;

								frame.Data.position(0);

								// be sure we did not finish before queueing the input buffer
								if (finish)
									break;

								decoderToBuffer.queueInputBuffer(inIndexToBuffer, 0, frame.Data.capacity(), cpts, 0);
							}

							// In buffer-only mode a missed input buffer sleeps 5 ms and keeps the
							// frame, but it also skips the surface output block for this pass.
							if ((inIndexToBuffer < 0) && !toSurface)
							{
								try {
									Thread.sleep(5);
								} catch (InterruptedException e) {}
								timeOut = 30;
								break input;
							}
						}

						// Handle output
						{
							if (finish)
								break;

							if (toSurface) {
								int outIndex = decoder.dequeueOutputBuffer(info, 0);
								switch (outIndex) {
									case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
										Log.d(LOG_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
										outputBuffers = decoder.getOutputBuffers();
										break;

									case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
										Log.d(LOG_TAG, "New format " + decoder.getOutputFormat());
										break;

									case MediaCodec.INFO_TRY_AGAIN_LATER:
										break;

									default:
										if (!finish)
										{
											decoder.releaseOutputBuffer(outIndex, true);
											renderer.Render();
										}

										break;
								}
							}
						}

						if (finish)
							break;

						// Output to Buffer
						{
							// Drains decoderToBuffer after the surface output each pass.
							int outIndex = decoderToBuffer.dequeueOutputBuffer(infoToBuffers, 0);
							switch (outIndex) {
								case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
									Log.d(LOG_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
									outputBuffersToBuffer = decoderToBuffer.getOutputBuffers();
									break;

								case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
									MediaFormat format = decoderToBuffer.getOutputFormat();
									Log.d(LOG_TAG, "New format " + format);
									final int COLOR_TI_FormatYUV420PackedSemiPlanar = 0x7f000100;

									// Reads the output layout with fallbacks when a key is absent:
									// stride defaults to width and crop-right to width - 1, so
									// width 1280 gives 1279.
									int out_color_format = format.getInteger("color-format");
									int out_width = format.getInteger("width");
									int out_height = format.getInteger("height");
									int out_stride = format.containsKey("stride") ? format.getInteger("stride") : out_width;
									int out_slice_height = format.containsKey("slice-height") ? format.getInteger("slice-height") : out_height;
									int out_left = format.containsKey("crop-left") ? format.getInteger("crop-left") : 0;
									int out_top = format.containsKey("crop-top") ? format.getInteger("crop-top") : 0;
									int out_right = format.containsKey("crop-right") ? format.getInteger("crop-right") : out_width - 1;
									int out_bottom = format.containsKey("crop-bottom") ? format.getInteger("crop-bottom") : out_height - 1;
									// the slice height is at least the frame height
									if (out_slice_height <= out_height) {
										out_slice_height = out_height;
									}
									if (out_color_format == COLOR_TI_FormatYUV420PackedSemiPlanar) {
										final int Hdash = out_slice_height - (out_top/2);
									}
									break;

								case MediaCodec.INFO_TRY_AGAIN_LATER:
									break;

								default:
									// Rendering the buffer sends the frame to outputSurface;
									// awaitNewImage waits for it to arrive before drawImage draws
									// it and getFrameAsBitmap reads it back.
									decoderToBuffer.releaseOutputBuffer(outIndex, true);
									outputSurface.awaitNewImage();
									outputSurface.drawImage(true);

									if (mCallback != null) {
										Bitmap bmp = outputSurface.getFrameAsBitmap();
										// The callback receives the source's configured width and
										// height, not out_width and out_height from the format.
										mCallback.DecodedVideoFrameReadyAsBitmap(bmp, widthVideo, heightVideo);
									}

									break;
							}
						}

						if (finish)
							break;

						// Only info, which the surface codec fills, is checked for end of stream.
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							Log.d(LOG_TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
							break;              // out of while
						}
					}

					if (toSurface && decoder != null) {
						decoder.flush();
						decoder.stop();
					}
					decoderToBuffer.flush();
					decoderToBuffer.stop();
				} catch (RuntimeException e) { e.printStackTrace(); }

				// Releases happen outside the try so a RuntimeException during decoding still
				// frees both codecs and the OutputSurface.
				if (toSurface && decoder != null)
					decoder.release();
				if (outputSurface != null) {
					outputSurface.release();
					outputSurface = null;
				}
				decoderToBuffer.release();
				renderer.Close();
				finish = false;

				Log.d(LOG_TAG, "Close Video Decode thread");
			}
		};
		decode_thread.start();

		return true;
	}

	/**
	 * Copies the remaining bytes into a new heap buffer without moving the original's position,
	 * and returns null when nothing remains; backed buffers are copied from arrayOffset +
	 * position, and other buffers through a duplicate followed by a flip so the clone reads from
	 * 0.
	 */
	private static ByteBuffer clone(ByteBuffer original) {
		assert(original != null);
		ByteBuffer clone = null;

		if (original.remaining() == 0) {
			clone = null;
		} else {
			clone = ByteBuffer.allocate(original.remaining());
			if (original.hasArray()) {
				System.arraycopy(original.array(), original.arrayOffset() + original.position(),
						clone.array(), 0, original.remaining());
			} else {
				clone.put(original.duplicate());
				((Buffer) clone).flip();
			}
		}
		return clone;
	}

	// rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast keeps the original exception type at run time; the RuntimeException
		// return type lets callers write throw rethrow(e) so the compiler sees the branch end.
		throw (T) thrown;
	}
}
