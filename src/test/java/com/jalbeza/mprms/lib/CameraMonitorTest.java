package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** CameraMonitor against the MJPEG camera stand-in: pictures, a refused login, nothing listening. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraMonitorTest {
	static Process camera;
	static int cameraPort;

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startCamera() throws Exception {
		cameraPort = freePort();
		camera = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/devices/MjpegCamera.java",
				String.valueOf(cameraPort), "admin", "1234").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(camera.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("listening")) { }
		assertNotNull("camera stand-in did not start", line);
		Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (IOException e) { } });
		drain.setDaemon(true);
		drain.start();
	}

	@AfterClass
	public static void stopCamera() {
		if (camera != null) camera.destroy();
	}

	/** Records what the monitor reports. */
	static class Recorder implements CameraMonitor.Callback {
		final CountDownLatch connected = new CountDownLatch(1), picture = new CountDownLatch(1),
				closed = new CountDownLatch(1), error = new CountDownLatch(1);
		final List<Integer> errors = new CopyOnWriteArrayList<>();
		volatile VideoFrame frame;

		public void monitorStarted(CameraMonitor client) {}
		public void monitorConnected(CameraMonitor client) { connected.countDown(); }
		public void monitorClosed(CameraMonitor client) { closed.countDown(); }
		public void monitorPictureDone(CameraMonitor monitor, FrameInfo frameInfo, VideoFrame videoFrame) {
			if (frame == null) frame = videoFrame;
			picture.countDown();
		}
		public void monitorAudioSamples(CameraMonitor client, byte[] sampledata) {}
		public void monitorErrorOccured(CameraMonitor client, int errorCode) {
			errors.add(errorCode);
			error.countDown();
		}
	}

	static CameraMonitor monitor(int port, String password, Recorder rec) {
		Camera cam = new Camera();
		cam.mHostname = "127.0.0.1";
		cam.mPort = port;
		cam.mUsername = "admin";
		cam.mPassword = password;
		CameraMonitor m = new CameraMonitor();
		m.initialize();
		m.setCamera(cam);
		m.setCallback(rec);
		assertTrue(m.start());
		return m;
	}

	@Test
	public void deliversPicturesAsRgb565Frames() throws Exception {
		Recorder rec = new Recorder();
		CameraMonitor m = monitor(cameraPort, "1234", rec);
		assertTrue(rec.picture.await(20, TimeUnit.SECONDS));
		assertEquals(0, rec.connected.getCount());
		VideoFrame f = rec.frame;
		assertEquals(320, f.mWidth);
		assertEquals(240, f.mHeight);
		// as NxMultiView blits it: the stand-in's left bar is red, the next green
		Bitmap bmp = Bitmap.createBitmap(f.mWidth, f.mHeight, Bitmap.Config.RGB_565);
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(f.mPixbuf));
		int red = bmp.getPixel(10, 10), green = bmp.getPixel(50, 10);
		assertTrue(Integer.toHexString(red), Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60);
		assertTrue(Integer.toHexString(green), Color.green(green) > 200 && Color.red(green) < 60);

		// stopping ends the session without an error
		m.stop();
		assertTrue(rec.closed.await(5, TimeUnit.SECONDS));
		assertTrue(rec.errors.toString(), rec.errors.isEmpty());
	}

	@Test
	public void wrongPasswordIsALoginError() throws Exception {
		Recorder rec = new Recorder();
		monitor(cameraPort, "wrong", rec);
		assertTrue(rec.error.await(10, TimeUnit.SECONDS));
		assertEquals(CameraMonitor.ERROR_REQUEST_FAILED, (int) rec.errors.get(0));
		assertFalse(rec.connected.await(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void nothingListeningIsAConnectError() throws Exception {
		Recorder rec = new Recorder();
		monitor(freePort(), "1234", rec);
		assertTrue(rec.error.await(15, TimeUnit.SECONDS));
		assertEquals(CameraMonitor.ERROR_SESSION_OPEN_FAILED, (int) rec.errors.get(0));
		assertEquals(1, rec.errors.size());
	}
}
