/*
 * Runs each session on a fresh thread whose identity serves as the session token: connect and term
 * replace or clear mThread, and the old thread checks current() before every callback, so a
 * superseded session ends quietly. The thread opens the socket and sends either a DDNS request or
 * a login. It then reads headers in a loop, parsing frames into mVideoFrame, audio into its
 * mAudioBuf and other messages into mCmdBuf before calling back. All callbacks run on that thread
 * and must read the shared buffers before returning, because the next message overwrites them.
 */
package com.jalbeza.mprms.lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The recorder and DDNS client in Java, shaped like NxICore: one TCP connection on its own thread,
 * events and messages reported through Callback with NxICore's event codes.
 *
 * Wire: every message is a 16-byte header of four little-endian ints (cmd, ch, arg, size), then
 * size bytes. Numbers (stubs/devices/NxRecorder.java and NxDdns.java speak the same):
 *   97  DDNS_REQ       client to DDNS: the web code (ASCII)
 *   98  DDNS_INFO      DDNS to client: address (first octet in the low byte), port, port2; 0 unknown
 *   1   DEVINFO        recorder: 552 bytes, the layout NxPushNet.onCmd parses
 *   100 LOGIN          client: user[32], password[32]
 *   101 LOGIN_RESULT   recorder: result (0 ok, 2 max user, 21 password wrong, 22 user wrong),
 *                      rights, recording mask, covert mask
 *   102 LOGOUT         client
 *   110 FRAME          recorder, ch: width, height, resolution, time, event bits, type (0 live,
 *                      1 search), speed, then width*height RGB565 pixels
 *   111 AUDIO          recorder, ch: PCM 16-bit 8 kHz mono
 *   120 LIVE           client, arg: mask of channels to stream live
 *   121 KEYFRAME       client, arg: 1 key frames only, 0 all frames
 *   122 STREAM         client, arg: 1 resume, 0 pause
 *   130 PTZ            client, ch, arg: PTZ command; speed, direction key
 *   131 PRESET         client, ch, arg: 17 save, 18 move; preset number
 *   132 RELAY          client, ch: relay number, arg: on/off; seconds until auto off, type
 *   133 ARM            client, arg: 1 arm, 0 disarm
 *   140 SEARCH_INFO_REQ client
 *   141 SEARCH_INFO    recorder: first and last recorded second
 *   142 SEARCH_START   client, arg: second to play from; mask of channels
 *   143 SEARCH_RESULT  recorder: 0 playing, 45 nothing recorded there, 47 end of the record
 *   144 SEARCH_SPEED   client, arg: speed (negative backwards, 0 pause)
 *   150 AUDIO_CH       client, arg: channel to hear, -1 none
 *   151 TALK_START     client, ch
 *   152 TALK_AUDIO     client: PCM 16-bit 8 kHz mono from the microphone
 *   153 TALK_END       client
 */
public class NxCore {
	public static final int NET_DDNS_CONNECTING = NxICore.NET_DDNS_CONNECTING;
	public static final int NET_DDNS_CONNECT_OK = NxICore.NET_DDNS_CONNECT_OK;
	public static final int NET_DDNS_CONNECT_FAIL = NxICore.NET_DDNS_CONNECT_FAIL;
	public static final int NET_DDNS_CONNECT_CLOSED = NxICore.NET_DDNS_CONNECT_CLOSED;
	public static final int NET_CONNECTING = NxICore.NET_CONNECTING;
	public static final int NET_CONNECT_OK = NxICore.NET_CONNECT_OK;
	public static final int NET_CONNECT_FAIL = NxICore.NET_CONNECT_FAIL;
	public static final int NET_PEER_CLOSED = NxICore.NET_PEER_CLOSED;

	public static final int CMD_DEVINFO = 1;
	public static final int CMD_DDNS_REQ = 97;
	public static final int CMD_DDNS_INFO = 98;
	public static final int CMD_LOGIN = 100;
	public static final int CMD_LOGIN_RESULT = 101;
	public static final int CMD_LOGOUT = 102;
	public static final int CMD_FRAME = 110;
	public static final int CMD_AUDIO = 111;
	public static final int CMD_LIVE = 120;
	public static final int CMD_KEYFRAME = 121;
	public static final int CMD_STREAM = 122;
	public static final int CMD_PTZ = 130;
	public static final int CMD_PRESET = 131;
	public static final int CMD_RELAY = 132;
	public static final int CMD_ARM = 133;
	public static final int CMD_SEARCH_INFO_REQ = 140;
	public static final int CMD_SEARCH_INFO = 141;
	public static final int CMD_SEARCH_START = 142;
	public static final int CMD_SEARCH_RESULT = 143;
	public static final int CMD_SEARCH_SPEED = 144;
	public static final int CMD_AUDIO_CH = 150;
	public static final int CMD_TALK_START = 151;
	public static final int CMD_TALK_AUDIO = 152;
	public static final int CMD_TALK_END = 153;

	/** The Java core needs no native library. */
	public static boolean binit = true;

	public interface Callback {
		public void onNet(NxCore n, int code, int param);
		public void onCmd(NxCore n, int cmd, int size);
		/** A frame of size bytes arrived for ch. */
		public void onFrame(NxCore n, int ch, int size);
		/** mVideoFrame holds ch's picture, w by h. */
		public void onFrameReady(NxCore n, int ch, int w, int h);
		/** mVideoFrame.mAudioBuf holds size bytes of ch's sound. */
		public void onFrameAudio(NxCore n, int ch, int size);
	}

	/**
	 * Holds the payload of the last message that is neither frame nor audio, at most 128 KiB;
	 * larger messages are skipped without a callback.
	 */
	public byte mCmdBuf[];
	/**
	 * Little-endian view over mCmdBuf; callbacks set its position themselves, as NxNet.onCmd does
	 * with position(0).
	 */
	public ByteBuffer mCmdBBuf;
	public IxVideoFrame mVideoFrame;

	private Callback mCallback;
	/**
	 * The running session's thread, or null after term; current() compares it with the calling
	 * thread.
	 */
	private volatile Thread mThread;
	private volatile Socket mSock;
	/**
	 * Set once the socket connects and cleared by closeSocket, so send returns -1 before a session
	 * starts and after it ends.
	 */
	private OutputStream mOut;
	private volatile boolean mLogined;
	/**
	 * Filled from the DEVINFO payload on the reading thread before onCmd runs.
	 */
	private int mModelOrg, mMaxCh;

	public NxCore() {
		mVideoFrame = new IxVideoFrame();
		mCmdBuf = new byte[128*1024];
		mCmdBBuf = ByteBuffer.wrap(mCmdBuf, 0, 128*1024);
		mCmdBBuf.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Starts connecting on a new thread and returns at once; the outcome comes through callback.
	 * A device with ddnsuse 1 asks its DDNS server for ddnsid, otherwise the recorder is logged
	 * into. A connection still open is dropped; it may be called from inside a callback.
	 */
	public boolean connect(Callback callback, final NxDevice dev, final int timeout) {
		final Thread t;
		synchronized (this) {
			// Closing the old socket makes its thread's blocked read fail, and replacing mThread
			// keeps that thread from reporting the failure.
			closeSocket();
			mCallback = callback;
			mLogined = false;
			t = new Thread(new Runnable() {
				public void run() { work(dev, timeout); }
			}, "NxCore");
			mThread = t;
		}
		t.start();
		return true;
	}

	public boolean isLogined() { return mLogined; }

	/** Sends one message; returns the bytes of payload sent, or -1 when not connected. */
	public int send(int cmd, int ch, int arg, byte b[], int n) {
		OutputStream out = mOut;
		if (out == null) return -1;
		// A null payload sends a bare 16-byte header, whatever n says.
		if (b == null) n = 0;
		// Header and payload go out in one write; for cmd 120, ch 0, arg 0x0F and no payload, the
		// 16 bytes are 78 00 00 00, 00 00 00 00, 0F 00 00 00, 00 00 00 00.
		ByteBuffer h = ByteBuffer.allocate(16 + n).order(ByteOrder.LITTLE_ENDIAN);
		h.putInt(cmd).putInt(ch).putInt(arg).putInt(n);
		if (n > 0) h.put(b, 0, n);
		try {
			// Locking on the stream keeps messages from the talk thread and the UI thread from
			// interleaving.
			synchronized (out) { out.write(h.array()); out.flush(); }
		} catch (IOException e) {
			return -1;
		}
		return n;
	}

	/** Sends ints as the payload, little-endian. */
	public int sendInts(int cmd, int ch, int arg, int... v) {
		ByteBuffer b = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int x : v) b.putInt(x);
		return send(cmd, ch, arg, b.array(), v.length * 4);
	}

	public boolean logout() {
		// LOGOUT is sent only while logged in; the flag is cleared either way.
		boolean ok = mLogined && send(CMD_LOGOUT, 0, 0, null, 0) >= 0;
		mLogined = false;
		return ok;
	}

	/** Stops the thread and closes the connection without further events. */
	public int term() {
		synchronized (this) {
			// mThread is cleared before the socket closes, so the reading thread, woken by the
			// closed socket, finds it is no longer current and reports nothing.
			mThread = null;
			mLogined = false;
			closeSocket();
		}
		return 0;
	}

	/** The device group, the model number's high byte. */
	public int getDevGroup() { return (mModelOrg >> 8) & 0xff; }
	/** The model number's low byte. */
	public int getDevModel() { return mModelOrg & 0xff; }
	/** True when the model number carries the capabilities bit (bit 16). */
	public boolean iscaps() { return (mModelOrg & 0x10000) != 0; }
	public String getModelName() { return mMaxCh + "CH DVR"; }
	/**
	 * For model number 0x10305: group 3, model 5, caps true, sub-name G3-5.
	 */
	public String getModelSubName() { return "G" + getDevGroup() + "-" + getDevModel(); }

	private void closeSocket() {
		Socket s = mSock;
		mSock = null;
		// mOut is cleared along with the socket, so later sends fail at once instead of writing to
		// a closed stream.
		mOut = null;
		if (s != null) try { s.close(); } catch (IOException e) { }
	}

	private boolean current() { return mThread == Thread.currentThread(); }

	/**
	 * Events from a thread that is no longer current are dropped.
	 */
	private void event(int code) {
		Callback cb = mCallback;
		if (current() && cb != null) cb.onNet(this, code, 0);
	}

	private void work(NxDevice dev, int timeout) {
		// ddnsuse 1 picks the DDNS host and port; any other value connects straight to the
		// recorder.
		boolean ddns = dev.ddnsuse == 1;
		String host = ddns ? dev.ddnsip : dev.ip;
		int port = ddns ? dev.ddnsport : dev.port;
		NxLog.d("NxCore connect " + host + ":" + port + (ddns ? " (DDNS)" : ""));
		event(ddns ? NET_DDNS_CONNECTING : NET_CONNECTING);
		Socket s = new Socket();
		try {
			// timeout is in seconds; values below 1 become 1 s, because 0 would mean no connect
			// timeout at all.
			s.connect(new InetSocketAddress(host, port), Math.max(timeout, 1) * 1000);
			s.setTcpNoDelay(true);
		} catch (Exception e) {
			NxLog.d("NxCore connect fail: " + e.getMessage());
			try { s.close(); } catch (IOException e2) { }
			event(ddns ? NET_DDNS_CONNECT_FAIL : NET_CONNECT_FAIL);
			return;
		}
		synchronized (this) {
			// A connect or term may have run while this thread was connecting; the new socket is
			// then closed and nothing is reported.
			if (!current()) { try { s.close(); } catch (IOException e) { } return; }
			mSock = s;
			try { mOut = s.getOutputStream(); } catch (IOException e) { }
		}
		event(ddns ? NET_DDNS_CONNECT_OK : NET_CONNECT_OK);

		if (ddns) {
			byte[] id = dev.ddnsid.getBytes(StandardCharsets.US_ASCII);
			send(CMD_DDNS_REQ, 0, 0, id, id.length);
		} else {
			byte[] login = new byte[64];
			byte[] u = dev.user.getBytes(StandardCharsets.UTF_8), p = dev.pw.getBytes(StandardCharsets.UTF_8);
			// Each field gets at most 31 bytes, so its 32-byte slot always keeps a trailing zero;
			// a longer name is cut off.
			System.arraycopy(u, 0, login, 0, Math.min(u.length, 31));
			System.arraycopy(p, 0, login, 32, Math.min(p.length, 31));
			send(CMD_LOGIN, 0, 0, login, 64);
		}

		try {
			// No read timeout: the loop waits on the socket until data arrives, the peer closes or
			// term closes the socket.
			s.setSoTimeout(0);
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] hb = new byte[16];
			ByteBuffer h = ByteBuffer.wrap(hb).order(ByteOrder.LITTLE_ENDIAN);
			while (current()) {
				in.readFully(hb);
				int cmd = h.getInt(0), ch = h.getInt(4), size = h.getInt(12);
				// Caps a message at 16 MiB so a corrupt header cannot cause a huge allocation; a
				// negative or larger size ends the session as a peer close.
				if (size < 0 || size > (16 << 20)) throw new IOException("bad size " + size);
				Callback cb = mCallback;
				if (cmd == CMD_FRAME) {
					// Frames under 28 bytes are skipped without a callback.
					if (!readFrame(in, size)) continue;
					// The current() checks after each blocking read catch a term or reconnect that
					// happened during the read.
					if (!current()) break;
					cb.onFrame(this, ch, size);
					cb.onFrameReady(this, ch, mVideoFrame.width, mVideoFrame.height);
				} else if (cmd == CMD_AUDIO) {
					IxVideoFrame f = mVideoFrame;
					// The audio buffer grows only when a block is bigger than any before it.
					if (f.mAudioBuf.length < size) f.mAudioBuf = new byte[size];
					in.readFully(f.mAudioBuf, 0, size);
					if (!current()) break;
					cb.onFrameAudio(this, ch, size);
				} else if (size > mCmdBuf.length) {
					skip(in, size);
				} else {
					in.readFully(mCmdBuf, 0, size);
					if (!current()) break;
					// The model number and channel count are stored before onCmd so that
					// NxNet.readDevInfo can ask for getDevGroup and the model name.
					if (cmd == CMD_DEVINFO && size >= 8) {
						mModelOrg = mCmdBBuf.getInt(0);
						mMaxCh = mCmdBBuf.getShort(4);
					}
					// Any nonzero result leaves mLogined false.
					if (cmd == CMD_LOGIN_RESULT && size >= 4) mLogined = mCmdBBuf.getInt(0) == 0;
					cb.onCmd(this, cmd, size);
					// The DDNS server sends nothing after its answer, so the loop ends here.
					if (ddns && cmd == CMD_DDNS_INFO) break;
				}
			}
			// Still current after the loop means the DDNS answer ended it; the socket closes and
			// NET_DDNS_CONNECT_CLOSED follows. If the callback has already reconnected, this
			// thread is stale and only closes its own socket.
			if (current()) {
				synchronized (this) { closeSocket(); }
				if (ddns) event(NET_DDNS_CONNECT_CLOSED);
			} else try { s.close(); } catch (IOException e) { }
		} catch (IOException e) {
			try { s.close(); } catch (IOException e2) { }
			if (current()) {
				mLogined = false;
				event(ddns ? NET_DDNS_CONNECT_CLOSED : NET_PEER_CLOSED);
			}
		}
	}

	private boolean readFrame(DataInputStream in, int size) throws IOException {
		IxVideoFrame f = mVideoFrame;
		// Frame payload is seven ints (28 bytes) of header, then the pixels; for 352 by 240 the
		// pixels take 168960 bytes and size is 168988.
		if (size < 28) { skip(in, size); return false; }
		byte[] hb = new byte[28];
		in.readFully(hb);
		ByteBuffer h = ByteBuffer.wrap(hb).order(ByteOrder.LITTLE_ENDIAN);
		f.width = h.getInt();
		f.height = h.getInt();
		f.resolution = h.getInt();
		f.time = h.getInt();
		f.event = h.getInt();
		f.type = h.getInt();
		f.speed = h.getInt();
		// The pixel bytes are whatever follows the header; nothing here checks them against width
		// times height.
		f.size = size - 28;
		if (f.mPixbuf.length < f.size) f.mPixbuf = new byte[f.size];
		in.readFully(f.mPixbuf, 0, f.size);
		return true;
	}

	private static void skip(InputStream in, int n) throws IOException {
		while (n > 0) {
			long k = in.skip(n);
			// skip may return 0 before the stream has ended, so one byte is read to tell a stall
			// from the end of the stream.
			if (k <= 0) { if (in.read() < 0) throw new IOException("eof"); k = 1; }
			n -= k;
		}
	}
}
