package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbeza.mprms.Main;
import com.jalbeza.mprms.NxAList;
import com.jalbeza.mprms.NxDbHelper;
import com.jalbeza.mprms.viewer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The viewer connecting to the recorder and DDNS stand-ins (stubs/devices) through NxNet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NxNetTest {
	List<Process> mProcs = new ArrayList<>();
	List<String> mLog = Collections.synchronizedList(new ArrayList<String>());
	List<Integer> mCodes = Collections.synchronizedList(new ArrayList<Integer>());
	boolean mAdmin = false;

	@After
	public void tearDown() {
		NxAViewTab.closeInstance();
		NxDbHelper.exitInstance();
		for (Process p : mProcs) p.destroy();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
	}

	/** Starts stubs/devices/name.java and waits for its "listening" line; its output goes to mLog. */
	void start(String name, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add("java");
		cmd.add("stubs/devices/" + name + ".java");
		Collections.addAll(cmd, args);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		mProcs.add(p);
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = r.readLine();
		assertTrue(name + ": " + line, line != null && line.contains("listening"));
		Thread t = new Thread(() -> {
			try { for (String l; (l = r.readLine()) != null; ) mLog.add(l); } catch (Exception e) { }
		});
		t.setDaemon(true);
		t.start();
	}

	NxDevice recorder(int port, String pw) {
		NxDevice dev = new NxDevice();
		dev.name = "DVR";
		dev.ip = "127.0.0.1";
		dev.port = port;
		dev.user = "admin";
		dev.pw = pw;
		return dev;
	}

	/**
	 * Opens the viewer as the device list does, with an NxNet that notes each code it hands the
	 * screen, and announces the video surface.
	 */
	NxNet open(NxDevice dev) {
		mCodes.clear();
		NxNet net = new NxNet() {
			@Override
			public void OnCmd(int nCmd, ByteBuffer cmd, int size) {
				mCodes.add(nCmd);
				super.OnCmd(nCmd, cmd, size);
			}
		};
		net.InitDevice(dev);
		NxAViewTab.iNetObj = net;
		NxCfg cfg = new NxCfg();
		cfg.vendor = 4;
		cfg.admin_mode = mAdmin;
		Bundle bundle = new Bundle();
		bundle.putSerializable("bundle_dev", dev);
		bundle.putSerializable("bundle_cfg", cfg);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NxAViewTab.class);
		intent.putExtra("bundle_dev", bundle);
		Robolectric.buildActivity(NxAViewTab.class, intent).setup();
		shadowOf(NxAViewScreen.mMultiView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, 720, 480);
		return net;
	}

	/** Waits until the connection has handed the screen code, and lets the screen show it. */
	void waitCode(int code) throws Exception {
		for (int i = 0; i < 500 && !mCodes.contains(code); i++) Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("no " + code + " in " + mCodes, mCodes.contains(code));
	}

	/** Waits until the recorder has logged line, letting the screens run meanwhile. */
	void waitLog(String line) throws Exception {
		for (int i = 0; i < 250 && !mLog.contains(line); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no " + line + " in " + mLog, mLog.contains(line));
	}

	/** Taps the viewer's tab bar at position. */
	void tab(int position) {
		((ViewGroup) NxAViewTab.mViewTab.findViewById(R.id.bottomMenu)).getChildAt(position).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	View screen(int id) {
		return NxAViewScreen.mViewMain.findViewById(id);
	}

	@Test
	public void listTapOpensViewerAndBackReturnsToList() throws Exception {
		int port = freePort();
		start("NxRecorder", "" + port);
		NxDbHelper.exitInstance();
		NxDbHelper.getHelperInstance(RuntimeEnvironment.getApplication()).updateRow(recorder(port, "1234"));
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		ShadowActivity shadowMain = shadowOf((Activity) main.get());

		ListView lv = (ListView) NxAList.mList.findViewById(com.jalbeza.mprms.co_ktnc.R.id.lv_dev);
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		ShadowActivity.IntentForResult next = shadowMain.getNextStartedActivityForResult();
		assertEquals(1, next.requestCode);
		NxAViewTab tab = Robolectric.buildActivity(NxAViewTab.class, next.intent).setup().get();
		waitLog("LIVE mask=0x000f");
		assertTrue(NxAViewTab.getNet().isLogined());

		// back asks first; "yes" disconnects and ends the viewer, and Main shows the list again
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dlg).getMessage().toString().startsWith("[ DVR ]"));
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tab.isFinishing());
		waitLog("LOGOUT");
		shadowMain.receiveResult(next.intent, shadowOf(tab).getResultCode(), shadowOf(tab).getResultIntent());
		assertEquals(0, Main.itabHost.getCurrentTab());
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void controlsReachTheRecorderLog() throws Exception {
		int port = freePort();
		start("NxRecorder", "" + port);
		mAdmin = true;
		open(recorder(port, "1234"));
		waitCode(3006);
		// a tap selects channel 2 in the second window
		int w = NxAViewScreen.mMultiView.getWidth(), h = NxAViewScreen.mMultiView.getHeight();
		long t = android.os.SystemClock.uptimeMillis();
		NxAViewScreen.mMultiView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 3 / 4, h / 4, 0));
		NxAViewScreen.mMultiView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, w * 3 / 4, h / 4, 0));

		tab(2);	// PTZ: held and released, then a direction key
		for (int id : new int[] { R.id.btnptz_up, R.id.btnptz_1 }) {
			screen(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
			screen(id).dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		}
		tab(3);	// move to preset 3
		screen(R.id.btn_p3).performClick();
		tab(5);	// relay 3 on for 5 seconds, then arm and disarm
		((Spinner) screen(R.id.v_relaynum)).setSelection(2);
		((Spinner) screen(R.id.v_relaytime)).setSelection(1);
		screen(R.id.v_relayonoff).performClick();
		assertEquals(View.VISIBLE, screen(R.id.tbl_arm).getVisibility());
		for (int id : new int[] { R.id.v_arm, R.id.v_disarm }) {
			screen(id).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		}

		for (String line : new String[] { "PTZ ch=1 cmd=2 speed=1 dir=0", "PTZ ch=1 cmd=5 speed=1 dir=0",
				"PTZ ch=1 cmd=28 speed=1 dir=1", "PRESET ch=1 op=move preset=3", "RELAY relay=2 on=1 autooff=5s type=1",
				"ARM mode=arm", "ARM mode=disarm" }) waitLog(line);
	}

	@Test
	public void searchPlaysFromTheChosenTimeAndReturnsToLive() throws Exception {
		int port = freePort();
		start("NxRecorder", "" + port);
		NxNet net = open(recorder(port, "1234"));
		waitCode(3006);
		tab(4);
		screen(R.id.v_search_tsearch).performClick();
		ShadowActivity.IntentForResult req = shadowOf(NxAViewScreen.mViewMain).getNextStartedActivityForResult();
		NxASearch search = Robolectric.buildActivity(NxASearch.class, req.intent).setup().get();

		// the picker shows the recorded range of the recorder
		for (int i = 0; i < 100 && !search.mbInitInfo; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
		String[] range = null;
		for (String l : mLog) if (l.startsWith("SEARCH_INFO_REQ -> ")) range = l.substring(19).split("\\.\\.");
		for (int i = 0; i < 2; i++) {
			String shown = ((TextView) search.findViewById(i == 0 ? R.id.v_starttime : R.id.v_endtime)).getText().toString();
			assertEquals(LocalDateTime.ofEpochSecond(Long.parseLong(range[i]), 0, ZoneOffset.UTC)
					.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")), shown);
		}

		// yesterday 12:00 is chosen and played
		LocalDate day = LocalDate.now().minusDays(1);
		search.mDatePicker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		search.mTimePicker.setCurrentHour(12);
		search.mTimePicker.setCurrentMinute(0);
		search.findViewById(R.id.v_startsearch).performClick();
		shadowOf(NxAViewScreen.mViewMain).receiveResult(req.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		long chosen = day.atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
		waitLog("SEARCH_START time=" + chosen + " mask=0x000f");
		for (int i = 0; i < 100 && net.GetPacket(0).now_type != 1; i++) Thread.sleep(20);
		assertEquals(1, net.GetPacket(0).search_spd);
		assertTrue(Math.abs(net.GetPacket(0).time - chosen) < 5);

		screen(R.id.v_search_forward).performClick();
		waitLog("SEARCH_SPEED speed=2");
		for (int i = 0; i < 100 && net.GetPacket(0).search_spd != 2; i++) Thread.sleep(20);
		assertEquals(1, net.GetPacket(0).now_type);
		assertEquals(2, net.GetPacket(0).search_spd);

		mLog.clear();
		screen(R.id.v_search_live).performClick();
		waitLog("LIVE mask=0x000f");
		for (int i = 0; i < 100 && net.GetPacket(0).now_type != 0; i++) Thread.sleep(20);
		assertEquals(0, net.GetPacket(0).now_type);
	}

	@Test
	public void audioChannelPlaysAndInfoShowsAddressAndFirmware() throws Exception {
		AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener l = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(l);
		try {
			int port = freePort();
			start("NxRecorder", "" + port);
			open(recorder(port, "1234"));
			waitCode(3006);
			screen(R.id.btn_audio).performClick();
			PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			((ViewGroup) menu.getContentView().findViewById(R.id.tracks)).getChildAt(2).performClick();	// OFF, 1, 2
			waitLog("AUDIO_CH ch=1");
			for (int i = 0; i < 100 && played.get() == 0; i++) Thread.sleep(20);
			assertTrue(played.get() > 0);

			tab(7);
			String info = ((TextView) screen(R.id.info_txt)).getText().toString();
			assertTrue(info, info.contains("IP : 127.0.0.1:" + port + "\n") && info.contains("F/W : 1.02.3, N/W : 8"));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(l);
		}
	}

	@Test
	public void connectsAndShowsLiveVideo() throws Exception {
		int port = freePort();
		start("NxRecorder", "" + port);
		NxNet net = open(recorder(port, "1234"));

		// connecting, WAITING DATA once the device information is in, then the first frame
		waitCode(3006);
		assertEquals("[7006, 4, 3006]", mCodes.toString());
		assertEquals("", NxAViewScreen.mStatus);
		assertFalse(NxAViewScreen.mShowProgbar);
		assertTrue(net.isLogined());
		assertEquals(16, net.GetMaxCh());
		assertEquals("Camera 1", net.GetDvrInfo().chTitle[0]);

		// 4 split: channels 1 to 4 are asked for live and reach their windows as RGB565 frames
		for (int i = 0; i < 100 && net.GetPacket(3).outbuff == null; i++) Thread.sleep(20);
		NxPacket pk = net.GetPacket(3);
		assertEquals(3, pk.ch);
		assertEquals(3, pk.windowid);
		assertEquals(0, pk.now_type);
		assertEquals(360 * 240 * 2, pk.outbuff.limit());
		assertTrue(mLog.toString(), mLog.contains("LIVE mask=0x000f"));
	}

	@Test
	public void wrongPasswordAndNothingListening() throws Exception {
		int port = freePort();
		start("NxRecorder", "" + port);
		NxNet net = open(recorder(port, "nope"));
		waitCode(5);
		assertEquals("PASSWORD IS WRONG", NxAViewScreen.mStatus);
		assertFalse(net.isLogined());
		NxAViewTab.closeInstance();

		open(recorder(freePort(), "1234"));
		waitCode(7008);
		assertEquals("NETWORK CONNECT FAIL", NxAViewScreen.mStatus);
	}

	@Test
	public void ddnsWebCodeLeadsToTheRecorder() throws Exception {
		int rport = freePort(), dport = freePort();
		start("NxRecorder", "" + rport);
		start("NxDdns", "" + dport, "WEB1=127.0.0.1:" + rport);
		NxDevice dev = recorder(0, "1234");
		dev.ip = "";
		dev.ddnsuse = 1;
		dev.ddnsip = "127.0.0.1";
		dev.ddnsport = dport;
		dev.ddnsid = "WEB1";
		open(dev);
		waitCode(4);
		assertEquals("[7001, 98, 4]", mCodes.subList(0, 3).toString());
		assertEquals("127.0.0.1:" + rport, dev.ip + ":" + dev.port);
		NxAViewTab.closeInstance();

		dev.ddnsid = "NOPE";
		open(dev);
		waitCode(3000);
		assertEquals("DDNS INFO FAIL", NxAViewScreen.mStatus);
	}

	/** Two taps 100 ms apart at (x, y) on the video area. */
	void doubleTap(float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		for (long at : new long[] { t, t + 100 }) {
			NxAViewScreen.mMultiView.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
			NxAViewScreen.mMultiView.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	@Test
	public void singleViewCaptureAndBack() throws Exception {
		int port = freePort();
		start("NxRecorder", "" + port);
		open(recorder(port, "1234"));
		waitCode(3006);

		// a double tap on the second window shows its channel alone
		int w = NxAViewScreen.mMultiView.getWidth(), h = NxAViewScreen.mMultiView.getHeight();
		doubleTap(w * 3 / 4, h / 4);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 100 && !mLog.contains("LIVE mask=0x0002"); i++) Thread.sleep(20);
		assertTrue(mLog.toString(), mLog.contains("LIVE mask=0x0002"));

		// capture writes that channel's picture under mview/
		File dir = new File(Environment.getExternalStorageDirectory(), "mview");
		for (int i = 0; i < 100 && !(dir.list() != null && dir.list().length > 0); i++) {
			Thread.sleep(20);
			NxAViewScreen.mMultiView.takeScreenshot();
		}
		assertTrue(dir.list() != null && dir.list().length == 1);

		// a second double tap returns to the 4 split
		doubleTap(w / 2, h / 2);
		for (int i = 0; i < 100 && mLog.lastIndexOf("LIVE mask=0x000f") < mLog.indexOf("LIVE mask=0x0002"); i++) Thread.sleep(20);
		assertTrue(mLog.toString(), mLog.lastIndexOf("LIVE mask=0x000f") > mLog.indexOf("LIVE mask=0x0002"));
	}
}
