/*
 * Checks that a control channel whose URL carries a user name but no password still reads the
 * model name, answered by a thread that serves one request with a fixed body.
 */
package com.galvofen.control;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.jalbeza.mprms.host.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HTTP control channel of a model 7 device, against a one-answer server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TrueControlChannelTest {
	@Test
	public void readsModelNameWithUserButNoPasswordInUrl() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try (Socket s = Devices.acceptRequest(server)) {
					OutputStream out = s.getOutputStream();
					// HTTP/1.0 with no length header: the body ends when the try block closes the
					// socket.
					out.write("HTTP/1.0 200 OK\r\n\r\nSYS_MODELNAME=NVR8\r\n".getBytes("US-ASCII"));
				} catch (Exception e) {
				}
			}
		}.start();

		TrueControlChannel channel = new TrueControlChannel("http://admin@127.0.0.1:" + server.getLocalPort(), "", "");
		assertEquals("NVR8", channel.getModelName());
		server.close();
	}
}
