/*
 * Opens the viewer for a model 0 recorder that is only a bare server socket, and checks the bar
 * titles, the current child and the status line. It also checks that a viewer opened without a
 * device finishes at once, and that destroying one of two viewers built from the same intent
 * leaves the other's bar and info page working.
 */
package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.jalbeza.mprms.host.Devices;
import com.jalbeza.mprms.viewer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;

/** Opening the viewer for a recorder, as the device list does: the bar and the status line. */
@RunWith(RobolectricTestRunner.class)
public class NxAViewTabTest {
	/**
	 * Accepts connections into its backlog but never reads or writes, so the viewer stays in its
	 * connecting state. It is closed in tearDown.
	 */
	ServerSocket mRecorder;

	@After
	public void tearDown() throws Exception {
		NxAViewTab.closeInstance();
		if (mRecorder != null) mRecorder.close();
	}

	@Test
	public void opensWithBarAndConnectingStatus() throws Exception {
		// Port 0 lets the system pick a free port, which is read back on the next line.
		mRecorder = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());	// answers nothing
		int port = mRecorder.getLocalPort();
		NxAViewTab tab = Devices.openViewer(Devices.device("DVR", 0, port, ""), false);
		// The test waits for the status instead of reading it at once, because it only appears
		// after the connection attempt has begun.
		Devices.waitFor("connecting status", () -> NxAViewScreen.mStatus.startsWith("CONNECTING ("));

		Devices.assertBarTitles(tab, R.string.mpr_vmenu_back, R.string.mpr_vmenu_selch, R.string.mpr_vmenu_ptz, R.string.mpr_vmenu_preset,
				R.string.mpr_vmenu_search, R.string.mpr_vmenu_relay, R.string.mpr_vmenu_capture, R.string.mpr_vmenu_info);
		assertEquals(NxAViewScreen.mViewMain, tab.getLocalActivityManager().getCurrentActivity());
		assertEquals("CONNECTING (127.0.0.1:" + port + ")", NxAViewScreen.mStatus);
	}

	@Test
	public void withoutDeviceEndsAtOnce() {
		Intent bare = new Intent(RuntimeEnvironment.getApplication(), NxAViewTab.class);
		assertTrue(Robolectric.buildActivity(NxAViewTab.class, bare).setup().get().isFinishing());
	}

	@Test
	public void olderViewerEndingLeavesTheNewerOneWorking() throws Exception {
		mRecorder = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Intent it = Devices.openViewer(Devices.device("DVR", 0, mRecorder.getLocalPort(), ""), false).getIntent();
		// Both viewers share the first viewer's intent, so destroy on older is the step that must
		// not disturb newer.
		ActivityController<NxAViewTab> older = Robolectric.buildActivity(NxAViewTab.class, it).setup();
		ActivityController<NxAViewTab> newer = Robolectric.buildActivity(NxAViewTab.class, it).setup();
		older.destroy();
		newer.userLeaving();
		// Child 7 of the bar is info. Text in info_txt afterwards shows the newer viewer still
		// drives the screen.
		Devices.assertBarTitles(newer.get(), R.string.mpr_vmenu_back, R.string.mpr_vmenu_selch, R.string.mpr_vmenu_ptz, R.string.mpr_vmenu_preset,
				R.string.mpr_vmenu_search, R.string.mpr_vmenu_relay, R.string.mpr_vmenu_capture, R.string.mpr_vmenu_info).getChildAt(7).performClick();
		assertTrue(((TextView) NxAViewScreen.mViewMain.findViewById(R.id.info_txt)).getText().length() > 0);
	}
}
