/*
 * Pulls media frames from a native pipeline, or from an MJPEG HTTP stream, into bounded queues
 * that a reader consumes. Open creates a native instance, registers this object for status
 * callbacks, and opens the URL to learn the stream parameters kept in context. It then starts a
 * thread that calls GetFrame repeatedly and sorts frames into Videos and Audios. Close sets
 * finish, interrupts the native call, joins the thread and releases the instance. Open checks
 * IsFinish between each blocking step, so a cancel at any point frees what was built and returns
 * null with last_error set to TVM_OK.
 */
package com.galvofen.media;

import android.graphics.Bitmap;
import android.util.Log;

import com.galvofen.media.TrueMediaServer.DecodeMode;
import com.galvofen.media.TrueMediaServer.NetworkProtocol;
import com.galvofen.utils.MjpegInputStream;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

public class TrueMediaSource implements TrueMediaSourceCallback {

/**
 * Holds what nativeSourceOpen reported. The extradata buffers are heap copies positioned at 0, and
 * a type field is null when the native number has no MediaSourceMediaType entry.
 */
public class TrueMediaSourceContext {
		
		public TrueMediaSourceContext(MediaSourceMediaType VideoType,
				int VideoWidth, int VideoHeight,
				ByteBuffer VideoExtradata,
				MediaSourceMediaType AudioType,
				int AudioSampleRate, int AudioSampleFmt,
				int AudioChannelsCount,
				ByteBuffer AudioExtradata) {
			
			this.VideoType = VideoType;
			this.VideoExtradata = VideoExtradata;
			this.VideoWidth = VideoWidth;
			this.VideoHeight = VideoHeight;
			
			this.AudioType = AudioType;
			this.AudioExtradata = AudioExtradata;
			this.AudioSampleRate = AudioSampleRate;
			this.AudioSampleFmt = AudioSampleFmt;
			this.AudioChannelsCount = AudioChannelsCount;
			
			Log.e("TrueMediaSourceContext", "Content: " + this.VideoType + ", " + this.VideoExtradata + ", " + this.VideoWidth + ", " + this.VideoHeight + ", " + this.AudioType + ", " + this.AudioExtradata + ", " + this.AudioSampleRate + ", " + this.AudioSampleFmt + ", " + this.AudioChannelsCount);
		}
		public MediaSourceMediaType VideoType = MediaSourceMediaType.Unknown;
		public ByteBuffer VideoExtradata = null;
		public int VideoWidth = 720;
		public int VideoHeight = 480;
		
		public MediaSourceMediaType AudioType = MediaSourceMediaType.Unknown;
		public ByteBuffer AudioExtradata = null;
		public int AudioSampleRate = 44100;
		public int AudioSampleFmt = 2;
		public int AudioChannelsCount = 2;
	}
	
	public TrueMediaSourceContext context = null;
	
	/**
	 * The numbers match the codes the native side writes into video_type and audio_type.
	 */
	public enum MediaSourceMediaType {
		Unknown (-1),
		h264 (0),
		aac (1),
		g711 (2),
		mjpeg (3),
		mp3(4);
		
		private final int value;
		private final static Map<Integer, MediaSourceMediaType> typesByValue = new HashMap<Integer, TrueMediaSource.MediaSourceMediaType>();

		
		static {
			// Runs once at class initialization. forValue returns null for any number not filled
			// in here, for example 7.
			for (MediaSourceMediaType type : MediaSourceMediaType.values()) {
				typesByValue.put(type.value, type);
			}
		}
		
		private MediaSourceMediaType(int n) {
			this.value = n;
		}

		public static MediaSourceMediaType forValue(int value) {
			return typesByValue.get(value);
		}
		
		public static int forType(MediaSourceMediaType type) {
			return type.value;
		}
	}
	
	public enum MediaSourceFrameType {
		Unknown (-1),
		Video (0),
		Audio (1),
		Data (2);
		
		private final int value;
		
		private MediaSourceFrameType(int n) {
			this.value = n;
		}
		
		private final static Map<Integer, MediaSourceFrameType> typesByValue = new HashMap<Integer, TrueMediaSource.MediaSourceFrameType>();
		static {
			for (MediaSourceFrameType type : MediaSourceFrameType.values()) {
				typesByValue.put(type.value, type);
			}
		}
		
		public static MediaSourceFrameType forValue(int value) {
			return typesByValue.get(value);
		}
		
		public static int forType(MediaSourceFrameType type) {
			return type.value;
		}
	}
	
	/**
	 * Native frames carry Data and MJPEG frames carry Picture, and the other field stays null.
	 */
	public class TrueMediaSourceFrame {
		public MediaSourceFrameType Type = MediaSourceFrameType.Unknown;
		public long Timestamp = 0;
		public ByteBuffer Data;
		public Bitmap Picture;
		
		public TrueMediaSourceFrame(MediaSourceFrameType type, long timestamp, Bitmap picture) {
			this.Type = type;
			this.Timestamp = timestamp;
			this.Picture = picture;
		}
		
		public TrueMediaSourceFrame(MediaSourceFrameType type, long timestamp, ByteBuffer data) {
			this.Type = type;
			this.Timestamp = timestamp;
			this.Data = data;
		}
	}
	
	public ArrayBlockingQueue<TrueMediaSourceFrame> Datas;
	/**
	 * Open creates both queues. OpenMjpg sets Audios to null, so a consumer of an MJPEG source
	 * must handle a null Audios.
	 */
	public ArrayBlockingQueue<TrueMediaSourceFrame> Videos = null;
	public ArrayBlockingQueue<TrueMediaSourceFrame> Audios = null;
	
	public TrueMediaSource(TrueMediaChannel mchannel, TrueMediaServer.TrueCallback callback) {
		
		mCallback = callback;
		this.mchannel = mchannel;
	}
	
	/**
	 * Volatile because the source thread reads it while Close sets it from another thread.
	 */
	private volatile boolean finish = false;
	
	private Thread source_thread = null;
    
    /**
     * One 1,048,576-byte buffer is reused by every GetFrame call. GetFrame is synchronized, so two
     * calls never copy through it at once.
     */
    private byte[] recvData = new byte[1024 * 1024];
    /**
     * Single-element arrays act as out-parameters that the native call writes into index 0.
     */
    private int[] recvType = new int[1];
    private long[] recvPts = new long[1];
	
	/**
	 * A direct buffer of 5,242,880 bytes that nativeUtilConvertToRgb writes into. ConvertToRgb
	 * returns this same buffer, so each call overwrites the previous result.
	 */
	private ByteBuffer outbuff = ByteBuffer.allocateDirect(5 * 1024 * 1024);
	
	/**
	 * Set by Start and Stop. While it is true the thread still pulls frames but discards them.
	 */
	private boolean paused = false;
	
	/**
	 * Handle of the native instance. A value of 0 or less means none is open.
	 */
	private int source_inst = 0;
	
	private static String LOG_TAG = "TrueMediaSource";
	private DecodeMode modeVideo = DecodeMode.DM_FULL_FRAME;
	private boolean enabledAudio = true;
	private boolean enabledVideo = true;
	
	/**
	 * The thread reads these flags per frame, so a change applies from the next frame pulled.
	 */
	public void enableVideo(boolean enabled) {
		enabledVideo = enabled;
	}
	
	public void enableAudio(boolean enabled) {
		enabledAudio = enabled;
	}
	
	public void setVideoMode(DecodeMode mode) {
		modeVideo = mode;
	}
	public TrueMediaSourceContext Open(String url, NetworkProtocol protocol) {

		// If a cancel is already pending before anything is created, the flag is cleared and null
		// is returned with TVM_OK, so a cancel is not reported as an error.
		if (IsFinish()) {

			finish = false;
            TrueMediaServer.last_error = TrueMediaError.TVM_OK;
            return null;
        }

		// A result of 0 or less is a failed init and is recorded as TVM_ERROR_OPEN_PIPELINE.
		source_inst = nativeSourceInit();
		if (source_inst <= 0) {

            finish = false;
            TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_OPEN_PIPELINE;
            return null;
        }

		// Registers this object so the native side can call Status.
		nativeSourceSetCallback(source_inst, this);

		int video_type[] = new int[1];
		int video_width[] = new int[1];
		int video_height[] = new int[1];
		// Up to 10,240 bytes of extradata are accepted for each stream.
		byte video_extradata[] = new byte[10240];
		int video_extradata_size[] = new int[1];
		

		int audio_type[] = new int[1];
		int audio_samplerate[] = new int[1];
		int audio_samplefmt[] = new int[1];
		int audio_channels[] = new int[1];
		byte audio_extradata[] = new byte[10240];
		int audio_extradata_size[] = new int[1];
		
		// This recheck follows each step that may block. A cancel releases the native instance and
		// reports TVM_OK.
		if (IsFinish()) {
			Log.d(LOG_TAG, "Open IsFinish");
			nativeSourceUninit(source_inst);
			source_inst = 0;
			
			finish = false;
            TrueMediaServer.last_error = TrueMediaError.TVM_OK;

            return null;

        }

		// TCP maps to 0, UDP to 1 and HTTP to 2. A null protocol falls through to 0.
		int prot_code;
		if (protocol == NetworkProtocol.NP_TCP) {
			prot_code = 0;
		}
		else if (protocol == NetworkProtocol.NP_UDP) {
			prot_code = 1;
		}
		else if (protocol == NetworkProtocol.NP_HTTP) {
			prot_code = 2;
		}
		else {
			prot_code = 0;
		}
		
		if (nativeSourceOpen(source_inst, url, prot_code, video_type, video_width, video_height, video_extradata, video_extradata_size,
				audio_type, audio_samplerate, audio_samplefmt, audio_channels, audio_extradata, audio_extradata_size) != 0) {
			Log.d(LOG_TAG, "Open IsFinish");
			nativeSourceUninit(source_inst);
			source_inst = 0;
			
			finish = false;
            TrueMediaServer.last_error = TrueMediaError.TVM_ERROR_OPEN_PIPELINE;

            return null;
        }
		
		if (IsFinish()) {
			Log.d(LOG_TAG, "Open IsFinish");
			nativeSourceUninit(source_inst);
			source_inst = 0;
			
			finish = false;
            TrueMediaServer.last_error = TrueMediaError.TVM_OK;

            return null;

        }
		
		// Only the reported size is copied. For example, a size of 35 gives a 35-byte buffer
		// positioned at 0, and a size of 0 gives an empty buffer.
		ByteBuffer video_extradata_buff = ByteBuffer.allocate(video_extradata_size[0]);
		video_extradata_buff.put(video_extradata, 0, video_extradata_size[0]);
		((Buffer) video_extradata_buff).position(0);
		
		ByteBuffer audio_extradata_buff = ByteBuffer.allocate(audio_extradata_size[0]);
		audio_extradata_buff.put(audio_extradata, 0, audio_extradata_size[0]);
		((Buffer) audio_extradata_buff).position(0);
		
		context = new TrueMediaSourceContext(
				MediaSourceMediaType.forValue(video_type[0]), video_width[0], video_height[0], video_extradata_buff, 
				MediaSourceMediaType.forValue(audio_type[0]), audio_samplerate[0], audio_samplefmt[0], audio_channels[0], audio_extradata_buff);
        // New queues are made on each open and hold 200 frames each. offer drops a new frame when
        // a queue is full instead of blocking the thread.
        Videos = new ArrayBlockingQueue<TrueMediaSourceFrame>(200);
        Audios = new ArrayBlockingQueue<TrueMediaSourceFrame>(200);
		
		if (IsFinish()) {
			Log.d(LOG_TAG, "Open IsFinish");
			context = null;
			nativeSourceUninit(source_inst);
			source_inst = 0;
			
			finish = false;
            TrueMediaServer.last_error = TrueMediaError.TVM_OK;
            return null;

        }
		paused = false;
		source_thread = new Thread() {

			@Override
			public void run() {

				Log.d(LOG_TAG, "Start Source thread.");
				
				while (!IsFinish() ) {
				try {
				
					// When no frame arrives, or the frame is discarded while paused, the loop
					// sleeps 1 ms before polling again.
					TrueMediaSourceFrame frame = GetFrame(modeVideo);
					if (frame != null && !paused) {
						if (frame.Type == MediaSourceFrameType.Video && enabledVideo) {
							Videos.offer(frame);
						}
						else if (frame.Type == MediaSourceFrameType.Audio && enabledAudio) {
							Audios.offer(frame);
						}
					}
					else {
						sleep(1);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				}
				// Once started, the thread owns teardown: it clears finish for the next open and
				// releases the native instance. Zeroing source_inst lets Close skip a second
				// release after its join.
				finish = false;
				nativeSourceUninit(source_inst);
				source_inst = 0;
				source_thread = null;
				
				context = null;

				Videos.clear();
				Audios.clear();
				Log.d(LOG_TAG, "Close Source thread.");
			}

		};
		source_thread.start();

		// A cancel right after start goes through Close, which waits for the thread to release the
		// native instance.
		if (IsFinish()) {
			Log.d(LOG_TAG, "Open IsFinish");
			// the thread has started, so Close waits for it to release the native instance
			Close();
			
			context = null;
			
			finish = false;
            TrueMediaServer.last_error = TrueMediaError.TVM_OK;
        }
		Log.d(LOG_TAG, "Openned " + context);
		// The result may be null if the thread has already finished and cleared context.
		return this.context;
	}

	/**
	 * No native instance is used here. The context has an mjpeg video type with 0x0 size and no
	 * audio, and frames are decoded Bitmaps with timestamp 0. If MjpegInputStream.read returns
	 * null, null is returned and no thread is started.
	 */
	public TrueMediaSourceContext OpenMjpg(String url, String id, String pswd) {

		this.context = new TrueMediaSourceContext(
				MediaSourceMediaType.mjpeg, 0, 0, null,
				MediaSourceMediaType.Unknown, 0, 0, 0, null);
		Audios = null;
        Videos = new ArrayBlockingQueue<TrueMediaSourceFrame>(200);
		final MjpegInputStream stream = MjpegInputStream.read(url, id, pswd);
        if (stream == null)
        	return null;

		paused = false;
		source_thread = new Thread() {

			@Override
			public void run() {

				Log.d(LOG_TAG, "Start Source thread.");
				
				while (!IsFinish() ) {
					try {
						Bitmap bitmap;
						try {
							bitmap = stream.readMjpegFrame();
						} catch (IOException e) {
							// a dropped or broken stream ends the source and is reported as its status
							Status(-1);
							break;
						}
						if (bitmap != null) {
                            Videos.offer(new TrueMediaSourceFrame(MediaSourceFrameType.Video, 0, bitmap));
                        } else {
                            sleep(1);
                        }
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				// The thread closes the stream itself. source_inst stays 0 for this path, so Close
				// only sets finish and waits for the thread.
				finish = false;
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Log.d(LOG_TAG, "Close Source thread.");
			}

		};
		source_thread.start();

		if (IsFinish()) {
			Close();
			this.context = null;
			
			finish = false;
            TrueMediaServer.last_error = TrueMediaError.TVM_OK;
        }

		return this.context;
	}
	
	/**
	 * Mode codes are 0 for full frames and 1 for I-frames only, and any other mode is sent as 0. A
	 * copied size of 0 or less means no frame is ready. The timestamp is the native value divided
	 * by 10, for example 40000 becomes 4000.
	 */
	public synchronized TrueMediaSourceFrame GetFrame(DecodeMode mode) {
		
		if (source_inst <= 0 || IsFinish())
			return null;
		
		int mode_code;
		mode_code = 0; // DecodeMode.DM_FULL_FRAME
		if (mode == DecodeMode.DM_FULL_FRAME) {
			mode_code = 0;
		}
		else if (mode == DecodeMode.DM_I_FRAME_ONLY) {
			mode_code = 1;
		}
		
		int nCopied = nativeSourceGetFrame(source_inst, mode_code, recvData, recvType, recvPts);
		if(nCopied <= 0)
			return null;
		
		ByteBuffer retBuffer = ByteBuffer.allocate(nCopied);
		retBuffer.put(recvData, 0, nCopied);
		((Buffer) retBuffer).position(0);
		MediaSourceFrameType frametype = MediaSourceFrameType.Unknown;
		// Codes 0, 1 and 2 map to Video, Audio and Data, and any other code gives Unknown.
		switch (recvType[0]) {
		case 0:
			frametype = MediaSourceFrameType.Video;
			break;
		case 1:
			frametype = MediaSourceFrameType.Audio;
			break;
		case 2:
			frametype = MediaSourceFrameType.Data;
			break;
		default:
		}
		
		return new TrueMediaSourceFrame(frametype, recvPts[0] / 10, retBuffer);
	}

	public ByteBuffer ConvertToRgb(int color_type, int stride, int slice, int width, int height, ByteBuffer inbuff) {
		if (source_inst <= 0)
			return null;

		// A result of 0 or less gives null. Otherwise the caller must read outbuff before the next
		// conversion.
		int result = nativeUtilConvertToRgb(source_inst, color_type, stride, slice, width, height, inbuff, outbuff);

		if( result <= 0)
			return null;

		return outbuff;
	}
	
	/**
	 * Start and Stop only toggle paused and make no native call. They do nothing when no instance
	 * is open.
	 */
	public void Start() {

		if (source_inst <= 0)
			return;

		paused = false;
	}

	public void Stop() {

		if (source_inst <= 0)
			return;

		paused = true;
	}

	public void Close() {

		Log.d(LOG_TAG, "Close()");
		// finish is set first so both the thread loop and Open's IsFinish checks see the cancel.
		// The native interrupt then unblocks any pending read so the join can return.
		finish = true;

		if (source_inst != 0)
			nativeSourceInterrupt(source_inst);

        try {
			// Copied to a local because the thread sets the field to null as it exits.
			Thread thread = source_thread;
			if (thread != null)
				thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        source_thread = null;
        
        // Reached only when no thread released the instance, for example when no thread was
        // started. Resetting finish lets the object be opened again.
        if (source_inst != 0)
			nativeSourceUninit(source_inst);
		source_inst = 0;
		finish = false;
		context = null;
	}
	
	/**
	 * Unblocks a pending native call without setting finish, so the reader loop keeps running.
	 */
	public void Interrupt() {
		Log.d(LOG_TAG, "Interrupt()");
		if (source_inst != 0)
			nativeSourceInterrupt(source_inst);
	}

	private boolean IsFinish() {
		// A cancel comes either from Close or from the callback's IsInterrupt, which is polled on
		// each check.
		return (finish || (mCallback != null && mCallback.IsInterrupt()));
	}

	// interface implementation
	@Override
	public int Status(int status) {
		
		// The status value is not passed on. Every report, including -1 from the MJPEG reader,
		// becomes Execute(1, mchannel).
		if (mCallback != null)
			mCallback.Execute(1, mchannel);
		
		return 0;
	}
	
	private TrueMediaServer.TrueCallback mCallback = null;
	private TrueMediaChannel mchannel = null;

	// native function declares
	public static native int nativeSourceInit();
	public static native int nativeSourceSetCallback(int source, TrueMediaSourceCallback callback);
	/**
	 * Each out-array is read at index 0, and each extradata array is read up to the size written
	 * into its size array.
	 */
	public static native int nativeSourceOpen(int source, String url, int protocol, int video_type[], int video_width[], int video_height[], byte video_extradata[], int video_extradata_size[],
			int audio_type[], int audio_samplerate[], int audio_samplefmt[], int audio_channels[], byte audio_extradata[], int audio_extradata_size[]);
	public static native int nativeSourceStart(int source);
	public static native int nativeSourceGetFrame(int source, int videomode, byte[] recvData, int[] recvType, long[] TimeStamp);
	public static native int nativeSourceStop(int source);
	public static native int nativeSourceClose(int source);
	public static native int nativeSourceInterrupt(int source);
	public static native int nativeSourceUninit(int source);
	public static native int nativeUtilConvertToRgb(int source, int color_type, int stride, int slice, int width, int height, ByteBuffer in_buffer, ByteBuffer out_buffer);

	static {

		// Both libraries load once at class initialization, before any native method can run, with
		// ffmpeg loaded first.
		System.loadLibrary("ffmpeg");
		System.loadLibrary("GalvoFenMedia");
	}
}
