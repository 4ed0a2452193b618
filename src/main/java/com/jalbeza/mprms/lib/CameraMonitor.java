/*
 * Runs one camera session per Worker thread, and start replaces any worker still running. The
 * worker opens the HTTP stream and checks the status, then loops decoding MJPEG frames into RGB565
 * VideoFrames until it is halted or the stream fails. Callbacks run on the worker thread, and
 * monitorClosed always ends a session, even a halted one. stop and start share mWorker under the
 * object's lock, while mPaused and each worker's halted flag are volatile so other threads can
 * flip them without locking.
 */
package com.jalbeza.mprms.lib;

import android.graphics.Bitmap;

import com.galvofen.utils.MjpegInputStream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * Watches one IP camera: reads its MJPEG stream over HTTP (basic authentication) on its own
 * thread and reports every picture as an RGB565 VideoFrame, plus the session's start, connection,
 * end and errors, to the Callback.
 */
public class CameraMonitor {

	// Error codes of monitorErrorOccured, in the order of NxCamera's IC_MONITOR_ERROR (0 is none).
	/** The camera could not be reached, or refused the stream for another reason than the login. */
	public static final int ERROR_SESSION_OPEN_FAILED = 1;
	/** The camera refused the login (HTTP 401). */
	public static final int ERROR_REQUEST_FAILED = 2;
	/** The stream ended or broke. */
	public static final int ERROR_SESSION_CLOSED = 3;
	/** No data within the timeout. */
	public static final int ERROR_SESSION_TIMEOUT = 4;

	/** The stream's path on the camera. */
	public static final String PATH = "/mjpg/video.mjpg";
	static final int TIMEOUT = 10000;

	public interface Callback {
		void monitorStarted(CameraMonitor client);
		void monitorConnected(CameraMonitor client);
		void monitorClosed(CameraMonitor client);
		void monitorPictureDone(CameraMonitor monitor, FrameInfo frameInfo, VideoFrame videoFrame);
		void monitorAudioSamples(CameraMonitor client, byte[] sampledata);
		void monitorErrorOccured(CameraMonitor client, int errorCode);
	}

	private Camera mCamera = null;
	private Callback mCallback = null;
	private Worker mWorker = null;
	private volatile boolean mPaused = false;
	/**
	 * The same FrameInfo instance accompanies every picture report.
	 */
	private final FrameInfo mFrameInfo = new FrameInfo();

	public void initialize() {
		mPaused = false;
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	public Camera getCamera() {
		return mCamera;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * Starts reading; the outcome comes through the callback. False without a camera.
	 */
	public synchronized boolean start() {
		if (mCamera == null) return false;
		// The old worker is halted but not joined: its halted flag keeps it from reporting errors,
		// yet it still reports monitorClosed when it finishes.
		if (mWorker != null) mWorker.halt();
		mWorker = new Worker("http://" + mCamera.mHostname + ":" + mCamera.mPort + PATH, mCamera.mUsername, mCamera.mPassword);
		mWorker.start();
		return true;
	}

	/**
	 * Ends the session: the reading thread stops without reporting an error, then reports
	 * monitorClosed.
	 */
	public void stop() {
		Worker w;
		// Taking and clearing mWorker under the lock means a second stop finds null and returns.
		synchronized (this) {
			w = mWorker;
			mWorker = null;
		}
		if (w == null) return;
		// halt disconnects the connection, which ends a read waiting on the socket so the thread
		// can leave its loop.
		w.halt();
		// A stop called from a callback runs on the worker itself, and joining itself would wait
		// out the full second.
		if (w != Thread.currentThread()) {
			try {
				w.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Pictures keep being read while paused, but none is decoded or reported. */
	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
	}

	public void terminate() {
		stop();
		mCallback = null;
	}

	private class Worker extends Thread {
		final String url, user, password;
		/**
		 * Set from other threads and checked between frames and before every error report.
		 */
		volatile boolean halted = false;
		/**
		 * Kept so that halt, running on another thread, can disconnect while the worker is blocked
		 * opening or reading.
		 */
		volatile HttpURLConnection conn = null;

		Worker(String url, String user, String password) {
			super("CameraMonitor");
			this.url = url;
			this.user = user;
			this.password = password;
		}

		void halt() {
			halted = true;
			HttpURLConnection c = conn;
			if (c != null) c.disconnect();
		}

		private void error(int code) {
			Callback cb = mCallback;
			// Errors after halt are dropped, so a deliberate stop ends like a normal close.
			if (!halted && cb != null) cb.monitorErrorOccured(CameraMonitor.this, code);
		}

		@Override
		public void run() {
			Callback cb = mCallback;
			if (cb != null) cb.monitorStarted(CameraMonitor.this);
			try {
				session();
			} finally {
				// Disconnects in every case, including the early returns after a refused status,
				// before monitorClosed is reported.
				HttpURLConnection c = conn;
				if (c != null) c.disconnect();
				cb = mCallback;
				if (cb != null) cb.monitorClosed(CameraMonitor.this);
			}
		}

		private void session() {
			MjpegInputStream stream;
			try {
				conn = MjpegInputStream.open(url, user, password, TIMEOUT);
				// halt may have run while open was connecting; this check ends the session with no
				// status reported, and finally still disconnects the new connection.
				if (halted) return;
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					NxLog.d("CameraMonitor HTTP " + code + " from " + url);
					// 401 maps to ERROR_REQUEST_FAILED, and any other non-200 status, such as 404,
					// maps to ERROR_SESSION_OPEN_FAILED.
					error(code == HttpURLConnection.HTTP_UNAUTHORIZED ? ERROR_REQUEST_FAILED : ERROR_SESSION_OPEN_FAILED);
					return;
				}
				stream = new MjpegInputStream(conn.getInputStream());
			} catch (IOException e) {
				NxLog.d("CameraMonitor open " + url + ": " + e);
				error(ERROR_SESSION_OPEN_FAILED);
				return;
			}

			Callback cb = mCallback;
			if (!halted && cb != null) cb.monitorConnected(CameraMonitor.this);
			try {
				while (!halted) {
					Bitmap bmp = stream.readMjpegFrame();
					cb = mCallback;
					// The frame is read even while paused or without a callback, so the stream
					// keeps moving; a null decode is skipped and the loop reads the next frame.
					if (mPaused || bmp == null || halted || cb == null) continue;
					cb.monitorPictureDone(CameraMonitor.this, mFrameInfo, toFrame(bmp));
				}
			} catch (SocketTimeoutException e) {
				error(ERROR_SESSION_TIMEOUT);
			} catch (IOException e) {
				NxLog.d("CameraMonitor stream " + url + ": " + e);
				error(ERROR_SESSION_CLOSED);
			}
		}
	}

	static VideoFrame toFrame(Bitmap bmp) {
		// A bitmap in another config, such as ARGB_8888, is copied to RGB565 so the buffer holds
		// two bytes per pixel; copyPixelsToBuffer throws if frame.mPixbuf is smaller than the
		// bitmap.
		Bitmap rgb = bmp.getConfig() == Bitmap.Config.RGB_565 ? bmp : bmp.copy(Bitmap.Config.RGB_565, false);
		VideoFrame frame = new VideoFrame(rgb.getWidth(), rgb.getHeight());
		rgb.copyPixelsToBuffer(ByteBuffer.wrap(frame.mPixbuf));
		return frame;
	}
}
