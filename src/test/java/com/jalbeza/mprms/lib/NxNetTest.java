package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The viewer connecting to the recorder and DDNS stand-ins (stubs/devices) through NxNet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NxNetTest {
	List<Process> mProcs = new ArrayList<>();
	List<String> mLog = Collections.synchronizedList(new ArrayList<String>());
	List<Integer> mCodes = Collections.synchronizedList(new ArrayList<Integer>());

	@After
	public void tearDown() {
		NxAViewTab.closeInstance();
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
