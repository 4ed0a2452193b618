package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalbeza.mprms.viewer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The viewer opened for a model 7 device: its bar and the TrueN screen with its pages. The RTSP
 * player's worker dies here for want of the native media libraries; nothing below waits for it.
 */
@RunWith(RobolectricTestRunner.class)
public class NxAViewScreenTrueNTest {
	@After
	public void tearDown() {
		NxAViewTab.closeInstance();
	}

	@Test
	public void opensWithBarScreenAndPages() {
		NxDevice dev = new NxDevice();
		dev.name = "NVR";
		dev.model = 7;
		dev.ip = "127.0.0.1";
		dev.port = 554;
		dev.user = "admin";
		dev.pw = "1234";
		NxCfg cfg = new NxCfg();
		cfg.vendor = 4;
		Bundle bundle = new Bundle();
		bundle.putSerializable("bundle_dev", dev);
		bundle.putSerializable("bundle_cfg", cfg);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NxAViewTab.class);
		intent.putExtra("bundle_dev", bundle);
		NxAViewTab tab = Robolectric.buildActivity(NxAViewTab.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		int[] titles = { R.string.mpr_vmenu_back, R.string.mpr_vmenu_selch, R.string.mpr_vmenu_capture, R.string.mpr_vmenu_info };
		ViewGroup bar = (ViewGroup) tab.findViewById(R.id.bottomMenu);
		assertEquals(titles.length, bar.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(tab.getString(titles[i]), ((TextView) bar.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		NxAViewScreenTrueN screen = NxAViewScreenTrueN.mViewMain;
		assertEquals(screen, tab.getLocalActivityManager().getCurrentActivity());
		assertEquals("CONNECTING (127.0.0.1:554)", NxAViewScreenTrueN.mStatus);

		// seven pages, the channel page first with its one channel
		ViewFlipper pages = (ViewFlipper) screen.findViewById(R.id.vflipper);
		assertEquals(7, pages.getChildCount());
		assertEquals(0, pages.getDisplayedChild());
		assertTrue(screen.findViewById(R.id.ch01).isEnabled());
		assertTrue(!screen.findViewById(R.id.ch02).isEnabled());

		bar.getChildAt(3).performClick();
		assertEquals(5, pages.getDisplayedChild());
		assertEquals("IP : 127.0.0.1:554\n", ((TextView) screen.findViewById(R.id.info_txt)).getText().toString());
		bar.getChildAt(1).performClick();
		assertEquals(0, pages.getDisplayedChild());
	}
}
