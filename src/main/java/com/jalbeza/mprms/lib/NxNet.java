/*
 * Sits between NxCore and the live view. NxCore's callbacks arrive on its reading thread, and
 * NxNet updates its own state and calls the NxNetCallback screen; the screen calls the request
 * methods from its own thread. A session runs connect, then for DDNS an answer and connectByDDNS,
 * then the login result and the device information. After that meNetProgress is 3 and reload asks
 * for the channels on screen. Frames are copied per channel into reusable NxPackets under
 * mRenderLock, which also guards the frame-rate counters.
 */
package com.jalbeza.mprms.lib;

import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

/**
 * A recorder over NxCore (model 0 and the fallback of NxAViewTab.getInstance). It connects
 * directly or through DDNS, logs in, maps channels to the windows of the split in use, hands
 * frames to the screen as NxPackets and turns the core's events into the status codes that
 * NxAViewScreen.updateStatus shows.
 */
public class NxNet implements NxRootNet, NxCore.Callback {
	public NxCore mCore = new NxCore();
	public NxDevice mDev = null;
	public NxDvrInfo mDvrInfo = new NxDvrInfo();
	public NetInfo mNetInfoByTimer = new NetInfo();
	/**
	 * mNetInfo counts during the current interval; mNetInfoByTimer holds the rates of the last
	 * finished interval, which packets report as fps.
	 */
	public NetInfo mNetInfo = new NetInfo();
	public Object mRenderLock = new Object();

	/** 0 idle, 2 connecting, 3 logged in with the device information in. */
	int meNetProgress = 0;
	/**
	 * Set by Destroy so that callbacks still arriving from the core are ignored.
	 */
	boolean mbExit = false;
	/**
	 * False until the first frame after connect or setWaitingData; that frame reports status 3006
	 * once.
	 */
	boolean mbWaitingFrameOK = false;
	private NxNetCallback mViewScreen = null;

	int mRights = 0;
	/** Live layout: main split, split shown, window to channel of the main split. */
	int mMainSplit = 4, mSplit = 4, mSelWin = 0, mSingleCh = 0;
	/**
	 * Maps a window index to a channel, with -1 for an empty window; mBackupMap keeps the main
	 * split's map while one channel fills the screen.
	 */
	int[] mMap = new int[16];
	int[] mBackupMap = new int[16];
	/** Live (0) or search playback (1), its speed and the time of the last frame. */
	int mMode = 0, mSpeed = 1;
	long mLastTime = 0;
	boolean mPaused = false;

	int mAudioCh = -1;
	AudioDevice mAudio = null;
	volatile Thread mTalk = null;

	NxPacket[] mPk = new NxPacket[16];
	/**
	 * One pixel copy per channel, grown as needed and reused, because the core overwrites its own
	 * frame buffer for every message.
	 */
	byte[][] mPix = new byte[16][];
	/**
	 * Start of the current counting interval in milliseconds, 0 before the first frame.
	 */
	long mLastTick = 0;

	public NxNet() {
		for (int i = 0; i < 16; i++) { mPk[i] = new NxPacket(); mMap[i] = -1; mBackupMap[i] = -1; }
	}

	@Override
	public void InitVar() {
		mbExit = false;
		mbWaitingFrameOK = false;
	}

	@Override
	public void InitDevice(NxDevice dev) {
		if (dev == null) meNetProgress = 0;
		mDev = dev;
	}

	@Override
	public void Destroy() {
		NxLog.d("NxNet destroy");
		// mbExit is set first so callbacks fired during teardown are dropped; the talk thread
		// stops before the core it sends through is terminated.
		mbExit = true;
		end2wayAudio();
		closeAudio();
		if (mCore.isLogined()) mCore.logout();
		mCore.term();
		meNetProgress = 0;
	}

	@Override
	public boolean connect() {
		InitVar();
		if (mDev == null) return false;
		// The screen gets the connecting status at once, before the core's thread starts; 15 is
		// the connect timeout in seconds.
		OnCmd(mDev.ddnsuse == 1 ? NxICore.NET_DDNS_CONNECTING : NxICore.NET_CONNECTING, null, 0);
		meNetProgress = 2;
		mDvrInfo.id = mDev.id;
		return mCore.connect(this, mDev, 15);
	}

	/** Logs into the address the DDNS lookup left in mDev, keeping mDev a DDNS device. */
	@Override
	public void connectByDDNS() {
		InitVar();
		// The new NxDevice has ddnsuse 0, so the core logs in directly, while mDev keeps ddnsuse 1
		// and a later connect asks DDNS again. Connecting again from inside the core's callback
		// makes the DDNS thread stale, so its socket closes without events.
		NxDevice d = new NxDevice();
		d.ip = mDev.ip;
		d.port = mDev.port;
		d.user = mDev.user;
		d.pw = mDev.pw;
		meNetProgress = 2;
		mCore.connect(this, d, 15);
	}

	@Override
	public void Reconnect() {
		// term comes first so the old session's late events are not reported.
		mCore.term();
		meNetProgress = 0;
		connect();
	}

	@Override
	public boolean isConnecting() { return meNetProgress >= 2; }

	@Override
	public boolean isLogined() { return meNetProgress == 3; }

	@Override
	public boolean isNothing() { return mDev == null; }

	@Override
	public NxDevice getDevice() { return mDev; }

	@Override
	public NxDvrInfo GetDvrInfo() { return mDvrInfo; }

	@Override
	public boolean isAuthority(int flag) { return (mRights & flag) != 0; }

	@Override
	public void OnNetstatusPerSec(int nCheckSec) {
		// under mRenderLock, which frames count under
		synchronized (mRenderLock) {
			// Rates are whole numbers: 50 frames over nCheckSec 2 give 25, and 5 give 2. The
			// totals are summed from the divided per-channel values, then everything is copied to
			// mNetInfoByTimer and the counters restart at 0.
			mNetInfo.totalFrame = 0;
			mNetInfo.totalPacket = 0;
			for (int ch = 0; ch < 16; ch++) {
				mNetInfo.fpsPerChNet[ch] /= nCheckSec;
				mNetInfo.fpsPerCh[ch] /= nCheckSec;
				mNetInfo.ppsPerCh[ch] /= nCheckSec;
				mNetInfo.totalFrame += mNetInfo.fpsPerCh[ch];
				mNetInfo.totalPacket += mNetInfo.ppsPerCh[ch];
			}
			mNetInfoByTimer.copyNet(mNetInfo);
			mNetInfo.clearNet();
		}
	}

	@Override
	public long SetNextConnectionTimeout() { return 0; }

	@Override
	public void SetCallback(NxNetCallback view) { mViewScreen = view; }

	/** Hands a status code to the screen; size is its parameter. */
	@Override
	public void OnCmd(int nCmd, ByteBuffer cmd, int size) {
		NxNetCallback v = mViewScreen;
		if (v != null) v.onCmd(nCmd, size);
	}

	@Override
	public void setWaitingData() { mbWaitingFrameOK = false; }

	@Override
	public NxPacket GetPacket(int windowid) {
		int ch = GetChIdx(true, windowid);
		return ch >= 0 ? mPk[ch] : null;
	}

	@Override
	public boolean CanGetPacket() { return false; }

	@Override
	public Object getRenderLock() { return mRenderLock; }

	@Override
	public void OnUIStartStop(boolean startmsg) {
		// Does nothing when not logged in or already in the requested state; mPaused equals
		// !startmsg exactly in that case.
		if (!isLogined() || mPaused == !startmsg) return;
		mPaused = !startmsg;
		mCore.send(NxCore.CMD_STREAM, 0, startmsg ? 1 : 0, null, 0);
	}

	// ---- channels and windows

	int totalCh() {
		return mDev != null ? Math.min(16, mDev.getTotalCh(mDvrInfo.maxch)) : 0;
	}

	@Override
	public int GetMaxCh() { return isLogined() ? totalCh() : 0; }

	@Override
	public int GetChIdx(boolean mainmap, int windowidx) {
		if (windowidx < 0 || windowidx >= 16) return -1;
		if (!mainmap) return mBackupMap[windowidx];
		// With one window on screen, every window index maps to the single channel.
		if (mSplit == 1) return mSingleCh;
		return mMap[windowidx];
	}

	@Override
	public int GetWindowIdx(boolean mainmap, int ch) {
		if (mainmap && mSplit == 1) return ch == mSingleCh ? mSelWin : -1;
		int[] map = mainmap ? mMap : mBackupMap;
		// ch >= 0 keeps a request for -1 from matching an empty window.
		for (int i = 0; i < 16; i++) if (map[i] == ch && ch >= 0) return i;
		return -1;
	}

	/** Fills the main map with the page of split windows starting at channel first. */
	void fillMap(int first, int split) {
		int total = totalCh();
		// With 10 channels, first 8 and split 4, windows 0 and 1 get 8 and 9 and the rest get -1.
		for (int i = 0; i < 16; i++) mMap[i] = (i < split && first + i < total) ? first + i : -1;
	}

	@Override
	public void SetExpandCh(int ch, int split, int window) {
		if (ch < 0 || ch >= totalCh()) return;
		mSelWin = window;
		if (split == 1) {
			// Going to one window saves the main map, so the split can be restored from
			// mBackupMap.
			System.arraycopy(mMap, 0, mBackupMap, 0, 16);
			mSingleCh = ch;
			mSplit = 1;
		} else {
			mSplit = mMainSplit = split;
			boolean shown = false;
			for (int i = 0; i < split; i++) if (mMap[i] == ch) shown = true;
			// A channel outside the first split windows brings up its whole page: ch 6 in split 4
			// shows channels 4 to 7.
			if (!shown) fillMap(ch / split * split, split);
		}
		reload();
	}

	@Override
	public int SequenceNext(int seq, int splitnow, int selwindow, boolean byUser) {
		int total = totalCh();
		if (total <= 0) return -1;
		if (seq == 0) {
			// seq 0 keeps the page of the first channel shown in the new split: mMap[0] 5 with
			// split 4 starts at 4.
			int first = mMap[0] >= 0 ? mMap[0] / splitnow * splitnow : 0;
			mSplit = mMainSplit = splitnow;
			fillMap(first, splitnow);
			reload();
			return first;
		}
		if (mSplit == 1) {
			// Steps around the ring of channels; the double modulo keeps the result positive, so 0
			// with seq -1 and 8 channels gives 7.
			mSingleCh = ((mSingleCh + seq) % total + total) % total;
			mSelWin = selwindow;
			reload();
			return mSingleCh;
		}
		// Everything fits on one page, so there is nowhere to step.
		if (total <= mSplit) return -1;
		int first = mMap[0] + seq * mSplit;
		// Paging wraps: with 10 channels in split 4, stepping forward from 8 gives 0 and stepping
		// back from 0 gives 8.
		if (first >= total) first = 0;
		else if (first < 0) first = (total - 1) / mSplit * mSplit;
		fillMap(first, mSplit);
		reload();
		return first;
	}

	@Override
	public void ChangeAndReloadChannel(boolean mainmap, int removech, int ch1, int win1, int ch2, int win2) {
		int[] map = mainmap ? mMap : mBackupMap;
		if (win1 >= 0 && win1 < 16) map[win1] = ch1;
		if (win2 >= 0 && win2 < 16) map[win2] = ch2;
		// Only the main map is on screen, so only a change to it asks the recorder for new
		// channels.
		if (mainmap) reload();
	}

	@Override
	public void UpdateBackupMapOneSplit(int channel, int windowidx) {
		if (windowidx >= 0 && windowidx < 16) mBackupMap[windowidx] = channel;
	}

	/** Mask of the channels on screen. */
	int curMask() {
		// Channels [2, 3, -1, 5] in split 4 give mask 0x2C.
		if (mSplit == 1) return 1 << mSingleCh;
		int m = 0;
		for (int i = 0; i < mSplit && i < 16; i++) if (mMap[i] >= 0) m |= 1 << mMap[i];
		return m;
	}

	@Override
	public byte[] GetCurCh() {
		byte[] b = new byte[16];
		int m = isLogined() ? curMask() : 0;
		for (int i = 0; i < 16; i++) b[i] = (byte) ((m >> i) & 1);
		return b;
	}

	/** Asks the recorder for the channels on screen, live or from the last played second. */
	void reload() {
		if (!isLogined()) return;
		// In search mode the request restarts playback at mLastTime, the second of the last
		// playback frame, so a channel change continues from the second last shown.
		if (mMode == 0) mCore.send(NxCore.CMD_LIVE, 0, curMask(), null, 0);
		else {
			// mSpeed returns to 1, the value getNextHighSpeed steps from.
			mSpeed = 1;
			mCore.sendInts(NxCore.CMD_SEARCH_START, 0, (int) mLastTime, curMask());
		}
	}

	@Override
	public boolean isCovert(int ch) {
		return ch >= 0 && ch < 16 && (mDvrInfo.info_covert & (1 << ch)) != 0;
	}

	@Override
	public boolean checkCovertOrRecOff(int ch) {
		return isCovert(ch) || (ch >= 0 && ch < 16 && (mDvrInfo.info_recmask & (1 << ch)) == 0);
	}

	// ---- requests

	@Override
	public boolean RequestKeyFrame(boolean select) {
		return mCore.send(NxCore.CMD_KEYFRAME, 0, select ? 1 : 0, null, 0) >= 0;
	}

	@Override
	public int GetCurrentAudioCh() { return mAudioCh; }

	@Override
	public void RequestAudioChannel(int ch) {
		mAudioCh = ch;
		// The output device is created only once a channel is chosen; if that fails, mAudio stays
		// null and onFrameAudio drops the samples, yet the request is still sent.
		if (ch < 0) closeAudio();
		else if (mAudio == null) {
			try {
				mAudio = new AndroidAudioDevice(mDvrInfo.group);
			} catch (Exception e) {
				NxLog.e("audio: " + e.getMessage());
			}
		}
		mCore.send(NxCore.CMD_AUDIO_CH, 0, ch, null, 0);
	}

	void closeAudio() {
		AudioDevice a = mAudio;
		mAudio = null;
		if (a != null) try { a.dispose(); } catch (Exception e) { }
	}

	/** Sends the microphone (8 kHz, 16-bit mono) to the recorder until end2wayAudio. */
	@Override
	public boolean start2wayAudio(final int ch) {
		if (!isLogined() || mTalk != null) return false;
		final AudioRecord rec;
		try {
			int min = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 3200));
			// A recorder that failed to initialize is released here, since no thread will own it.
			if (rec.getState() != AudioRecord.STATE_INITIALIZED) { rec.release(); return false; }
		} catch (Exception e) {
			NxLog.e("2way: " + e.getMessage());
			return false;
		}
		mCore.send(NxCore.CMD_TALK_START, ch, 0, null, 0);
		Thread t = new Thread(new Runnable() {
			public void run() {
				// 640 bytes is 40 ms of sound, which is also the pause after a read that returned
				// nothing.
				byte[] b = new byte[640];
				try {
					rec.startRecording();
					// Runs while this thread is still mTalk; end2wayAudio clears mTalk, the loop
					// ends, and finally stops and releases the recorder.
					while (mTalk == Thread.currentThread()) {
						int n = rec.read(b, 0, b.length);
						if (n > 0) mCore.send(NxCore.CMD_TALK_AUDIO, ch, 0, b, n);
						else Thread.sleep(40);
					}
				} catch (Exception e) {
					NxLog.e("2way: " + e.getMessage());
				} finally {
					try { rec.stop(); } catch (Exception e) { }
					rec.release();
				}
			}
		}, "NxTalk");
		// mTalk is set before start so the loop condition already holds on its first check.
		mTalk = t;
		t.start();
		return true;
	}

	@Override
	public void end2wayAudio() {
		if (mTalk == null) return;
		mTalk = null;
		mCore.send(NxCore.CMD_TALK_END, 0, 0, null, 0);
	}

	@Override
	public boolean PanTilt(int channel, int movement, int depth) {
		// The payload is depth and a zero, in the slots where PanTiltDir sends speed and camdata.
		return mCore.sendInts(NxCore.CMD_PTZ, channel, movement, depth, 0) >= 0;
	}

	@Override
	public boolean PanTiltDir(int channel, int ptzCmd, int speed, int camdata) {
		return mCore.sendInts(NxCore.CMD_PTZ, channel, ptzCmd, speed, camdata) >= 0;
	}

	@Override
	public boolean PTZPreset(int channel, int reqPreset, int gotoPreset) {
		return mCore.sendInts(NxCore.CMD_PRESET, channel, reqPreset, gotoPreset) >= 0;
	}

	/** type and onoff are 1 for on and 0 for off, channel is the relay number. */
	@Override
	public boolean SetRelay(int type, int onoff, int channel, int timeout) {
		// The payload order follows the wire table, seconds until auto off and then type, with
		// onoff sent as arg.
		return mCore.sendInts(NxCore.CMD_RELAY, channel, onoff, timeout, type) >= 0;
	}

	@Override
	public void RequestArm(int mode) {
		mCore.send(NxCore.CMD_ARM, 0, mode, null, 0);
	}

	// ---- search

	@Override
	public void requestSearchinfo() {
		mCore.send(NxCore.CMD_SEARCH_INFO_REQ, 0, 0, null, 0);
	}

	/** Plays the channels on screen from second time. */
	@Override
	public void startSearch(int time) {
		mMode = 1;
		mSpeed = 1;
		mLastTime = time;
		mCore.sendInts(NxCore.CMD_SEARCH_START, 0, time, curMask());
	}

	@Override
	public boolean setSearchSpeed(int playspeed) {
		if (mMode == 0) return false;
		mSpeed = playspeed;
		return mCore.send(NxCore.CMD_SEARCH_SPEED, 0, playspeed, null, 0) >= 0;
	}

	/** Doubles the speed in a direction up to 16; 5000 when there is no further step. */
	@Override
	public int getNextHighSpeed(boolean up) {
		if (mMode == 0) return 5000;
		// Going up from any speed below 1 starts at 2, then doubles through 4, 8 and 16, after
		// which the answer is 5000; going down mirrors this from -2 to -16.
		if (up) return mSpeed < 1 ? 2 : (mSpeed < 16 ? mSpeed * 2 : 5000);
		return mSpeed > -1 ? -2 : (mSpeed > -16 ? mSpeed * 2 : 5000);
	}

	@Override
	public void toLive() {
		mMode = 0;
		mSpeed = 1;
		mCore.send(NxCore.CMD_LIVE, 0, curMask(), null, 0);
	}

	// ---- NxCore.Callback

	@Override
	public void onNet(NxCore n, int code, int param) {
		if (mbExit) return;
		NxLog.d("NxNet onNet " + code);
		switch (code) {
		case NxICore.NET_DDNS_CONNECT_FAIL:
		case NxICore.NET_CONNECT_FAIL:
		case NxICore.NET_PEER_CLOSED:
			// A failed connect or a dropped session resets progress and passes the code to the
			// screen unchanged.
			meNetProgress = 0;
			OnCmd(code, null, 0);
			break;
		case NxICore.NET_DDNS_CONNECT_CLOSED:
			// closed before an answer came
			if (meNetProgress == 2) {
				meNetProgress = 0;
				OnCmd(3000, null, 0);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCmd(NxCore n, int cmd, int size) {
		if (mbExit) return;
		ByteBuffer buf = n.mCmdBBuf;
		buf.position(0);
		switch (cmd) {
		case NxCore.CMD_DDNS_INFO: {
			int ip = buf.getInt();
			// The second int is skipped and the third becomes the port.
			buf.getInt();
			int port = buf.getInt();
			if (ip == 0) {
				meNetProgress = 0;
				OnCmd(3000, null, 0);	// DDNS INFO FAIL
				break;
			}
			// The low byte is the first octet: 0x0100A8C0 gives 192.168.0.1.
			mDev.ip = String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
			mDev.port = port;
			OnCmd(NxCore.CMD_DDNS_INFO, null, 0);	// DDNS CONNECTING (address)
			connectByDDNS();
			break;
		}
		case NxCore.CMD_LOGIN_RESULT: {
			int result = buf.getInt();
			if (result != 0) {
				NxLog.d("login fail " + result);
				meNetProgress = 0;
				// term makes the core thread stale, so its closing socket reports nothing further;
				// status 2 means the user limit, and any other result goes out as status 5 with
				// the result code as parameter.
				n.term();
				if (result == 2) OnCmd(2, null, 0);	// MAX USER
				else OnCmd(5, null, result);		// 21 password, 22 user
				break;
			}
			// Progress stays at 2 here; only the device information completes the login.
			mRights = buf.getInt();
			mDvrInfo.info_recmask = buf.getInt();
			mDvrInfo.info_covert = buf.getInt();
			break;
		}
		case NxCore.CMD_DEVINFO:
			// Any other size is ignored, and the session then stays at progress 2.
			if (size != 552) break;
			readDevInfo(n, buf);
			mMode = 0;
			mSpeed = 1;
			mMainSplit = 4;
			mSelWin = 0;
			mSingleCh = 0;
			// Every session starts live with channels from 0 in split 4, or with a single window
			// when the device shows one channel.
			fillMap(0, 4);
			mSplit = totalCh() == 1 ? 1 : 4;
			// Set before reload, which sends nothing until isLogined is true.
			meNetProgress = 3;
			reload();
			OnCmd(4, null, 0);	// WAITING DATA
			break;
		case NxCore.CMD_SEARCH_INFO: {
			int start = buf.getInt(), end = buf.getInt();
			Handler h = NxASearch.getHandler();
			if (h != null) {
				Message msg = Message.obtain();
				// The search screen gets the range as message 8, but only while it has a handler.
				msg.what = 8;
				msg.arg1 = start;
				msg.arg2 = end;
				h.sendMessage(msg);
			}
			break;
		}
		case NxCore.CMD_SEARCH_RESULT:
			// no record at the chosen time, or playback ran off the record
			if (buf.getInt() != 0) OnCmd(21, null, 0);
			break;
		default:
			break;
		}
	}

	void readDevInfo(NxCore n, ByteBuffer buf) {
		NxDvrInfo d = mDvrInfo;
		// Reads the 552-byte layout in order: model int, channel and audio counts as shorts, three
		// bytes and a pad, two version shorts, the firmware int, 16 bytes of web code, the title
		// type at 36 and sixteen 32-byte titles from 40.
		d.model_org = buf.getInt();
		d.maxch = buf.getShort();
		d.maxAudioCh = buf.getShort();
		d.ntsc_pal = buf.get();
		d.bandWidth = buf.get();
		d.vendor = buf.get();
		buf.get();
		d.nw_ver = buf.getShort();
		d.hw_ver = buf.getShort();
		d.fw_ver = buf.getInt();
		d.webcode = NxUtil.getArrayToString(buf.array(), buf.position(), 16);
		buf.position(buf.position() + 16);
		d.title_type = buf.getInt();
		int offset = buf.position();
		for (int i = 0; i < 16; i++) {
			// Group 1 titles are multibyte text and every other group's are UTF-16LE; the group
			// comes from the core's copy of the model number.
			if (n.getDevGroup() == 1) d.chTitle[i] = NxUtil.get_Multibyte2String(buf.array(), offset, 32);
			else d.chTitle[i] = NxUtil.get_UTF_16LE_2_String(buf.array(), offset, 32);
			offset += 32;
		}
		d.iscaps = n.iscaps();
		d.group = n.getDevGroup();
		d.model = n.getDevModel();
		d.model_name = n.getModelName();
		d.model_subname = n.getModelSubName();
		if (d.group == 7 || d.group == 10) d.fwver = Integer.toHexString(d.fw_ver);
		else d.fwver = String.format("%d.%02d.%d", d.fw_ver / 10000, (d.fw_ver / 100) % 100, d.fw_ver % 100);
		NxLog.d(String.format("MODEL : group %d, %s(%s), FW %s, NW %d", d.group, d.model_name, d.model_subname, d.fwver, d.nw_ver));
	}

	@Override
	public void onFrame(NxCore n, int ch, int size) {
		// Counts every frame message, whether it is drawn or not.
		if (ch >= 0 && ch < 16) mNetInfo.ppsPerCh[ch]++;
	}

	@Override
	public void onFrameReady(NxCore n, int ch, int w, int h) {
		if (mbExit || ch < 0 || ch >= 16) return;
		long now = System.currentTimeMillis();
		// About once a second the rates are recomputed using the whole seconds elapsed: 2300 ms
		// gives 2.
		if (mLastTick == 0) mLastTick = now;
		else if (now - mLastTick >= 1000) {
			OnNetstatusPerSec((int) ((now - mLastTick) / 1000));
			mLastTick = now;
		}
		mNetInfo.fpsPerChNet[ch]++;
		IxVideoFrame f = n.mVideoFrame;
		// Only playback frames move mLastTime, so reload resumes a search where the picture was.
		if (f.type != 0) mLastTime = f.time;
		int win = GetWindowIdx(true, ch);
		NxNetCallback v = mViewScreen;
		// Channels not in any window, or a missing screen, stop here after being counted.
		if (win < 0 || v == null) return;
		if (!mbWaitingFrameOK) {
			mbWaitingFrameOK = true;
			OnCmd(3006, null, 0);	// first frame
		}
		// The screen returns null when it will not draw this channel now, and the frame is
		// dropped.
		Rect r = v.onReady(ch, win);
		if (r == null) return;
		synchronized (mRenderLock) {
			mNetInfo.fpsPerCh[ch]++;
			NxPacket pk = mPk[ch];
			// At most w*h*2 bytes, one RGB565 frame, are copied even if the core sent more.
			int bytes = Math.min(f.size, w * h * 2);
			if (mPix[ch] == null || mPix[ch].length < bytes) mPix[ch] = new byte[bytes];
			System.arraycopy(f.mPixbuf, 0, mPix[ch], 0, bytes);
			pk.ch = ch;
			pk.windowid = win;
			pk.w = pk.w_org = w;
			pk.h = pk.h_org = h;
			pk.frame_size = f.size;
			pk.outbuff = ByteBuffer.wrap(mPix[ch], 0, bytes);
			pk.time = f.time;
			pk.now_type = f.type;
			pk.search_spd = f.speed;
			pk.resolution = f.resolution;
			pk.res_vstd = mDvrInfo.ntsc_pal;
			// fps is the rate of the last finished interval, not a live count.
			pk.fps = mNetInfoByTimer.fpsPerCh[ch];
			// Splits the event bits into one flag each: event 5 sets motion and recording.
			pk.evt_md = f.event & 1;
			pk.evt_ss = (f.event >> 1) & 1;
			pk.evt_rec = (f.event >> 2) & 1;
			pk.evt_vl = (f.event >> 3) & 1;
			pk.evt_mu = (f.event >> 4) & 1;
			pk.evt_ua = (f.event >> 5) & 1;
			v.onPacket(pk);
		}
	}

	@Override
	public void onFrameAudio(NxCore n, int ch, int size) {
		AudioDevice a = mAudio;
		// Only the channel last requested is played; blocks for other channels are dropped.
		if (mbExit || a == null || ch != mAudioCh) return;
		try {
			a.writeSamples(n.mVideoFrame.mAudioBuf, 0, size);
		} catch (Exception e) {
			NxLog.e("audio: " + e.getMessage());
		}
	}
}
