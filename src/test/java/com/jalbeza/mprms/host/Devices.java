/*
 * Helpers shared by the test suites. start launches the servers under stubs/devices as separate
 * Java source programs on free ports and stop kills them, while a daemon thread copies their later
 * output into log. waitLog and waitFor turn the Robolectric main looper until a condition holds or
 * 15 seconds pass. The static builders make NxDevice values that point at loopback or at a DDNS
 * server, open the viewer tab with a vendor 4 config, and drive or check its surface and bottom
 * bar.
 */
package com.jalbeza.mprms.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbeza.mprms.lib.NxAViewScreen;
import com.jalbeza.mprms.lib.NxAViewTab;
import com.jalbeza.mprms.lib.NxCfg;
import com.jalbeza.mprms.lib.NxDevice;
import com.jalbeza.mprms.viewer.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test part: the stand-ins of stubs/devices run as their own programs, the devices that point at
 * them, and the viewer opened for a device as the device list opens it.
 */
public class Devices {
	/** What the started stand-ins printed after their "listening" line. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Every process that start began, so that stop can end them all.
	 */
	private final List<Process> processes = new ArrayList<>();

	/** A loopback port that nothing listens on. */
	public static int freePort() throws Exception {
		// Binds port 0 so the system picks a free port, then closes at once so that the port is
		// left unused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
	}

	/** Takes the next connection and reads its request up to the blank line ending the headers. */
	public static Socket acceptRequest(ServerSocket server) throws Exception {
		Socket s = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
		// Reads lines up to the empty one; if the client closes before sending it, readLine
		// returns null and this throws.
		while (!in.readLine().isEmpty()) {
		}
		// The reader is dropped but the socket stays open for the caller to write its answer and
		// close.
		return s;
	}

	/**
	 * Starts stubs/devices/name.java on a free port, args following the port, and waits for its
	 * "listening" line; its output goes to log. Returns the port.
	 */
	public int start(String name, String... args) throws Exception {
		int port = freePort();
		List<String> cmd = new ArrayList<>();
		// Runs the .java file with the current JDK's java launcher, which compiles and runs a
		// single source file.
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("stubs/devices/" + name + ".java");
		// The port always comes first, then args.
		cmd.add("" + port);
		Collections.addAll(cmd, args);
		// Error output is merged in, so a startup failure message reaches the check below.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		processes.add(p);
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = r.readLine();
		// The first line must mention listening; a process that dies gives null or an error line
		// and fails here.
		assertTrue(name + ": " + line, line != null && line.contains("listening"));
		// Keeps reading so the child never blocks on a full pipe; as a daemon thread it does not
		// keep the JVM running.
		Thread t = new Thread(() -> {
			try { for (String l; (l = r.readLine()) != null; ) log.add(l); } catch (Exception e) { }
		});
		t.setDaemon(true);
		t.start();
		return port;
	}

	/** Ends the stand-ins that start began. */
	public void stop() {
		for (Process p : processes) p.destroy();
		processes.clear();
	}

	/** Waits until the stand-ins have logged line, letting the main looper run meanwhile. */
	public void waitLog(String line) throws Exception {
		// Fails with the whole log, to show what did arrive.
		if (!runUntil(() -> log.contains(line))) throw new AssertionError("no " + line + " in " + log);
	}

	/** Lets the main looper run until done holds; fails with "no what" after 15 seconds. */
	public static void waitFor(String what, BooleanSupplier done) throws Exception {
		// The failure message adds the viewer screen's status.
		if (!runUntil(done)) throw new AssertionError("no " + what + ", status " + NxAViewScreen.mStatus);
	}

	private static boolean runUntil(BooleanSupplier done) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
			if (done.getAsBoolean()) return true;
			// Sleeps 20 ms when the looper has nothing queued, otherwise runs one task, so done is
			// checked between tasks.
			if (looper.isIdle()) Thread.sleep(20);
			else looper.runOneTask();
		}
		// One last check once the 15-second deadline has passed.
		return done.getAsBoolean();
	}

	/** A device at 127.0.0.1:port logging in as admin with pw. */
	public static NxDevice device(String name, int model, int port, String pw) {
		NxDevice dev = new NxDevice();
		dev.name = name;
		dev.model = model;
		dev.ip = "127.0.0.1";
		dev.port = port;
		dev.user = "admin";
		dev.pw = pw;
		return dev;
	}

	/** Points dev at the DDNS stand-in on port, which knows it as id. */
	public static NxDevice throughDdns(NxDevice dev, int port, String id) {
		// The address is emptied so that only the DDNS fields locate the device.
		dev.ip = "";
		dev.ddnsuse = 1;
		dev.ddnsip = "127.0.0.1";
		dev.ddnsport = port;
		dev.ddnsid = id;
		return dev;
	}

	/** Opens the viewer for dev as the device list does, for vendor 4. */
	public static NxAViewTab openViewer(NxDevice dev, boolean admin) {
		NxCfg cfg = new NxCfg();
		cfg.vendor = 4;
		cfg.admin_mode = admin;
		Bundle bundle = new Bundle();
		// Device and config travel in a bundle, which is itself put under the bundle_dev extra.
		bundle.putSerializable("bundle_dev", dev);
		bundle.putSerializable("bundle_cfg", cfg);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NxAViewTab.class);
		intent.putExtra("bundle_dev", bundle);
		return Robolectric.buildActivity(NxAViewTab.class, intent).setup().get();
	}

	/** Announces the viewer's video surface, as the host does. */
	public static void announceSurface() {
		// Reports a 720x480 RGB565 surface on the multi view's fake holder.
		shadowOf(NxAViewScreen.mMultiView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, 720, 480);
	}

	/** Checks that the viewer's bar shows titles in order, and hands the bar back. */
	public static ViewGroup assertBarTitles(NxAViewTab tab, int... titles) {
		ViewGroup bar = (ViewGroup) tab.findViewById(R.id.bottomMenu);
		// The bar must have exactly one child per title given, and each child's title view must
		// match in order.
		assertEquals(titles.length, bar.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(tab.getString(titles[i]), ((TextView) bar.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return bar;
	}
}
