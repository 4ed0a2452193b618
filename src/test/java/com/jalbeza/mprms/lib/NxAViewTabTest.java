package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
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
		NxDevice dev = new NxDevice();
		dev.name = "DVR";
		dev.model = 0;
		dev.ip = "127.0.0.1";
		dev.port = mRecorder.getLocalPort();
		dev.user = "admin";
		NxCfg cfg = new NxCfg();
		cfg.vendor = 4;
		Bundle bundle = new Bundle();
		bundle.putSerializable("bundle_dev", dev);
		bundle.putSerializable("bundle_cfg", cfg);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NxAViewTab.class);
		intent.putExtra("bundle_dev", bundle);

		NxAViewTab tab = Robolectric.buildActivity(NxAViewTab.class, intent).setup().get();
		for (int i = 0; i < 20 && !NxAViewScreen.mStatus.startsWith("CONNECTING ("); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		int[] titles = { R.string.mpr_vmenu_back, R.string.mpr_vmenu_selch, R.string.mpr_vmenu_ptz, R.string.mpr_vmenu_preset,
				R.string.mpr_vmenu_search, R.string.mpr_vmenu_relay, R.string.mpr_vmenu_capture, R.string.mpr_vmenu_info };
		ViewGroup bar = (ViewGroup) tab.findViewById(R.id.bottomMenu);
		assertEquals(titles.length, bar.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(tab.getString(titles[i]), ((TextView) bar.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		assertEquals(NxAViewScreen.mViewMain, tab.getLocalActivityManager().getCurrentActivity());
		assertEquals("CONNECTING (127.0.0.1:" + dev.port + ")", NxAViewScreen.mStatus);
	}
}
