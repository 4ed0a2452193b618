package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;

import com.jalbeza.mprms.host.Devices;
import com.jalbeza.mprms.viewer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

/** Opening the viewer for a recorder, as the device list does: the bar and the status line. */
@RunWith(RobolectricTestRunner.class)
public class NxAViewTabTest {
	ServerSocket mRecorder;

	@After
	public void tearDown() throws Exception {
		NxAViewTab.closeInstance();
		if (mRecorder != null) mRecorder.close();
	}

	@Test
	public void opensWithBarAndConnectingStatus() throws Exception {
		mRecorder = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());	// answers nothing
		int port = mRecorder.getLocalPort();
		NxAViewTab tab = Devices.openViewer(Devices.device("DVR", 0, port, ""), false);
		Devices.waitFor("connecting status", () -> NxAViewScreen.mStatus.startsWith("CONNECTING ("));

		Devices.assertBarTitles(tab, R.string.mpr_vmenu_back, R.string.mpr_vmenu_selch, R.string.mpr_vmenu_ptz, R.string.mpr_vmenu_preset,
				R.string.mpr_vmenu_search, R.string.mpr_vmenu_relay, R.string.mpr_vmenu_capture, R.string.mpr_vmenu_info);
		assertEquals(NxAViewScreen.mViewMain, tab.getLocalActivityManager().getCurrentActivity());
		assertEquals("CONNECTING (127.0.0.1:" + port + ")", NxAViewScreen.mStatus);
	}
}
