/*
 * Starts the MjpegCamera server on a local port and opens the viewer for it. It reads the decoded
 * frame out of NxRootNet's packet 0, captures from the bar, and checks login refusal, connect
 * failure and a connection routed through DDNS. Native graphics mode gives bitmaps real pixels, so
 * colours can be checked. Devices owns the servers and their log and stops them after each test.
 */
package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbeza.mprms.host.Devices;
import com.jalbeza.mprms.viewer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * An IP camera (model 1) in the viewer: NxCamera and CameraMonitor against the MJPEG camera
 * stand-in (stubs/devices/MjpegCamera), directly and through the DDNS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NxCameraTest {
	/**
	 * A new instance for each test; its servers are stopped in tearDown.
	 */
	Devices devices = new Devices();

	@After
	public void tearDown() {
		NxAViewTab.closeInstance();
		devices.stop();
	}

	static NxDevice camera(int port, String pw) {
		return Devices.device("CAM", 1, port, pw);
	}

	/** Opens the viewer as the device list does and announces its video surface. */
	static void open(NxDevice dev) {
		Devices.openViewer(dev, false);
		Devices.announceSurface();
	}

	@Test
	public void showsThePictures() throws Exception {
		int port = devices.start("MjpegCamera", "admin", "1234");
		open(camera(port, "1234"));
		NxRootNet net = NxAViewTab.getNet();
		// Waits for a decoded frame in packet 0 and for the progress bar to clear, because neither
		// is there when open returns.
		Devices.waitFor("picture", () -> net.GetPacket(0).outbuff != null && !NxAViewScreen.mShowProgbar);
		assertTrue(net.isLogined());
		assertEquals(1, net.GetMaxCh());

		Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
		// Holding the render lock keeps the frame from changing while its pixels are copied out.
		synchronized (net.getRenderLock()) {
			NxPacket pk = net.GetPacket(0);
			assertEquals(320, pk.w);
			assertEquals(240, pk.h);
			// The buffer is read as a 320 by 240 RGB_565 picture, so it must hold at least 320 *
			// 240 * 2 = 153600 bytes.
			bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pk.outbuff.array()));
		}
		// the stand-in's picture: a red bar at the left, a green one next to it
		int red = bmp.getPixel(10, 10), green = bmp.getPixel(50, 10);
		// Thresholds are used instead of exact colours because the picture has passed through JPEG
		// decoding and RGB_565.
		assertTrue(Integer.toHexString(red), Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60);
		assertTrue(Integer.toHexString(green), Color.green(green) > 200 && Color.red(green) < 60);
	}

	@Test
	public void captureAndInfoFromTheBar() throws Exception {
		int port = devices.start("MjpegCamera", "admin", "1234");
		open(camera(port, "1234"));
		Devices.waitFor("picture", () -> NxAViewTab.getNet().GetPacket(0).outbuff != null && !NxAViewScreen.mShowProgbar);

		// the bar: back, channel, capture, info; capture takes the next picture once one is shown
		ViewGroup bar = (ViewGroup) NxAViewTab.mViewTab.findViewById(R.id.bottomMenu);
		// list() on this folder is null until the folder exists.
		File dir = new File(Environment.getExternalStorageDirectory(), "mview");
		Devices.waitFor("capture note", () -> {
			// Capture is clicked again on each poll only while the folder is absent or empty.
			// Exactly one picture is therefore written, once a frame is available to capture.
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
		int port = devices.start("MjpegCamera", "admin", "1234");
		open(camera(port, "nope"));
		// Waits for this exact line in the servers' log, leading spaces included.
		devices.waitLog("  login refused");
		assertFalse(NxAViewTab.getNet().isLogined());
		NxAViewTab.closeInstance();

		// Nothing listens on a free port, so the connection itself fails.
		open(camera(Devices.freePort(), "1234"));
		Devices.waitFor("connect failure", () -> NxAViewScreen.mStatus.equals("NETWORK CONNECT FAIL"));
	}

	@Test
	public void connectsThroughDdns() throws Exception {
		int cport = devices.start("MjpegCamera", "admin", "1234");
		// The DDNS server maps the name 0CAM to the camera's address, and the device itself starts
		// with port 0.
		int dport = devices.start("NxDdns", "0CAM=127.0.0.1:" + cport);
		open(Devices.throughDdns(camera(0, "1234"), dport, "0CAM"));
		NxRootNet net = NxAViewTab.getNet();
		Devices.waitFor("picture", () -> net.GetPacket(0).outbuff != null);
		// Connecting rewrites the device's ip and port with what the DDNS lookup returned.
		assertEquals("127.0.0.1", net.getDevice().ip);
		assertEquals(cport, net.getDevice().port);
	}

	@Test
	public void dragInSingleViewBeforeAPictureIsDrawn() throws Exception {
		// The field is static across tests, so it is reset here to reach the path where no picture
		// has been drawn yet.
		NxMultiView.savedPk = null;	// no picture drawn yet in this process
		int port = devices.start("MjpegCamera", "admin", "1234");
		Devices.openViewer(camera(port, "1234"), false);	// the surface is not announced, so nothing is drawn
		Devices.waitFor("picture", () -> NxAViewTab.getNet().GetPacket(0).outbuff != null && !NxAViewScreen.mShowProgbar);
		NxMultiView v = NxAViewScreen.mMultiView;
		assertEquals(1, v.GetNowSplitMode());
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// No assertion follows: the test passes if a down and a move of 40 by 20 pixels are
		// handled without throwing.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 90, 70, 0));
	}
}
