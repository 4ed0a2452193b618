package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbeza.mprms.viewer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * An IP camera (model 1) in the viewer: NxCamera and CameraMonitor against the MJPEG camera
 * stand-in (stubs/devices/MjpegCamera), directly and through the DDNS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NxCameraTest {
	List<Process> mProcs = new ArrayList<>();
	List<String> mLog = Collections.synchronizedList(new ArrayList<String>());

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
		cmd.add(System.getProperty("java.home") + "/bin/java");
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

	static NxDevice camera(int port, String pw) {
		NxDevice dev = new NxDevice();
		dev.name = "CAM";
		dev.model = 1;
		dev.ip = "127.0.0.1";
		dev.port = port;
		dev.user = "admin";
		dev.pw = pw;
		return dev;
	}

	/** Opens the viewer as the device list does and announces its video surface. */
	static void open(NxDevice dev) {
		NxCfg cfg = new NxCfg();
		cfg.vendor = 4;
		Bundle bundle = new Bundle();
		bundle.putSerializable("bundle_dev", dev);
		bundle.putSerializable("bundle_cfg", cfg);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NxAViewTab.class);
		intent.putExtra("bundle_dev", bundle);
		Robolectric.buildActivity(NxAViewTab.class, intent).setup();
		shadowOf(NxAViewScreen.mMultiView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, 720, 480);
	}

	/** Runs the main looper until done holds. */
	static void waitFor(String what, BooleanSupplier done) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
			if (done.getAsBoolean()) return;
			if (looper.isIdle()) Thread.sleep(20);
			else looper.runOneTask();
		}
		throw new AssertionError("no " + what + ", status " + NxAViewScreen.mStatus);
	}

	@Test
	public void showsThePictures() throws Exception {
		int port = freePort();
		start("MjpegCamera", "" + port, "admin", "1234");
		open(camera(port, "1234"));
		NxRootNet net = NxAViewTab.getNet();
		waitFor("picture", () -> net.GetPacket(0).outbuff != null && !NxAViewScreen.mShowProgbar);
		assertTrue(net.isLogined());
		assertEquals(1, net.GetMaxCh());

		Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
		synchronized (net.getRenderLock()) {
			NxPacket pk = net.GetPacket(0);
			assertEquals(320, pk.w);
			assertEquals(240, pk.h);
			bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pk.outbuff.array()));
		}
		// the stand-in's picture: a red bar at the left, a green one next to it
		int red = bmp.getPixel(10, 10), green = bmp.getPixel(50, 10);
		assertTrue(Integer.toHexString(red), Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60);
		assertTrue(Integer.toHexString(green), Color.green(green) > 200 && Color.red(green) < 60);
	}

	@Test
	public void captureAndInfoFromTheBar() throws Exception {
		int port = freePort();
		start("MjpegCamera", "" + port, "admin", "1234");
		open(camera(port, "1234"));
		waitFor("picture", () -> NxAViewTab.getNet().GetPacket(0).outbuff != null && !NxAViewScreen.mShowProgbar);

		// the bar: back, channel, capture, info; capture takes the next picture once one is shown
		ViewGroup bar = (ViewGroup) NxAViewTab.mViewTab.findViewById(R.id.bottomMenu);
		File dir = new File(Environment.getExternalStorageDirectory(), "mview");
		waitFor("capture note", () -> {
			if (dir.list() == null || dir.list().length == 0) bar.getChildAt(2).performClick();
			return ShadowToast.getTextOfLatestToast() != null;
		});
		assertEquals(1, dir.list().length);
		assertEquals("[ Channel 1 ] Capture (OK)\n" + dir.listFiles()[0].getPath(), ShadowToast.getTextOfLatestToast());

		bar.getChildAt(3).performClick();
		String info = ((TextView) NxAViewScreen.mViewMain.findViewById(R.id.info_txt)).getText().toString();
		assertTrue(info, info.startsWith("IP : 127.0.0.1:" + port + "\n"));
	}

	@Test
	public void wrongPasswordAndNothingListening() throws Exception {
		int port = freePort();
		start("MjpegCamera", "" + port, "admin", "1234");
		open(camera(port, "nope"));
		waitFor("login failure", () -> NxAViewScreen.mStatus.equals("PASSWORD IS WRONG"));
		assertFalse(NxAViewTab.getNet().isLogined());
		NxAViewTab.closeInstance();

		open(camera(freePort(), "1234"));
		waitFor("connect failure", () -> NxAViewScreen.mStatus.equals("NETWORK CONNECT FAIL"));
	}

	@Test
	public void connectsThroughDdns() throws Exception {
		int cport = freePort(), dport = freePort();
		start("MjpegCamera", "" + cport, "admin", "1234");
		start("NxDdns", "" + dport, "0CAM=127.0.0.1:" + cport);
		NxDevice dev = camera(0, "1234");
		dev.ip = "";
		dev.ddnsuse = 1;
		dev.ddnsip = "127.0.0.1";
		dev.ddnsport = dport;
		dev.ddnsid = "0CAM";
		open(dev);
		NxRootNet net = NxAViewTab.getNet();
		waitFor("picture", () -> net.GetPacket(0).outbuff != null);
		assertEquals("127.0.0.1", net.getDevice().ip);
		assertEquals(cport, net.getDevice().port);
	}
}
