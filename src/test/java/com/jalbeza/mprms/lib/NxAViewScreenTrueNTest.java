/*
 * Opens the viewer for a model 7 device with nothing listening, then checks the bar, the current
 * child, the seven pages and the audio menu through the TrueN screen's static fields.
 */
package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalbeza.mprms.host.Devices;
import com.jalbeza.mprms.viewer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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
		// The viewer instance is static, so it is closed after each test to keep the next test
		// independent.
		NxAViewTab.closeInstance();
	}

	@Test
	public void opensWithBarScreenAndPages() {
		NxAViewTab tab = Devices.openViewer(Devices.device("NVR", 7, 554, "1234"), false);
		// Runs the work that opening posted to the main looper before anything is read.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup bar = Devices.assertBarTitles(tab, R.string.mpr_vmenu_back, R.string.mpr_vmenu_selch, R.string.mpr_vmenu_capture,
				R.string.mpr_vmenu_info);
		NxAViewScreenTrueN screen = NxAViewScreenTrueN.mViewMain;
		assertEquals(screen, tab.getLocalActivityManager().getCurrentActivity());
		assertEquals("CONNECTING (127.0.0.1:554)", NxAViewScreenTrueN.mStatus);

		// seven pages, the channel page first with its one channel
		ViewFlipper pages = (ViewFlipper) screen.findViewById(R.id.vflipper);
		assertEquals(7, pages.getChildCount());
		assertEquals(0, pages.getDisplayedChild());
		assertTrue(screen.findViewById(R.id.ch01).isEnabled());
		assertTrue(!screen.findViewById(R.id.ch02).isEnabled());

		// Child 3 of the bar is info: it flips to page 5 and fills info_txt with the device
		// address. Child 1 is channel selection and flips back to page 0.
		bar.getChildAt(3).performClick();
		assertEquals(5, pages.getDisplayedChild());
		assertEquals("IP : 127.0.0.1:554\n", ((TextView) screen.findViewById(R.id.info_txt)).getText().toString());
		bar.getChildAt(1).performClick();
		assertEquals(0, pages.getDisplayedChild());
	}

	@Test
	public void audioButtonOpensItsMenu() {
		Devices.openViewer(Devices.device("NVR", 7, 554, "1234"), false);
		shadowOf(Looper.getMainLooper()).idle();
		NxAViewScreenTrueN screen = NxAViewScreenTrueN.mViewMain;
		screen.findViewById(R.id.btn_audio).performClick();
		// The popup is the latest one the application's shadow recorded, and opening it leaves the
		// selected channel at 0.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertEquals(0, screen.mNowSelectedCh);
	}
}
