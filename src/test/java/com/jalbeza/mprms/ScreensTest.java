/*
 * Drives the app's screens in Robolectric. It covers the PIN lock that Main asks of NxAUnlock when
 * security login is on, the master password rules, a setting change reaching the shared config,
 * and the info screen gesture that turns admin mode on, followed by the image tab listing a saved
 * capture. Preferences are read from the file Main uses, named from the package name plus
 * Main.prefName. The database helper is reset around each test.
 */
package com.jalbeza.mprms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.lib.AxStrCrypto;
import com.jalbeza.mprms.lib.NxMultiView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	Context ctx = RuntimeEnvironment.getApplication();

	SharedPreferences pref() {
		// The same file name Main builds, so values written here are the ones Main reads.
		return ctx.getSharedPreferences(ctx.getPackageName() + Main.prefName, Context.MODE_PRIVATE);
	}

	@Before
	public void start() {
		NxDbHelper.exitInstance();
	}

	@After
	public void end() {
		NxDbHelper.exitInstance();
	}

	static void idle(long ms) {
		// Runs the main looper tasks that fall due within ms of fake time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Main as the app starts it; with security login on it asks NxAUnlock (request 12). */
	ShadowActivity.IntentForResult unlockRequest;
	Main startMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Taken right after setup; it is null when Main asked for nothing, and openUnlock would
		// then throw.
		unlockRequest = shadowOf((android.app.Activity) main).getNextStartedActivityForResult();
		return main;
	}

	NxAUnlock openUnlock() {
		assertEquals(NxAUnlock.class.getName(), unlockRequest.intent.getComponent().getClassName());
		assertEquals(12, unlockRequest.requestCode);
		return Robolectric.buildActivity(NxAUnlock.class, unlockRequest.intent).setup().get();
	}

	static void typePin(NxAUnlock u, String pin) {
		// c - '0' turns '0' to '9' into an index into NUM, so pin must hold digits only.
		for (char c : pin.toCharArray()) u.findViewById(NUM[c - '0']).performClick();
		// 300 ms lets any delayed reaction to the last digit run.
		idle(300);
	}
	static final int[] NUM = { R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4,
			R.id.num_5, R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9 };

	static String comment(NxAUnlock u) {
		return ((TextView) u.findViewById(R.id.comment)).getText().toString();
	}

	@Test
	public void pinIsSetOnceThenAskedAtEachStart() throws Exception {
		// Turns the login check on before Main starts.
		pref().edit().putBoolean("cfgk_login", true).commit();

		// First start: no PIN yet, so a new one is asked twice and Main saves it encrypted.
		Main main = startMain();
		NxAUnlock u = openUnlock();
		assertTrue(comment(u).contains(ctx.getString(R.string.ul_input_new)));
		typePin(u, "2580");
		assertEquals(ctx.getString(R.string.ul_input_new2), comment(u));
		typePin(u, "2580");
		assertTrue(u.isFinishing());
		// Main only stores the PIN once NxAUnlock's result reaches it.
		shadowOf((android.app.Activity) main).receiveResult(unlockRequest.intent, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
		assertEquals("2580", AxStrCrypto.AES128_4N_DECRYPT(pref().getString("cfgk_mpw", ""), "UTF-8"));
		assertFalse(main.isFinishing());

		// Next start: a wrong PIN is refused, the right one lets in.
		main = startMain();
		u = openUnlock();
		assertEquals(ctx.getString(R.string.ul_input), comment(u));
		// Four wrong digits: the comment shows the wrong-PIN text and the screen stays open.
		typePin(u, "1111");
		assertEquals(ctx.getString(R.string.ul_input_wrong), comment(u));
		assertFalse(u.isFinishing());
		typePin(u, "2580");
		assertTrue(u.isFinishing());

		// And back closes the app.
		main = startMain();
		u = openUnlock();
		u.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back makes NxAUnlock finish with result code 23, and Main finishes on receiving that
		// code.
		assertEquals(23, shadowOf(u).getResultCode());
		shadowOf((android.app.Activity) main).receiveResult(unlockRequest.intent, 23, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void masterPasswordRules() {
		// Four characters mixing letters and digits pass, and so does a mix with a symbol.
		assertTrue(NxDlgPassword.validMasterPassword("ab12"));
		assertTrue(NxDlgPassword.validMasterPassword("Pa$9"));
		assertFalse(NxDlgPassword.validMasterPassword("ab1"));       // too short
		assertFalse(NxDlgPassword.validMasterPassword("abcdef"));    // one kind only
		assertFalse(NxDlgPassword.validMasterPassword("zzzz12"));    // four alike in a row
		assertFalse(NxDlgPassword.validMasterPassword("a1a2a3a4"));  // one character four times
		assertFalse(NxDlgPassword.validMasterPassword("x1234"));     // rising run
		assertFalse(NxDlgPassword.validMasterPassword("dcba9"));     // falling run
	}

	@Test
	public void settingChangeReachesMainCfg() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Starts false, so a pass shows that the click turned it on.
		assertFalse(Main.mCfg.capture_type);
		Main.itabHost.setCurrentTabByTag(Main.TabNameInfo);
		// After the tab switch, the tab's activity is taken from Main's LocalActivityManager.
		NxACfg cfg = (NxACfg) main.getLocalActivityManager().getCurrentActivity();
		// Lets the preference screen bind its list before it is read.
		idle(0);
		ListView lv = cfg.getListView();
		// position finds the row of cfgk_captype by its key, and clicking that row toggles it.
		lv.performItemClick(null, position(lv.getAdapter(), "cfgk_captype"), 0);
		assertTrue(Main.mCfg.capture_type);
		assertTrue(pref().getBoolean("cfgk_captype", false));
	}

	/**
	 * Returns the index of the preference with this key, or throws naming the key; every item is
	 * cast to Preference.
	 */
	static int position(ListAdapter a, String key) {
		for (int i = 0; i < a.getCount(); i++)
			if (key.equals(((android.preference.Preference) a.getItem(i)).getKey())) return i;
		throw new AssertionError(key);
	}

	@Test
	public void infoGestureTogglesAdminAndGalleryListsCaptures() {
		Robolectric.buildActivity(Main.class).setup();
		NxAInfo info = Robolectric.buildActivity(NxAInfo.class).setup().get();
		// The version text, plus setcfg still invisible, confirm a start without admin mode.
		assertTrue(((TextView) info.findViewById(R.id.progname)).getText().toString().contains("Ver 1.0"));
		assertEquals(View.INVISIBLE, info.findViewById(R.id.setcfg).getVisibility());
		// Four rounds of a double tap followed by an upward fling are what this test sends to
		// switch admin mode on.
		for (int i = 0; i < 4; i++) { doubleTap(info); fling(info); }
		assertTrue(Main.mCfg.admin_mode);
		assertEquals(View.VISIBLE, info.findViewById(R.id.setcfg).getVisibility());
		// The new mode is also written under cfgk_admin.
		assertTrue(pref().getBoolean("cfgk_admin", false));

		// Next start shows the image tab, listing what the viewer captured.
		new File(android.os.Environment.getExternalStorageDirectory(), "mview").mkdirs();
		// SaveImage returns the saved file's path, which the gallery's single row must match.
		String shot = NxMultiView.SaveImage(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565), 1, 1);
		// A new Main, started after the admin change, is expected to offer the image tab.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Main.itabHost.setCurrentTabByTag(Main.TabNameImage);
		NxAGallery g = (NxAGallery) main.getLocalActivityManager().getCurrentActivity();
		ListAdapter a = ((ListView) g.findViewById(android.R.id.list)).getAdapter();
		assertEquals(1, a.getCount());
		assertEquals(shot, ((File) a.getItem(0)).getPath());
	}

	static void touch(NxAInfo a, long down, long t, int action, float x, float y) {
		// The last argument is a meta state of 0; the event goes through the activity's dispatch
		// and is recycled afterwards.
		MotionEvent e = MotionEvent.obtain(down, t, action, x, y, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	static void doubleTap(NxAInfo a) {
		long t = SystemClock.uptimeMillis();
		// Two 20 ms taps, 100 ms apart, at the same point.
		touch(a, t, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(a, t, t + 20, MotionEvent.ACTION_UP, 100, 100);
		touch(a, t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 100);
		touch(a, t + 100, t + 120, MotionEvent.ACTION_UP, 100, 100);
		// A second of fake time lets pending gesture messages run before the next gesture starts.
		idle(1000);
	}

	static void fling(NxAInfo a) {
		long t = SystemClock.uptimeMillis();
		// Moves up 400 px in 30 ms, about 13 px per millisecond, which is a fast upward fling.
		touch(a, t, t, MotionEvent.ACTION_DOWN, 100, 600);
		touch(a, t, t + 10, MotionEvent.ACTION_MOVE, 100, 500);
		touch(a, t, t + 20, MotionEvent.ACTION_MOVE, 100, 350);
		touch(a, t, t + 30, MotionEvent.ACTION_UP, 100, 200);
		idle(1000);
	}
}
