/*
 * Drives a media channel against an MJPEG server thread on loopback. serve starts that thread and
 * returns its URL, and connect creates the channel and connects it for video only. The tests then
 * wait on two latches: status falls on the channel callback's first Execute call, and serverDone
 * falls when the server thread stops writing. tearDown disconnects and closes the server after
 * each test.
 */
package com.galvofen.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.jalbeza.mprms.host.Devices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A media channel over an MJPEG camera on this machine. The MJPEG path needs no native code; the
 * package is instrumented only so that the native libraries' load is skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galvofen.media")
public class TrueMediaChannelTest {
	/**
	 * Released by the callback's first Execute call, which the first test waits for.
	 */
	private final CountDownLatch status = new CountDownLatch(1);
	/**
	 * Released once the serving thread ends, whether it sent every part or a write failed.
	 */
	private final CountDownLatch serverDone = new CountDownLatch(1);
	private ServerSocket server;
	/**
	 * Only Execute has an effect here: decoded frames and audio are dropped, and IsInterrupt never
	 * asks to stop.
	 */
	private TrueMediaChannel channel = new TrueMediaChannel(new TrueMediaServer.TrueCallback() {
		public int Execute(Object... params) {
			status.countDown();
			return 0;
		}
		public boolean IsInterrupt() {
			return false;
		}
		public void DecodedVideoFrameReady(ByteBuffer buffer, int length, int width, int height, int timeStamp, int colorType) {
		}
		public void DecodedVideoFrameReadyAsBitmap(Bitmap mBitmap, int timeStamp, int colorType) {
		}
		public void DecodedAudioFrameReady(ByteBuffer buffer, int length, int timeStamp) {
		}
		public Object GetUserData() {
			return null;
		}
	});

	@After
	public void tearDown() throws Exception {
		// Runs after every test, so the second test disconnects twice.
		channel.tvc_disconnect();
		server.close();
	}

	/**
	 * Serves the given number of pictures (fewer if a write fails) at the address returned, whose
	 * user has no password. The pictures are real JPEGs, as Robolectric throws on other bytes.
	 */
	private String serve(final int parts) throws Exception {
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// An all-black 8x8 JPEG, encoded once and written out as every part.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try (Socket s = Devices.acceptRequest(server)) {
					OutputStream out = s.getOutputStream();
					// The boundary f declared here must match the --f line that opens each part.
					out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=f\r\n\r\n".getBytes("US-ASCII"));
					for (int i = 0; i < parts; i++) {
						out.write("--f\r\nContent-Type: image/jpeg\r\n\r\n".getBytes("US-ASCII"));
						jpeg.writeTo(out);
						out.write("\r\n".getBytes("US-ASCII"));
						out.flush();
						// The pause spaces the parts out; with parts at Integer.MAX_VALUE the loop
						// only ends when a write fails.
						Thread.sleep(20);
					}
				} catch (Exception e) {
				}
				// Outside the try, so it runs whether serving ended normally or by an exception.
				serverDone.countDown();
			}
		}.start();
		return "http://admin@127.0.0.1:" + server.getLocalPort() + "/mjpg/video.mjpg";
	}

	private int connect(String url) {
		// The channel is created before every connect.
		channel.tvc_create_v(null);
		return channel.tvc_connect(url, "", "", TrueMediaServer.NetworkProtocol.NP_TCP,
				TrueMediaServer.RenderMode.RNM_NONE, TrueMediaServer.DeliveryMode.DLM_VIDEO);
	}

	@Test
	public void userWithoutPasswordConnectsAndDropIsReported() throws Exception {
		// One picture, then the server closes the socket; Execute must then be called within five
		// seconds.
		assertEquals(0, connect(serve(1)));
		assertTrue(status.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void disconnectClosesTheStream() throws Exception {
		// An endless stream: serverDone can only fall once disconnect closes the connection and a
		// server write fails.
		assertEquals(0, connect(serve(Integer.MAX_VALUE)));
		channel.tvc_disconnect();
		assertTrue(serverDone.await(5, TimeUnit.SECONDS));
	}
}
